/*
 * Operation plugin whose only job is to attach SmDelivernoticeValidator, so its checks run on the
 * bills when the bound operation executes.
 */
package com.prilemex.wm.dt.opplugin.op;

import com.prilemex.wm.dt.opplugin.validator.SmDelivernoticeValidator;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class SmDelivernoticeOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SmDelivernoticeValidator());
	}
}
