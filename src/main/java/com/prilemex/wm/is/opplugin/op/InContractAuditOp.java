/*
 * Once the operation's transaction has run, hands all processed entities and the operation key to
 * YEM.createData, the same call InContractDeleteOp makes.
 */
package com.prilemex.wm.is.opplugin.op;

import com.prilemex.wm.utils.YEM;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 审核插件
 */
public class InContractAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] data = e.getDataEntities();
		YEM.createData(data, operationKey);
	}

}
