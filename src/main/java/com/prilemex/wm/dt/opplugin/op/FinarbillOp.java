/*
 * After an audit or unaudit completes, this sets the close status of the sales order and the
 * purchase order whose id equals the bill's yem_cobillid. On audit, it compares the quantity on
 * all ar_finarbill bills sharing that yem_cobillid with the order's line quantities, and sets
 * closestatus to "B" on an exact match. On unaudit, it sets closestatus back to "A" without any
 * comparison. The bill is reloaded from storage to read yem_cobillid.
 */
package com.prilemex.wm.dt.opplugin.op;

import com.prilemex.wm.utils.DynamicObjectUtil;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FinarbillOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			String entityName = dataEntity.getDataEntityType().getName();
			DynamicObject data = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), entityName);
			switch (operationKey){
				case "audit":
					this.cloture(data);
					break;
				case "unaudit":
					this.normalcy(data);
					break;
				default:
			}
		}
	}
	/**
	 * This sums e_quantity over every entry row of every ar_finarbill with the same yem_cobillid;
	 * because it runs after the transaction, the total includes the bill just audited. Example:
	 * two bills of 4 and 6 give 10, and a sales order whose lines total 10 is set to "B".
	 */
	private void cloture(DynamicObject data){
		BigDecimal eQuantity = BigDecimal.ZERO;
		BigDecimal qty = BigDecimal.ZERO;
		long yemCobillid = data.getLong("yem_cobillid");
		// The field lists built by DynamicObjectUtil decide which header and entry fields are
		// loaded, so e_quantity and qty must be among them for the sums below.
		String selectfields = DynamicObjectUtil.getSelectfields("ar_finarbill", false);
		String entrySelectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "ar_finarbill", "entry", false);
		QFilter qFilter = new QFilter("yem_cobillid", "=", yemCobillid);
		DynamicObject[] finarbill = BusinessDataServiceHelper.load("ar_finarbill", entrySelectfields, qFilter.toArray());
		for (DynamicObject finarbillDy : finarbill) {
			DynamicObjectCollection entry = finarbillDy.getDynamicObjectCollection("entry");
			for (DynamicObject entrydy : entry) {
				eQuantity = eQuantity.add(entrydy.getBigDecimal("e_quantity"));
			}
		}
		String selectfieldsd = DynamicObjectUtil.getSelectfields("sm_salorder", false);
		String entrySelectfieldsd = DynamicObjectUtil.getEntrySelectfields(selectfieldsd, "sm_salorder", "billentry", false);
		QFilter qFilters = new QFilter("id", "=", yemCobillid);
		DynamicObject[] salorder = BusinessDataServiceHelper.load("sm_salorder", entrySelectfieldsd, qFilters.toArray());
		for (DynamicObject salorderDy : salorder) {
			DynamicObjectCollection billentry = salorderDy.getDynamicObjectCollection("billentry");
			for (DynamicObject billentrydy : billentry) {
				qty = qty.add(billentrydy.getBigDecimal("qty"));
			}
			// A line total above or below the invoiced quantity leaves closestatus as it was.
			int result = qty.compareTo(eQuantity);
			if(result==0){
				salorderDy.set("closestatus","B");
			}
		}
		// All loaded orders are written back, whether they matched or not.
		SaveServiceHelper.update(salorder);

		String selectfield = DynamicObjectUtil.getSelectfields("pm_purorderbill", false);
		String entrySelectfield = DynamicObjectUtil.getEntrySelectfields(selectfield, "pm_purorderbill", "billentry", false);
		QFilter qFilterd = new QFilter("id", "=", yemCobillid);
		DynamicObject[] purorderbill = BusinessDataServiceHelper.load("pm_purorderbill", entrySelectfield, qFilterd.toArray());
		// qty is not reset after the sales order loop, so this comparison starts from the sales
		// order line total and adds the purchase order lines to it.
		for (DynamicObject salorderDy : purorderbill) {
			DynamicObjectCollection billentry = salorderDy.getDynamicObjectCollection("billentry");
			for (DynamicObject billentrydy : billentry) {
				qty = qty.add(billentrydy.getBigDecimal("qty"));
			}
			int result = qty.compareTo(eQuantity);
			if(result==0){
				salorderDy.set("closestatus","B");
			}
		}
		SaveServiceHelper.update(purorderbill);
	}
	/**
	 * 反写关闭状态
	 * */
	private void normalcy(DynamicObject data){
		// Unaudit reopens both orders unconditionally, even if other ar_finarbill bills still
		// cover their full quantity.
		long yemCobillid = data.getLong("yem_cobillid");
		QFilter qFilters = new QFilter("id", "=", yemCobillid);
		DynamicObject[] salorder = BusinessDataServiceHelper.load("sm_salorder", "closestatus", qFilters.toArray());
		for (DynamicObject salorderDy : salorder) {
			salorderDy.set("closestatus","A");
		}
		SaveServiceHelper.update(salorder);
		QFilter qFilter = new QFilter("id", "=", yemCobillid);
		DynamicObject[] purorderbill = BusinessDataServiceHelper.load("pm_purorderbill", "closestatus", qFilter.toArray());
		for (DynamicObject salorderDy : purorderbill) {
			salorderDy.set("closestatus","A");
		}
		SaveServiceHelper.update(purorderbill);
	}
}
