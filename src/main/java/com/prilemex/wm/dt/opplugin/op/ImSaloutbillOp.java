/*
 * Adds ImSaloutbillSubmitValidator to the operation this plug-in is bound to; which bills pass is
 * decided inside that validator.
 */
package com.prilemex.wm.dt.opplugin.op;

import com.prilemex.wm.dt.opplugin.validator.ImSaloutbillSubmitValidator;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class ImSaloutbillOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ImSaloutbillSubmitValidator());
	}
}
