/*
 * Registers StoragetransSubmitValidatorII on the operation this plugin is bound to, so that
 * validator's attachment-type check runs for each bill first.
 */
package com.prilemex.wm.es.opplugin.op;

import com.prilemex.wm.es.opplugin.validator.StoragetransSubmitValidatorII;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
* @Description：其他出库单提交校验
*/
public class StoragetransSubmitOpII extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new StoragetransSubmitValidatorII());
	}

}
