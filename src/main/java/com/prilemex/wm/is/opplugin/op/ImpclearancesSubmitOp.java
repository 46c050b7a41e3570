/*
 * Attaches ImpclearancesValidator to this operation, so each processed bill's entry quantities are
 * checked against the matching upstream arrival detail bill.
 */
package com.prilemex.wm.is.opplugin.op;

import com.prilemex.wm.is.opplugin.validator.ImpclearancesValidator;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class ImpclearancesSubmitOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {	
		e.addValidator(new ImpclearancesValidator());
	}
}
