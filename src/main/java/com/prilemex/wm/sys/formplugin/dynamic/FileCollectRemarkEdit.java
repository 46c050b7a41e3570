/*
 * Edits the yem_bizfileremark_tag value of one bill chosen by the opener through requireBillKey
 * (entity number) and pkId. On creation it loads that bill by id and copies the tag into this
 * form's model. On btnok it reloads the bill, writes the edited value back, saves it with
 * SaveServiceHelper.update and closes. If either param is empty or the bill is not found, nothing
 * is read or written, but btnok still closes the view.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.prilemex.wm.utils.BigDecimalUtils;
import com.prilemex.wm.utils.YEM;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 文档批注单据
 */
public class FileCollectRemarkEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String requireBillKey = (String) formShowParameter.getCustomParam("requireBillKey");
        Object pkId = formShowParameter.getCustomParam("pkId");
        if (YEM.isNotEmpty(requireBillKey) && YEM.isNotEmpty(pkId)) {
            // pkId is converted to a long through BigDecimalUtils before the id filter is built,
            // and only the tag field is loaded, from cache.
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(requireBillKey,
                    "yem_bizfileremark_tag",
                    new QFilter("id", "=", BigDecimalUtils.toBigDecimal(pkId).longValue()).toArray());
            if (bill != null) {
                this.getModel().setValue("yem_bizfileremark_tag", bill.get("yem_bizfileremark_tag"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click never receives the btnok event.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                this.btnOk();
                break;
            default:
                break;
        }
    }

    private void btnOk() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String requireBillKey = (String) formShowParameter.getCustomParam("requireBillKey");
        Object pkId = formShowParameter.getCustomParam("pkId");
        if (YEM.isNotEmpty(requireBillKey) && YEM.isNotEmpty(pkId)) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(requireBillKey,
                    "yem_bizfileremark_tag",
                    new QFilter("id", "=", BigDecimalUtils.toBigDecimal(pkId).longValue()).toArray());
            if (bill != null) {
                // Only the tag field is loaded, so only that value is set before update saves the
                // bill.
                bill.set("yem_bizfileremark_tag", model.getValue("yem_bizfileremark_tag"));
                SaveServiceHelper.update(bill);
            }
        }

        // The view closes whether or not a save happened.
        view.close();
    }

}
