/*
 * Registers the checks run on a purchase order operation. The first is a supplier grey-list
 * warning built by flagCustomerGrey. The second is PurorderValidator. The third, which acts only
 * on submit, sums the purbillentry_pay rows and compares them with totalallamount.
 * onPreparePropertys adds id and several billentry fields to the field keys loaded for the
 * operation's data entities.
 */
package com.prilemex.wm.dt.opplugin.op;

import com.prilemex.wm.dt.opplugin.validator.PurorderValidator;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * FileName: PurorderSubmitOp
 * Description：采购单操作校验插件
 */
public class PurorderSubmitOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // The field key on the bill and the master-data entity name are parameters, so the same
        // grey-list check can be pointed at a different counterparty field.
        flagCustomerGrey(e, "yem_supplier", "bd_supplier");
        e.addValidator(new PurorderValidator());
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Other operation keys pass this validator without any message.
                if ("submit".equals(this.getOperateKey())) {
                    ExtendedDataEntity[] bills = this.getDataEntities();

                    for (int i = 0; i < bills.length; i++) {
                        ExtendedDataEntity bill = bills[i];
                        proSubmit(bill);
                    }
                }

            }

            public void proSubmit(ExtendedDataEntity bill) {
                DynamicObject entityDataEntity = bill.getDataEntity();
                DynamicObjectCollection yemPaymentplan = entityDataEntity.getDynamicObjectCollection("purbillentry_pay");

                BigDecimal yemAmount = entityDataEntity.getBigDecimal("totalallamount");
                // Both totals start at zero, so an empty payment plan has a zero amount. That
                // fails the amount check unless totalallamount is also zero.
                BigDecimal yemPercentage = BigDecimal.ZERO;
                BigDecimal yemPaymentamt = BigDecimal.ZERO;

                for (DynamicObject dynamicObject : yemPaymentplan) {
                    yemPercentage = yemPercentage.add(dynamicObject.getBigDecimal("payrate"));
                    yemPaymentamt = yemPaymentamt.add(dynamicObject.getBigDecimal("yem_paymentamt"));
                }
                // The percentage check fails only when the sum exceeds 100. For example, rates of
                // 60 and 50 give 110 and produce an error, while 60 and 40 give exactly 100 and
                // pass. A total below 100 also passes.
                if (yemPercentage.compareTo(new BigDecimal(100)) > 0) {
                    addMessage(bill, "收款百分比超额，请检查");
                }
                // compareTo ignores scale, so 1000.00 equals 1000. Plan amounts of 300 and 700
                // against a total of 1000 pass, but 300 and 699 give an error.
                if (yemPaymentamt.compareTo(yemAmount) != 0) {
                    addMessage(bill, "收款金额原币与合同总额不相等，请检查");
                }

            }
        });

    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Adding these keys makes the entry fields present on the data entities that the
        // registered validators receive.
        List<String> keys = e.getFieldKeys();
        keys.add("id");
        keys.add("billentry.yem_specialoffer");
        keys.add("billentry.yem_pricingdate");
        keys.add("billentry.yem_datecycle_startdate");
        keys.add("billentry.yem_datecycle_enddate");
        keys.add("billentry.yem_datecycle_enddate");
        keys.add("billentry.yem_basismore");
        keys.add("billentry.yem_contract");


    }

    /**
     * Adds a submit-only validator that looks up the bill's counterparty in master data. It then
     * searches yem_cm_merchantapply for an application with the same name, filtered by group and
     * creating organisation when these exist. If that application has yem_grey set, the bill gets
     * a warning naming the counterparty.
     */
    public static void flagCustomerGrey(AddValidatorsEventArgs e, String suppileOrCustomer, String entieyName) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                if ("submit".equals(this.getOperateKey())) {
                    for (int i = 0; i < dataEntities.length; i++) {
                        ExtendedDataEntity extend = dataEntities[i];
                        DynamicObject entity = extend.getDataEntity();
                        // 标记客户吗 供应商
                        DynamicObject tpvCustomer = entity.getDynamicObject(suppileOrCustomer);

                        long customerId = 0l;
                        // A bill with no counterparty in the field is skipped without a message.
                        if (null != tpvCustomer) {
                            customerId = tpvCustomer.getLong("id");

                            String name = tpvCustomer.getString("name");

                            // 客户主数据
                            DynamicObject bdCustomer = BusinessDataServiceHelper.loadSingle(entieyName, new QFilter[]{new QFilter("id", "=", customerId)});
                            DynamicObject group = bdCustomer.getDynamicObject("group");
                            DynamicObject createorg = bdCustomer.getDynamicObject("createorg");

                            //保留客户商家 名称+所属客商小组
                            QFilter qFilter = new QFilter("yem_merchantstnames", "=", name);

                            if (null != group) {
                                long id = group.getLong("id");
                                qFilter.and(new QFilter("yem_classifysupplier.id", "=", id));
                            }
                            if (null != createorg) {
                                long id = createorg.getLong("id");
                                qFilter.and(new QFilter("org.id", "=", id));
                            }
                            //保留客户审核信息 查找重复客户
                            DynamicObject yemCmMerchantapply = BusinessDataServiceHelper.loadSingle("yem_cm_merchantapply", new QFilter[]{qFilter});
                            // When no application matches the filter, nothing is reported.
                            if (null != yemCmMerchantapply) {
                                boolean yemGrey = yemCmMerchantapply.getBoolean("yem_grey");
                                if (yemGrey) {
                                    // This is reported through addWarningMessage, unlike the
                                    // addMessage errors in the payment check.
                                    addWarningMessage(extend, "该客商 【" + name + "】 已被列入灰名单，请谨慎操作！");
                                }
                            }

                        }
                    }
                }
            }
        });

    }
}
