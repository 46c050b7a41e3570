/*
 * Prepares a submit operation for ImpclearancesSubmitValidator. It adds the entry and header
 * fields that the validator reads to the list of loaded properties, then registers the validator.
 * The validator checks special-price rows only when the operation key is submit.
 */
package com.prilemex.wm.is.opplugin.op;

import com.prilemex.wm.is.opplugin.validator.ImpclearancesSubmitValidator;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class InContractSubmitOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Fields left out of this list may be missing from the entities the validator receives, so
		// every field it reads must be added here.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("yem_materialentry");//商品信息分录
		fieldKeys.add("yem_customer");//单据客户
		//商品信息分录字段
    	fieldKeys.add("yem_materialentry.yem_specialoffer");//是否特价
    	fieldKeys.add("yem_materialentry.yem_pointterm1_startdate");//定价开始
    	fieldKeys.add("yem_materialentry.yem_pointterm1_enddate");//定价结束
    	fieldKeys.add("yem_materialentry.yem_basismore");//追保基准价
    	fieldKeys.add("yem_materialentry.yem_contract");//定价合约
    	fieldKeys.add("yem_materialentry.yem_pricingdate");//定价日期
    	
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {	
		e.addValidator(new ImpclearancesSubmitValidator());
	}
}
