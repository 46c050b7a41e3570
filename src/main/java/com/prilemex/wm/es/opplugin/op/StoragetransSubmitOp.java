/*
 * Hooks a validator into the submit operation: when the platform collects validators, it adds a
 * StoragetransSubmitValidator, so its check runs on each bill before submitting.
 */
package com.prilemex.wm.es.opplugin.op;

import com.prilemex.wm.es.opplugin.validator.StoragetransSubmitValidator;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description: 调拨单提交校验
 */
public class StoragetransSubmitOp extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new StoragetransSubmitValidator());
	}
}
