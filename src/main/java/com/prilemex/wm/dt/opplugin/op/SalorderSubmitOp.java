/*
 * Sets up the checks for submitting a sales order. It widens the loaded fields to include entry
 * pricing fields, the customer, the creator and yem_csum. It then registers the grey-list
 * validator from BillSmallFunctionsUtils, followed by SalorderValidator and
 * SalorderSubmitValidator. No check logic lives in this class.
 */
package com.prilemex.wm.dt.opplugin.op;

import com.prilemex.wm.dt.opplugin.validator.SalorderSubmitValidator;
import com.prilemex.wm.dt.opplugin.validator.SalorderValidator;
import com.prilemex.wm.utils.BillSmallFunctionsUtils;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * FileName: SalorderSubmitOp
 * Description：销售订单提交校验操作插件
 */
public class SalorderSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys put the listed header and entry fields onto the data entities the validators
        // receive. Validators may only see fields that are in the operation's field list.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billentry");
        fieldKeys.add("yem_customer");
        fieldKeys.add("billentry.yem_specialoffer");
        fieldKeys.add("billentry.yem_djiadate");
        fieldKeys.add("billentry.yem_djweekstarts");
        fieldKeys.add("billentry.yem_djweekends");
        fieldKeys.add("billentry.yem_basismore");
        fieldKeys.add("billentry.yem_contract");
        fieldKeys.add("creator");
        fieldKeys.add("yem_csum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        BillSmallFunctionsUtils.flagCustomerGrey(e);
        e.addValidator(new SalorderValidator());
        e.addValidator(new SalorderSubmitValidator());
    }
}
