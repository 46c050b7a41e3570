/*
 * On submit of export contracts, adds the header, material-entry and payment-plan fields the
 * checks read to the loaded data. It then registers the checks themselves: a customer flag check
 * from BillSmallFunctionsUtils, followed by OutContractSubmitValidator.
 */
package com.prilemex.wm.es.opplugin.op;

import com.prilemex.wm.es.opplugin.validator.OutContractSubmitValidator;
import com.prilemex.wm.utils.BillSmallFunctionsUtils;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OutContractSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);


        // 添加数据包中需要的字段
        List<String> fieldKeys = e.getFieldKeys();// 获取数据包里面的字段

        // Validators read only the fields loaded into the data package, so any field a check needs
        // must be listed here. Dotted keys name fields inside the named entry.
        fieldKeys.add("yem_materialentry");// 添加分录 ***
        fieldKeys.add("yem_customer");// 客户
        fieldKeys.add("yem_materialentry.yem_specialoffer");// 优惠折扣
        fieldKeys.add("yem_materialentry.yem_datecycle_startdate");// 数据周期_开始
        fieldKeys.add("yem_materialentry.yem_datecycle_enddate");// 数据周期_结束
        fieldKeys.add("yem_materialentry.yem_datecycle_enddate");// 数据周期_结束
        fieldKeys.add("yem_materialentry.yem_basismore");// 基础多选
        fieldKeys.add("yem_materialentry.yem_contract");// 是否关联合同
        fieldKeys.add("yem_materialentry.yem_pricingdate");// 定价日期
        fieldKeys.add("yem_amount");
        fieldKeys.add("yem_paymentplan.yem_percentage");
        fieldKeys.add("yem_paymentplan.yem_paymentamt");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The customer flag check is registered before the contract validator.
        BillSmallFunctionsUtils.flagCustomerGrey(e);

        e.addValidator(new OutContractSubmitValidator());
    }
}
