package com.prilemex.wm.cm.opplugin.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 删除评分单前取消来源单据的已月度评分标志
 */
public class MerchantScoreNewDeleteOp extends AbstractOperationServicePlugIn {

    private final List<DynamicObject> sourceBills = new ArrayList<>();

    /**
     * Runs before the delete transaction, while the rating can still be read. It collects the source
     * bill whose rated flag is cleared inside the transaction and skips ratings with no source bill.
     */
    @Override
    public void beforeExecuteOperationTransaction( BeforeOperationArgs e ) {
        sourceBills.clear();
        for ( DynamicObject dataEntity : e.getDataEntities( ) ) {
            // Reloaded so that yem_sourcebillid and yem_sourcebillkey are available.
            dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getPkValue( ), dataEntity.getDataEntityType( ).getName( ));
            //供方新增档案
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("yem_sourcebillid"), dataEntity.getString("yem_sourcebillkey"));
            if (bill == null) {
                continue;
            }
            bill.set("yem_rating", false);
            sourceBills.add(bill);
        }
    }

    @Override
    public void beginOperationTransaction( BeginOperationTransactionArgs e ) {
        if (!sourceBills.isEmpty()) {
            SaveServiceHelper.save(sourceBills.toArray(new DynamicObject[0]));
        }
        sourceBills.clear();
    }
}
