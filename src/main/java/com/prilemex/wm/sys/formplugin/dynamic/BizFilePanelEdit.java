/*
 * Fills a parent form with one embedded child form per enabled template under the given fid, and
 * shows an overall status panel. afterCreateNewData sets the index and title labels, loads the
 * templates ordered by yem_seq, adds a flex panel per template into yem_dataflex and opens the
 * child form inside it with that template's parameters. For each template with both bill
 * references it also loads the require bills to count them and check their status fields.
 * setPassedVisible then shows one of three panels from the bill count and the status check.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.prilemex.wm.sys.utils.BizFileBuildHelper;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 动态容器（flex）中加载各模板子页面
 */
public class BizFilePanelEdit extends AbstractFormPlugin {

    private static final String KEY_DATAFLEX = "yem_dataflex";
    private static final String KEY_DATACHILD = "yem_cm_bizfilepanelchild";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final IFormView view = this.getView();

        final Container dataflex = (Container) view.getControl(KEY_DATAFLEX);

        FormShowParameter showForm = view.getFormShowParameter();
        Map<String, Object> customParam = showForm.getCustomParams();

        // The index parameter must be an Integer, since it is cast directly to int.
        int index = (int)customParam.get("index");
        Label yem_labelap = (Label) this.getControl("yem_labelap");
        yem_labelap.setText(index + "");

        Object fid = customParam.get("fid");
        Object title = customParam.get("title");
        Object nodeId = customParam.get("nodeId");

        Label yem_titlelabel = (Label) this.getControl("yem_titlelabel");
        yem_titlelabel.setText(title.toString());

        boolean ispass = true;
        int size = 0;

        QFilter qFilter = new QFilter("parent", "=", fid);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] lv3s = BusinessDataServiceHelper.load("yem_cm_bizfiletemplate",
                "id,name,yem_selectentity,yem_colmap,yem_relation,yem_filtergird,yem_requirebill,yem_relationbill",
                qFilter.toArray(), "yem_seq");
        for (DynamicObject lv3 : lv3s) {
            // The flex key is also the child form's target key, so each template's child form
            // opens in its own panel; a template with pk 123 uses "flex123".
            String flexKey = "flex" + lv3.getPkValue().toString();
            FlexPanelAp flex = new FlexPanelAp();
            flex.setKey(flexKey);
            flex.setOverflow("hidden");

            dataflex.addControls(Arrays.asList(flex.createControl()));

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(flexKey);
            showParameter.setFormId(KEY_DATACHILD);

            Map<String, Object> customParams = new HashMap<>();
            customParams.put("fid", lv3.getPkValue());
            customParams.put("title", lv3.getString("name"));
            customParams.put("nodeId", nodeId);
            // The parent's uuid passes through so the child's getBuildHelper can tell a stale
            // cached helper from its own.
            customParams.put("uuid", customParam.get("uuid"));
            customParams.put("yem_selectentity", lv3.getString("yem_selectentity"));
            customParams.put("yem_colmap", lv3.getString("yem_colmap"));
            customParams.put("yem_relation", lv3.getString("yem_relation"));
            customParams.put("yem_filtergird", lv3.getString("yem_filtergird"));
            // A template missing either bill reference opens no child form, though its flex panel
            // has already been added above.
            if (lv3.getDynamicObject("yem_requirebill") == null || lv3.getDynamicObject("yem_relationbill") == null){
                continue;
            }
            // This helper is built only to read the require bills and selected fields; it is not
            // put into the child form's static helper map.
            BizFileBuildHelper bizFileBuildHelper = new BizFileBuildHelper(nodeId.toString(),
                    lv3.getString("yem_colmap"),
                    lv3.getString("yem_relation"),
                    lv3.getString("yem_filtergird"),
                    lv3.getDynamicObject("yem_requirebill").getString("number"),
                    lv3.getDynamicObject("yem_relationbill").getString("number"));
            DynamicObject[] requireBills = bizFileBuildHelper.getRequireBills();
            List<String> selectedField = bizFileBuildHelper.getSelectedField();
            if (requireBills != null){
                for (DynamicObject bill : requireBills){
                    // A bill fails the check when billstatus or status is among the selected
                    // fields and its value there is not "C"; one failing bill in any template sets
                    // ispass to false.
                    if (selectedField.contains("billstatus") && !"C".equals(bill.getString("billstatus"))){
                        ispass = false;
                    }
                    if (selectedField.contains("status") && !"C".equals(bill.getString("status"))){
                        ispass = false;
                    }
                }
                // size sums the bill counts over every template that reaches this point.
                size += requireBills.length;
            }
            customParams.put("yem_requirebill", lv3.getDynamicObject("yem_requirebill").getString("number"));
            customParams.put("yem_relationbill", lv3.getDynamicObject("yem_relationbill").getString("number"));
            showParameter.setCustomParams(customParams);
            view.showForm(showParameter);
        }
        // No bills at all shows the third panel; otherwise all passing shows the first and any
        // failure the second, so three bills with one selected billstatus of "A" show yem_waited.
        if (size > 0){
            if (ispass){
                setPassedVisible(0);
            } else {
                setPassedVisible(1);
            }
        } else {
            setPassedVisible(2);
        }

    }

    /**
     * num indexes passFlexs; one panel becomes visible and the others hidden, while a num outside
     * 0 to 2 hides all three.
     */
    private void setPassedVisible(int num){
        String[] passFlexs = new String[]{"yem_passed", "yem_waited", "yem_unstarted"};
        for (int i = 0; i < passFlexs.length; i++){
            boolean visible = (i == num);
            this.getView().setVisible(visible, new String[]{passFlexs[i]});
        }
    }
}
