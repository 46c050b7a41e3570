/*
 * After a contract close, recalculates four bond amounts on each closed contract and saves them.
 * The entry point reloads every entity by id and passes it with its entity name to close. For
 * import contracts and purchase orders close uses the purchase total and return lookups, and for
 * any other name the sale lookups. Each return and deduction figure is the sum of the lookup
 * called with true and with false. The remaining amount is total minus deducted minus returned.
 */
package com.prilemex.wm.sys.opplugin.op;

import com.prilemex.wm.sys.utils.AmountUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同关闭额度操作
 */
public class CloseContractOperateOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            String name = dataEntity.getDataEntityType().getName();
            // Reloads so billno and the bond fields are read from and written to the stored bill.
            dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), name);
            close(dataEntity, name);
        }
    }

    public void close(DynamicObject dataEntity, String name){
        String billno = dataEntity.getString("billno");
        List<String> billKeys = Arrays.asList("yem_is_impcontract","pm_purorderbill");
        // Names other than the two purchase keys go to the sale lookups; note the two lookups take
        // the name and bill number in opposite order.
        BigDecimal puramt = billKeys.contains(name)?AmountUtil.getPurAmt(name, billno, true):AmountUtil.getSaleAmt(billno, name);
        BigDecimal returnamt = billKeys.contains(name)?AmountUtil.getPurReturnAmt(billno, name, true).add(AmountUtil.getPurReturnAmt(billno, name, false)):
                AmountUtil.getSaleReturnAmt(billno, name, true).add(AmountUtil.getSaleReturnAmt(billno, name, false));
        // Stays zero for any entity name outside the four keys below.
        BigDecimal deductionamt = BigDecimal.ZERO;
        if("yem_is_impcontract".equals(name)){
            deductionamt = AmountUtil.deductionImport(name, billno, true).add(AmountUtil.deductionImport(name, billno, false));
        }else if("pm_purorderbill".equals(name)){
            deductionamt = AmountUtil.deductionPurchaseAmt(name, billno, true).add(AmountUtil.deductionPurchaseAmt(name, billno, false));
        }else if("yem_es_salecontract".equals(name)){
            deductionamt = AmountUtil.deductionExportAmt(name, billno, true).add(AmountUtil.deductionExportAmt(name, billno, false));
        }else if("sm_salorder".equals(name)){
            deductionamt = AmountUtil.deductionSaleAmt(name, billno, true).add(AmountUtil.deductionSaleAmt(name, billno, false));
        }
        dataEntity.set("yem_amt_bond", puramt);
        dataEntity.set("yem_ydkallamt_bond", deductionamt);
        dataEntity.set("yem_ytballamt_bond", returnamt);
        // Example: total 1000, deducted 300, returned 200 gives 500; the result is negative if
        // deductions and returns exceed the total.
        dataEntity.set("yem_kdkallamt_bond", puramt.subtract(deductionamt).subtract(returnamt));
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }
}
