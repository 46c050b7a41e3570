/*
 * Attaches ArrivaldetailbValidator to this operation, so its row quantity check is applied to
 * every bill the operation processes.
 */
package com.prilemex.wm.is.opplugin.op;

import com.prilemex.wm.is.opplugin.validator.ArrivaldetailbValidator;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class ArrivaldetailbSubmitOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ArrivaldetailbValidator());
	}
}
