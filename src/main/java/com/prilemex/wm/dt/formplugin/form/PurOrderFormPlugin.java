/*
 * On a purchase order, copies the area of the chosen supplier into the area field of every entry
 * row. This happens once when a new bill is created, which covers a supplier that is already
 * filled in, and again each time the supplier field changes. Both paths write the area directly on
 * the row data objects. Only the change path refreshes the entry grid afterwards.
 */
package com.prilemex.wm.dt.formplugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class PurOrderFormPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //取当前单据的供应商
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject yemSupplier = dataEntity.getDynamicObject("yem_supplier");
        // With no supplier, the rows are left as they are.
        if (yemSupplier != null) {
            //存在子产地---供应商的F7
            DynamicObject countryname = yemSupplier.getDynamicObject("yem_area");
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // Every row gets the same area, written straight into the row object rather than
                // through the model's setValue, so no change events fire for yem_areas.
                dynamicObject.set("yem_areas", countryname);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            //改变供应商的时候
            case "yem_supplier":
                //采购订单的供应商
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObject yemSupplier = dataEntity.getDynamicObject("yem_supplier");
                // Clearing the supplier leaves the areas already written on the rows unchanged.
                if (yemSupplier != null) {
                    //存在子产地---供应商的F7
                    DynamicObject countryname = yemSupplier.getDynamicObject("yem_area");
                    DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("billentry");
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        dynamicObject.set("yem_areas", countryname);
                    }
                }
                // Because the rows were changed directly on their data objects, the entry grid is
                // refreshed here to show the new areas; the refresh runs even when the supplier is
                // empty.
                this.getView().updateView("billentry");
                break;

        }
    }
}
