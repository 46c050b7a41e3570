/*
 * Makes the product manager field required whenever the product group flag is checked, both when
 * data is bound and each time the flag changes.
 */
package com.prilemex.wm.sys.formplugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.MulBasedataEdit;

public class AdminorgBillFormPlugin extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        yemproductgroup();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "yem_productgroup":
                yemproductgroup();
                break;
        }
    }

    /**
     * Sets the required state of yem_productmanager from the Boolean yem_productgroup, then
     * refreshes the control so the change shows up.
     */
    private void yemproductgroup() {
        Boolean yemProductgroup = (Boolean) this.getModel().getValue("yem_productgroup");
        if (yemProductgroup) {
            MulBasedataEdit productmanager = (MulBasedataEdit) this.getView().getControl("yem_productmanager");
            productmanager.setMustInput(true);
        } else {
            MulBasedataEdit productmanager = (MulBasedataEdit) this.getView().getControl("yem_productmanager");
            productmanager.setMustInput(false);
        }
        this.getView().updateView("yem_productmanager");
    }

}
