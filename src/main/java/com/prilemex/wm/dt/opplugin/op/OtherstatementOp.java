/*
 * Keeps the settled flag on a logistics record in step with the audit state of the other-expense
 * settlement bill that points to it. After an audit or unaudit commits, each bill is reloaded and
 * its yem_sourcebillid is used to find the yem_wms_logistics record. Audit sets yem_settlements to
 * true and unaudit sets it to false. Any other operation key leaves the logistics record
 * untouched. The property and validator hooks only defer to the base class.
 */
package com.prilemex.wm.dt.opplugin.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * FileName: OtherstatementOp
 * Description：其他费用结算单操作插件
 */
public class OtherstatementOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // The key is read once and applies to every entity in the batch, so all entities in one
        // call take the same branch.
        String operationKey = e.getOperationKey();

        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {

            String entityName = dataEntity.getDataEntityType().getName();

            // The bill is reloaded from the database by primary key and entity type name, so
            // yem_sourcebillid is read from the stored bill. The operation's field list is never
            // extended to include it.
            DynamicObject data = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), entityName);

            // Audit and unaudit write opposite values to the same flag. Running unaudit after
            // audit restores the false state.
            switch (operationKey) {
                case "audit":
                    cloture(data);
                    break;

                case "unaudit":
                    normalcy(data);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 恢复物流单结算状态为“未”
     *
     * @param data 其他费用结算单对象
     */
    private void normalcy(DynamicObject data) {

        // The query below matches nothing when no logistics record has this id. In that case the
        // null check skips the save and no error is raised.
        long sourceBillId = data.getLong("yem_sourcebillid");

        QFilter qFilter = new QFilter("id", "=", sourceBillId);

        // Only id and yem_settlements are selected, so the object that gets saved carries just the
        // flag being changed.
        DynamicObject logistics = BusinessDataServiceHelper.loadSingle("yem_wms_logistics", "id,yem_settlements", new QFilter[]{qFilter});

        if (logistics != null) {
            logistics.set("yem_settlements", false);
            SaveServiceHelper.save(new DynamicObject[]{logistics});
        }
    }

    /**
     * 设置物流单结算状态为“是”
     *
     * @param data 其他费用结算单对象
     */
    private void cloture(DynamicObject data) {
        long sourceBillId = data.getLong("yem_sourcebillid");
        QFilter qFilter = new QFilter("id", "=", sourceBillId);
        // Same lookup as normalcy, but it sets the flag to true for an audit.
        DynamicObject logistics = BusinessDataServiceHelper.loadSingle("yem_wms_logistics", "id,yem_settlements", new QFilter[]{qFilter});
        if (logistics != null) {
            logistics.set("yem_settlements", true);
            SaveServiceHelper.save(new DynamicObject[]{logistics});
        }
    }
}
