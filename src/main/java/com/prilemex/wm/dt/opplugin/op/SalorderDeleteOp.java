/*
 * After the sales order delete transaction, the deleted orders and the operation key are handed to
 * YEM.createData. This plugin contributes nothing else to the operation.
 */
package com.prilemex.wm.dt.opplugin.op;

import com.prilemex.wm.utils.YEM;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * FileName: SalorderDeleteOp
 * Description：销售订单，删除操作插件
 */
public class SalorderDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();
        DynamicObject[] data = e.getDataEntities();
        YEM.createData(data, operationKey);
    }
}
