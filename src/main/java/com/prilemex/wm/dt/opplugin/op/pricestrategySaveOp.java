/*
 * Operation plugin that adds the "id" field to the fields loaded for the operation and then
 * registers pricestrategySaveValidator to check each bill.
 */
package com.prilemex.wm.dt.opplugin.op;

import com.prilemex.wm.dt.opplugin.validator.pricestrategySaveValidator;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class pricestrategySaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Keys added here join the set of fields loaded into the bills handed to the validators.
		e.getFieldKeys().add("id");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new pricestrategySaveValidator());
	}
}
