/*
 * Shows a popup for entering a contract number, prefilled from the opener's yem_contractno custom
 * parameter when that key is present. OK returns the number as a bare string and Cancel returns
 * null, so an OK with an empty field can give the parent the same null as Cancel.
 */
package com.prilemex.wm.dt.formplugin.dynamic;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

/**
 * 合同编号回填
 */
public class ContractnoBackfillDynamic extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btncancel", "btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            String yemContractno = (String)this.getModel().getValue("yem_contractno");
            this.getView().returnDataToParent(yemContractno);
            this.getView().close();
        } else if (StringUtils.equals(source.getKey(), "btncancel")) {
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = showParameter.getCustomParams();
        // Without custom parameters, or without the key, the field is left as created.
        if (map==null){
            return;
        }

        if (map.containsKey("yem_contractno")){
            String contractno = (String)map.get("yem_contractno");
            this.getModel().setValue("yem_contractno", contractno);
        } else {
            return;
        }

    }
}
