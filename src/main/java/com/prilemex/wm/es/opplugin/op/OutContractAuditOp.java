/*
 * After the audit transaction of export contracts, passes all processed contracts and the
 * operation key to YEM.createData; this plugin adds no logic of its own.
 */
package com.prilemex.wm.es.opplugin.op;

import com.prilemex.wm.utils.YEM;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 描述：出口合同审核操作插件
 */

public class OutContractAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();// 操作名字
        DynamicObject[] data = e.getDataEntities(); // 数据包

        YEM.createData(data, operationKey);
    }

}
