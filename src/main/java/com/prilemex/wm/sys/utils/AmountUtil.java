/*
 * Works out bond and performance-deposit amounts for purchase, sale, export and import contracts,
 * and spreads their deduction over each contract's downstream documents. The getters sum payment
 * lines, receipt lines and status-C adjustment lines found by contract number; queryBusinessAdjust
 * is the shared adjustment sum. Each void deduction method loads the contract and nets received
 * amounts against refunds. It then walks the downstream documents oldest first, keeps running
 * totals and saves each document's share. Last, it calls a summing method that reloads those saved
 * shares to fill the contract's totals, so that summing must come after the loop's saves.
 */
package com.prilemex.wm.sys.utils;

import com.prilemex.wm.utils.BigDecimalUtils;
import com.prilemex.wm.utils.DynamicObjectUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AmountUtil {

    /**销售合同 保证金+履约*/
    public static BigDecimal getSaleAmt(String billno, String billKey){
        // Bond part plus performance part. Each part runs two adjustment queries, so one call
        // makes four queries and reads no payment documents.
        BigDecimal amt = getSaleBondAmt(billno,billKey);
        amt = amt.add(getSaleFinalAmt(billno,billKey));
        return amt;
    }

    /**销售合同 履约保证金**/
    public static BigDecimal getSaleFinalAmt(String billno, String billKey){
        // The sale performance amount comes only from adjustment documents. It uses adjustment
        // types "1" and "4" with method "B", and the last argument false selects adjustment
        // category "A" rather than the bond category "B".
        BigDecimal amt = BigDecimal.ZERO;
        //查询调整单
        amt = queryBusinessAdjust(amt, "1", "B", 1, billno, true, false);
        amt = queryBusinessAdjust(amt, "4", "B", 1, billno, true, false);
        return amt;
    }

    /**采销同公用 调整单**/
    public static BigDecimal queryBusinessAdjust(BigDecimal amt, String type, String method, int i, String billno, boolean purOrSale, boolean bailOrFinal) {
        // All filters in this list must match together. The first filter ties adjustment lines to
        // the contract, and the others narrow them by category, status, header type and line
        // method.
        List<QFilter> qFilters = new ArrayList<>();
        // purOrSale picks the field path used to reach the contract. Sale callers pass true
        // (yem_batchnumout) and purchase callers pass false (yem_batchnums), so the same contract
        // number is looked up on a different link per side.
        if (purOrSale) {
            qFilters.add(new QFilter("yem_business_adjust_d.yem_batchnumout.yem_contract", "=", billno));
        } else {
            qFilters.add(new QFilter("yem_business_adjust_d.yem_batchnums.yem_contract", "=", billno));
        }
        //保证金
        if (bailOrFinal) {
            qFilters.add(new QFilter("yem_business_adjust_d.yem_adjusttype2", "=", "B"));
        } else {
            qFilters.add(new QFilter("yem_business_adjust_d.yem_adjusttype2", "=", "A"));
        }
        // Only adjustment documents in status "C" add to the amount. Documents in any other status
        // are ignored.
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("yem_adjusttype_b1", "=", type));
        qFilters.add(new QFilter("yem_business_adjust_d.yem_adjusttype1", "=", method));
        // The selected field sits on the entry, so the query returns one row per matching entry
        // line. A document with several matching lines adds each line's amount.
        DynamicObjectCollection business_adjust = QueryServiceHelper.query("yem_business_adjust", "yem_business_adjust_d.yem_amount", qFilters.toArray(new QFilter[0]));
        for (DynamicObject adjust : business_adjust) {
            // The incoming amt is the starting point, which lets callers chain several adjustment
            // queries onto one running total. Every caller in this file passes i = 1, so amounts
            // are added unchanged.
            amt = amt.add(adjust.getBigDecimal("yem_business_adjust_d.yem_amount").multiply(new BigDecimal(i)));
        }
        return amt;
    }

    /**采购合同 已退*/
    public static BigDecimal getPurReturnAmt(String billno, String billKey, boolean type){
        // Refunds on the purchase side are summed from receipt documents (cas_recbill) plus
        // adjustment documents. type true gives the bond refund (prepaid type "A"), and false
        // gives the performance refund (prepaid type "B").
        BigDecimal amt = BigDecimal.ZERO;
        //收款单
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("entry.yem_purcontract.yem_contract","=",billno));
        qFilters.add(new QFilter("yem_prepaidtype","=",type ? "A" : "B"));
        // The or keeps both accepted statuses, "C" and "D", inside one filter, so it is still
        // ANDed with the contract and prepaid-type filters.
        qFilters.add(new QFilter("billstatus","=","C").or(new QFilter("billstatus","=","D")));
        DynamicObjectCollection cas_recbill = QueryServiceHelper.query("cas_recbill","entry.e_receivableamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject recbill : cas_recbill) {
            amt = amt.add(recbill.getBigDecimal("entry.e_receivableamt"));
        }
        //调整单
        if(type){
            // The adjustment types are "2" and "4" with method "A" in both branches. Only the
            // category flag changes: true reads bond adjustments and false reads performance
            // adjustments, matching the prepaid type chosen above.
            amt = queryBusinessAdjust(amt,"2","A",1,billno,false,true);
            amt = queryBusinessAdjust(amt,"4","A",1,billno,false,true);
        }else{
            amt = queryBusinessAdjust(amt,"2","A",1,billno,false,false);
            amt = queryBusinessAdjust(amt,"4","A",1,billno,false,false);
        }
        return amt;
    }

    /**
     * 采购合同 按实收入库单分摊扣款保证金和履约保证金，并回写合同金额
     */
    public static void deductionPurchase(String billKey,String billno){

        //保证金和履约
        DynamicObject contractBill = BusinessDataServiceHelper.loadSingleFromCache(billKey,new QFilter[]{new QFilter("billno","=",billno)});
        // When no contract has this billno, nothing is computed and no document is saved.
        if(contractBill != null){
            // contractAmt is the contract's tax-included total. In bond-first mode it is the base
            // from which the kept-back bond is worked out.
            BigDecimal contractAmt = contractBill.getBigDecimal("totalallamount");
            // scale is the sum of payrate over payment-plan rows whose isprepay flag is set, with
            // each rate divided by BigDecimalUtils.one_handred. With no flagged rows scale is
            // zero, so bond-first mode keeps nothing back.
            BigDecimal scale = getBondScale(contractBill,"purbillentry_pay","isprepay","payrate");
            //保证金实收
            BigDecimal bondamt = getPurBondAmt(billno,billKey,true);
            // bondamt is the net bond: status-D payments plus adjustments, less bond refunds. It
            // decides below whether bond can be deducted at all, and it caps the total bond
            // deducted.
            bondamt = bondamt.subtract(getPurReturnAmt(billno,billKey,true));
            //履约保证金金额
            BigDecimal finalamt = getPurFinalAmt(billKey,billno,true);
            // finalamt is the net performance balance, worked out the same way. The running total
            // historyFinalAmt is measured against it.
            finalamt = finalamt.subtract(getPurReturnAmt(billno,billKey,false));
            //原合同配置保证金类型
            String yem_dktype_bond = contractBill.getString("yem_dktype_bond");

            //导财务模型
            List<QFilter> qFilters = new ArrayList<>();
            // These are status-C payable documents whose lines point back to this contract. Their
            // tax-included line amounts become the split amount of each receipt bill named in
            // yem_purreceiveid.
            qFilters.add(new QFilter("detailentry.corebillno","=",billno));
            qFilters.add(new QFilter("detailentry.corebilltype","=",billKey));
            qFilters.add(new QFilter("billstatus","=","C"));
            String selectFields = "detailentry.yem_purreceiveid yem_purreceiveid,detailentry.e_pricetaxtotal pricetaxtotal";
            DynamicObjectCollection ap_finapbill = QueryServiceHelper.query("ap_finapbill", selectFields, qFilters.toArray(new QFilter[0]),"createtime ASC");
            // groupingBy collects every payable line under the receipt bill id it names. Map order
            // is lost here, which does no harm because only the sums are used.
            Map<Long, List<DynamicObject>> finapbill = ap_finapbill.stream().collect(Collectors.groupingBy(x -> x.getLong("yem_purreceiveid")));
            Map<Long,BigDecimal> finapbillamt = new HashMap<>();
            // Summing each group gives one payable total per receipt bill id. For example, two
            // lines of 40 and 60 for the same bill give 100.
            for (Long finapid : finapbill.keySet()) {
                BigDecimal amt = BigDecimal.ZERO;
                for (DynamicObject row : finapbill.get(finapid)) {
                    amt = amt.add(row.getBigDecimal("pricetaxtotal"));
                }
                finapbillamt.put(finapid, amt);
            }

            //实收入库单
            qFilters.clear();
            qFilters.add(new QFilter("yem_corebillnum","=",billno));
            qFilters.add(new QFilter("yem_sourcebillkey","=",billKey));
            qFilters.add(new QFilter("billstatus","=","C"));
            selectFields = DynamicObjectUtil.getSelectfields("im_purreceivebill",false);
            // The bills are loaded as full business objects, because each one is changed and saved
            // below. Oldest-first order matters: the running totals give balances to earlier bills
            // first, so another order would change each bill's share.
            DynamicObject[] im_purreceivebill = BusinessDataServiceHelper.load("im_purreceivebill", selectFields, qFilters.toArray(new QFilter[0]),"createtime ASC");
            BigDecimal historyBondAmt = BigDecimal.ZERO;
            BigDecimal historyAmt = BigDecimal.ZERO;
            BigDecimal historyFinalAmt = BigDecimal.ZERO;
            for (DynamicObject purreceivebill : im_purreceivebill) {
                // A bill's own id is the key used in finapbillamt. A match means a payable
                // document exists for it, and its summed amount replaces the bill's
                // yem_totalallamount.
                Long purreceivebillid = purreceivebill.getLong("id");
                // result records whether a payable exists for this bill. It decides which pair of
                // fields gets this round's shares further down.
                Boolean result = finapbillamt.containsKey(purreceivebillid);
                //拆分后含税金额
                BigDecimal thisamt = finapbillamt.containsKey(purreceivebillid)?finapbillamt.get(purreceivebillid):purreceivebill.getBigDecimal("yem_totalallamount");
                //本次扣款保证金
                BigDecimal thisbondamt = BigDecimal.ZERO;
                //本次扣款履约保证金
                BigDecimal thisFinalamt = BigDecimal.ZERO;
                //保证金余额大于0允许扣除保证金
                if(bondamt.compareTo(BigDecimal.ZERO) > 0){
                    // Bond-first mode. The bond kept back is the contract amount, less every earlier
                    // bill and less this bill, times scale, and the rest of the bond
                    // balance is taken now. Example: contractAmt 1000, scale 0.1, bondamt 200,
                    // nothing deducted yet, thisamt 300. needBondAmt = (1000 - 0 - 300) * 0.1 =
                    // 70, so thisbondamt = 200 - 70 = 130.
                    if("A".equals(yem_dktype_bond)){
                        //先扣保证金
                        //剩余保证金
                        BigDecimal canBondAmt = bondamt.subtract(historyBondAmt);
                        //需保留的保证金=（(合同总额 - 已扣 - 本次) * 比例）
                        BigDecimal needBondAmt = contractAmt.subtract(historyAmt).subtract(thisamt).multiply(scale);
                        //本次可扣保证金 = 保证金余额 - 需保留的保证金
                        thisbondamt = canBondAmt.subtract(needBondAmt);
                        //然后再扣履约保证金，不超过剩余的履约保证金
                        BigDecimal residuefinalamt = finalamt.subtract(historyFinalAmt);
                        // The performance share is whatever this bill has left after the bond
                        // share, capped at the performance balance still unused. Continuing the
                        // example above: 300 - 130 leaves 170, so with 100 left the share is 100,
                        // and with 500 left it is 170.
                        thisFinalamt = thisamt.subtract(thisbondamt).compareTo(residuefinalamt)>0?residuefinalamt:thisamt.subtract(thisbondamt);
                    }else{
                        // Performance-first mode. The bond is touched only once earlier bills
                        // plus this bill reach the contract amount less the bond received.
                        // Example: contract 100, bond 70, so the threshold is 30. A first bill of
                        // 20 with no performance balance deducts nothing (20 < 30). A second bill
                        // of 40 gives 20 + 40 = 60 >= 30, so it deducts min(40, 70) = 40 of bond.
                        BigDecimal canBond = historyAmt.add(thisamt);
                        // bondAmt (contract total less net bond) is not the bond balance bondamt.
                        // The performance share is settled first, as the bill amount capped at the
                        // unused performance balance.
                        BigDecimal bondAmt = contractAmt.subtract(bondamt);
                        //扣除履约保证金不看保证金余额 看实际收了多少保证金 比如实际收了70w 合同总金额70%就是49 合同总额-实际收就是差多少 如 30 那就不在扣那么多保证金了。
                        BigDecimal residuefinalamt = finalamt.subtract(historyFinalAmt);
                        //本次扣款的履约保证金
                        thisFinalamt = residuefinalamt.compareTo(thisamt)>0?thisamt:residuefinalamt;
                        //剩下的扣保证金
                        if(canBond.compareTo(bondAmt)>=0){
                            // The bond share is the rest of the bill after performance, capped at
                            // the bond still unused (bondamt - historyBondAmt). On a tie both
                            // branches give the same value. Example: rest 40 and unused bond 25
                            // give 25.
                            thisbondamt = thisamt.subtract(thisFinalamt).compareTo(bondamt.subtract(historyBondAmt))>=0?bondamt.subtract(historyBondAmt):thisamt.subtract(thisFinalamt);
                        }
                    }
                }else{
                    //无保证金余额，只扣履约保证金
                    BigDecimal residuefinalamt = finalamt.subtract(historyFinalAmt);
                    // With no net bond, each bill takes performance up to its own amount until the
                    // balance runs out. Example: 50 left and bills of 80 then 30 give 50, then 0.
                    thisFinalamt = residuefinalamt.compareTo(thisamt)>0?thisamt:residuefinalamt;
                }
                // The running totals must be updated before the next bill, because the next bill's
                // remaining balances and thresholds are measured against them.
                historyBondAmt = historyBondAmt.add(thisbondamt);
                historyFinalAmt = historyFinalAmt.add(thisFinalamt);
                // historyAmt grows by the bill amount. So in bond-first mode the base for the
                // kept-back bond is the contract total less earlier bills, and in the other mode
                // the bond threshold is reached by earlier bills plus the current bill.
                historyAmt = historyAmt.add(thisamt);
                // With a payable, the shares go to the "change" fields and yem_invoice is set
                // true, leaving yem_bondearn and yem_bondfinal as they were. Without one, the base
                // fields get the shares, the change fields are zeroed and the flag is cleared.
                // deductionPurchaseAmt reads whichever pair the flag names, so the flag and the
                // fields must stay in step.
                if(result){
                    purreceivebill.set("yem_bondchangeearn",thisbondamt);
                    purreceivebill.set("yem_bondfinalchange",thisFinalamt);
                    purreceivebill.set("yem_invoice",true);
                }else{
                    purreceivebill.set("yem_bondearn",thisbondamt);
                    purreceivebill.set("yem_bondfinal",thisFinalamt);
                    purreceivebill.set("yem_bondchangeearn",BigDecimal.ZERO);
                    purreceivebill.set("yem_bondfinalchange",BigDecimal.ZERO);
                    purreceivebill.set("yem_invoice",false);
                }
                // Each bill is saved on its own inside the loop. Those stored values are what the
                // summing calls below read back.
                SaveServiceHelper.save(new DynamicObject[]{purreceivebill});
            }
            //计算金额
            BigDecimal puramt = getPurAmt(billKey,billno,true);//实收金额
            contractBill.set("yem_amt_bond",puramt);
            // These reloads read the receipt bills saved just above. They run once for the bond
            // field pair and once for the performance pair.
            BigDecimal deductionBondAmt = deductionPurchaseAmt(billKey,billno,true);
            BigDecimal deductionFinaleAmt = deductionPurchaseAmt(billKey,billno,false);
            BigDecimal deductionamt = deductionBondAmt.add(deductionFinaleAmt); //已扣款
            BigDecimal returnamt = getPurReturnAmt(billno,billKey,true).add(getPurReturnAmt(billno,billKey,false));//已退
            contractBill.set("yem_ydkallamt_bond",deductionamt);
            // Available amount is received less deducted less refunded. Example: 200 received, 150
            // deducted and 20 refunded leave 30.
            contractBill.set("yem_kdkallamt_bond",puramt.subtract(deductionamt).subtract(returnamt));
            contractBill.set("yem_ytballamt_bond",returnamt);
            // The gross bond and gross performance amounts are stored as received, before refunds.
            // This differs from the net bondamt and finalamt that drove the allocation.
            contractBill.set("yem_amt_bondbail",getPurBondAmt(billno,billKey,true));
            contractBill.set("yem_amt_bondfinal",getPurFinalAmt(billKey,billno,true));
            contractBill.set("yem_amt_bondbzj",deductionBondAmt);
            contractBill.set("yem_amt_bondwk",deductionFinaleAmt);
            // The contract is saved once, after every downstream bill has been written.
            SaveServiceHelper.save(new DynamicObject[]{contractBill});
        }
    }

    /**
     * 销售合同 按发货通知单分摊扣款保证金和履约保证金，并回写合同金额
     */
    public static void deductionSale(String billKey,String billno){

        //保证金和履约
        DynamicObject contractBill = BusinessDataServiceHelper.loadSingleFromCache(billKey,new QFilter[]{new QFilter("billno","=",billno)});
        // Same allocation as the purchase method. The balances come from the sale getters, which
        // read only adjustment documents, and refunds come from getSaleReturnAmt.
        if(contractBill != null){
            BigDecimal contractAmt = contractBill.getBigDecimal("totalallamount");
            // The bond scale comes from yem_sealmethod rows flagged yem_whether, summing
            // yem_percentage each divided by BigDecimalUtils.one_handred.
            BigDecimal scale = getBondScale(contractBill,"yem_sealmethod","yem_whether","yem_percentage");
            //保证金实收
            BigDecimal bondamt = getSaleBondAmt(billno,billKey);
            // Net sale bond is the bond from adjustments less bond paid back. Unlike the purchase
            // side, sale bond has no status option.
            bondamt = bondamt.subtract(getSaleReturnAmt(billno,billKey,true));
            //履约保证金金额
            BigDecimal finalamt = getSaleFinalAmt(billno,billKey);
            //减去已退
            finalamt = finalamt.subtract(getSaleReturnAmt(billno,billKey,false));
            //原合同配置保证金类型
            String yem_dktype_bond = contractBill.getString("yem_dktype_bond");

            //导应收模型
            List<QFilter> qFilters = new ArrayList<>();
            // Status-C receivable documents linked to this sale contract. Their e_recamount lines
            // are grouped by the delivery-notice id held in yem_purreceiveid.
            qFilters.add(new QFilter("entry.e_corebillno","=",billno));
            qFilters.add(new QFilter("entry.e_corebilltype","=",billKey));
            qFilters.add(new QFilter("billstatus","=","C"));
            String selectFields = "entry.yem_purreceiveid yem_purreceiveid,entry.e_recamount e_recamount";
            DynamicObjectCollection ar_finarbill = QueryServiceHelper.query("ar_finarbill", selectFields, qFilters.toArray(new QFilter[0]),"createtime ASC");
            // Each group's sum becomes the split amount of one delivery notice. Notices with no
            // receivable keep their own totalallamount.
            Map<Long, List<DynamicObject>> finarbill = ar_finarbill.stream().collect(Collectors.groupingBy(x -> x.getLong("yem_purreceiveid")));
            Map<Long,BigDecimal> finarbillamt = new HashMap<>();
            for (Long finarid : finarbill.keySet()) {
                BigDecimal amt = BigDecimal.ZERO;
                for (DynamicObject row : finarbill.get(finarid)) {
                    amt = amt.add(row.getBigDecimal("e_recamount"));
                }
                finarbillamt.put(finarid, amt);
            }

            //实发货通知单
            qFilters.clear();
            // Delivery notices are matched on yem_sourcebillno and yem_sourcebillkey, and loaded
            // oldest first so the running balances go to earlier notices first.
            qFilters.add(new QFilter("yem_sourcebillno","=",billno));
            qFilters.add(new QFilter("yem_sourcebillkey","=",billKey));
            qFilters.add(new QFilter("billstatus","=","C"));
            selectFields = DynamicObjectUtil.getSelectfields("sm_delivernotice",false);
            DynamicObject[] sm_delivernotice = BusinessDataServiceHelper.load("sm_delivernotice", selectFields, qFilters.toArray(new QFilter[0]),"createtime ASC");
            BigDecimal historyBondAmt = BigDecimal.ZERO;
            BigDecimal historyAmt = BigDecimal.ZERO;
            BigDecimal historyFinalAmt = BigDecimal.ZERO;
            for (DynamicObject delivernotice : sm_delivernotice) {
                Long delivernoticeid = delivernotice.getLong("id");
                Boolean result = finarbillamt.containsKey(delivernoticeid);
                //拆分后含税金额
                BigDecimal thisamt = finarbillamt.containsKey(delivernoticeid)?finarbillamt.get(delivernoticeid):delivernotice.getBigDecimal("totalallamount");
                //本次扣款保证金
                BigDecimal thisbondamt = BigDecimal.ZERO;
                //本次扣款履约保证金
                BigDecimal thisFinalamt = BigDecimal.ZERO;
                //保证金余额大于0允许扣除保证金
                if(bondamt.compareTo(BigDecimal.ZERO) > 0){
                    // Bond-first trace: contract 500, scale 0.2, net bond 150. A first notice of
                    // 200 keeps (500-0-200)*0.2 = 60 back and takes 90. A second notice of 300
                    // keeps 0 back and takes the remaining 60, so the whole 150 is used up once
                    // deliveries reach the total.
                    if("A".equals(yem_dktype_bond)){
                        //先扣保证金
                        //剩余保证金
                        BigDecimal canBondAmt = bondamt.subtract(historyBondAmt);
                        //需保留的保证金=（(合同总额 - 已扣 - 本次) * 比例）
                        BigDecimal needBondAmt = contractAmt.subtract(historyAmt).subtract(thisamt).multiply(scale);
                        //本次可扣保证金 = 保证金余额 - 需保留的保证金
                        thisbondamt = canBondAmt.subtract(needBondAmt);
                        //然后再扣履约保证金，不超过剩余的履约保证金
                        BigDecimal residuefinalamt = finalamt.subtract(historyFinalAmt);
                        thisFinalamt = thisamt.subtract(thisbondamt).compareTo(residuefinalamt)>0?residuefinalamt:thisamt.subtract(thisbondamt);
                    }else{
                        // Performance-first trace: contract 500, net bond 100, so the threshold is
                        // 400, with performance 50. A first notice of 250 takes 50 of performance
                        // and no bond (250 < 400). A second notice of 250 takes 0 of performance
                        // and min(250, 100) = 100 of bond.
                        BigDecimal canBond = historyAmt.add(thisamt);
                        BigDecimal bondAmt = contractAmt.subtract(bondamt);
                        //扣除履约保证金不看保证金余额 看实际收了多少保证金 比如实际收了70w 合同总金额70%就是49 合同总额-实际收就是差多少 如 30 那就不在扣那么多保证金了。
                        BigDecimal residuefinalamt = finalamt.subtract(historyFinalAmt);
                        //本次扣款的履约保证金
                        thisFinalamt = residuefinalamt.compareTo(thisamt)>0?thisamt:residuefinalamt;
                        //剩下的扣保证金
                        if(canBond.compareTo(bondAmt)>=0){
                            // The bond share is what is left after performance, capped at the
                            // unused net bond, so the total bond deducted never passes bondamt.
                            thisbondamt = thisamt.subtract(thisFinalamt).compareTo(bondamt.subtract(historyBondAmt))>=0?bondamt.subtract(historyBondAmt):thisamt.subtract(thisFinalamt);
                        }
                    }
                }else{
                    //无保证金余额，只扣履约保证金
                    BigDecimal residuefinalamt = finalamt.subtract(historyFinalAmt);
                    // With no net bond, only performance is deducted, each notice taking up to its
                    // own amount from what is left.
                    thisFinalamt = residuefinalamt.compareTo(thisamt)>0?thisamt:residuefinalamt;
                }
                historyBondAmt = historyBondAmt.add(thisbondamt);
                historyFinalAmt = historyFinalAmt.add(thisFinalamt);
                historyAmt = historyAmt.add(thisamt);
                // Notices with a receivable get their shares in the "change" fields with
                // yem_invoice true. The others get the base fields, with the change fields zeroed,
                // matching what deductionSaleAmt reads back.
                if(result){
                    delivernotice.set("yem_bondchangeearn",thisbondamt);
                    delivernotice.set("yem_bondfinalchange",thisFinalamt);
                    delivernotice.set("yem_invoice",true);
                }else{
                    delivernotice.set("yem_bondearn",thisbondamt);
                    delivernotice.set("yem_bondfinal",thisFinalamt);
                    delivernotice.set("yem_bondchangeearn",BigDecimal.ZERO);
                    delivernotice.set("yem_bondfinalchange",BigDecimal.ZERO);
                    delivernotice.set("yem_invoice",false);
                }
                // Saved one notice at a time, so deductionSaleAmt below sees this run's shares.
                SaveServiceHelper.save(new DynamicObject[]{delivernotice});
            }
            // saleamt is the gross sale bond plus performance from adjustments, with refunds not
            // taken off. Refunds are subtracted separately from the available amount.
            BigDecimal saleamt = getSaleAmt(billno,billKey);//实收金额
            contractBill.set("yem_amt_bond",saleamt);
            // Reloads the delivery notices just saved and sums bond shares (true) or performance
            // shares (false).
            BigDecimal deductionBondAmt = deductionSaleAmt(billKey,billno,true);
            BigDecimal deductionFinalAmt = deductionSaleAmt(billKey,billno,false);
            BigDecimal deductionamt = deductionBondAmt.add(deductionFinalAmt);//已扣款
            BigDecimal returnamt = getSaleReturnAmt(billno,billKey,true).add(getSaleReturnAmt(billno,billKey,false));//已退
            contractBill.set("yem_ydkallamt_bond",deductionamt);
            // Available = gross amount - deducted - refunded. Example: 300 - 180 - 40 = 80.
            contractBill.set("yem_kdkallamt_bond",saleamt.subtract(deductionamt).subtract(returnamt));
            contractBill.set("yem_ytballamt_bond",returnamt);
            contractBill.set("yem_amt_bondbail",getSaleBondAmt(billno,billKey));
            contractBill.set("yem_amt_bondfinal",getSaleFinalAmt(billno,billKey));
            contractBill.set("yem_amt_bondbzj",deductionBondAmt);
            contractBill.set("yem_amt_bondwk",deductionFinalAmt);
            // The contract is saved once at the end, after all notice shares are stored.
            SaveServiceHelper.save(new DynamicObject[]{contractBill});
        }
    }

    /**
     * Same allocation for an export contract, with outbound documents (yem_es_storagetrans) as the
     * downstream bills. Split amounts come from yem_es_exportpresent lines, and balances use the
     * sale getters, so bond and performance come only from adjustment documents. contractAmt is
     * read from yem_amount, and the scale from yem_paymentplan rows flagged yem_whether.
     */
    public static void deductionExport(String billKey,String billno){

        //保证金和履约
        DynamicObject contractBill = BusinessDataServiceHelper.loadSingleFromCache(billKey,new QFilter[]{new QFilter("billno","=",billno)});
        if(contractBill != null){
            BigDecimal contractAmt = contractBill.getBigDecimal("yem_amount");
            BigDecimal scale = getBondScale(contractBill,"yem_paymentplan","yem_whether","yem_percentage");
            //保证金实收
            BigDecimal bondamt = getSaleBondAmt(billno,billKey);
            bondamt = bondamt.subtract(getSaleReturnAmt(billno,billKey,true));
            //履约保证金金额
            BigDecimal finalamt = getSaleFinalAmt(billno,billKey);
            //减去已退
            finalamt = finalamt.subtract(getSaleReturnAmt(billno,billKey,false));
            //原合同配置保证金类型
            String yem_dktype_bond = contractBill.getString("yem_dktype_bond");

            //按出库单汇总金额
            List<QFilter> qFilters = new ArrayList<>();
            // The export present documents are matched by yem_corebillno and yem_corebillkey. The
            // outbound documents below use yem_sourcebillno and yem_sourcebillkey.
            qFilters.add(new QFilter("yem_corebillno","=",billno));
            qFilters.add(new QFilter("yem_corebillkey","=",billKey));
            qFilters.add(new QFilter("billstatus","=","C"));
            String selectFields = "yem_materialentry.yem_storagetransid yem_storagetransid,yem_materialentry.yem_amt yem_amt";
            DynamicObjectCollection es_exportpresent = QueryServiceHelper.query("yem_es_exportpresent", selectFields, qFilters.toArray(new QFilter[0]),"createtime ASC");
            // Lines are grouped by the outbound document id in yem_storagetransid, and their
            // yem_amt values are summed per outbound document.
            Map<Long, List<DynamicObject>> exportpresent = es_exportpresent.stream().collect(Collectors.groupingBy(x -> x.getLong("yem_storagetransid")));
            Map<Long,BigDecimal> exportpresentamt = new HashMap<>();
            for (Long exportpresentid : exportpresent.keySet()) {
                BigDecimal amt = BigDecimal.ZERO;
                for (DynamicObject row : exportpresent.get(exportpresentid)) {
                    amt = amt.add(row.getBigDecimal("yem_amt"));
                }
                exportpresentamt.put(exportpresentid, amt);
            }

            //出库单
            qFilters.clear();
            qFilters.add(new QFilter("yem_sourcebillno","=",billno));
            qFilters.add(new QFilter("yem_sourcebillkey","=",billKey));
            qFilters.add(new QFilter("billstatus","=","C"));
            selectFields = DynamicObjectUtil.getSelectfields("yem_es_storagetrans",false);
            // Outbound documents are loaded oldest first as full objects. Each one gets its shares
            // and is saved inside the loop.
            DynamicObject[] es_storagetrans = BusinessDataServiceHelper.load("yem_es_storagetrans", selectFields, qFilters.toArray(new QFilter[0]),"createtime ASC");
            BigDecimal historyBondAmt = BigDecimal.ZERO;
            BigDecimal historyAmt = BigDecimal.ZERO;
            BigDecimal historyFinalAmt = BigDecimal.ZERO;
            for (DynamicObject storagetrans : es_storagetrans) {
                Long storagetransid = storagetrans.getLong("id");
                // result is true when export present lines name this outbound document. Their sum
                // then replaces the document's own yem_amount as thisamt.
                Boolean result = exportpresentamt.containsKey(storagetransid);
                //拆分后含税金额
                BigDecimal thisamt = exportpresentamt.containsKey(storagetransid)?exportpresentamt.get(storagetransid):storagetrans.getBigDecimal("yem_amount");
                //本次扣款保证金
                BigDecimal thisbondamt = BigDecimal.ZERO;
                //本次扣款履约保证金
                BigDecimal thisFinalamt = BigDecimal.ZERO;
                //保证金余额大于0允许扣除保证金
                if(bondamt.compareTo(BigDecimal.ZERO) > 0){
                    // This is the same bond-first rule as in the sale and purchase loops: the bond
                    // kept back is the unbilled contract amount times scale, and the rest of the
                    // bond balance is taken now.
                    if("A".equals(yem_dktype_bond)){
                        //先扣保证金
                        //剩余保证金
                        BigDecimal canBondAmt = bondamt.subtract(historyBondAmt);
                        //需保留的保证金=（(合同总额 - 已扣 - 本次) * 比例）
                        BigDecimal needBondAmt = contractAmt.subtract(historyAmt).subtract(thisamt).multiply(scale);
                        //本次可扣保证金 = 保证金余额 - 需保留的保证金
                        thisbondamt = canBondAmt.subtract(needBondAmt);
                        //然后再扣履约保证金，不超过剩余的履约保证金
                        BigDecimal residuefinalamt = finalamt.subtract(historyFinalAmt);
                        thisFinalamt = thisamt.subtract(thisbondamt).compareTo(residuefinalamt)>0?residuefinalamt:thisamt.subtract(thisbondamt);
                    }else{
                        // Performance first. Bond is deducted only once billed amounts reach
                        // yem_amount less net bond.
                        BigDecimal canBond = historyAmt.add(thisamt);
                        BigDecimal bondAmt = contractAmt.subtract(bondamt);
                        //扣除履约保证金不看保证金余额 看实际收了多少保证金 比如实际收了70w 合同总金额70%就是49 合同总额-实际收就是差多少 如 30 那就不在扣那么多保证金了。
                        BigDecimal residuefinalamt = finalamt.subtract(historyFinalAmt);
                        //本次扣款的履约保证金
                        thisFinalamt = residuefinalamt.compareTo(thisamt)>0?thisamt:residuefinalamt;
                        //剩下的扣保证金
                        if(canBond.compareTo(bondAmt)>=0){
                            // The bond share is the rest of the document after performance, capped
                            // at the unused net bond.
                            thisbondamt = thisamt.subtract(thisFinalamt).compareTo(bondamt.subtract(historyBondAmt))>=0?bondamt.subtract(historyBondAmt):thisamt.subtract(thisFinalamt);
                        }
                    }
                }else{
                    //无保证金余额，只扣履约保证金
                    BigDecimal residuefinalamt = finalamt.subtract(historyFinalAmt);
                    // With no net bond, only performance is deducted, each document taking up to
                    // its own amount.
                    thisFinalamt = residuefinalamt.compareTo(thisamt)>0?thisamt:residuefinalamt;
                }
                historyBondAmt = historyBondAmt.add(thisbondamt);
                historyFinalAmt = historyFinalAmt.add(thisFinalamt);
                historyAmt = historyAmt.add(thisamt);
                // The flag and field pair written here are what deductionExportAmt reads back:
                // change fields when result is true, base fields otherwise.
                if(result){
                    storagetrans.set("yem_bondchangeearn",thisbondamt);
                    storagetrans.set("yem_bondfinalchange",thisFinalamt);
                    storagetrans.set("yem_invoice",true);
                }else{
                    storagetrans.set("yem_bondearn",thisbondamt);
                    storagetrans.set("yem_bondfinal",thisFinalamt);
                    storagetrans.set("yem_bondchangeearn",BigDecimal.ZERO);
                    storagetrans.set("yem_bondfinalchange",BigDecimal.ZERO);
                    storagetrans.set("yem_invoice",false);
                }
                SaveServiceHelper.save(new DynamicObject[]{storagetrans});
            }
            // The export contract's summary uses the same sale-side getters for gross and refunded
            // amounts.
            BigDecimal saleamt = getSaleAmt(billno,billKey);//实收金额
            contractBill.set("yem_amt_bond",saleamt);
            // Sums the bond shares, then the performance shares, from the outbound documents saved
            // just above.
            BigDecimal deductionBondAmt = deductionExportAmt(billKey,billno,true);
            BigDecimal deductionFinalAmt = deductionExportAmt(billKey,billno,false);
            BigDecimal deductionamt = deductionBondAmt.add(deductionFinalAmt);//已扣款
            BigDecimal returnamt = getSaleReturnAmt(billno,billKey,true).add(getSaleReturnAmt(billno,billKey,false));//已退
            contractBill.set("yem_ydkallamt_bond",deductionamt);
            // Available = gross - deducted - refunded, the same formula as for the other contract
            // kinds.
            contractBill.set("yem_kdkallamt_bond",saleamt.subtract(deductionamt).subtract(returnamt));
            contractBill.set("yem_ytballamt_bond",returnamt);
            contractBill.set("yem_amt_bondbail",getSaleBondAmt(billno,billKey));
            contractBill.set("yem_amt_bondfinal",getSaleFinalAmt(billno,billKey));
            contractBill.set("yem_amt_bondbzj",deductionBondAmt);
            contractBill.set("yem_amt_bondwk",deductionFinalAmt);
            // The contract is saved once, after every outbound document.
            SaveServiceHelper.save(new DynamicObject[]{contractBill});
        }
    }

    /**
     * Same allocation for an import contract, using arrival detail bills as the downstream
     * documents. There is no split-amount lookup: each bill's own yem_amount is thisamt, and
     * shares always go to the base fields. Balances come from the purchase getters and refunds,
     * and the scale from yem_orderpayentry rows flagged yem_whether.
     */
    public static void deductionImport(String billKey,String billno){

        //保证金和履约
        DynamicObject contractBill = BusinessDataServiceHelper.loadSingleFromCache(billKey,new QFilter[]{new QFilter("billno","=",billno)});
        if(contractBill != null){
            BigDecimal contractAmt = contractBill.getBigDecimal("yem_amount");
            // contractAmt comes from yem_amount here, not from totalallamount as on the purchase
            // contract.
            BigDecimal scale = getBondScale(contractBill,"yem_orderpayentry","yem_whether","yem_percentage");
            //保证金实收
            BigDecimal bondamt = getPurBondAmt(billno,billKey,true);
            // Net import bond is status-D bond payments plus adjustments, less bond refunds from
            // receipt documents and adjustments.
            bondamt = bondamt.subtract(getPurReturnAmt(billno,billKey,true));
            //履约保证金金额
            BigDecimal finalamt = getPurFinalAmt(billKey,billno,true);
            finalamt = finalamt.subtract(getPurReturnAmt(billno,billKey,false));
            //原合同配置保证金类型
            String yem_dktype_bond = contractBill.getString("yem_dktype_bond");

            //到货通知单
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("yem_sourcebillkey","=",billKey));
            qFilters.add(new QFilter("yem_sourcebillno","=",billno));
            qFilters.add(new QFilter("billstatus","=","C"));
            String selectFields = DynamicObjectUtil.getSelectfields("yem_is_arrivaldetailbill",false);
            // Arrival bills are loaded oldest first, so earlier arrivals use up the bond and
            // performance balances first.
            DynamicObject[] is_arrivaldetailbill = BusinessDataServiceHelper.load("yem_is_arrivaldetailbill", selectFields, qFilters.toArray(new QFilter[0]),"createtime ASC");
            BigDecimal historyBondAmt = BigDecimal.ZERO;
            BigDecimal historyAmt = BigDecimal.ZERO;
            BigDecimal historyFinalAmt = BigDecimal.ZERO;
            for (DynamicObject arrivaldetailbill : is_arrivaldetailbill) {
                //到货订单金额
                BigDecimal thisamt = arrivaldetailbill.getBigDecimal("yem_amount");
                //本次扣款保证金
                BigDecimal thisbondamt = BigDecimal.ZERO;
                //本次扣款履约保证金
                BigDecimal thisFinalamt = BigDecimal.ZERO;
                //保证金余额大于0允许扣除保证金
                if(bondamt.compareTo(BigDecimal.ZERO) > 0){
                    // Bond-first rule as above, measured against the import contract's yem_amount.
                    if("A".equals(yem_dktype_bond)){
                        //先扣保证金
                        //剩余保证金
                        BigDecimal canBondAmt = bondamt.subtract(historyBondAmt);
                        //需保留的保证金=（(合同总额 - 已扣 - 本次) * 比例）
                        BigDecimal needBondAmt = contractAmt.subtract(historyAmt).subtract(thisamt).multiply(scale);
                        //本次可扣保证金 = 保证金余额 - 需保留的保证金
                        thisbondamt = canBondAmt.subtract(needBondAmt);
                        //然后再扣履约保证金，不超过剩余的履约保证金
                        BigDecimal residuefinalamt = finalamt.subtract(historyFinalAmt);
                        thisFinalamt = thisamt.subtract(thisbondamt).compareTo(residuefinalamt)>0?residuefinalamt:thisamt.subtract(thisbondamt);
                    }else{
                        // Performance first. Bond starts once arrivals reach yem_amount less net
                        // bond.
                        BigDecimal canBond = historyAmt.add(thisamt);
                        BigDecimal bondAmt = contractAmt.subtract(bondamt);
                        //扣除履约保证金不看保证金余额 看实际收了多少保证金 比如实际收了70w 合同总金额70%就是49 合同总额-实际收就是差多少 如 30 那就不在扣那么多保证金了。
                        BigDecimal residuefinalamt = finalamt.subtract(historyFinalAmt);
                        //本次扣款的履约保证金
                        thisFinalamt = residuefinalamt.compareTo(thisamt)>0?thisamt:residuefinalamt;
                        //剩下的扣保证金
                        if(canBond.compareTo(bondAmt)>=0){
                            // The bond share is the rest of the arrival after performance, capped
                            // at the unused net bond.
                            thisbondamt = thisamt.subtract(thisFinalamt).compareTo(bondamt.subtract(historyBondAmt))>=0?bondamt.subtract(historyBondAmt):thisamt.subtract(thisFinalamt);
                        }
                    }
                }else{
                    //无保证金余额，只扣履约保证金
                    BigDecimal residuefinalamt = finalamt.subtract(historyFinalAmt);
                    // With no net bond, each arrival takes performance up to its own amount.
                    thisFinalamt = residuefinalamt.compareTo(thisamt)>0?thisamt:residuefinalamt;
                }
                historyBondAmt = historyBondAmt.add(thisbondamt);
                historyFinalAmt = historyFinalAmt.add(thisFinalamt);
                historyAmt = historyAmt.add(thisamt);
                // Only the base fields are written, and no yem_invoice flag is set. The
                // three-argument deductionImport reads these fields back.
                arrivaldetailbill.set("yem_bondearn",thisbondamt);
                arrivaldetailbill.set("yem_bondfinal",thisFinalamt);
                // Each arrival is saved inside the loop, so the summing overload below reads this
                // run's values.
                SaveServiceHelper.save(new DynamicObject[]{arrivaldetailbill});
            }

            //计算金额
            BigDecimal puramt = getPurAmt(billKey,billno,true);//实收金额
            contractBill.set("yem_amt_bond",puramt);
            // This calls the three-argument overload, which sums the saved arrival shares. It is
            // not a recursive call to this void method.
            BigDecimal deductionBondAmt = deductionImport(billKey,billno,true);
            BigDecimal deductionFinaleAmt = deductionImport(billKey,billno,false);
            BigDecimal deductionamt = deductionBondAmt.add(deductionFinaleAmt); //已扣款
            BigDecimal returnamt = getPurReturnAmt(billno,billKey,true).add(getPurReturnAmt(billno,billKey,false));//已退
            contractBill.set("yem_ydkallamt_bond",deductionamt);
            // Available = gross purchase amount - deducted - refunded.
            contractBill.set("yem_kdkallamt_bond",puramt.subtract(deductionamt).subtract(returnamt));
            contractBill.set("yem_ytballamt_bond",returnamt);
            contractBill.set("yem_amt_bondbail",getPurBondAmt(billno,billKey,true));
            contractBill.set("yem_amt_bondfinal",getPurFinalAmt(billKey,billno,true));
            contractBill.set("yem_amt_bondbzj",deductionBondAmt);
            contractBill.set("yem_amt_bondwk",deductionFinaleAmt);
            // The contract is saved once, after all arrival bills.
            SaveServiceHelper.save(new DynamicObject[]{contractBill});
        }
    }

    /***
     * 采购保证金
     */
    public static BigDecimal getPurBondAmt(String billno, String billKey, Boolean isBillstatus){
        // Purchase bond = bond payment lines (prepaid type "A") on payment documents linked
        // through yem_purlot, plus bond adjustments of types "3" and "2" with method "B".
        BigDecimal amt = BigDecimal.ZERO;
        //保证金
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("entry.yem_purlot.yem_contract","=",billno));
        qFilters.add(new QFilter("yem_prepaidtype","=","A"));
        // isBillstatus true counts only status-D payments, and false counts payments in any
        // status. It is unboxed here, so it must not be null.
        if(isBillstatus){
            qFilters.add(new QFilter("billstatus","=","D"));
        }
        // One row comes back per matching entry line, and each e_actamt is added.
        DynamicObjectCollection cas_paybill = QueryServiceHelper.query("cas_paybill","entry.e_actamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject paybill : cas_paybill) {
            amt = amt.add(paybill.getBigDecimal("entry.e_actamt"));
        }
        //查询调整单
        amt = queryBusinessAdjust(amt,"3","B",1,billno,false,true);
        amt = queryBusinessAdjust(amt,"2","B",1,billno,false,true);
        return amt;
    }

    /**
     * 采购履约
     */
    public static BigDecimal getPurFinalAmt(String key, String billno, Boolean isBillstatus){
        // Purchase performance amount, built the same way as getPurBondAmt but with prepaid type
        // "B" and the performance adjustment category.
        BigDecimal amt = BigDecimal.ZERO;
        //履约保证金
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("entry.yem_purlot.yem_contract","=",billno));
        qFilters.add(new QFilter("yem_prepaidtype","=","B"));
        // With true, only status-D payments count. A null argument throws on unboxing.
        if(isBillstatus){
            qFilters.add(new QFilter("billstatus","=","D"));
        }
        DynamicObjectCollection cas_paybill = QueryServiceHelper.query("cas_paybill","entry.e_actamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject paybill : cas_paybill) {
            amt = amt.add(paybill.getBigDecimal("entry.e_actamt"));
        }
        //查询调整单
        amt = queryBusinessAdjust(amt,"3","B",1,billno,false,false);
        amt = queryBusinessAdjust(amt,"2","B",1,billno,false,false);
        return amt;
    }

    /***
     * 采购合同保证金和履约保证金
     */
    public static BigDecimal getPurAmt(String billKey, String billno, Boolean isBillstatus){
        // Gross purchase bond plus performance, with the status option passed to both parts.
        // Refunds are not taken off.
        BigDecimal amt = getPurBondAmt(billno,billKey,isBillstatus);
        amt = amt.add(getPurFinalAmt(billKey,billno,isBillstatus));
        return amt;
    }

    /***
     * 销售合同 保证金
     */
    public static BigDecimal getSaleBondAmt(String billno, String billKey){
        // Sale bond comes only from adjustment documents: types "1" and "4" with method "B", in
        // the bond category.
        BigDecimal amt = BigDecimal.ZERO;
        //查询调整单
        amt = queryBusinessAdjust(amt,"1","B",1,billno,true,true);
        amt = queryBusinessAdjust(amt,"4","B",1,billno,true,true);
        return amt;
    }

    /**
     * 含税总金额
     */
    public static BigDecimal getStorageAmount(String key, String billno){
        // Sums a per-contract amount from a source chosen by key. For "yem_is_impcontract" it
        // reads arrival detail bills. For "pm_purorderbill" it reads receipt bills. Any other key
        // returns zero.
        BigDecimal amt = BigDecimal.ZERO;
        List<QFilter> qFilters = new ArrayList<>();
        if("yem_is_impcontract".equals(key)){
            //到货单
            qFilters.add(new QFilter("yem_corebillno","=",billno));
            // Arrival bills in any status except "A" count, and their yem_appliedfor values are
            // summed.
            qFilters.add(new QFilter("billstatus","!=","A"));
            DynamicObjectCollection is_importarrival = QueryServiceHelper.query("yem_is_arrivaldetailbill","yem_appliedfor", qFilters.toArray(new QFilter[0]));
            for (DynamicObject importarrival : is_importarrival) {
                amt = amt.add(importarrival.getBigDecimal("yem_appliedfor"));
            }
        }else if("pm_purorderbill".equals(key)){
            //实收入库单（电子入库单）
            qFilters.add(new QFilter("billentry.mainbillnumber","=",billno));
            // Only status-C receipt bills whose entries name this order number count. The
            // yem_payamounts field is the one summed.
            qFilters.add(new QFilter("billstatus","=","C"));
            DynamicObject[] im_purinbill = BusinessDataServiceHelper.load("im_purreceivebill","yem_payamounts", qFilters.toArray(new QFilter[0]));
            for (DynamicObject purinbill : im_purinbill) {
                amt = amt.add(purinbill.getBigDecimal("yem_payamounts"));
            }

        }
        return amt;
    }

    /**销售已退*/
    public static BigDecimal getSaleReturnAmt(String billno, String billKey, boolean type){
        // Sale refunds = status-D payment lines linked through yem_salelot with prepaid type "A"
        // (bond, type true) or "B" (performance), plus refund adjustments.
        BigDecimal amt = BigDecimal.ZERO;
        //付款单
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("entry.yem_salelot.yem_contract","=",billno));
        if(type){
            qFilters.add(new QFilter("yem_prepaidtype","=","A"));
        }else{
            qFilters.add(new QFilter("yem_prepaidtype","=","B"));
        }
        qFilters.add(new QFilter("billstatus","=","D"));
        DynamicObjectCollection ap_payapply = QueryServiceHelper.query("cas_paybill","entry.e_actamt", qFilters.toArray(new QFilter[0]));
        for (DynamicObject payapply : ap_payapply) {
            amt = amt.add(payapply.getBigDecimal("entry.e_actamt"));
        }

        //调整单 - 退款
        if(type){
            // The refund adjustments use types "1" and "3" with method "A". The category follows
            // type, as it does for the payments above.
            amt = queryBusinessAdjust(amt,"1","A",1,billno,true,true);
            amt = queryBusinessAdjust(amt,"3","A",1,billno,true,true);
        }else{
            amt = queryBusinessAdjust(amt,"1","A",1,billno,true,false);
            amt = queryBusinessAdjust(amt,"3","A",1,billno,true,false);
        }
        return amt;
    }

    /***
     * 计算已扣
     */
    public static BigDecimal deductionSaleAmt(String billKey,String billno,Boolean type){
        // Reloads the status-C delivery notices for the contract. For each one, it sums the field
        // pair that yem_invoice points to: the change fields when set, the base fields otherwise.
        BigDecimal amt;
        //发货通知单
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_sourcebillno","=",billno));
        qFilters.add(new QFilter("yem_sourcebillkey","=",billKey));
        qFilters.add(new QFilter("billstatus","=","C"));
        String selectFields = DynamicObjectUtil.getSelectfields("sm_delivernotice",false);
        // No ordering is needed here, because the result is a plain sum over the notices.
        DynamicObject[] im_purreceivebill = BusinessDataServiceHelper.load("sm_delivernotice", selectFields, qFilters.toArray(new QFilter[0]));
        amt = BigDecimal.ZERO;
        for (DynamicObject purreceivebill : im_purreceivebill) {
            // The flag written by deductionSale picks the pair. type true reads the bond field of
            // that pair, and false reads the performance field.
            if(purreceivebill.getBoolean("yem_invoice")){
                if(type){
                    amt = amt.add(purreceivebill.getBigDecimal("yem_bondchangeearn"));
                }else{
                    amt = amt.add(purreceivebill.getBigDecimal("yem_bondfinalchange"));
                }
            }else{
                if(type){
                    amt = amt.add(purreceivebill.getBigDecimal("yem_bondearn"));
                }else{
                    amt = amt.add(purreceivebill.getBigDecimal("yem_bondfinal"));
                }
            }
        }
        return amt;
    }

    /***
     * 计算已扣
     */
    public static BigDecimal deductionExportAmt(String billKey,String billno,Boolean type){
        // Same summing as deductionSaleAmt, over the status-C outbound documents of an export
        // contract, choosing the field pair by yem_invoice.
        BigDecimal amt;
        //出库单
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_sourcebillno","=",billno));
        qFilters.add(new QFilter("yem_sourcebillkey","=",billKey));
        qFilters.add(new QFilter("billstatus","=","C"));
        String selectFields = DynamicObjectUtil.getSelectfields("yem_es_storagetrans",false);
        DynamicObject[] im_purreceivebill = BusinessDataServiceHelper.load("yem_es_storagetrans", selectFields, qFilters.toArray(new QFilter[0]));
        amt = BigDecimal.ZERO;
        for (DynamicObject purreceivebill : im_purreceivebill) {
            // With yem_invoice set, the change fields are summed. Otherwise the base fields
            // written by the no-payable branch are summed.
            if(purreceivebill.getBoolean("yem_invoice")){
                if(type){
                    amt = amt.add(purreceivebill.getBigDecimal("yem_bondchangeearn"));
                }else{
                    amt = amt.add(purreceivebill.getBigDecimal("yem_bondfinalchange"));
                }
            }else{
                if(type){
                    amt = amt.add(purreceivebill.getBigDecimal("yem_bondearn"));
                }else{
                    amt = amt.add(purreceivebill.getBigDecimal("yem_bondfinal"));
                }
            }
        }
        return amt;
    }



    /**
     * 计算保证金比例
     */
    public static BigDecimal getBondScale(DynamicObject contractBill,String bondkey,String isprepay,String payrate){
        // bondkey names the payment-plan entry on the contract, isprepay names the row flag, and
        // payrate names the rate field. Callers pass different field names per contract kind.
        DynamicObjectCollection bondRow = contractBill.getDynamicObjectCollection(bondkey);
        // Rows with the flag off are dropped, so only bond-bearing plan rows add to the scale.
        List<DynamicObject> bond = bondRow.stream().filter(x->x.getBoolean(isprepay)).collect(Collectors.toList());
        BigDecimal scale = BigDecimal.ZERO;
        for (DynamicObject row : bond) {
            // Each kept row adds its rate divided by BigDecimalUtils.one_handred, and no rows
            // gives zero.
            scale = scale.add(row.getBigDecimal(payrate).divide(BigDecimalUtils.one_handred));
        }
        return scale;
    }


    /**
     * 计算已扣
     */
    public static BigDecimal deductionPurchaseAmt(String billKey,String billno,Boolean type){
        // Reloads the status-C receipt bills of a purchase contract and sums the bond shares (type
        // true) or performance shares (false). The field pair is chosen by yem_invoice, as written
        // by deductionPurchase.
        BigDecimal amt;
        //实收入库单
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_corebillnum","=",billno));
        qFilters.add(new QFilter("yem_sourcebillkey","=",billKey));
        qFilters.add(new QFilter("billstatus","=","C"));
        String selectFields = DynamicObjectUtil.getSelectfields("im_purreceivebill",false);
        DynamicObject[] im_purreceivebill = BusinessDataServiceHelper.load("im_purreceivebill", selectFields, qFilters.toArray(new QFilter[0]));
        amt = BigDecimal.ZERO;
        for (DynamicObject purreceivebill : im_purreceivebill) {
            // Bills with a payable hold their shares in the change fields. The others hold them in
            // yem_bondearn and yem_bondfinal.
            if(purreceivebill.getBoolean("yem_invoice")){
                if(type){
                    amt = amt.add(purreceivebill.getBigDecimal("yem_bondchangeearn"));
                }else{
                    amt = amt.add(purreceivebill.getBigDecimal("yem_bondfinalchange"));
                }
            }else{
                if(type){
                    amt = amt.add(purreceivebill.getBigDecimal("yem_bondearn"));
                }else{
                    amt = amt.add(purreceivebill.getBigDecimal("yem_bondfinal"));
                }
            }
        }
        return amt;
    }

    /**
     * 计算已扣
     */
    public static BigDecimal deductionImport(String billKey,String billno,Boolean type){
        // Three-argument overload used by the void deductionImport. It sums yem_bondearn (type
        // true) or yem_bondfinal over the status-C arrival bills, without checking any invoice
        // flag, since the import loop writes only those fields.
        BigDecimal amt;
        //到货通知单
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_sourcebillno","=",billno));
        qFilters.add(new QFilter("yem_sourcebillkey","=",billKey));
        qFilters.add(new QFilter("billstatus","=","C"));
        String selectFields = DynamicObjectUtil.getSelectfields("yem_is_arrivaldetailbill",false);
        DynamicObject[] is_arrivaldetailbill = BusinessDataServiceHelper.load("yem_is_arrivaldetailbill", selectFields, qFilters.toArray(new QFilter[0]));
        amt = BigDecimal.ZERO;
        for (DynamicObject arrivaldetailbill : is_arrivaldetailbill) {
            // type true sums bond shares and false sums performance shares. It is unboxed, so it
            // must not be null.
            if(type){
                amt = amt.add(arrivaldetailbill.getBigDecimal("yem_bondearn"));
            }else{
                amt = amt.add(arrivaldetailbill.getBigDecimal("yem_bondfinal"));
            }
        }
        return amt;
    }



}
