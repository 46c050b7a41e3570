/*
 * Checks and marks a sales outbound bill when it is submitted. Its validators add the grey-list
 * check, a warning for each entry row whose qty exceeds the yem_singleqty limit recorded for its
 * material, and errors when the yem_sealmethod payment plan is over 100 percent or does not sum to
 * totalallamount. Before the submit transaction, submit recomputes yem_csum from the same limit
 * records and saves the bill.
 */
package com.prilemex.wm.dt.opplugin.op;

import com.prilemex.wm.utils.BillSmallFunctionsUtils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SaloutBillSubmitOp extends AbstractOperationServicePlugIn {


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();

        String key = e.getOperationKey();

        for (DynamicObject entity : entities) {

            // Only submit does work here. save and every other key fall through to do nothing.
            switch (key) {
                case "submit":
                    submit(entity);
                    break;
                case "save":
                default:
                    break;
            }

        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);

        BillSmallFunctionsUtils.flagCustomerGrey(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                // Both row checks run for each bill on submit. The limit check gives only
                // warnings, while the payment check can give errors.
                if ("submit".equals(this.getOperateKey())) {
                    ExtendedDataEntity[] bills = this.getDataEntities();
                    for (int i = 0; i < bills.length; i++) {
                        ExtendedDataEntity bill = bills[i];
                        onsubmit(bill);
                        proSubmit(bill);
                    }
                }

            }

            public void proSubmit(ExtendedDataEntity bill) {
                DynamicObject entityDataEntity = bill.getDataEntity();
                // yem_sealmethod is summed here by yem_percentage and yem_paymentamt, in the same
                // way purbillentry_pay is summed on the purchase order.
                DynamicObjectCollection yemPaymentplan = entityDataEntity.getDynamicObjectCollection("yem_sealmethod");

                BigDecimal yemAmount = entityDataEntity.getBigDecimal("totalallamount");
                BigDecimal yemPercentage = BigDecimal.ZERO;
                BigDecimal yemPaymentamt = BigDecimal.ZERO;

                for (DynamicObject dynamicObject : yemPaymentplan) {
                    yemPercentage = yemPercentage.add(dynamicObject.getBigDecimal("yem_percentage"));
                    yemPaymentamt = yemPaymentamt.add(dynamicObject.getBigDecimal("yem_paymentamt"));
                }
                // A percentage sum of exactly 100 passes. A sum such as 70 plus 40, which is 110,
                // gives an error.
                if (yemPercentage.compareTo(new BigDecimal(100)) > 0) {
                    addMessage(bill, "收款百分比超额，请检查");
                }
                // With a total of 500, plan amounts of 200 and 300 pass. Amounts of 200 and 250
                // give an error.
                if (yemPaymentamt.compareTo(yemAmount) != 0) {
                    addMessage(bill, "收款金额原币与合同总额不相等，请检查");
                }

            }

            public void onsubmit(ExtendedDataEntity bill) {
                DynamicObject entities = bill.getDataEntity();
                DynamicObjectCollection billentrys = entities.getDynamicObjectCollection("billentry");
                // The index is kept so the warning can give a one-based row number. For example, i
                // = 0 is reported as row 1.
                for (int i = 0; i < billentrys.size(); i++) {
                    // 获取商品信息
                    DynamicObject material = ((DynamicObject) billentrys.get(i)).getDynamicObject("material");
                    // Results are ordered by yem_singleqty in ascending order. If several limit
                    // records exist for one material, element 0 is the smallest limit.
                    DynamicObject[] controlqtys = BusinessDataServiceHelper.load("yem_bd_controlqty", "yem_singleqty", new QFilter[]{new QFilter("yem_materiel.id", "=", material.getPkValue())}, "yem_singleqty");
                    if (controlqtys.length != 0) {
                        BigDecimal singleqty = controlqtys[0].getBigDecimal("yem_singleqty");
                        BigDecimal qty = ((DynamicObject) billentrys.get(i)).getBigDecimal("qty");
                        // The warning fires only when qty is strictly above the limit. With a
                        // limit of 500, a qty of 520 warns and a qty of 500 does not.
                        if (singleqty.compareTo(qty) < 0) {
                            addWarningMessage(bill, "商品明细第" + (i + 1) + "行的重量超量!");
                        }
                    }
                }
            }

        });

    }

    /**
     * 样品登记单生成 待处理单 操作生成 销售出库单
     * 通过单据对象 反写待处理单
     */
    private void save(DynamicObject entity) {
        save(entity);
        //取保存后单据体
        DynamicObjectCollection billentry = entity.getDynamicObjectCollection("billentry");
        //判断业务是否符合
        if (billentry.size() != 0) {

            //获取上游单据信息
            String srcbillentity = ((DynamicObject) billentry.get(0)).getString("srcbillentity");

            if ("yem_dt_examplebill".equals(srcbillentity)) {
                //获取上游单据id
                Object srcbillid = ((DynamicObject) billentry.get(0)).get("srcbillid");
                //获取样品登记单动态对象
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(srcbillid, "yem_dt_examplebill");
                //设置反写的值
                dynamicObject.set("yem_salorderbill", entity.getPkValue());
                //保存样品登记单
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                SaveServiceHelper.save(new DynamicObject[]{entity});

            }
        }

    }


    /**
     * 校验单据商品是否超控
     */
    public void submit(DynamicObject entities) {
        DynamicObjectCollection billentrys = entities.getDynamicObjectCollection("billentry");
        // yem_csum is true when any row with a control record is over its limit, false when none
        // is. A bill with no controlled row keeps the previous value.
        boolean over = false;
        for (DynamicObject billentry : billentrys) {
            // 获取商品信息
            DynamicObject material = billentry.getDynamicObject("material");
            // The same ordered query as in the validator is used, so both take the smallest limit
            // for a material.
            DynamicObject[] controlqtys = BusinessDataServiceHelper.load("yem_bd_controlqty", "yem_singleqty", new QFilter[]{new QFilter("yem_materiel.id", "=", material.getPkValue())}, "yem_singleqty");
            if (controlqtys.length != 0) {
                BigDecimal singleqty = controlqtys[0].getBigDecimal("yem_singleqty");
                BigDecimal qty = billentry.getBigDecimal("qty");
                // Once over is true it stays true for later rows. For example, limit 100 with qty
                // 80 sets false, then limit 50 with qty 60 sets true, and a third row with limit
                // 200 and qty 10 keeps it true.
                over = over || singleqty.compareTo(qty) < 0;
                entities.set("yem_csum", over);
            }

        }
        // The bill is saved in the before-transaction hook, so yem_csum is written before the
        // submit transaction itself. The save also happens when no row had a limit record.
        SaveServiceHelper.save(new DynamicObject[]{entities});
    }


}
