/*
 * This rejects submission of a bill whose material entry quantities total less than its accepted
 * total weight. An anonymous validator, added in onAddValidators, checks each bill for the submit
 * key only and attaches a message to any bill that fails. Other operation keys pass through
 * unchecked.
 */
package com.prilemex.wm.dt.opplugin.op;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class JoborderinhOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator reads the bills and the operation key from the validation context that the
		// platform supplies.
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] bills = this.getDataEntities();
				String key = getOperateKey();
				for (int i = 0; i < bills.length; i++) {
					ExtendedDataEntity bill = bills[i];
					DynamicObject dataEntity = bill.getDataEntity();
					switch (key) {
						case "submit":
							// The total restarts at zero for every bill and adds yem_qty from each
							// material entry row.
							BigDecimal qty = BigDecimal.ZERO;
							dataEntity.getString("billno");
							BigDecimal yemAcceptotalweight = dataEntity.getBigDecimal("yem_acceptotalweight");
							DynamicObjectCollection yemMaterialentry = dataEntity.getDynamicObjectCollection("yem_materialentry");
							for (DynamicObject dynamicObject1 : yemMaterialentry) {
								qty = qty.add(dynamicObject1.getBigDecimal("yem_qty"));
							}
							// A total below the accepted total reports the message for that bill.
							// Example: entries 4 + 5 against 10 are reported, while 10 passes.
							if(qty.compareTo(yemAcceptotalweight)<0){
								addMessage(bill,"变更数量不能小于已验收总数量");
							}
							break;
						default:
					}
				}
			}
		});
	}
}
