/*
 * Before a delete is committed, this clears the hasapbusbill flag on the im_purinbill record that
 * each deleted bill points to through yem_sourcebillid. It does so only when no other bill of the
 * same type still points to that record. Each bill is reloaded from storage, so the source id
 * comes from the saved copy rather than from the event arguments.
 */
package com.prilemex.wm.dt.opplugin.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusbillDeOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String entityName = dataEntity.getDataEntityType().getName();
            DynamicObject data = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), entityName);
            switch (operationKey){
                case "delete":
                    Long sourcebillid = (Long) data.get("yem_sourcebillid");
                    // This counts the bills of this type that share the source id. Because it runs
                    // before the delete transaction, the bill being deleted is still stored and is
                    // counted, so a length of 1 means it is the last one.
                    DynamicObject[]  loads = BusinessDataServiceHelper.load(entityName, "id", new QFilter[]{new QFilter("yem_sourcebillid","=",sourcebillid)});
                    //只有自己
                    if (loads.length==1) {
                        DynamicObject[] load = BusinessDataServiceHelper.load("im_purinbill", "id,hasapbusbill", new QFilter[]{new QFilter("id", "=", sourcebillid)});
                        for (DynamicObject dynamicObject : load) {
                            dynamicObject.set("hasapbusbill",false);
                        }
                        SaveServiceHelper.save(load);

                    }
                    break;
                default:
            }
        }
    }
}
