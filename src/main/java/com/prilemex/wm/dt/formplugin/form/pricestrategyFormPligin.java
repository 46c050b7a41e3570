/*
 * Bill plugin that keeps the name field equal to "dispatch place-destination" whenever either of
 * those two fields changes.
 */
package com.prilemex.wm.dt.formplugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class pricestrategyFormPligin extends AbstractBillPlugIn {
    /**
     * 发货地或目的地发生变化时，更新名称
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        e.getChangeSet();
        // Both cases fall through to one block, so changing either place rebuilds the name from
        // the current values of both fields.
        switch (propertyName){
            case "yem_dispatchplaces":
            case "yem_destinations":
                DynamicObject dispatchplaces = (DynamicObject) this.getModel().getValue("yem_dispatchplaces");
                String name = "";
                if (dispatchplaces != null) {
                    name =  dispatchplaces.getString("name");
                }

                DynamicObject destinations = (DynamicObject) this.getModel().getValue("yem_destinations");
                String name1 = "";
                if (destinations != null) {
                    name1 =  destinations.getString("name");
                }
                String nameadd = "";
                // A name is built only when both names are non-empty: dispatch "A" and destination
                // "B" give "A-B", while a missing side sets the name to "".
                if (!"".equals(name) && !"".equals(name1)) {
                    nameadd = name + "-" + name1;
                }
                this.getModel().setValue("name",nameadd);
                break;
            default:
                break;
        }

    }
}
