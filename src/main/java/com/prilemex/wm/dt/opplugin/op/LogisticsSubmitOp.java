/*
 * Adds LogisticsSubmitValidator to the operation this plug-in is bound to; the submit checks
 * themselves are in that validator class.
 */
package com.prilemex.wm.dt.opplugin.op;

import com.prilemex.wm.dt.opplugin.validator.LogisticsSubmitValidator;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class LogisticsSubmitOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new LogisticsSubmitValidator());
	}
}
