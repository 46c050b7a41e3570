/*
 * Blocks a push-down from sales contracts when payment-plan rows fail amount checks. Each source
 * row is reloaded as a full yem_es_salecontract, and every yem_paymentplan row is checked against
 * two rules: the bond total for ticked rows, and the linked letter-of-credit amount for
 * letter-of-credit rows. Messages are gathered in infoList across all contracts. Only after every
 * contract has been checked does one KDBizException report them all, joined by CRLF, so the user
 * sees every failure at once instead of only the first.
 */
package com.prilemex.wm.es.opplugin.convert;

import com.alibaba.dubbo.common.utils.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaleContractConvertOp extends AbstractConvertPlugIn {
    /**
     * 获取下推源单数据后
     *
     * @param e
     */
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        boolean isPush = false;


        //源单信息
        List<DynamicObject> ArrivaldetailsRows = e.getSourceRows();
        ArrayList<String> infoList = new ArrayList<>(ArrivaldetailsRows.size());

        for (DynamicObject arrivaldetailsRow : ArrivaldetailsRows) {
            // The loop variable is replaced by the stored contract loaded by id, and the payment
            // plan and bond total are read from that full record.
            arrivaldetailsRow = BusinessDataServiceHelper.loadSingle(arrivaldetailsRow.get("id"),"yem_es_salecontract");
            DynamicObjectCollection yemPaymentplan = arrivaldetailsRow.getDynamicObjectCollection("yem_paymentplan");

            // The contract's bond total is compared with each ticked row on its own, not with
            // their sum: with a bond of 100 and ticked rows of 60 and 50, neither row fails.
            BigDecimal yemAmtBondbail = arrivaldetailsRow.getBigDecimal("yem_amt_bondbail");
            int index = 0;


            for (DynamicObject dynamicObject : yemPaymentplan) {
                // The 1-based position is used only in the message text, so row one reads as 1.
                index++;
                boolean yemWhether = dynamicObject.getBoolean("yem_whether");


                BigDecimal yemPaymentamt = dynamicObject.getBigDecimal("yem_paymentamt");

                //如果被勾选需要判断
                if(yemWhether){

                    //第一判断

                    // 如果是被勾选的, 需要验证收款金额 <= 收款金额原币 && if(判断付款方式包含信用证  要判断 被勾选的关联信用证金额 < 收款金额原币)
                    //哪个录入的行不满足
                    if(yemAmtBondbail.compareTo(yemPaymentamt)<0){
                        String errorInfo = "付款方式分录第" + index + "行不满足 已收保证金总额>=收款金额原币;";
                        //标识
                        if (!infoList.contains(errorInfo)) {
                            infoList.add(errorInfo);
                        }
                        isPush= true;
                    }

                }
                //第二个判断
                DynamicObject yemClearingform = dynamicObject.getDynamicObject("yem_clearingform");
                if(yemClearingform ==null){
                    continue;
                }
                String name = yemClearingform.getString("name");
                // The clearing form is matched by its exact display name.
                if(name!=null&&name.equals("信用证")){
                    BigDecimal yemImpletteramt = dynamicObject.getBigDecimal("yem_impletteramt");
                    if(yemImpletteramt.compareTo(yemPaymentamt)<0){
                        String errorInfo = "付款方式分录第" + index + "行不满足 关联信用证金额>=收款金额原币;";
                        //标识
                        if (!infoList.contains(errorInfo)) {
                            infoList.add(errorInfo);
                        }
                        isPush= true;
                    }

                }
            }
        }

        // isPush is set exactly when a message was added, so the throw means infoList is not
        // empty.
        if(isPush){
            throw new KDBizException(StringUtils.join(infoList,"\r\n"));


        }


    }
}
