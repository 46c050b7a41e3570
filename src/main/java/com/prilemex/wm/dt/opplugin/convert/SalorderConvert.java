/*
 * Conversion plugin that lets sales orders be pushed to a delivery notice only when their
 * settlement entries include a payment method named 款到发货. Each source order is reloaded by id and
 * its yem_sealmethod entries are scanned. The first order without such an entry aborts the
 * conversion with a business exception.
 */
package com.prilemex.wm.dt.opplugin.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SalorderConvert extends AbstractConvertPlugIn {
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        List<DynamicObject> sourceRows = e.getSourceRows();

        for(DynamicObject dynamicObject : sourceRows){
            // The flag starts true and is cleared only by a matching entry, so an order with no
            // settlement entries also fails.
            Boolean isFlag = true;
            //拿到该单据id
            Object id = dynamicObject.get("id");
            //获取销售订单
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(id, "sm_salorder");
            //拿到结算方式
            DynamicObjectCollection yemSealmethods = loadSingle.getDynamicObjectCollection("yem_sealmethod");
            for (DynamicObject yemSealmethod : yemSealmethods){
                DynamicObject yemPaymentmean = yemSealmethod.getDynamicObject("yem_paymentmean");
                if (yemPaymentmean == null){
                    // An entry without a payment method is skipped and does not fail the order by
                    // itself.
                    continue;
                }
                String name = yemPaymentmean.getString("name");
                if ("款到发货".equals(name)){
                    isFlag = false;
                    // One matching entry is enough, and the remaining entries are not examined.
                    break;
                }
            }
            if (isFlag){
            throw new KDBizException("结算方式不是款到发货，不允许下推发货通知单!!");
            }
        }
    }
}
