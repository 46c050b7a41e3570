/*
 * After the audit transaction ends, reloads each audited credit application from storage and
 * passes it to CSCreditUtils.merge_cs_credit_file to update the credit file.
 */
package com.prilemex.wm.rm.opplugin.op;

import com.prilemex.wm.rm.utils.CSCreditUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 信控申请单审核后插件，信控档案数据操作
 */
public class CreditAppAuditOp extends AbstractOperationServicePlugIn
{
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e)
	{

		super.endOperationTransaction(e);
		DynamicObject[] creditApps = e.getDataEntities();
		for (DynamicObject creditApp : creditApps)
		{
			// Reloads by id and entity name so the helper works on the stored record rather than
			// on the operation's data package.
			creditApp = BusinessDataServiceHelper.loadSingle(creditApp.getLong("id"),
					creditApp.getDataEntityType().getName());
			CSCreditUtils.merge_cs_credit_file(creditApp);
		}
	}
}
