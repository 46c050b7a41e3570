/*
 * After submit or unsubmit completes, this moves fee amounts between a settlement bill's material
 * entries and the logistics agreement behind each entry's logistics order. The logistics order is
 * found by its billno, and its yem_servicenum reference gives the yem_logisticsbargain record.
 * That record's available balance (yem_kdkallamt_bond) and accumulated deductions
 * (yem_ydkallamt_bond) are then adjusted. Submit deducts what the balance allows and records the
 * shortfall on the entry; unsubmit returns the recorded deduction and zeroes the entry amounts.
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

public class CostSettlementSubmitOp extends AbstractOperationServicePlugIn {
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			String entityName = dataEntity.getDataEntityType().getName();
			// The handlers edit and save this reloaded copy, not the entity passed in the event
			// arguments.
			DynamicObject data = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), entityName);
			switch (operationKey) {
				case "submit":
					//提交扣减物流协议总金额，增加累计已扣减金额
					this.feeAmount(data);
					break;
				case "unsubmit":
					this.feecAmount(data);
					break;
				default:
			}
		}


	}
	/**
	 * This reverses a submit entry by entry: each entry's recorded yem_deductionamt goes back into
	 * the agreement's available balance and comes out of its accumulated total. Example: available
	 * 0, accumulated 300 and deduction 300 give available 300 and accumulated 0.
	 */
	public void feecAmount(DynamicObject dataEntity){
		DynamicObjectCollection yemMaterialentry = dataEntity.getDynamicObjectCollection("yem_materialentry");
		for (int i = 0; i < yemMaterialentry.size(); i++) {
			String yemLogisticsorder = ((DynamicObject) yemMaterialentry.get(i)).getString("yem_logisticsorder");
			BigDecimal yemFeeamount = ((DynamicObject) yemMaterialentry.get(i)).getBigDecimal("yem_deductionamt");
			// Only the first matching logistics order is used. Entries with no match, or with no
			// yem_servicenum, are left unchanged.
			DynamicObject[] yemWmsLogistics = BusinessDataServiceHelper.load("yem_wms_logistics", "yem_servicenum", new QFilter[]{new QFilter("billno", "=", yemLogisticsorder)});
			if (yemWmsLogistics.length != 0) {
				DynamicObject yemServicenum = yemWmsLogistics[0].getDynamicObject("yem_servicenum");
				if (yemServicenum != null) {
					Object pkValue = yemServicenum.getPkValue();
					DynamicObject yemLogisticsbargain = BusinessDataServiceHelper.loadSingle(pkValue, "yem_logisticsbargain");
					// A missing agreement ends the whole method, so the remaining entries are not
					// reversed either.
					if (yemLogisticsbargain == null) return;
					BigDecimal yemKdkallamtBond = yemLogisticsbargain.getBigDecimal("yem_kdkallamt_bond");//可扣款总金额
					BigDecimal yemYdkallamtBond = yemLogisticsbargain.getBigDecimal("yem_ydkallamt_bond");//累计扣金额
					yemYdkallamtBond = yemYdkallamtBond.subtract(yemFeeamount);
					yemKdkallamtBond = yemKdkallamtBond.add(yemFeeamount);
					yemLogisticsbargain.set("yem_kdkallamt_bond", yemKdkallamtBond);
					yemLogisticsbargain.set("yem_ydkallamt_bond", yemYdkallamtBond);
					((DynamicObject) yemMaterialentry.get(i)).set("yem_deductionamt", 0);
					((DynamicObject) yemMaterialentry.get(i)).set("yem_undeductionamt", 0);
					SaveServiceHelper.save(new DynamicObject[]{yemLogisticsbargain});
					SaveServiceHelper.save(new DynamicObject[]{dataEntity});
				}
			}
		}
	}
	/**
	 * @Description 提交逻辑
	 * @Param [data]
	 * @Return void
	 */
	public void feeAmount(DynamicObject data){
		DynamicObjectCollection yemMaterialentry = data.getDynamicObjectCollection("yem_materialentry");
		for (int i = 0; i < yemMaterialentry.size(); i++) {
			BigDecimal yemBcdkallamtBond = BigDecimal.ZERO;//本次扣款总额金额
			BigDecimal yemAmt = BigDecimal.ZERO;//本次累计部分扣款
			String yemLogisticsorder = ((DynamicObject) yemMaterialentry.get(i)).getString("yem_logisticsorder");
			// Each entry's yem_feeamount is deducted against the agreement balance. The agreement
			// is loaded again for every entry and saved before the next one, so each entry sees
			// the balance left by the entries before it.
			BigDecimal yemFeeamount = ((DynamicObject) yemMaterialentry.get(i)).getBigDecimal("yem_feeamount");
			DynamicObject[] yemWmsLogistics = BusinessDataServiceHelper.load("yem_wms_logistics", "yem_servicenum", new QFilter[]{new QFilter("billno", "=", yemLogisticsorder)});
			if (yemWmsLogistics.length != 0) {
				DynamicObject yemServicenum = yemWmsLogistics[0].getDynamicObject("yem_servicenum");
				if (yemServicenum != null) {
					Object pkValue = yemServicenum.getPkValue();
					DynamicObject yemLogisticsbargain = BusinessDataServiceHelper.loadSingle(pkValue, "yem_logisticsbargain");
					if (yemLogisticsbargain == null) return;
					BigDecimal yemKdkallamtBond = yemLogisticsbargain.getBigDecimal("yem_kdkallamt_bond");//可扣款总金额
					BigDecimal yemYdkallamtBond = yemLogisticsbargain.getBigDecimal("yem_ydkallamt_bond");//累计扣金额
					BigDecimal subtract = yemKdkallamtBond.subtract(yemFeeamount);
					// Example: a balance of 300 and a fee of 500 take the else branch: 300 is
					// deducted, 200 is recorded as undeducted, and the balance becomes 0. With a
					// fee of 200 instead, all 200 is deducted and the balance becomes 100.
					if (subtract.compareTo(BigDecimal.ZERO) >= 0) {//可完全扣减
						((DynamicObject) yemMaterialentry.get(i)).set("yem_deductionamt", yemFeeamount);//扣减
						((DynamicObject) yemMaterialentry.get(i)).set("yem_undeductionamt", 0);//不扣减
						yemBcdkallamtBond = yemBcdkallamtBond.add(yemFeeamount);//本次扣款总额金额
						yemAmt = yemAmt.add(yemFeeamount);
					} else if (subtract.compareTo(BigDecimal.ZERO) < 0) {//不可完全扣款
						((DynamicObject) yemMaterialentry.get(i)).set("yem_undeductionamt", yemFeeamount.subtract(yemKdkallamtBond));//不扣减
						((DynamicObject) yemMaterialentry.get(i)).set("yem_deductionamt", yemKdkallamtBond);//可扣减金额
						yemFeeamount = yemKdkallamtBond;//实际扣减部分
						yemBcdkallamtBond = yemBcdkallamtBond.add(yemFeeamount);//本次扣款总额金额
						yemAmt = yemAmt.add(yemFeeamount);
					}
					// The accumulated total rises and the balance falls by the same deducted
					// amount.
					yemYdkallamtBond = yemYdkallamtBond.add(yemBcdkallamtBond);
					yemKdkallamtBond = yemKdkallamtBond.subtract(yemAmt);
					if (yemKdkallamtBond.compareTo(BigDecimal.ZERO) < 0) {
						yemLogisticsbargain.set("yem_kdkallamt_bond", 0);
						BigDecimal yemAmtBond = yemLogisticsbargain.getBigDecimal("yem_amt_bond");
						yemLogisticsbargain.set("yem_ydkallamt_bond",yemAmtBond);//累计扣除金额
					} else {
						yemLogisticsbargain.set("yem_kdkallamt_bond", yemKdkallamtBond);
						yemLogisticsbargain.set("yem_ydkallamt_bond",yemYdkallamtBond);//累计扣除金额
					}
					SaveServiceHelper.save(new DynamicObject[]{yemLogisticsbargain});
					// The bill is saved after every matched entry, so its deduction fields are
					// stored even if a later entry stops the method at the missing-agreement
					// return.
					SaveServiceHelper.save(new DynamicObject[]{data});
				}
			}
		}
	}
}
