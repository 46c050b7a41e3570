package com.prilemex.wm.es.opplugin.op;

import com.prilemex.wm.utils.YEM;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 描述：出口合同删除或撤销对应的载体单据数据
 */

public class OutContractDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();// 操作名字
        DynamicObject[] data = e.getDataEntities(); // 数据包

        // Makes the same call as the audit plugin; only the operation key that triggered it
        // differs.
        YEM.createData(data, operationKey);
    }
}
