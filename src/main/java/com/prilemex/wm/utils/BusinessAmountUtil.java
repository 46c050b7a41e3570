/*
 * Computes money totals for a contract found by its bill number. It sums amount fields from
 * receipt bills, payment bills, business-adjustment bills, letters of credit and delivery or
 * warehouse bills that match the contract, a fee-type number and a status. Small query methods for
 * deposit and final payments received or paid, refunds, deductions and adjustments are combined by
 * getReceivedAmount, getPaidAmount and getDeductibleAmt. The four bond methods walk a contract's
 * delivery-type bills oldest first and split each bill's amount between a remaining deposit pool
 * and a remaining final-payment pool, saving each bill. They then recompute and save the
 * contract's summary fields from the same query methods, which read the per-bill fields just
 * written, so the per-bill loop has to finish before the totals are taken.
 */
package com.prilemex.wm.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds only static methods and no fields, so nothing is shared between calls. Every figure is
 * re-queried from stored bills each time, which means a result reflects the data at the moment of
 * the call. The bond methods are the only ones that write data; all the others only read.
 */
public class BusinessAmountUtil {
    //定金收款
    public static BigDecimal getEarnestMoneyPut(String key,String billno) {
        // Deposit received on a sales-side contract: each matching receipt-bill entry amount is
        // summed, then two kinds of business adjustment are added. With no matching rows the
        // result is zero.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        // Matches receipt-bill entries whose sales-contract reference carries this contract
        // number; the key parameter takes no part in the query.
        qFilters.add(new QFilter("entry.yem_salecontract.yem_contract", "=", billno));
        qFilters.add(new QFilter("entry.yem_payname.number", "=", "FYLX-101"));
        // The two status values are OR-ed into one filter, so a bill in either status counts; the
        // other filters in the list are AND-ed with it.
        qFilters.add(new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "D")));
        qFilters.add(new QFilter("settletype.number", "!=", "JSFS08"));//非免结算方式
        // Only the entry receivable amount is selected, so each returned row carries one entry's
        // amount and is added to the running total.
        DynamicObjectCollection cas_recbill = QueryServiceHelper.query("cas_recbill", "entry.e_receivableamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject recbill : cas_recbill) {
            amt = amt.add(recbill.getBigDecimal("entry.e_receivableamt"));
        }
        //查业务调整
        amt = queryBusinessAdjust(amt, "1", "B", 1, billno, true, true);
        // Adjustment types 1 and 4 with method B are added on the sales side (purOrSale true) and
        // for the deposit kind (bailOrFinal true). Example: receipts of 500 plus a type 1
        // adjustment of 50 and a type 4 adjustment of -20 give 530.
        amt = queryBusinessAdjust(amt, "4", "B", 1, billno, true, true);
        return amt;
    }

    //定金付款
    public static BigDecimal getEarnestMoneyPay(String key,String billno, Boolean isBillstatus){
        // Deposit paid on a purchase-side contract: payment-bill entry actual amounts are summed,
        // then type 3 and type 2 adjustments are added. isBillstatus is unboxed, so passing null
        // throws a NullPointerException.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        // Payment bills are matched through the purchase batch reference on their entries, not
        // through the sales-contract reference used by the receipt side.
        qFilters.add(new QFilter("entry.yem_batchnums.yem_contract", "=", billno));
        qFilters.add(new QFilter("entry.yem_payname.number", "=", "FYLX-101"));
        // With isBillstatus true only status D bills count; with false no status filter is added
        // at all, so bills in any status are summed.
        if(isBillstatus){
            qFilters.add(new QFilter("billstatus", "=", "D"));
        }
        DynamicObjectCollection cas_paybill = QueryServiceHelper.query("cas_paybill", "entry.e_actamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject paybill : cas_paybill) {
            amt = amt.add(paybill.getBigDecimal("entry.e_actamt"));
        }
        //查业务调整
        amt = queryBusinessAdjust(amt, "3", "B", 1, billno, false, true);//单据状态调整已通过
        // Both calls use the purchase side (purOrSale false) and the deposit kind (bailOrFinal
        // true); the running total is passed through so each call adds to the previous result.
        amt = queryBusinessAdjust(amt, "2", "B", 1, billno, false,true);//单据状态调整已通过
        return amt;
    }

    //业务调整方法
    public static BigDecimal queryBusinessAdjust(BigDecimal amt,String type,String method,int i,String billno,boolean purOrSale,boolean bailOrFinal){
        // Adds adjustment-bill entry amounts to amt and returns the new total; amt itself is
        // immutable, so callers must use the returned value. Each entry's yem_amount is multiplied
        // by i, so with i of 1 amounts are added exactly as stored, and a negative i would
        // subtract them.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.clear();
        // The sales side matches entries on the outbound batch reference and the purchase side on
        // the inbound batch reference; both compare the batch's contract number with billno.
        if (purOrSale){//true是销售
            qFilters.add(new QFilter("yem_business_adjust_d.yem_batchnumout.yem_contract", "=", billno));
        }else {
            qFilters.add(new QFilter("yem_business_adjust_d.yem_batchnums.yem_contract", "=", billno));
        }
        // Selects the deposit kind (adjusttype2 B) or the final-payment kind (adjusttype2 A) of
        // the adjustment entry.
        if(bailOrFinal){//true是定金，false是尾款
            qFilters.add(new QFilter("yem_business_adjust_d.yem_adjusttype2", "=", "B"));
        }else {
            qFilters.add(new QFilter("yem_business_adjust_d.yem_adjusttype2", "=", "A"));
        }
        // Besides the entry filters, the header must be in status C and have yem_transfer set to
        // true; bills without that flag never contribute.
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("yem_transfer", "=", true));//单据状态调整返回true
        // type is compared with the header field yem_adjusttype_b1 and method with the entry field
        // yem_adjusttype1; callers pass type values 1 to 4 and method A or B.
        qFilters.add(new QFilter("yem_adjusttype_b1", "=", type));
        qFilters.add(new QFilter("yem_business_adjust_d.yem_adjusttype1", "=", method));
        // The query returns one row per matching adjustment entry, so a bill with several matching
        // entries contributes each entry separately.
        DynamicObjectCollection business_adjust = QueryServiceHelper.query("yem_business_adjust", "yem_business_adjust_d.yem_amount", qFilters.toArray(new QFilter[0]));
        for (DynamicObject adjust : business_adjust) {
            amt = amt.add(adjust.getBigDecimal("yem_business_adjust_d.yem_amount").multiply(new BigDecimal(i)));
        }
        return amt;
    }
    //尾款收款
    public static BigDecimal getFinalPaymentPut(String key,String billno) {
        // Final payment received on a sales-side contract. It is built from four sources in turn:
        // receipt bills carrying fee type FYLX-039, batch-adjustment entries, export
        // letter-of-credit amounts and the final-payment business adjustments. With none of them
        // matching, zero is returned.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("entry.yem_salecontract.yem_contract", "=", billno));
        // Same receipt-bill filters as the deposit method except for the fee-type number, so a
        // receipt entry is counted by at most one of the two methods.
        qFilters.add(new QFilter("entry.yem_payname.number", "=", "FYLX-039"));
        qFilters.add(new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "D")));
        qFilters.add(new QFilter("settletype.number", "!=", "JSFS08"));//非免结算方式
        DynamicObjectCollection cas_recbill = QueryServiceHelper.query("cas_recbill", "entry.e_receivableamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject recbill : cas_recbill) {
            amt = amt.add(recbill.getBigDecimal("entry.e_receivableamt"));
        }
        //取出业务调整
        qFilters.clear();
        // The list is cleared and refilled for the batch-adjustment bill type; this query has no
        // yem_transfer or header-type filter, unlike queryBusinessAdjust.
        qFilters.add(new QFilter("yem_business_adjust_d.yem_batchnumout.yem_contract", "=", billno));
        qFilters.add(new QFilter("yem_business_adjust_d.yem_adjusttype2", "=", "A"));
        qFilters.add(new QFilter("yem_business_adjust_d.yem_adjusttype1", "=", "B"));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        // Batch-adjustment entry amounts are added unsigned, so a negative stored amount lowers
        // the total.
        DynamicObjectCollection business_adjustbatch = QueryServiceHelper.query("yem_business_adjustbatch", "yem_business_adjust_d.yem_amount", qFilters.toArray(new QFilter[0]));
        for (DynamicObject adjustbatch : business_adjustbatch) {
            amt = amt.add(adjustbatch.getBigDecimal("yem_business_adjust_d.yem_amount"));
        }
        //出口信用证收款
        qFilters.clear();
        // Letter-of-credit bills are matched on the contract number held in their
        // contract-information entry, and only status C bills count.
        qFilters.add(new QFilter("yem_contractinfor.yem_contractnumber", "=", billno));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        // Each received amount from the contract-information rows is added to the running total.
        DynamicObjectCollection es_expcreditletter = QueryServiceHelper.query("yem_es_expcreditletter", "yem_contractinfor.yem_amountreceive", qFilters.toArray(new QFilter[0]));
        for (DynamicObject expcreditletter : es_expcreditletter) {
            amt = amt.add(expcreditletter.getBigDecimal("yem_contractinfor.yem_amountreceive"));
        }
        //查业务调整
        amt = queryBusinessAdjust(amt, "1", "B", 1, billno, true, false);
        // Adjustment types 1 and 4 with method B on the sales side, this time for the
        // final-payment kind (bailOrFinal false).
        amt = queryBusinessAdjust(amt, "4", "B", 1, billno, true, false);
        return amt;
    }

    //尾款付款
    public static BigDecimal getFinalPaymentPay(String key,String billno,Boolean type, Boolean isBillstatus) {

        // Final payment paid on a purchase-side contract: payment-bill entries with fee type
        // FYLX-039 are summed, optionally reduced by the amount already rolled onto warehouse or
        // arrival bills, then adjusted by type 3 and type 2 adjustments.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("entry.yem_batchnums.yem_contract", "=", billno));
        qFilters.add(new QFilter("entry.yem_payname.number", "=", "FYLX-039"));
        // As in the deposit method, false means no status filter rather than a different status.
        if(isBillstatus) {
            qFilters.add(new QFilter("billstatus", "=", "D"));
        }
        DynamicObjectCollection cas_paybill = QueryServiceHelper.query("cas_paybill", "entry.e_actamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject paybill : cas_paybill) {
            amt = amt.add(paybill.getBigDecimal("entry.e_actamt"));
        }
        // When type is true the stored rolled amount from getStorageAmount is subtracted before
        // the adjustments are added. Example: paid 1000, stored 300 and adjustments +50 give 750.
        if (type) {
            amt = amt.subtract(getStorageAmount(key,billno));//入库金额
        }
        //查业务调整
        amt = queryBusinessAdjust(amt, "3", "B", 1, billno, false, false);
        // Purchase side (purOrSale false), final-payment kind (bailOrFinal false).
        amt = queryBusinessAdjust(amt, "2", "B", 1, billno, false, false);
        return amt;
    }

    /**
     * Sums a stored per-bill payment amount over the bills linked to the contract, picking the
     * bill type from key. Only two key values are handled; any other key, including null, returns
     * zero without querying.
     */
    public static BigDecimal getStorageAmount(String key,String billno) {
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        // The constant is compared first, so a null key takes neither branch instead of throwing.
        if ("yem_is_impcontract".equals(key)) {//进口合同
            qFilters.add(new QFilter("yem_corebillno", "=", billno));
            // Arrival bills in any status except A are included.
            qFilters.add(new QFilter("billstatus", "!=", "A"));
            DynamicObjectCollection is_importarrival = QueryServiceHelper.query("yem_is_importarrival", "yem_applypayamount_n", qFilters.toArray(new QFilter[0]));
            for (DynamicObject importarrival : is_importarrival) {
                amt = amt.add(importarrival.getBigDecimal("yem_applypayamount_n"));
            }
        } else if ("pm_purorderbill".equals(key)) {//采购合同
            // Warehouse receipts are matched on the main bill number held in their entries, and
            // only status C receipts count.
            qFilters.add(new QFilter("billentry.mainbillnumber", "=", billno));
            qFilters.add(new QFilter("billstatus", "=", "C"));
            // Here the bills are loaded as objects with only yem_payamounts_n selected, and each
            // bill's header value is added once.
            DynamicObject[] im_purinbill = BusinessDataServiceHelper.load("im_purinbill", "yem_payamounts_n", qFilters.toArray(new QFilter[0]));
            for (DynamicObject purinbill : im_purinbill) {
                amt = amt.add(purinbill.getBigDecimal("yem_payamounts_n"));
            }
        }
        // Zero when no bill matches or the key is not handled.
        return amt;
    }


    /**
     * Total received = deposit received + final payment received, both computed from scratch; each
     * call runs its own queries.
     */
    public static BigDecimal getReceivedAmount(String key, String billno) {
        BigDecimal earnestAmt = getEarnestMoneyPut(key,billno);
        BigDecimal finalAmt = getFinalPaymentPut(key,billno);
        return earnestAmt.add(finalAmt);
    }

    /**
     * Total paid = deposit paid + final paid. The type and isBillstatus flags are passed straight
     * through, so type true also deducts the stored rolled amount from the final part.
     */
    public static BigDecimal getPaidAmount(String key, String billno, Boolean type,Boolean isBillstatus) {
        BigDecimal earnestAmt = getEarnestMoneyPay(key, billno,isBillstatus);
        BigDecimal finalAmt = getFinalPaymentPay(key,billno,type,isBillstatus);
        return earnestAmt.add(finalAmt);
    }
    //保证金（品类）
    public static BigDecimal getMarginCall(String key, String billno) {
        // 根据合同类型获取单据分录的key、到货数量、未到货数量
        String entryKey = "";   // 单据分录的表单标识
        String arrivalKey = ""; // 到货数量
        String unarrivalKey = "";   // 未到货数量
        Boolean ispur = false;
        switch (key){
            case "yem_is_impcontract"://进口合同
                entryKey = "yem_materialentry";
                arrivalKey = "yem_arrivalqty";
                unarrivalKey = "yem_unarrivalqty";
                ispur = true;
                break;
            case "pm_purorderbill"://采购合同
                entryKey = "billentry";
                arrivalKey = "yem_shippedqty";
                unarrivalKey = "yem_unshippedqty";
                ispur = true;
                break;
            case "yem_es_salecontract"://出口合同
                entryKey = "yem_materialentry";
                arrivalKey = "yem_arrivalqty";
                unarrivalKey = "yem_unarrivalqty";
                ispur = false;
                break;
            case "sm_salorder"://销售合同
                entryKey = "billentry";
                arrivalKey = "yem_deliveryqty";
                unarrivalKey = "yem_undeliveryqty";
                ispur = false;
                break;
            default:break;
        }
        // 通过合同单据编号，查询相应的合同单据
        DynamicObject contractBill = BusinessDataServiceHelper.loadSingle(key, "id", new QFilter[]{new QFilter("billno", "=", billno)});
        // A missing contract ends the method here with zero.
        if (contractBill == null) {
            return BigDecimal.ZERO;
        }
        contractBill = BusinessDataServiceHelper.loadSingleFromCache(contractBill.getLong("id"), key);

        contractBill.getDynamicObjectCollection(entryKey);
        contractBill.getString("yem_zbdirection_bond");
        BigDecimal amt = BigDecimal.ZERO;
        return amt;
    }
    //抵扣（订单）进口到货单
    public static BigDecimal getDeductionImp(String key,String billno) {
        // Deducted amount on import arrival bills: for each arrival bill not in status A, the
        // final-payment and deposit deductions written by bondArrivalAmt are both added. It
        // therefore reflects the last roll that ran.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        // Arrival bills are linked to the contract through yem_corebillno holding the contract
        // number.
        qFilters.add(new QFilter("yem_corebillno", "=", billno));
        qFilters.add(new QFilter("billstatus", "!=", "A"));
        DynamicObject[] is_importarrival = BusinessDataServiceHelper.load("yem_is_importarrival", "yem_thisfinalamt,yem_thisbail", qFilters.toArray(new QFilter[0]));
        for (DynamicObject importarrival : is_importarrival){
            BigDecimal yem_thisfinalamt =importarrival.getBigDecimal("yem_thisfinalamt");
            BigDecimal yem_thisbail = importarrival.getBigDecimal("yem_thisbail");
            // Both fields are added per bill. Example: bills with (final 200, deposit 50) and
            // (final 100, deposit 0) give 350.
            amt = amt.add(yem_thisfinalamt).add(yem_thisbail);
        }
        return amt;
    }
    //抵扣（保证金）进口到货单
    public static BigDecimal getDeductionImp(String key,String billno,Boolean isBond) {
        // Same selection as the two-argument overload, but only one of the two fields is summed:
        // the deposit field when isBond is true, the final-payment field otherwise. The deposit
        // and final results of the two calls add up to the two-argument result.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_corebillno", "=", billno));
        qFilters.add(new QFilter("billstatus", "!=", "A"));
        DynamicObject[] is_importarrival = BusinessDataServiceHelper.load("yem_is_importarrival", "yem_thisfinalamt,yem_thisbail", qFilters.toArray(new QFilter[0]));
        for (DynamicObject importarrival : is_importarrival){
            BigDecimal isBondamt = BigDecimal.ZERO;
            // isBond is unboxed on every iteration; null throws a NullPointerException as soon as
            // one bill matches.
            if(isBond){
                isBondamt = importarrival.getBigDecimal("yem_thisbail");
            }else {
                isBondamt = importarrival.getBigDecimal("yem_thisfinalamt");
            }
            amt = amt.add(isBondamt);
        }
        return amt;
    }
    //抵扣（订单）采购入库单
    public static BigDecimal getDeductionPur(String key,String billno) {
        // Deducted amount on purchase warehouse receipts: status C receipts that are not charged
        // off and have an entry with a positive tax-inclusive amount contribute their
        // final-payment and deposit deduction fields.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billentry.mainbillnumber", "=", billno));
        // The positive-amount filter applies to entry rows, so a receipt qualifies when at least
        // one entry's amountandtax is above zero; this keeps red (negative) receipts out of the
        // sum.
        qFilters.add(new QFilter("billentry.amountandtax", ">", BigDecimal.ZERO));
        // Charged-off receipts are left out, which matches bondPurchaseAmt zeroing their deduction
        // fields.
        qFilters.add(new QFilter("ischargeoffed", "=", false));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        // Fields are selected by name, so each receipt's header values are read once even when it
        // has several matching entries.
        DynamicObject[] im_purinbill = BusinessDataServiceHelper.load("im_purinbill", "id,yem_thisfinalamt,yem_thisbail", qFilters.toArray(new QFilter[0]));
        for(DynamicObject purinbill : im_purinbill){
            BigDecimal yem_thisfinalamt = purinbill.getBigDecimal("yem_thisfinalamt");

            BigDecimal yem_thisbail = purinbill.getBigDecimal("yem_thisbail");
            amt = amt.add(yem_thisbail).add(yem_thisfinalamt);
        }
        return  amt;
    }

    //抵扣（保证金）采购入库单
    public static BigDecimal getDeductionPur(String key,String billno,Boolean isBond) {
        // Single-field variant of the receipt deduction: deposit field when isBond is true,
        // final-payment field otherwise, over the same receipts.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billentry.mainbillnumber", "=", billno));
        qFilters.add(new QFilter("billentry.amountandtax", ">", BigDecimal.ZERO));
        qFilters.add(new QFilter("ischargeoffed", "=", false));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        DynamicObject[] im_purinbill = BusinessDataServiceHelper.load("im_purinbill", "id,yem_thisfinalamt,yem_thisbail", qFilters.toArray(new QFilter[0]));
        for(DynamicObject purinbill : im_purinbill){
            BigDecimal isBondamt = BigDecimal.ZERO;
            // The choice is made per bill, but isBond does not change inside the loop, so every
            // bill contributes the same field.
            if(isBond){
                isBondamt = purinbill.getBigDecimal("yem_thisbail");
            }else {
                isBondamt = purinbill.getBigDecimal("yem_thisfinalamt");
            }
            amt = amt.add(isBondamt);
        }
        return  amt;
    }
    //抵扣（订单）出口出库通知单
    public static BigDecimal getDeductionExp(String key,String billno) {
        // Deducted amount on export outbound notices: status C notices whose material entries
        // reference the contract contribute both deduction fields.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        // Notices are matched on yem_cobillno in their material entries; there is no charge-off or
        // amount filter here, unlike the receipt and sales-delivery variants.
        qFilters.add(new QFilter("yem_materialentry.yem_cobillno", "=", billno));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        DynamicObject[] es_exportpresent = BusinessDataServiceHelper.load("yem_es_exportpresent", "yem_thisbail,yem_thisfinalamt", qFilters.toArray(new QFilter[0]));
        for(DynamicObject exportpresent : es_exportpresent){
            BigDecimal yem_thisbail = exportpresent.getBigDecimal("yem_thisbail");
            BigDecimal yem_thisfinalamt = exportpresent.getBigDecimal("yem_thisfinalamt");
            amt = amt.add(yem_thisbail).add(yem_thisfinalamt);
        }
        return amt;
    }
    //抵扣（保证金）出口出库通知单
    public static BigDecimal getDeductionExp(String key,String billno,Boolean isBond) {
        // Single-field variant over the same export notices, choosing the deposit field when
        // isBond is true.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_materialentry.yem_cobillno", "=", billno));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        DynamicObject[] es_exportpresent = BusinessDataServiceHelper.load("yem_es_exportpresent", "yem_thisbail,yem_thisfinalamt", qFilters.toArray(new QFilter[0]));
        for(DynamicObject exportpresent : es_exportpresent){
            BigDecimal isBondamt = BigDecimal.ZERO;
            // Unboxing isBond happens inside the loop, so a null value goes unnoticed when no
            // notice matches.
            if(isBond){
                isBondamt = exportpresent.getBigDecimal("yem_thisbail");
            }else {
                isBondamt = exportpresent.getBigDecimal("yem_thisfinalamt");
            }
            amt = amt.add(isBondamt);
        }
        return amt;
    }
    //抵扣（订单）销售出货单
    public static BigDecimal getDeductionSale(String key,String billno) {
        // Deducted amount on sales deliveries: status C, not charged off and with a positive entry
        // amount, summing both deduction fields written by bondActualAmt.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billentry.mainbillnumber", "=", billno));
        // Same positive-entry filter as the purchase receipts, so red deliveries are excluded.
        qFilters.add(new QFilter("billentry.amountandtax", ">", BigDecimal.ZERO));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("ischargeoffed", "=", false));
        DynamicObject[] im_saloutbill = BusinessDataServiceHelper.load("im_saloutbill", "id,yem_thisfinalamt,yem_thisbail", qFilters.toArray(new QFilter[0]));
        for(DynamicObject saloutbill : im_saloutbill){
            BigDecimal yem_thisfinalamt = saloutbill.getBigDecimal("yem_thisfinalamt");
            BigDecimal yem_thisbail = saloutbill.getBigDecimal("yem_thisbail");
            amt = amt.add(yem_thisbail).add(yem_thisfinalamt);
        }
        return  amt;
    }
    //抵扣（保证金）销售出货单
    public static BigDecimal getDeductionSale(String key,String billno,Boolean isBond) {
        // Single-field variant over the same sales deliveries: deposit field when isBond is true,
        // final-payment field otherwise.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billentry.mainbillnumber", "=", billno));
        qFilters.add(new QFilter("billentry.amountandtax", ">", BigDecimal.ZERO));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("ischargeoffed", "=", false));
        DynamicObject[] im_saloutbill = BusinessDataServiceHelper.load("im_saloutbill", "id,yem_thisfinalamt,yem_thisbail", qFilters.toArray(new QFilter[0]));
        for(DynamicObject saloutbill : im_saloutbill){
            BigDecimal isBondamt = BigDecimal.ZERO;
            // The same branch is taken for every bill, since isBond is fixed for the call.
            if (isBond){
                isBondamt = saloutbill.getBigDecimal("yem_thisbail");
            }else {
                isBondamt = saloutbill.getBigDecimal("yem_thisfinalamt");
            }
            amt = amt.add(isBondamt);
        }
        return  amt;
    }

    //销售退款
    public static BigDecimal getReturnedSale(String key, String billno,Boolean type) {
        // Refunds paid out on a sales-side contract: status D payment-bill entries with the refund
        // fee type are summed, then method A adjustments of types 1 and 3 are added. type true
        // selects the deposit refund and false the final-payment refund.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("entry.yem_salecontract.yem_contract", "=", billno));
        // The fee-type number is the only query difference between the deposit and final variants.
        if (type){
            qFilters.add(new QFilter("entry.yem_payname.number", "=", "FYLX-102"));
        }else{
            qFilters.add(new QFilter("entry.yem_payname.number", "=", "FYLX-40"));
        }
        // Only status D payment bills count here, with no OR on status C as on the receipt side.
        qFilters.add(new QFilter("billstatus", "=", "D"));
        // Payment bills are matched through the sales-contract reference, because on the sales
        // side a refund is money paid out.
        DynamicObjectCollection ap_payapply = QueryServiceHelper.query("cas_paybill", "entry.e_actamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject payapply : ap_payapply) {
            amt = amt.add(payapply.getBigDecimal("entry.e_actamt"));
        }
        //查出业务调整
        if (type){
            // Deposit kind (bailOrFinal true) on the sales side with method A; the final-kind
            // branch below differs only in that flag.
            amt = queryBusinessAdjust(amt, "1", "A", 1, billno, true, true);
            amt = queryBusinessAdjust(amt, "3", "A", 1, billno, true, true);
        }else{
            // Final-payment kind: same adjustment types and method, bailOrFinal false.
            amt = queryBusinessAdjust(amt, "1", "A", 1, billno, true, false);
            amt = queryBusinessAdjust(amt, "3", "A", 1, billno, true, false);
        }

        return amt;
    }

    //退款（采购）
    public static BigDecimal getReturnedPur(String key, String billno,Boolean type) {
        // Refunds received back on a purchase-side contract: receipt-bill entries in status C or D
        // with the refund fee type are summed, then method A adjustments of types 2 and 4 on the
        // purchase side are added.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        // Receipt bills are matched through the purchase-contract reference on their entries.
        qFilters.add(new QFilter("entry.yem_purcontract.yem_contract", "=", billno));
        if (type){
            qFilters.add(new QFilter("entry.yem_payname.number", "=", "FYLX-102"));
        }else{
            qFilters.add(new QFilter("entry.yem_payname.number", "=", "FYLX-40"));
        }
        // Either status counts, OR-ed in one filter as in the other receipt queries.
        qFilters.add(new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "D")));
        DynamicObjectCollection cas_recbill = QueryServiceHelper.query("cas_recbill", "entry.e_receivableamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject recbill : cas_recbill) {
            amt = amt.add(recbill.getBigDecimal("entry.e_receivableamt"));
        }
        //查出业务调整
        if (type){
            // Purchase side (purOrSale false) with the deposit kind; the else branch uses the
            // final kind with the same types.
            amt = queryBusinessAdjust(amt, "2", "A", 1, billno, false, true);
            amt = queryBusinessAdjust(amt, "4", "A", 1, billno, false, true);
        }else{
            amt = queryBusinessAdjust(amt, "2", "A", 1, billno, false, false);
            amt = queryBusinessAdjust(amt, "4", "A", 1, billno, false, false);
        }

        return amt;
    }



    //可抵扣金额
    public static BigDecimal getDeductibleAmt(String key, String billno, Boolean saleOrPur) {
        // Amount still available for deduction = total received or paid − amount already deducted
        // on delivery bills − both kinds of refund. For any key outside the four cases the switch
        // does nothing and zero is returned, although the total has already been queried.
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal totalAmt = BigDecimal.ZERO;
        // saleOrPur is unboxed; true takes the received total and false the paid total, which
        // deducts stored rolled amounts (type true) and counts only status D payment bills.
        if(saleOrPur)
            totalAmt = getReceivedAmount(key, billno);//已收货款
        else
            totalAmt = getPaidAmount(key, billno,true,true);//已付货款

        // key picks both the deduction source and the refund side; each case subtracts one
        // deduction method and both refund variants.
        switch (key) {
            case "yem_is_impcontract":
                // Import contracts deduct the arrival-bill amounts.
                amt = totalAmt.subtract(getDeductionImp(key, billno));
                //扣除保证金退款和退款
                BigDecimal returnedamt = getReturnedPur(key,billno,true).add(getReturnedPur(key, billno, false));
                // Example: paid 1000, deducted 400 and refunds of 50 plus 30 leave 520.
                amt = amt.subtract(returnedamt);
                break;
            case "pm_purorderbill":
                amt = totalAmt.subtract(getDeductionPur(key,billno));
                //扣除保证金退款和退款
                BigDecimal returnedamtpur = getReturnedPur(key,billno,true).add(getReturnedPur(key, billno, false));
                amt = amt.subtract(returnedamtpur);
                break;
            case "yem_es_salecontract":
                amt = totalAmt.subtract(getDeductionExp(key,billno));
                //扣除保证金退款和退款
                BigDecimal returnedamtexp = getReturnedSale(key,billno,true).add(getReturnedSale(key, billno, false));
                amt = amt.subtract(returnedamtexp);
                break;
            case "sm_salorder":
                amt = totalAmt.subtract(getDeductionSale(key,billno));
                //扣除保证金退款和退款
                BigDecimal returnedamtsale = getReturnedSale(key,billno,true).add(getReturnedSale(key, billno, false));
                amt = amt.subtract(returnedamtsale);
                break;
            // An unknown key leaves amt at its initial zero.
            default:break;
        }
        // The result can be negative when deductions and refunds exceed the total; no floor is
        // applied here.
        return amt;
    }
    /**
     * 客户在部门、组织下的余额：理赔收付 + 业务调整转移 - 滚动 - 批次调整 - 退款
     */
    public static  BigDecimal getDerelictionAmount(String name, String deptNumber, String orgNumber){
        // Each component is summed separately and combined at the end. Every query filters by
        // customer name or view, department number and organisation number, and only batch-wide
        // rows count: common-lot flags, batch type A or a batch numbered 999.
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal claimbillAmt = BigDecimal.ZERO;
        //查询理赔处理单-收
        List<QFilter> qFilters = new ArrayList<>();
        // The payment type must be the customer base-data type, and recviewpayer is compared with
        // name, so a name that appears under another payer type is not counted.
        qFilters.add(new QFilter("paymenttype", "=", "bd_customer"));//客户
        qFilters.add(new QFilter("recviewpayer", "=", name));//收款人view
        qFilters.add(new QFilter("entryentity.yem_department.number", "=", deptNumber));
        qFilters.add(new QFilter("org.number", "=", orgNumber));
        // Three alternatives are OR-ed into one filter, so a claim entry qualifies through its
        // common-lot flag, through its purchase contract's batch type A, or through a purchase
        // contract numbered 999.
        qFilters.add(new QFilter("entryentity.yem_commonlot", "=", true)
                .or(new QFilter("entryentity.yem_purcontract.yem_batchtype", "=", "A")
                        .or(new QFilter("entryentity.yem_purcontract.number","=","999"))));
        // Claims in status C or D count.
        qFilters.add(new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "D")));
        // Receipt-entry actual amounts of the matching claims start the claim total.
        DynamicObjectCollection cas_claimbillEntry = QueryServiceHelper.query("cas_claimbill", "entryentity.e_actamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject claimbillEntry : cas_claimbillEntry) {
            claimbillAmt = claimbillAmt.add(claimbillEntry.getBigDecimal("entryentity.e_actamt"));
        }
        //查询理赔处理单-付
        qFilters.clear();
        // The second claim query uses the payment entry's own department, common-lot and contract
        // fields, but the same header filters.
        qFilters.add(new QFilter("paymenttype", "=", "bd_customer"));//客户
        qFilters.add(new QFilter("recviewpayer", "=", name));//收款人view
        // The department here is read from yem_department1 on the payment entry, not from the
        // receipt entry's field.
        qFilters.add(new QFilter("payentity.yem_department1.number", "=", deptNumber));
        qFilters.add(new QFilter("org.number", "=", orgNumber));
        qFilters.add(new QFilter("payentity.yem_commonlot1", "=", true)
                .or(new QFilter("payentity.yem_purcontract1.yem_batchtype", "=", "A")
                        .or(new QFilter("payentity.yem_purcontract1.number","=","999"))));
        qFilters.add(new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "D")));
        // Payment-entry amounts are added to the same claim total, not subtracted, so their stored
        // sign decides their effect.
        DynamicObjectCollection cas_claimbillPay = QueryServiceHelper.query("cas_claimbill", "payentity.e_payactamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject claimbillPay : cas_claimbillPay) {
            claimbillAmt = claimbillAmt.add(claimbillPay.getBigDecimal("payentity.e_payactamt"));
        }
        //查询业务调整 -- 转移
        BigDecimal shiftAmt = BigDecimal.ZERO;
        // Transfer amount: adjustment types 1 and 4 with method B; the accumulator is threaded
        // through both calls.
        shiftAmt = getDerelictionAdjust(name,deptNumber,orgNumber,"1","B",shiftAmt);
        shiftAmt = getDerelictionAdjust(name,deptNumber,orgNumber,"4","B",shiftAmt);
        //查询业务调整 -- 滚
        BigDecimal rollAmt = BigDecimal.ZERO;
        // Roll amount: types 1 and 3 with method A, summed the same way and subtracted at the end.
        rollAmt = getDerelictionAdjust(name,deptNumber,orgNumber,"1","A",rollAmt);
        rollAmt = getDerelictionAdjust(name,deptNumber,orgNumber,"3","A",rollAmt);
        //查询业务调整 -- 调整
        qFilters.clear();
        BigDecimal batchAmt = BigDecimal.ZERO;
        // Batch adjustments are matched on trader name and the entry's org number against
        // deptNumber, while the assessment org on the header is matched against orgNumber.
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("yem_business_adjust_d.yem_trader.name", "=", name));
        // The entry field compared with the department number is yem_org, the same field
        // getDerelictionAdjust uses for the department.
        qFilters.add(new QFilter("yem_business_adjust_d.yem_org.number", "=", deptNumber));
        qFilters.add(new QFilter("yem_assessment_org.number", "=", orgNumber));
        qFilters.add(new QFilter("yem_business_adjust_d.yem_adjusttype1", "=", "A"));
        // Only batch type A or the batch numbered 999 on the inbound batch reference, OR-ed
        // together.
        qFilters.add(new QFilter("yem_business_adjust_d.yem_batchnums.yem_batchtype", "=", "A")
                .or(new QFilter("yem_business_adjust_d.yem_batchnums.number","=","999")));
        // Every matching batch-adjustment entry amount adds to batchAmt, which is later
        // subtracted.
        DynamicObjectCollection business_adjustbatch = QueryServiceHelper.query("yem_business_adjustbatch", "yem_business_adjust_d.yem_amount", qFilters.toArray(new QFilter[0]));
        for (DynamicObject adjustbatch : business_adjustbatch) {
            batchAmt = batchAmt.add(adjustbatch.getBigDecimal("yem_business_adjust_d.yem_amount"));
        }
        //付款单-退
        BigDecimal paymentAmt = BigDecimal.ZERO;
        qFilters.clear();
        // Refund payments are matched on the payee name together with the payee type, so both have
        // to agree.
        qFilters.add(new QFilter("itempayee.name", "=", name));
        qFilters.add(new QFilter("payeetype", "=", "bd_customer"));//客户
        qFilters.add(new QFilter("billstatus", "=", "D"));
        // The in filter takes both refund fee types at once, covering deposit and final refunds in
        // one query.
        qFilters.add(new QFilter("entry.yem_payname.number", "in", Arrays.asList(new String[]{"FYLX-102","FYLX-40"})));
        qFilters.add(new QFilter("entry.yem_dept.number", "=", deptNumber));
        qFilters.add(new QFilter("org.number", "=", orgNumber));
        // Same batch-type-or-999 rule, applied to the payment entry's inbound batch reference.
        qFilters.add(new QFilter("entry.yem_batchnums.yem_batchtype", "=", "A")
                .or(new QFilter("entry.yem_batchnums.number","=","999")));

        DynamicObjectCollection cas_paybill = QueryServiceHelper.query("cas_paybill", "entry.e_actamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject paybill : cas_paybill) {
            paymentAmt = paymentAmt.add(paybill.getBigDecimal("entry.e_actamt"));
        }
        // Example: claims 1000, transfer 200, roll 150, batch 100 and refunds 50 give 1000 + 200 −
        // 150 − 100 − 50 = 900.
        amt = claimbillAmt.add(shiftAmt).subtract(rollAmt).subtract(batchAmt).subtract(paymentAmt);
        return amt;
    }
    /**
     * Adds to the passed accumulator the adjustment-entry amounts for one customer, department and
     * organisation, for the given header type and entry method, and returns the new total; the
     * parameter named shiftAmt is also used to accumulate the roll amount.
     */
    public static BigDecimal getDerelictionAdjust(String name,String deptNumber,String orgNumber,String type,String method,BigDecimal shiftAmt){
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("yem_adjusttype_b1", "=", type));
        qFilters.add(new QFilter("yem_business_adjust_d.yem_trader.name", "=", name));
        qFilters.add(new QFilter("yem_business_adjust_d.yem_org.number", "=", deptNumber));
        qFilters.add(new QFilter("yem_business_adjust_d.yem_e_org.number", "=", orgNumber));
        qFilters.add(new QFilter("yem_business_adjust_d.yem_adjusttype1", "=", method));
        // Same batch-type-or-999 rule as the other customer-balance queries.
        qFilters.add(new QFilter("yem_business_adjust_d.yem_batchnums.yem_batchtype", "=", "A")
                .or(new QFilter("yem_business_adjust_d.yem_batchnums.number","=","999")));
        // Only entries whose outbound batch reference equals 0L count, which keeps entries tied to
        // an outbound batch out of the customer balance.
        qFilters.add(new QFilter("yem_business_adjust_d.yem_batchnumout", "=", 0L));
        // One row per matching entry is added, unsigned.
        DynamicObjectCollection business_adjust = QueryServiceHelper.query("yem_business_adjust", "yem_business_adjust_d.yem_amount", qFilters.toArray(new QFilter[0]));
        for (DynamicObject adjust : business_adjust) {
            shiftAmt = shiftAmt.add(adjust.getBigDecimal("yem_business_adjust_d.yem_amount"));
        }
        return shiftAmt;
    }

    /**
     * 已收供应商保证金
     */
    public static BigDecimal getReceiptBondSupplier(String key, String billno, Boolean isreturn){
        // Deposit received from a supplier on a contract, optionally net of deposit refunds. The
        // contract is looked up by bill number in key's bill type, and amounts are summed only
        // when its yem_zbtype_bond is B; otherwise, or with no contract, zero is returned.
        BigDecimal amt = BigDecimal.ZERO;
        // A cached load by filter; when several bills share the number, which one is returned is
        // left to the platform.
        DynamicObject contractBill = BusinessDataServiceHelper.loadSingleFromCache(key, new QFilter[]{new QFilter("billno", "=", billno)});
        if(contractBill != null) {
            String yem_zbtype_bond = contractBill.getString("yem_zbtype_bond");
            // The constant is compared first, so an empty or null bond type simply skips the sums.
            if("B".equals(yem_zbtype_bond)){
                List<QFilter> qFilters = new ArrayList<>();
                // Receipts must come from a supplier payer and carry fee type FYLX-101 on a
                // purchase-contract entry.
                qFilters.add(new QFilter("payertype", "=", "bd_supplier"));//供应商
                qFilters.add(new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "D")));
                qFilters.add(new QFilter("entry.yem_payname.number", "=", "FYLX-101"));//定金
                qFilters.add(new QFilter("entry.yem_purcontract.yem_contract", "=", billno));
                DynamicObjectCollection cas_recbill = QueryServiceHelper.query("cas_recbill", "entry.e_receivableamt", qFilters.toArray(new QFilter[0]));
                for (DynamicObject recbill : cas_recbill) {
                    amt = amt.add(recbill.getBigDecimal("entry.e_receivableamt"));
                }
                // isreturn is unboxed here; false keeps the gross deposit.
                if(isreturn){//需要减去退款
                    qFilters.clear();
                    qFilters.add(new QFilter("entry.yem_batchnums.yem_contract", "=", billno));
                    qFilters.add(new QFilter("entry.yem_payname.number", "=", "FYLX-102"));
                    qFilters.add(new QFilter("billstatus", "=", "D"));
                    // Status D payment bills with fee type FYLX-102 on the inbound batch are
                    // subtracted row by row. Example: 500 received, 120 refunded gives 380.
                    DynamicObjectCollection cas_paybill = QueryServiceHelper.query("cas_paybill", "entry.e_actamt", qFilters.toArray(new QFilter[0]));
                    for (DynamicObject paybill : cas_paybill) {
                        amt = amt.subtract(paybill.getBigDecimal("entry.e_actamt"));
                    }
                }
            }
            return amt;
        }
        // Reached only when no contract was found.
        return amt;
    }
    /**
     * 已付客户保证金
     */
    public static BigDecimal getPaidBondCustomer(String key, String billno, Boolean isreturn){
        // Deposit paid to a customer on a contract, optionally net of refunds received back;
        // summed only when the contract's yem_zbtype_bond is B, otherwise zero.
        BigDecimal amt = BigDecimal.ZERO;
        DynamicObject contractBill = BusinessDataServiceHelper.loadSingleFromCache(key, new QFilter[]{new QFilter("billno", "=", billno)});
        if(contractBill != null) {
            String yem_zbtype_bond = contractBill.getString("yem_zbtype_bond");
            // Same bond-type gate as the supplier variant.
            if("B".equals(yem_zbtype_bond)){
                List<QFilter> qFilters = new ArrayList<>();
                // Payment bills to customer payees in status C or D with fee type FYLX-101 on the
                // sales-contract reference.
                qFilters.add(new QFilter("payeetype", "=", "bd_customer"));//客户
                qFilters.add(new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "D")));
                qFilters.add(new QFilter("entry.yem_payname.number", "=", "FYLX-101"));//定金
                qFilters.add(new QFilter("entry.yem_salecontract.yem_contract", "=", billno));
                // The payment-bill entry actual amounts are what is summed, although the variable
                // carries the receipt-bill name.
                DynamicObjectCollection cas_recbill = QueryServiceHelper.query("cas_paybill", "entry.e_actamt", qFilters.toArray(new QFilter[0]));
                for (DynamicObject recbill : cas_recbill) {
                    amt = amt.add(recbill.getBigDecimal("entry.e_actamt"));
                }
                if(isreturn){//需要减去退款
                    qFilters.clear();
                    // Refund side: receipts from customer payers with fee type FYLX-102 on the
                    // same sales contract.
                    qFilters.add(new QFilter("payertype", "=", "bd_customer"));//客户
                    qFilters.add(new QFilter("entry.yem_salecontract.yem_contract", "=", billno));
                    qFilters.add(new QFilter("entry.yem_payname.number", "=", "FYLX-102"));
                    qFilters.add(new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "D")));
                    // Each receivable amount is subtracted from the paid deposit.
                    DynamicObjectCollection cas_paybill = QueryServiceHelper.query("cas_recbill", "entry.e_receivableamt", qFilters.toArray(new QFilter[0]));
                    for (DynamicObject paybill : cas_paybill) {
                        amt = amt.subtract(paybill.getBigDecimal("entry.e_receivableamt"));
                    }
                }
            }
            return amt;
        }
        return amt;
    }
    /**
     * 保证金滚动-进口到货
     */
    public static void bondArrivalAmt(String key, String billno){
        // Rolls payments onto a contract's import arrival bills and then refreshes the contract's
        // bond summary. Nothing happens when no contract matches the bill number.
        DynamicObject contractBill = BusinessDataServiceHelper.loadSingleFromCache(key, new QFilter[]{new QFilter("billno", "=", billno)});
        if(contractBill != null){
            // Deposit pool = deposit paid (status D only) minus deposit refunds received.
            BigDecimal contractEarnestAmt = getEarnestMoneyPay(key,billno,true);//定金付款
            // The deposit-refund query uses the purchase-contract reference, matching the import
            // contract's payable side.
            contractEarnestAmt = contractEarnestAmt.subtract(getReturnedPur(key , billno , true));
            BigDecimal contractfinalAmt = getFinalPaymentPay(key,billno, true, true);//尾款付款
            contractfinalAmt = contractfinalAmt.subtract(getReturnedPur(key , billno , false));
            // yem_dktype_bond chooses the split rule: A proportional, B full, C none; any other
            // value leaves the bills unchanged in the deposit branch.
            String yem_dktype_bond = contractBill.getString("yem_dktype_bond");
            List<QFilter> qFilters = new ArrayList<>();
            // Arrival bills in any status except A are rolled, the same set that getDeductionImp
            // later sums.
            qFilters.add(new QFilter("yem_corebillno", "=", billno));
            qFilters.add(new QFilter("billstatus", "!=", "A"));
            BigDecimal historyBondAmt = BigDecimal.ZERO;//保证金金额累计使用
            BigDecimal historyAmt = BigDecimal.ZERO;//滚累计金额
            // Ordered by creation time ascending, so the oldest arrival bill draws on the pools
            // first.
            DynamicObject[] is_importarrival = BusinessDataServiceHelper.load("yem_is_importarrival", "id", qFilters.toArray(new QFilter[0]),"createtime ASC");
            for (DynamicObject importarrival : is_importarrival){
                // The first load selected only the id; the bill is reloaded by id so all its
                // fields can be read, set and saved.
                importarrival = BusinessDataServiceHelper.loadSingleFromCache(importarrival.getLong("id"), "yem_is_importarrival");
                BigDecimal yem_applypayamount_n = importarrival.getBigDecimal("yem_applypayamount_n");//已滚动金额
                BigDecimal yem_amount = importarrival.getBigDecimal("yem_amount");//发票金额
                // Amount available to roll = invoice amount minus the amount already rolled onto
                // this bill. Example: invoice 400 with 100 already rolled leaves 300.
                BigDecimal canBondAmt = yem_amount.subtract(yem_applypayamount_n);//实际可滚动金额
                // The contract total is reread on every iteration, but the contract object does
                // not change inside the loop.
                BigDecimal contractAmount = contractBill.getBigDecimal("yem_amount");//合同总金额
                //有保证金的滚动
                if (contractEarnestAmt.compareTo(BigDecimal.ZERO) > 0){
                    //进行判断，当合同中存在按比例设置≥滚动-当前发票金额，改为当前发票金额
                    if (canBondAmt.compareTo(contractAmount) > 0){
                        // A bill amount above the whole contract is cut down to the contract
                        // total.
                        canBondAmt = contractAmount;
                    }
                    //获取分录信息，
                    BigDecimal bondRatio = BigDecimal.ZERO;//保证金滚动比例累计
                    BigDecimal bondamt = BigDecimal.ZERO;//保证金总比例金额
                    // Payment-plan rows flagged yem_whether build both the deposit ratio and the
                    // deposit total. Example: flagged rows of 20% / 200 and 10% / 100 give a ratio
                    // of 0.3 and a deposit total of 300.
                    DynamicObjectCollection yem_orderpayentry = contractBill.getDynamicObjectCollection("yem_orderpayentry");
                    for (DynamicObject orderpayentry : yem_orderpayentry){
                        if (orderpayentry.getBoolean("yem_whether")){
                            // Dividing by a literal 100 always terminates, so this divide cannot
                            // throw for lack of a rounding mode.
                            bondRatio = bondRatio.add(orderpayentry.getBigDecimal("yem_percentage").divide(new BigDecimal("100")));
                            bondamt = bondamt.add(orderpayentry.getBigDecimal("yem_paymentamt"));
                        }
                    }
                    //按比例
                    if ("A".equals(yem_dktype_bond)){
                        //保证金滚动本次金额 = 合同定金金额-历史滚动保证金
                        BigDecimal amt = contractEarnestAmt.subtract(historyBondAmt).subtract(contractAmount.subtract(canBondAmt).subtract(historyAmt).multiply(bondRatio));
                        // Proportional rule: amt = remaining deposit − (contract − this bill −
                        // earlier bills) × ratio, capped above by the remaining deposit. Example:
                        // deposit 300, contract 1000, ratio 0.3, first bill 400: 300 − 600 × 0.3 =
                        // 120. There is no lower bound, so a large remainder can make amt
                        // negative.
                        if ((contractEarnestAmt.subtract(historyBondAmt)).compareTo(amt) <= 0){
                            amt = contractEarnestAmt.subtract(historyBondAmt);
                        }
                        //当前发票金额-滚动本次保证金金额
                        BigDecimal finalamt = canBondAmt.subtract(amt);
                        // The final part is the bill amount minus the deposit part, capped by what
                        // is left in the final pool. Continuing the example with a pool of 700:
                        // 400 − 120 = 280.
                        if (finalamt.compareTo(contractfinalAmt) > 0){
                            finalamt = contractfinalAmt;
                        }
                        // Both histories feed the next bill's formula. After the first bill:
                        // deposit used 120, rolled 400, final pool 420. A second bill of 600 gives
                        // 180 − 0 × 0.3 = 180, which equals the remaining deposit.
                        historyBondAmt = historyBondAmt.add(amt);
                        historyAmt = historyAmt.add(canBondAmt);
                        contractfinalAmt = contractfinalAmt.subtract(finalamt);
                        // The bill stores the combined deduction and its two parts, which
                        // getDeductionImp later sums.
                        importarrival.set("yem_bcdkallamt_bond", amt.add(finalamt));
                        importarrival.set("yem_thisfinalamt", finalamt);//本次可抵扣尾款金额
                        importarrival.set("yem_thisbail", amt);//本次可抵扣保证金金额
                    }else if ("B".equals(yem_dktype_bond)){//全额
                        //总滚动金额-保证金总金额
                        BigDecimal unbondamt = contractAmount.subtract(bondamt);
                        //判断是否超过未滚动保证金金额
                        Boolean result = false;
                        // Full rule: the deposit is drawn only once the cumulative rolled amount
                        // including this bill reaches the contract total minus the deposit total.
                        // Example: contract 1000, deposit total 300, threshold 700; bills of 400
                        // and 400 give −300 and then +100, so only the second bill draws deposit.
                        if (historyAmt.add(canBondAmt).subtract(unbondamt).compareTo(BigDecimal.ZERO) >= 0){
                            result = true;
                        }
                        // When the threshold is reached, the deposit part is the smaller of the
                        // remaining deposit and the bill amount, and the rest comes from the final
                        // pool.
                        if (result){
                            //合同中定金金额 - 已滚动保证金
                            BigDecimal amt = contractEarnestAmt.subtract(historyBondAmt);
                            //取小的那个值
                            if (canBondAmt.compareTo(amt) < 0){//当前可滚动值：定金滚动
                                // Example: remaining deposit 300 and bill 400 give a deposit part
                                // of 300 and a final part of 100, capped by the pool.
                                amt = canBondAmt;
                            }
                            //发票可滚动金额 - 滚动保证金金额
                            BigDecimal finalamt = canBondAmt.subtract(amt);
                            // The final part never exceeds the remaining final pool.
                            if (finalamt.compareTo(contractfinalAmt) > 0){
                                finalamt = contractfinalAmt;
                            }
                            // historyAmt is not advanced here; it is advanced once after either
                            // branch.
                            historyBondAmt = historyBondAmt.add(amt);
                            contractfinalAmt = contractfinalAmt.subtract(finalamt);
                            importarrival.set("yem_bcdkallamt_bond", amt.add(finalamt));
                            importarrival.set("yem_thisfinalamt", finalamt);
                            importarrival.set("yem_thisbail", amt);
                        }else{//尾款滚动
                            // Below the threshold only the final pool is used: the whole bill when
                            // the pool is larger, otherwise whatever is left. Example: pool 250
                            // and bill 400 give 250 and empty the pool.
                            if (contractfinalAmt.compareTo(canBondAmt) > 0){
                                importarrival.set("yem_bcdkallamt_bond", canBondAmt);
                                importarrival.set("yem_thisfinalamt", canBondAmt);
                                importarrival.set("yem_thisbail", BigDecimal.ZERO);
                                contractfinalAmt = contractfinalAmt.subtract(canBondAmt);
                            }else if (contractfinalAmt.compareTo(BigDecimal.ZERO) > 0){
                                // When the pool is zero or negative neither branch runs, and the
                                // bill keeps the values it already held but is still saved.
                                importarrival.set("yem_bcdkallamt_bond", contractfinalAmt);
                                importarrival.set("yem_thisfinalamt", contractfinalAmt);
                                importarrival.set("yem_thisbail", BigDecimal.ZERO);
                                contractfinalAmt = contractfinalAmt.subtract(contractfinalAmt);
                            }
                        }
                        // In this rule the raw invoice amount, not the reduced rollable amount, is
                        // added to the rolled history.
                        historyAmt = historyAmt.add(yem_amount);
                    }else if ("C".equals(yem_dktype_bond)){//无

                        // No-bond rule: the same final-pool-only split, ignoring the deposit pool
                        // even though it is positive.
                        if (contractfinalAmt.compareTo(canBondAmt) > 0){
                            importarrival.set("yem_bcdkallamt_bond", canBondAmt);
                            importarrival.set("yem_thisfinalamt", canBondAmt);
                            importarrival.set("yem_thisbail", BigDecimal.ZERO);
                            contractfinalAmt = contractfinalAmt.subtract(canBondAmt);
                        }else if (contractfinalAmt.compareTo(BigDecimal.ZERO) > 0){
                            importarrival.set("yem_bcdkallamt_bond", contractfinalAmt);
                            importarrival.set("yem_thisfinalamt", contractfinalAmt);
                            importarrival.set("yem_thisbail", BigDecimal.ZERO);
                            contractfinalAmt = contractfinalAmt.subtract(contractfinalAmt);
                        }
                    }
                }else {//没有保证金
                    //尾款处理
                    if (contractfinalAmt.compareTo(canBondAmt) > 0){
                        // Without a positive deposit pool every bill is split from the final pool
                        // alone, whatever yem_dktype_bond says.
                        importarrival.set("yem_bcdkallamt_bond", canBondAmt);
                        importarrival.set("yem_thisfinalamt", canBondAmt);
                        importarrival.set("yem_thisbail", BigDecimal.ZERO);
                        contractfinalAmt = contractfinalAmt.subtract(canBondAmt);
                    }else if (contractfinalAmt.compareTo(BigDecimal.ZERO) > 0){
                        importarrival.set("yem_bcdkallamt_bond", contractfinalAmt);
                        importarrival.set("yem_thisfinalamt", contractfinalAmt);
                        importarrival.set("yem_thisbail", BigDecimal.ZERO);
                        contractfinalAmt = contractfinalAmt.subtract(contractfinalAmt);
                    }
                }
                // Each bill is saved by its own call right after it is computed, inside the loop.
                SaveServiceHelper.save(new DynamicObject[]{importarrival});
            }
            // The summary figures are computed after the loop, so the deduction totals read the
            // values just saved.
            BigDecimal paidAmount = getPaidAmount(key, billno, true,true);// 已应付货款
            contractBill.set("yem_amt_bond", paidAmount);
            BigDecimal deductionImp = getDeductionImp(key, billno);
            contractBill.set("yem_ydkallamt_bond", deductionImp);
            // The remaining deductible amount is taken on the paid side (false), which subtracts
            // the arrival deductions and both refund kinds.
            contractBill.set("yem_kdkallamt_bond", getDeductibleAmt(key, billno, false));
            BigDecimal amt = getReturnedPur(key, billno, false);//尾款退款
            // The refunded total combines the final refund and the deposit refund.
            amt = getReturnedPur(key,billno,true).add(amt);//定金
            contractBill.set("yem_ytballamt_bond", amt);
            contractBill.set("yem_amt_bondbail", getEarnestMoneyPay(key, billno,true));
            contractBill.set("yem_amt_bondfinal",getFinalPaymentPay(key, billno,true,true));
            contractBill.set("yem_amt_bondchase", getReceiptBondSupplier(key, billno,false));
            // Refundable = paid − deducted − refunded. Example: 1000 − 600 − 100 = 300.
            BigDecimal amount = paidAmount.subtract(deductionImp).subtract(amt);
            // A negative result is stored as zero. Example: 1000 − 1000 − 100 = −100 is saved as
            // 0.
            contractBill.set("yem_refundamt", amount.compareTo(BigDecimal.ZERO) > 0 ? amount : BigDecimal.ZERO);//可退款=已付-扣-已退款
            // The contract is saved once, after all its summary fields have been set.
            SaveServiceHelper.save(new DynamicObject[]{contractBill});
        }
    }
    /**
     * 保证金滚动-出口出库
     */
    public static void bondDocumentAmt(String key, String billno){
        // Same rolling procedure as the import arrival case, applied to export outbound notices
        // with received amounts in place of paid ones; nothing happens without a matching
        // contract.
        DynamicObject contractBill = BusinessDataServiceHelper.loadSingleFromCache(key, new QFilter[]{new QFilter("billno", "=", billno)});
        if(contractBill != null){
            // Deposit pool = deposit received minus deposit refunds paid out; final pool = final
            // received minus final refunds.
            BigDecimal contractEarnestAmt = getEarnestMoneyPut(key,billno);//定金收款（出口）
            contractEarnestAmt = contractEarnestAmt.subtract(getReturnedSale(key , billno , true));
            BigDecimal contractfinalAmt = getFinalPaymentPut(key,billno);//尾款收款（出口）
            contractfinalAmt = contractfinalAmt.subtract(getReturnedSale(key , billno , false));
            String yem_dktype_bond = contractBill.getString("yem_dktype_bond");
            List<QFilter> qFilters = new ArrayList<>();
            // Notices are linked through their material entries and only status C ones are rolled,
            // matching getDeductionExp.
            qFilters.add(new QFilter("yem_materialentry.yem_cobillno", "=", billno));
            qFilters.add(new QFilter("billstatus", "=", "C"));
            BigDecimal historyBondAmt = BigDecimal.ZERO;//保证金金额累计使用
            BigDecimal historyAmt = BigDecimal.ZERO;//滚累计金额
            // The oldest notice is rolled first, so later notices see pools already reduced by
            // earlier ones.
            DynamicObject[] es_exportpresent = BusinessDataServiceHelper.load("yem_es_exportpresent", "id", qFilters.toArray(new QFilter[0]),"createtime ASC");
            for (DynamicObject exportpresent : es_exportpresent){
                exportpresent = BusinessDataServiceHelper.loadSingleFromCache(exportpresent.getLong("id"), "yem_es_exportpresent");
                BigDecimal yem_amount = exportpresent.getBigDecimal("yem_amount");//发票金额
                // Unlike arrival bills, nothing already rolled is subtracted; the whole invoice
                // amount is available.
                BigDecimal canBondAmt = yem_amount;
                BigDecimal contractAmount = contractBill.getBigDecimal("yem_amount");//合同总金额
                //有保证金的滚动
                if (contractEarnestAmt.compareTo(BigDecimal.ZERO) > 0){
                    //进行判断，当合同中存在按比例设置≥滚动-当前发票金额，改为当前发票金额
                    if (canBondAmt.compareTo(contractAmount) > 0){
                        canBondAmt = contractAmount;
                    }
                    //获取分录信息，
                    BigDecimal bondRatio = BigDecimal.ZERO;//保证金滚动比例累计
                    BigDecimal bondamt = BigDecimal.ZERO;//保证金总比例金额
                    // The flagged deposit rows come from the yem_paymentplan entry instead of the
                    // order-payment entry used for imports.
                    DynamicObjectCollection yem_orderpayentry = contractBill.getDynamicObjectCollection("yem_paymentplan");
                    for (DynamicObject orderpayentry : yem_orderpayentry){
                        if (orderpayentry.getBoolean("yem_whether")){
                            bondRatio = bondRatio.add(orderpayentry.getBigDecimal("yem_percentage").divide(new BigDecimal("100")));
                            bondamt = bondamt.add(orderpayentry.getBigDecimal("yem_paymentamt"));
                        }
                    }
                    //按比例
                    if ("A".equals(yem_dktype_bond)){
                        //保证金滚动本次金额 = 合同定金金额-历史滚动保证金
                        BigDecimal amt = contractEarnestAmt.subtract(historyBondAmt).subtract(contractAmount.subtract(canBondAmt).subtract(historyAmt).multiply(bondRatio));
                        if ((contractEarnestAmt.subtract(historyBondAmt)).compareTo(amt) <= 0){
                            amt = contractEarnestAmt.subtract(historyBondAmt);
                        }
                        //当前发票金额-滚动本次保证金金额
                        BigDecimal finalamt = canBondAmt.subtract(amt);
                        // The final part is capped by the remaining final pool.
                        if (finalamt.compareTo(contractfinalAmt) > 0){
                            finalamt = contractfinalAmt;
                        }
                        historyBondAmt = historyBondAmt.add(amt);
                        historyAmt = historyAmt.add(canBondAmt);
                        contractfinalAmt = contractfinalAmt.subtract(finalamt);
                        exportpresent.set("yem_bcdkallamt_bond", amt.add(finalamt));
                        exportpresent.set("yem_thisfinalamt", finalamt);//本次可抵扣尾款金额
                        exportpresent.set("yem_thisbail", amt);//本次可抵扣保证金金额
                    }else if ("B".equals(yem_dktype_bond)){//全额
                        //总滚动金额-保证金总金额
                        BigDecimal unbondamt = contractAmount.subtract(bondamt);
                        //判断是否超过未滚动保证金金额
                        Boolean result = false;
                        // Threshold test identical to the import case: earlier rolled amounts plus
                        // this notice against the contract total minus the deposit total.
                        if (historyAmt.add(canBondAmt).subtract(unbondamt).compareTo(BigDecimal.ZERO) >= 0){
                            result = true;
                        }
                        // Below the threshold only the final payment pool is rolled.
                        if (result){
                            //合同中定金金额 - 已滚动保证金
                            BigDecimal amt = contractEarnestAmt.subtract(historyBondAmt);
                            //取小的那个值
                            if (canBondAmt.compareTo(amt) < 0){//当前可滚动值：定金滚动
                                amt = canBondAmt;
                            }
                            //发票可滚动金额 - 滚动保证金金额
                            BigDecimal finalamt = canBondAmt.subtract(amt);
                            if (finalamt.compareTo(contractfinalAmt) > 0){
                                finalamt = contractfinalAmt;
                            }
                            historyBondAmt = historyBondAmt.add(amt);
                            contractfinalAmt = contractfinalAmt.subtract(finalamt);
                            exportpresent.set("yem_bcdkallamt_bond", amt.add(finalamt));
                            exportpresent.set("yem_thisfinalamt", finalamt);
                            exportpresent.set("yem_thisbail", amt);
                        }else{//尾款滚动
                            // Whole notice amount from the final pool when the pool exceeds it,
                            // otherwise the remaining positive pool; nothing is set once the pool
                            // is exhausted.
                            if (contractfinalAmt.compareTo(canBondAmt) > 0){
                                exportpresent.set("yem_bcdkallamt_bond", canBondAmt);
                                exportpresent.set("yem_thisfinalamt", canBondAmt);
                                exportpresent.set("yem_thisbail", BigDecimal.ZERO);
                                contractfinalAmt = contractfinalAmt.subtract(canBondAmt);
                            }else if (contractfinalAmt.compareTo(BigDecimal.ZERO) > 0){
                                exportpresent.set("yem_bcdkallamt_bond", contractfinalAmt);
                                exportpresent.set("yem_thisfinalamt", contractfinalAmt);
                                exportpresent.set("yem_thisbail", BigDecimal.ZERO);
                                contractfinalAmt = contractfinalAmt.subtract(contractfinalAmt);
                            }
                        }
                        // As for imports, the raw invoice amount advances the rolled history in
                        // the full rule.
                        historyAmt = historyAmt.add(yem_amount);
                    }else if ("C".equals(yem_dktype_bond)){//无
                        if (contractfinalAmt.compareTo(canBondAmt) > 0){
                            exportpresent.set("yem_bcdkallamt_bond", canBondAmt);
                            exportpresent.set("yem_thisfinalamt", canBondAmt);
                            exportpresent.set("yem_thisbail", BigDecimal.ZERO);
                            contractfinalAmt = contractfinalAmt.subtract(canBondAmt);
                        }else if (contractfinalAmt.compareTo(BigDecimal.ZERO) > 0){
                            exportpresent.set("yem_bcdkallamt_bond", contractfinalAmt);
                            exportpresent.set("yem_thisfinalamt", contractfinalAmt);
                            exportpresent.set("yem_thisbail", BigDecimal.ZERO);
                            contractfinalAmt = contractfinalAmt.subtract(contractfinalAmt);
                        }
                    }
                }else {//没有保证金
                    //尾款处理
                    if (contractfinalAmt.compareTo(canBondAmt) > 0){
                        exportpresent.set("yem_bcdkallamt_bond", canBondAmt);
                        exportpresent.set("yem_thisfinalamt", canBondAmt);
                        exportpresent.set("yem_thisbail", BigDecimal.ZERO);
                        contractfinalAmt = contractfinalAmt.subtract(canBondAmt);
                    }else if (contractfinalAmt.compareTo(BigDecimal.ZERO) > 0){
                        exportpresent.set("yem_bcdkallamt_bond", contractfinalAmt);
                        exportpresent.set("yem_thisfinalamt", contractfinalAmt);
                        exportpresent.set("yem_thisbail", BigDecimal.ZERO);
                        contractfinalAmt = contractfinalAmt.subtract(contractfinalAmt);
                    }
                }
                // Each notice is saved as soon as its split is set.
                SaveServiceHelper.save(new DynamicObject[]{exportpresent});
            }
            // The summary uses the received side throughout: received totals, export deductions
            // and sales refunds.
            BigDecimal receivedAmount = getReceivedAmount(key, billno);// 已收货款
            contractBill.set("yem_amt_bond", receivedAmount);
            BigDecimal deductionExp = getDeductionExp(key, billno);
            contractBill.set("yem_ydkallamt_bond", deductionExp);
            // saleOrPur true makes getDeductibleAmt start from the received amount.
            contractBill.set("yem_kdkallamt_bond", getDeductibleAmt(key, billno, true));
            BigDecimal amt = getReturnedSale(key, billno, false);//尾款退款
            amt = getReturnedSale(key,billno,true).add(amt);//定金
            contractBill.set("yem_ytballamt_bond", amt);
            contractBill.set("yem_amt_bondbail", getEarnestMoneyPut(key, billno));
            contractBill.set("yem_amt_bondfinal",getFinalPaymentPut(key, billno));
            // The customer bond figure is computed without subtracting refunds (isreturn false).
            contractBill.set("yem_amt_bondchase", getPaidBondCustomer(key, billno,false));
            BigDecimal amount = receivedAmount.subtract(deductionExp).subtract(amt);
            contractBill.set("yem_refundamt", amount.compareTo(BigDecimal.ZERO) > 0 ? amount : BigDecimal.ZERO);//可退款=已收-扣-已退款
            SaveServiceHelper.save(new DynamicObject[]{contractBill});
        }
    }

    /**
     * 保证金滚动-采购入库
     */
    public static void bondPurchaseAmt(String key, String billno){
        // Rolls payments onto a purchase contract's warehouse receipts. Charged-off receipts are
        // first cleared, then the rest are processed oldest first and the contract summary is
        // refreshed; nothing happens without a contract.
        DynamicObject contractBill = BusinessDataServiceHelper.loadSingleFromCache(key, new QFilter[]{new QFilter("billno", "=", billno)});
        if(contractBill != null){
            // Pools are built exactly as for import arrivals, from paid amounts net of refunds
            // received.
            BigDecimal contractEarnestAmt = getEarnestMoneyPay(key,billno,true);//定金付款
            contractEarnestAmt = contractEarnestAmt.subtract(getReturnedPur(key , billno , true));
            BigDecimal contractfinalAmt = getFinalPaymentPay(key,billno, true, true);//尾款付款
            contractfinalAmt = contractfinalAmt.subtract(getReturnedPur(key , billno , false));
            String yem_dktype_bond = contractBill.getString("yem_dktype_bond");
            List<QFilter> qFilters = new ArrayList<>();
            // Receipts linked to the contract through their entries' main bill number.
            qFilters.add(new QFilter("billentry.mainbillnumber", "=", billno));
            qFilters.add(new QFilter("billstatus", "=", "C"));
            // This first pass only selects receipts that have been charged off.
            qFilters.add(new QFilter("ischargeoffed", "=", true));
            qFilters.add(new QFilter("billentry.amountandtax", ">", BigDecimal.ZERO));
            // Only the id and the three deduction fields are loaded, which is all that gets
            // overwritten.
            DynamicObject[] im_purinbillDiscard = BusinessDataServiceHelper.load("im_purinbill", "id,yem_bcdkallamt_bond,yem_thisfinalamt,yem_thisbail", qFilters.toArray(new QFilter[0]),"createtime ASC");
            for (DynamicObject purinbillDiscard : im_purinbillDiscard){
                // Zeroing these fields keeps charged-off receipts from holding a stale deduction.
                purinbillDiscard.set("yem_bcdkallamt_bond",BigDecimal.ZERO);
                purinbillDiscard.set("yem_thisfinalamt",BigDecimal.ZERO);
                purinbillDiscard.set("yem_thisbail",BigDecimal.ZERO);
                SaveServiceHelper.save(new DynamicObject[]{purinbillDiscard});
            }

            // The list is rebuilt for the second pass, which selects receipts that are not charged
            // off.
            qFilters.clear();
            qFilters.add(new QFilter("billentry.mainbillnumber", "=", billno));
            qFilters.add(new QFilter("billstatus", "=", "C"));
            // Together with the positive-entry filter this is the same set that getDeductionPur
            // later sums.
            qFilters.add(new QFilter("ischargeoffed", "=", false));
            qFilters.add(new QFilter("billentry.amountandtax", ">", BigDecimal.ZERO));
            BigDecimal historyBondAmt = BigDecimal.ZERO;//保证金金额累计使用
            BigDecimal historyAmt = BigDecimal.ZERO;//滚累计金额
            // Oldest first, so earlier receipts consume the pools before later ones.
            DynamicObject[] im_purinbill = BusinessDataServiceHelper.load("im_purinbill", "id", qFilters.toArray(new QFilter[0]),"createtime ASC");
            for (DynamicObject purinbill : im_purinbill){
                // Reloaded by id to get every field needed for the computation and the save.
                purinbill = BusinessDataServiceHelper.loadSingleFromCache(purinbill.getLong("id"), "im_purinbill");
                // Starting amount = tax-inclusive total minus the amount already paid on the
                // receipt. Example: 500 total with 100 paid leaves 400.
                BigDecimal amount = purinbill.getBigDecimal("yem_totalamountandtax").subtract(purinbill.getBigDecimal("yem_payamounts_n"));//发票金额
                //可滚动金额 = 发票金额 - 红蓝     =实际可滚动金额
                //!!这里需要注意一个问题，当前发票可能有关联的一条或者多条红字发票!!
                qFilters.clear();
                // Red receipts are found as receipts whose entries point back to this one through
                // srcbillid.
                qFilters.add(new QFilter("billentry.srcbillid", "=", purinbill.getLong("id")));
                BigDecimal redAmount = BigDecimal.ZERO;
                // Each linked receipt's header total is added to redAmount once.
                DynamicObject[] im_redPurinbill = BusinessDataServiceHelper.load("im_purinbill", "yem_totalamountandtax", qFilters.toArray(new QFilter[0]));
                for (DynamicObject redPurinbill : im_redPurinbill){
                    redAmount = redAmount.add(redPurinbill.getBigDecimal("yem_totalamountandtax"));
                }
                // The red totals are subtracted from the rollable amount; if red receipts store
                // negative totals this raises it instead.
                amount = amount.subtract(redAmount);
                // Purchase contracts use totalallamount as the contract total.
                BigDecimal contractAmount = contractBill.getBigDecimal("totalallamount");//合同总金额
                //有保证金的滚动
                if (contractEarnestAmt.compareTo(BigDecimal.ZERO) > 0){
                    //进行判断，当合同中存在按比例设置≥滚动-当前发票金额，改为当前发票金额
                    if (amount.compareTo(contractAmount) > 0){
                        // A rollable amount above the contract total is cut down to the contract
                        // total.
                        amount = contractAmount;
                    }
                    BigDecimal bondRatio = BigDecimal.ZERO;//保证金滚动比例
                    //按比例
                    if ("A".equals(yem_dktype_bond)){
                        //保证金滚动本次金额 = 合同定金金额-历史滚动保证金
                        bondRatio = contractBill.getBigDecimal("yem_isprepaydecima");
                        // The ratio is divided only when positive, so a zero ratio stays zero and
                        // the deposit part equals the remaining deposit.
                        if (bondRatio.compareTo(BigDecimal.ZERO) > 0) {
                            // Unlike the import and export cases, the ratio comes from a single
                            // header field, not from summed payment-plan rows.
                            bondRatio = bondRatio.divide(BigDecimalUtils.one_handred);
                        }
                        // Same proportional formula as the other bond methods, applied to the net
                        // receipt amount.
                        BigDecimal amt = contractEarnestAmt.subtract(historyBondAmt).subtract(contractAmount.subtract(amount).subtract(historyAmt).multiply(bondRatio));
                        if ((contractEarnestAmt.subtract(historyBondAmt)).compareTo(amt) <= 0){
                            amt = contractEarnestAmt.subtract(historyBondAmt);
                        }
                        //当前发票金额-滚动本次保证金金额
                        BigDecimal finalamt = amount.subtract(amt);
                        if (finalamt.compareTo(contractfinalAmt) > 0){
                            finalamt = contractfinalAmt;
                        }
                        historyBondAmt = historyBondAmt.add(amt);
                        // The net receipt amount after the contract-total cap advances the rolled
                        // history.
                        historyAmt = historyAmt.add(amount);
                        contractfinalAmt = contractfinalAmt.subtract(finalamt);
                        purinbill.set("yem_bcdkallamt_bond", amt.add(finalamt));
                        purinbill.set("yem_thisfinalamt", finalamt);//本次可抵扣尾款金额
                        purinbill.set("yem_thisbail", amt);//本次可抵扣保证金金额
                    }else if ("B".equals(yem_dktype_bond)){//全额
                        //合同金额-部分比例预付款的合同金额
                        BigDecimal unbondamt = contractAmount.subtract(contractBill.getBigDecimal("yem_isprepayamt"));
                        //判断是否超过未滚动保证金金额
                        Boolean result = false;
                        // The threshold is the contract total minus the header field
                        // yem_isprepayamt, not a sum of payment-plan rows.
                        if (historyAmt.add(amount).subtract(unbondamt).compareTo(BigDecimal.ZERO) >= 0){
                            result = true;
                        }
                        if (result){
                            //合同中定金金额 - 已滚动保证金
                            BigDecimal amt = contractEarnestAmt.subtract(historyBondAmt);
                            //取小的那个值
                            if (amount.compareTo(amt) < 0){//当前可滚动值：定金滚动
                                amt = amount;
                            }
                            //发票可滚动金额 - 滚动保证金金额
                            BigDecimal finalamt = amount.subtract(amt);
                            if (finalamt.compareTo(contractfinalAmt) > 0){
                                finalamt = contractfinalAmt;
                            }
                            historyBondAmt = historyBondAmt.add(amt);
                            contractfinalAmt = contractfinalAmt.subtract(finalamt);
                            purinbill.set("yem_bcdkallamt_bond", amt.add(finalamt));
                            purinbill.set("yem_thisfinalamt", finalamt);
                            purinbill.set("yem_thisbail", amt);
                        }else{//尾款滚动
                            if (contractfinalAmt.compareTo(amount) > 0){
                                purinbill.set("yem_bcdkallamt_bond", amount);
                                purinbill.set("yem_thisfinalamt", amount);
                                purinbill.set("yem_thisbail", BigDecimal.ZERO);
                                // Only this rule writes yem_paymentamt: the amount rolled now plus
                                // the amount already paid on the receipt. Example: 300 rolled with
                                // 100 already paid stores 400.
                                purinbill.set("yem_paymentamt", amount.add(purinbill.getBigDecimal("yem_payamounts_n")));//累计付款金额=本次合计抵扣金额+期付款金额
                                contractfinalAmt = contractfinalAmt.subtract(amount);
                            }else if (contractfinalAmt.compareTo(BigDecimal.ZERO) > 0){
                                purinbill.set("yem_bcdkallamt_bond", contractfinalAmt);
                                purinbill.set("yem_thisfinalamt", contractfinalAmt);
                                purinbill.set("yem_thisbail", BigDecimal.ZERO);
                                purinbill.set("yem_paymentamt", contractfinalAmt.add(purinbill.getBigDecimal("yem_payamounts_n")));
                                contractfinalAmt = contractfinalAmt.subtract(contractfinalAmt);
                            }
                        }
                        // Here the net receipt amount, not a raw invoice amount, advances the
                        // history.
                        historyAmt = historyAmt.add(amount);
                    }else if ("C".equals(yem_dktype_bond)){//无

                        // No-bond rule, using the final pool alone.
                        if (contractfinalAmt.compareTo(amount) > 0){
                            purinbill.set("yem_bcdkallamt_bond", amount);
                            purinbill.set("yem_thisfinalamt", amount);
                            purinbill.set("yem_thisbail", BigDecimal.ZERO);
                            contractfinalAmt = contractfinalAmt.subtract(amount);
                        }else if (contractfinalAmt.compareTo(BigDecimal.ZERO) > 0){
                            purinbill.set("yem_bcdkallamt_bond", contractfinalAmt);
                            purinbill.set("yem_thisfinalamt", contractfinalAmt);
                            purinbill.set("yem_thisbail", BigDecimal.ZERO);
                            contractfinalAmt = contractfinalAmt.subtract(contractfinalAmt);
                        }
                    }

                }else {//没有保证金
                    //尾款处理
                    if (contractfinalAmt.compareTo(amount) > 0){
                        purinbill.set("yem_bcdkallamt_bond", amount);
                        purinbill.set("yem_thisfinalamt", amount);
                        purinbill.set("yem_thisbail", BigDecimal.ZERO);
                        contractfinalAmt = contractfinalAmt.subtract(amount);
                    }else if (contractfinalAmt.compareTo(BigDecimal.ZERO) > 0){
                        purinbill.set("yem_bcdkallamt_bond", contractfinalAmt);
                        purinbill.set("yem_thisfinalamt", contractfinalAmt);
                        purinbill.set("yem_thisbail", BigDecimal.ZERO);
                        contractfinalAmt = contractfinalAmt.subtract(contractfinalAmt);
                    }
                }
                // Each receipt is saved right after its split is set.
                SaveServiceHelper.save(new DynamicObject[]{purinbill});
            }
            BigDecimal paidAmount = getPaidAmount(key, billno, true,true);// 已应付货款
            contractBill.set("yem_amt_bond", paidAmount);
            // The deduction total is read after the loop, so it includes the values just saved and
            // leaves out the charged-off receipts zeroed above.
            BigDecimal deductionPur = getDeductionPur(key, billno);
            contractBill.set("yem_ydkallamt_bond", deductionPur);
            // The paid side is used for the deductible amount, matching the purchase pools.
            contractBill.set("yem_kdkallamt_bond", getDeductibleAmt(key, billno, false));
            BigDecimal amt = getReturnedPur(key, billno, false);//尾款退款
            amt = getReturnedPur(key,billno,true).add(amt);//定金
            contractBill.set("yem_ytballamt_bond", amt);
            contractBill.set("yem_amt_bondbail", getEarnestMoneyPay(key, billno,true));
            contractBill.set("yem_amt_bondfinal",getFinalPaymentPay(key, billno,true,true));
            contractBill.set("yem_amt_bondchase", getReceiptBondSupplier(key, billno,false));
            BigDecimal amount = paidAmount.subtract(deductionPur).subtract(amt);
            // Refundable = paid − deducted − refunded, stored as zero when negative.
            contractBill.set("yem_refundamt", amount.compareTo(BigDecimal.ZERO) > 0 ? amount : BigDecimal.ZERO);//可退款=已付-扣-已退款
            SaveServiceHelper.save(new DynamicObject[]{contractBill});
        }
    }
    /**
     * 保证金滚动-销售出货
     */
    public static void bondActualAmt(String key, String billno){
        // Rolls received amounts onto a sales contract's delivery bills, following the same order
        // as bondPurchaseAmt: clear charged-off deliveries, roll the rest oldest first, then
        // refresh the contract summary.
        DynamicObject contractBill = BusinessDataServiceHelper.loadSingleFromCache(key, new QFilter[]{new QFilter("billno", "=", billno)});
        if(contractBill != null){
            // Pools are built from received amounts net of sales refunds, as in the export case.
            BigDecimal contractEarnestAmt = getEarnestMoneyPut(key,billno);//定金收款
            contractEarnestAmt = contractEarnestAmt.subtract(getReturnedSale(key , billno , true));
            BigDecimal contractfinalAmt = getFinalPaymentPut(key,billno);//尾款收款
            contractfinalAmt = contractfinalAmt.subtract(getReturnedSale(key , billno , false));
            String yem_dktype_bond = contractBill.getString("yem_dktype_bond");
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("billentry.mainbillnumber", "=", billno));
            qFilters.add(new QFilter("billstatus", "=", "C"));
            // First pass: charged-off deliveries with a positive entry amount.
            qFilters.add(new QFilter("ischargeoffed", "=", true));
            qFilters.add(new QFilter("billentry.amountandtax", ">", BigDecimal.ZERO));
            // Their three deduction fields are set to zero and each delivery is saved.
            DynamicObject[] im_purinbillDiscard = BusinessDataServiceHelper.load("im_saloutbill", "id,yem_bcdkallamt_bond,yem_thisfinalamt,yem_thisbail", qFilters.toArray(new QFilter[0]),"createtime ASC");
            for (DynamicObject purinbillDiscard : im_purinbillDiscard){
                purinbillDiscard.set("yem_bcdkallamt_bond",BigDecimal.ZERO);
                purinbillDiscard.set("yem_thisfinalamt",BigDecimal.ZERO);
                purinbillDiscard.set("yem_thisbail",BigDecimal.ZERO);
                SaveServiceHelper.save(new DynamicObject[]{purinbillDiscard});
            }

            // Second pass: the non-charged-off deliveries that getDeductionSale will sum.
            qFilters.clear();
            qFilters.add(new QFilter("billentry.mainbillnumber", "=", billno));
            qFilters.add(new QFilter("billstatus", "=", "C"));
            qFilters.add(new QFilter("ischargeoffed", "=", false));
            qFilters.add(new QFilter("billentry.amountandtax", ">", BigDecimal.ZERO));
            BigDecimal historyBondAmt = BigDecimal.ZERO;//保证金金额累计使用
            BigDecimal historyAmt = BigDecimal.ZERO;//滚累计金额
            // Oldest first, so earlier deliveries consume the pools first.
            DynamicObject[] im_saloutbill = BusinessDataServiceHelper.load("im_saloutbill", "id", qFilters.toArray(new QFilter[0]),"createtime ASC");
            for (DynamicObject saloutbill : im_saloutbill){
                saloutbill = BusinessDataServiceHelper.loadSingleFromCache(saloutbill.getLong("id"), "im_saloutbill");
                //可滚动金额 = 发票金额 - 红蓝     =实际可滚动金额
                //!!这里需要注意一个问题，当前发票可能有关联的一条或者多条红字发票!!
                qFilters.clear();
                // Red deliveries are found through entries whose srcbillid is this delivery's id.
                qFilters.add(new QFilter("billentry.srcbillid", "=", saloutbill.getLong("id")));
                BigDecimal redAmount = BigDecimal.ZERO;
                // Only amountandtax is selected, and totalAmount sums it over each red delivery's
                // entries.
                DynamicObject[] im_redSaloutbill = BusinessDataServiceHelper.load("im_saloutbill", "amountandtax", qFilters.toArray(new QFilter[0]));
                for (DynamicObject redSaloutbill : im_redSaloutbill){
                    // The accumulator is passed in and returned, so the entry totals of all red
                    // deliveries add up.
                    redAmount = totalAmount(redAmount,redSaloutbill,"amountandtax");
                }
                BigDecimal canBondAmt = BigDecimal.ZERO;
                // Rollable amount = sum of this delivery's entry amountandtax minus the red total.
                // Example: entries 300 and 200 with a red total of 50 give 450.
                canBondAmt = totalAmount(canBondAmt,saloutbill,"amountandtax").subtract(redAmount);
                // Sales contracts also use totalallamount as the contract total.
                BigDecimal contractAmount = contractBill.getBigDecimal("totalallamount");//合同总金额
                //有保证金的滚动
                if (contractEarnestAmt.compareTo(BigDecimal.ZERO) > 0){
                    //进行判断，当合同中存在按比例设置≥滚动-当前发票金额，改为当前发票金额
                    if (canBondAmt.compareTo(contractAmount) > 0){
                        canBondAmt = contractAmount;
                    }
                    BigDecimal bondRatio = BigDecimal.ZERO;//保证金滚动比例
                    //按比例
                    if ("A".equals(yem_dktype_bond)){

                        //保证金滚动本次金额 = 合同定金金额-历史滚动保证金
                        bondRatio = contractBill.getBigDecimal("yem_isprepaydecima");
                        // As for purchases, the header ratio is divided only when positive.
                        if (bondRatio.compareTo(BigDecimal.ZERO) > 0) {
                            bondRatio = bondRatio.divide(BigDecimalUtils.one_handred);
                        }
                        // Proportional deposit part with the usual upper cap at the remaining
                        // deposit.
                        BigDecimal amt = contractEarnestAmt.subtract(historyBondAmt).subtract(contractAmount.subtract(canBondAmt).subtract(historyAmt).multiply(bondRatio));
                        if ((contractEarnestAmt.subtract(historyBondAmt)).compareTo(amt) <= 0){
                            amt = contractEarnestAmt.subtract(historyBondAmt);
                        }
                        //当前发票金额-滚动本次保证金金额
                        BigDecimal finalamt = canBondAmt.subtract(amt);
                        if (finalamt.compareTo(contractfinalAmt) > 0){
                            finalamt = contractfinalAmt;
                        }
                        historyBondAmt = historyBondAmt.add(amt);
                        historyAmt = historyAmt.add(canBondAmt);
                        contractfinalAmt = contractfinalAmt.subtract(finalamt);
                        saloutbill.set("yem_bcdkallamt_bond", amt.add(finalamt));
                        saloutbill.set("yem_thisfinalamt", finalamt);//本次可抵扣尾款金额
                        saloutbill.set("yem_thisbail", amt);//本次可抵扣保证金金额
                    }else if ("B".equals(yem_dktype_bond)){//全额
                        //合同金额-部分比例预付款的合同金额
                        BigDecimal unbondamt = contractAmount.subtract(contractBill.getBigDecimal("yem_isprepayamt"));
                        //判断是否超过未滚动保证金金额
                        Boolean result = false;
                        // Threshold is the contract total minus yem_isprepayamt, as in the
                        // purchase case.
                        if (historyAmt.add(canBondAmt).subtract(unbondamt).compareTo(BigDecimal.ZERO) >= 0){
                            result = true;
                        }
                        if (result){
                            //合同中定金金额 - 已滚动保证金
                            BigDecimal amt = contractEarnestAmt.subtract(historyBondAmt);
                            //取小的那个值
                            if (canBondAmt.compareTo(amt) < 0){//当前可滚动值：定金滚动
                                amt = canBondAmt;
                            }
                            //发票可滚动金额 - 滚动保证金金额
                            BigDecimal finalamt = canBondAmt.subtract(amt);
                            if (finalamt.compareTo(contractfinalAmt) > 0){
                                finalamt = contractfinalAmt;
                            }
                            historyBondAmt = historyBondAmt.add(amt);
                            contractfinalAmt = contractfinalAmt.subtract(finalamt);
                            saloutbill.set("yem_bcdkallamt_bond", amt.add(finalamt));
                            saloutbill.set("yem_thisfinalamt", finalamt);
                            saloutbill.set("yem_thisbail", amt);
                        }else{//尾款滚动
                            if (contractfinalAmt.compareTo(canBondAmt) > 0){
                                saloutbill.set("yem_bcdkallamt_bond", canBondAmt);
                                saloutbill.set("yem_thisfinalamt", canBondAmt);
                                saloutbill.set("yem_thisbail", BigDecimal.ZERO);
                                contractfinalAmt = contractfinalAmt.subtract(canBondAmt);
                            }else if (contractfinalAmt.compareTo(BigDecimal.ZERO) > 0){
                                saloutbill.set("yem_bcdkallamt_bond", contractfinalAmt);
                                saloutbill.set("yem_thisfinalamt", contractfinalAmt);
                                saloutbill.set("yem_thisbail", BigDecimal.ZERO);
                                contractfinalAmt = contractfinalAmt.subtract(contractfinalAmt);
                            }
                        }
                        // The capped rollable amount, not a raw invoice figure, advances the
                        // history in the full rule here.
                        historyAmt = historyAmt.add(canBondAmt);
                    }else if ("C".equals(yem_dktype_bond)){//无
                        if (contractfinalAmt.compareTo(canBondAmt) > 0){
                            saloutbill.set("yem_bcdkallamt_bond", canBondAmt);
                            saloutbill.set("yem_thisfinalamt", canBondAmt);
                            saloutbill.set("yem_thisbail", BigDecimal.ZERO);
                            contractfinalAmt = contractfinalAmt.subtract(canBondAmt);
                        }else if (contractfinalAmt.compareTo(BigDecimal.ZERO) > 0){
                            saloutbill.set("yem_bcdkallamt_bond", contractfinalAmt);
                            saloutbill.set("yem_thisfinalamt", contractfinalAmt);
                            saloutbill.set("yem_thisbail", BigDecimal.ZERO);
                            contractfinalAmt = contractfinalAmt.subtract(contractfinalAmt);
                        }
                    }
                }else {//没有保证金
                    //尾款处理
                    if (contractfinalAmt.compareTo(canBondAmt) > 0){
                        saloutbill.set("yem_bcdkallamt_bond", canBondAmt);
                        saloutbill.set("yem_thisfinalamt", canBondAmt);
                        saloutbill.set("yem_thisbail", BigDecimal.ZERO);
                        contractfinalAmt = contractfinalAmt.subtract(canBondAmt);
                    }else if (contractfinalAmt.compareTo(BigDecimal.ZERO) > 0){
                        saloutbill.set("yem_bcdkallamt_bond", contractfinalAmt);
                        saloutbill.set("yem_thisfinalamt", contractfinalAmt);
                        saloutbill.set("yem_thisbail", BigDecimal.ZERO);
                        contractfinalAmt = contractfinalAmt.subtract(contractfinalAmt);
                    }
                }
                // Each delivery is saved right after its split is set, before the next one is
                // computed.
                SaveServiceHelper.save(new DynamicObject[]{saloutbill});
            }
            // The summary is computed from received totals, sales deductions and sales refunds
            // after every delivery is saved.
            BigDecimal receivedAmount = getReceivedAmount(key, billno);// 已收货款
            contractBill.set("yem_amt_bond", receivedAmount);
            BigDecimal deductionSale = getDeductionSale(key, billno);
            contractBill.set("yem_ydkallamt_bond", deductionSale);
            contractBill.set("yem_kdkallamt_bond", getDeductibleAmt(key, billno, true));
            BigDecimal amt = getReturnedSale(key, billno, false);//尾款退款
            amt = getReturnedSale(key,billno,true).add(amt);//定金
            contractBill.set("yem_ytballamt_bond", amt);
            contractBill.set("yem_amt_bondbail", getEarnestMoneyPut(key, billno));
            contractBill.set("yem_amt_bondfinal",getFinalPaymentPut(key, billno));
            // Customer bond paid, without subtracting refunds received back.
            contractBill.set("yem_amt_bondchase", getPaidBondCustomer(key, billno,false));
            BigDecimal amount = receivedAmount.subtract(deductionSale).subtract(amt);
            contractBill.set("yem_refundamt", amount.compareTo(BigDecimal.ZERO) > 0 ? amount : BigDecimal.ZERO);//可退款=已收-扣-已退款
            // The contract is saved once with all its refreshed summary fields.
            SaveServiceHelper.save(new DynamicObject[]{contractBill});
        }
    }

    /**
     * Adds the given field over every row of the bill's billentry collection to the passed
     * accumulator and returns the sum. With no rows the accumulator comes back unchanged.
     */
    public static BigDecimal totalAmount(BigDecimal redAmount,DynamicObject redSaloutbill,String key){
        DynamicObjectCollection billentry = redSaloutbill.getDynamicObjectCollection("billentry");
        // Each row contributes its own field value, so a bill's total is the sum of its entry
        // amounts, not a header value.
        for (DynamicObject row : billentry){
            redAmount = redAmount.add(row.getBigDecimal(key));
        }
        // The caller must keep the returned value, because the BigDecimal passed in is immutable.
        return redAmount;
    }
}
