/*
 * After a successful unaudit of a contract template, each template is reloaded. Its new-template
 * flag and every clause row's adjust flag are cleared, and it is saved. A later audit then neither
 * creates a new template nor pushes these rows into the clause library.
 */
package com.prilemex.wm.cm.opplugin.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 外贸合同模板反审核后清除生成新模板标志和条款调整标志
 */
public class ContractTemplateUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction( AfterOperationArgs e ) {
        if (this.getOperationResult().isSuccess()) {
            DynamicObject[ ] dataEntity = e.getDataEntities( );
            for ( DynamicObject data : dataEntity ) {
                // The template is reloaded so the full clause entry is available. Only the loop
                // variable is replaced.
                data = BusinessDataServiceHelper.loadSingleFromCache(data.getPkValue( ),data.getDataEntityType().getName( ));
                updateChangenum(data);
            }
        }
    }

    private void updateChangenum(DynamicObject data) {
        data.set("yem_newtemplate",false);
        DynamicObjectCollection yem_clauseimport = data.getDynamicObjectCollection("yem_contractterms");
        for ( int i = 0; i < yem_clauseimport.size( ); i++ ) {
            DynamicObject clauseimport = (DynamicObject) yem_clauseimport.get(i);
            clauseimport.set("yem_adjust",false);
        }
        // Both kinds of flags are reset in memory and written by this one save per template.
        SaveServiceHelper.save(new DynamicObject[ ]{data});
    }
}
