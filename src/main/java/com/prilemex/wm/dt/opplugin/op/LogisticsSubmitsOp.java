/*
 * After submit or unsubmit, this moves fee amounts between a logistics bill's yem_wms_logistics_fy
 * entries and the yem_logisticsbargain agreement referenced by its yem_servicenum. Only bills
 * whose yem_settlement is "A" are handled, and a bill without yem_servicenum is skipped. Submit
 * deducts entry amounts from the agreement's available balance in entry order. Unsubmit returns
 * the recorded deductions and zeroes the entries. Both paths save the reloaded bill first and then
 * the agreement.
 */
package com.prilemex.wm.dt.opplugin.op;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 功能描述: 计算扣款
 **/
public class LogisticsSubmitsOp extends AbstractOperationServicePlugIn {
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			String entityName = dataEntity.getDataEntityType().getName();
			DynamicObject data = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), entityName);
			switch (operationKey){
				case "submit":
					//扣费
					this.countAmount(data);
					break;
				case "unsubmit":
					this.unCountAmount(data);
					break;
				default:
			}
		}

	}

	/**
	 * @Description 反提交回退金额
	 * @Param [data]
	 * @Return void
	 */
	private void unCountAmount(DynamicObject data) {
		String yemSettlement = data.getString("yem_settlement");
		if ("A".equals(yemSettlement)) {
			// The deductions are summed before the loop below zeroes them; reversing that order
			// would return nothing to the agreement.
			BigDecimal yemYdkallamtBond = BigDecimal.ZERO;
			DynamicObjectCollection yem_wms_logistics_fy = data.getDynamicObjectCollection("yem_wms_logistics_fy");
			for (DynamicObject dynamicObject : yem_wms_logistics_fy) {
				BigDecimal decimal = dynamicObject.getBigDecimal("yem_deductionamt");//扣除金额
				yemYdkallamtBond = yemYdkallamtBond.add(decimal);
			}
			DynamicObject yem_servicenum = data.getDynamicObject("yem_servicenum");
			if(yem_servicenum==null) return;
			long yemServicenumId = yem_servicenum.getLong("id");
			QFilter qFilter = new QFilter("id", "=", yemServicenumId);
			DynamicObject yemLogisticsbargain = BusinessDataServiceHelper.loadSingle("yem_logisticsbargain", new QFilter[]{qFilter});
			BigDecimal yem_ydkallamt_bond = yemLogisticsbargain.getBigDecimal("yem_ydkallamt_bond");
			// Example: accumulated 250, available 0 and entry deductions of 100 and 50 give
			// accumulated 100 and available 150.
			BigDecimal subtract = yem_ydkallamt_bond.subtract(yemYdkallamtBond);//累计扣除金额
			BigDecimal yem_kdkallamt_bond = yemLogisticsbargain.getBigDecimal("yem_kdkallamt_bond");//可扣款总金额
			BigDecimal add = yemYdkallamtBond.add(yem_kdkallamt_bond);
			DynamicObjectCollection collection = data.getDynamicObjectCollection("yem_wms_logistics_fy");
			for (DynamicObject dynamicObject : collection) {
				dynamicObject.set("yem_deductionamt",BigDecimal.ZERO);
				dynamicObject.set("yem_undeductionamt",BigDecimal.ZERO);
			}
			yemLogisticsbargain.set("yem_ydkallamt_bond", subtract);
			yemLogisticsbargain.set("yem_kdkallamt_bond", add);
			SaveServiceHelper.save(new DynamicObject[]{data});
			SaveServiceHelper.save(new DynamicObject[]{yemLogisticsbargain});
		}

	}

	/**
	 * @Description 计算扣款
	 * @Param [data]
	 * @Return void
	 */
	private void countAmount(DynamicObject data) {
		String yemSettlement = data.getString("yem_settlement");
		if ("A".equals(yemSettlement)) {
			DynamicObject yem_servicenum = data.getDynamicObject("yem_servicenum");
			if(yem_servicenum==null) return;
			long yemServicenumId = yem_servicenum.getLong("id");
			QFilter qFilter = new QFilter("id", "=", yemServicenumId);
			// The agreement is found by the id of the yem_servicenum reference and read once, so
			// all entries draw on one running balance.
			DynamicObject yemLogisticsbargain = BusinessDataServiceHelper.loadSingle("yem_logisticsbargain", new QFilter[]{qFilter});
			BigDecimal yem_kdkallamt_bond = yemLogisticsbargain.getBigDecimal("yem_kdkallamt_bond");
			BigDecimal yem_amt_bond = yemLogisticsbargain.getBigDecimal("yem_amt_bond");
			DynamicObjectCollection collection = data.getDynamicObjectCollection("yem_wms_logistics_fy");
			// Example: a balance of 150 and amounts of 100, 80 and 30 give deductions of 100, 50
			// and 0, with 30 undeducted on each of the last two entries.
			for (int i = 0; i < collection.size(); i++) {
				DynamicObject dynamicObject = (DynamicObject) collection.get(i);
				BigDecimal yem_amount = ((DynamicObject) collection.get(i)).getBigDecimal("yem_amount");
				// Entries are charged in order against the running balance. A strictly larger
				// balance deducts the full amount and leaves yem_undeductionamt as it was. An
				// equal or smaller balance is deducted in full, the remainder is recorded as
				// undeducted, and the balance drops to 0, so every later entry is deducted 0.
				if (yem_kdkallamt_bond.compareTo(yem_amount) > 0) {
					dynamicObject.set("yem_deductionamt",yem_amount);//扣除金额
					yem_kdkallamt_bond = yem_kdkallamt_bond.subtract(yem_amount);//可扣款总额
				} else {//不可完全扣除
					dynamicObject.set("yem_deductionamt",yem_kdkallamt_bond);
					dynamicObject.set("yem_undeductionamt",yem_amount.subtract(yem_kdkallamt_bond));
					yem_kdkallamt_bond = BigDecimal.ZERO;
				}
			}
			//累计扣除金额
			BigDecimal yem_ydkallamt_bond = BigDecimal.ZERO;
			// The accumulated total grows by the sum of this submission's deductions, read back
			// from the entries.
			for (DynamicObject dynamicObject : collection) {
				BigDecimal decimal = dynamicObject.getBigDecimal("yem_deductionamt");
				yem_ydkallamt_bond = yem_ydkallamt_bond.add(decimal);
			}
			BigDecimal yemYdkallamtBond = yemLogisticsbargain.getBigDecimal("yem_ydkallamt_bond");//本身累计已扣金额
			BigDecimal added  = yemYdkallamtBond.add(yem_ydkallamt_bond);//累计扣除金额=本身累计已扣金额+本次扣的金额
			// The new balance is what the loop left: the previous balance less this submission's
			// deductions. Example: balance 390 and 100 deducted now give 290.
			BigDecimal subtract = yem_kdkallamt_bond;//可扣款总金额
			yemLogisticsbargain.set("yem_ydkallamt_bond", added);//赋值累计扣除金额
			yemLogisticsbargain.set("yem_kdkallamt_bond", subtract);//可扣款总金额

			// The bill is saved with its new deduction fields, and then the agreement is saved
			// with its new balances.
			SaveServiceHelper.save(new DynamicObject[]{data});
			SaveServiceHelper.save(new DynamicObject[]{yemLogisticsbargain});
		}
	}
}
