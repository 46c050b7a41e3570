/*
 * Keeps the customer and supplier classification fields of a merchant form in step with the
 * multi-valued client type. Each field is shown and made required only while the client type holds
 * one of its codes; otherwise it is hidden, made optional and cleared. The same rule runs when the
 * client type changes and after data is bound. A brand-new record starts with both fields hidden.
 */
package com.prilemex.wm.cm.formplugin.form;

import com.prilemex.wm.utils.YEM;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;

public class MerchanTratingFormPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only a change to the client type reapplies the visibility rule; other fields fall
        // through the switch.
        switch (name) {
            case "yem_moreclienttype":
                moreclientType();
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        moreclientType();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, "yem_classifycustomer","yem_classifysupplier");
    }

    /**
     * Works on the stored string with substring tests, so "A,C" shows both fields, "A" shows only
     * the customer one, and an empty or null value hides both. Clearing a field when it is hidden
     * keeps a classification that no longer applies from being saved with the record.
     */
    public void moreclientType(){
        String yem_moreclienttype = (String) this.getModel().getValue("yem_moreclienttype");
        FieldEdit yem_classifycustomer = this.getView().getControl("yem_classifycustomer");
        FieldEdit yem_classifysupplier = this.getView().getControl("yem_classifysupplier");
        if(YEM.isNotEmpty(yem_moreclienttype)){
            // Code A is the only one that makes the customer classification apply.
            if(yem_moreclienttype.contains("A")){
                getView().setVisible(true,"yem_classifycustomer");
                yem_classifycustomer.setMustInput(true);
            }else{
                getView().setVisible(false,"yem_classifycustomer");
                this.getModel().setValue("yem_classifycustomer",null);
                yem_classifycustomer.setMustInput(false);
            }
            // Any one of the codes B through G makes the supplier classification apply,
            // independently of the customer check above.
            if(yem_moreclienttype.contains("B")||yem_moreclienttype.contains("D")||yem_moreclienttype.contains("E")||
            yem_moreclienttype.contains("F")||yem_moreclienttype.contains("C")||yem_moreclienttype.contains("G")){
                getView().setVisible(true,"yem_classifysupplier");
                yem_classifysupplier.setMustInput(true);
            }else{
                getView().setVisible(false,"yem_classifysupplier");
                yem_classifysupplier.setMustInput(false);
                this.getModel().setValue("yem_classifysupplier",null);
            }
        }else{
            getView().setVisible(false,"yem_classifycustomer","yem_classifysupplier");
            yem_classifycustomer.setMustInput(false);
            yem_classifysupplier.setMustInput(false);
            this.getModel().setValue("yem_classifycustomer",null);
            this.getModel().setValue("yem_classifysupplier",null);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

    }
}
