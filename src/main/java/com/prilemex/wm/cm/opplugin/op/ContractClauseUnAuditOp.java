/*
 * After a successful unaudit of a trade contract clause bill, each bill is reloaded, and every row
 * of its clause import entry gets its change flag cleared and its change count set to 0. The bill
 * is then saved.
 */
package com.prilemex.wm.cm.opplugin.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 外贸合同条款反审核后重置条款导入分录的变更标志和变更次数
 */
public class ContractClauseUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction( AfterOperationArgs e ) {
        if (this.getOperationResult().isSuccess()) {
            DynamicObject[ ] dataEntity = e.getDataEntities( );
            for ( DynamicObject data : dataEntity ) {
                // The bill is reloaded by primary key and entity name, so the entry rows are read
                // from a full copy. Only the loop variable is replaced.
                data = BusinessDataServiceHelper.loadSingleFromCache(data.getPkValue( ),data.getDataEntityType().getName( ));
                updateChangenum(data);
            }
        }
    }

    private void updateChangenum(DynamicObject data) {
        DynamicObjectCollection yem_clauseimport = data.getDynamicObjectCollection("yem_clauseimport");
        for ( int i = 0; i < yem_clauseimport.size( ); i++ ) {
            DynamicObject clauseimport = (DynamicObject) yem_clauseimport.get(i);
            clauseimport.set("yem_change",false);
            clauseimport.set("yem_changenum",0);
        }
        // The bill is saved once, after all rows are reset. A bill with an empty entry is still
        // saved, with nothing changed.
        SaveServiceHelper.save(new DynamicObject[ ]{data});
    }
}
