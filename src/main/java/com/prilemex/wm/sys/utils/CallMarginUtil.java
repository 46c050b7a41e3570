/*
 * Recomputes the margin call for each bill of status C that has a margin range type, and saves the
 * result on the bill. For each row of the entry, a market price is fetched, either the latest
 * contract closing price or the latest material guide price. The gap between that price and the
 * row's basis is turned into an amount per unexecuted unit. The rows' total, plus the bond the
 * contract requires, minus the bond already created net of returns, decides which of two fields
 * gets the figure. The price helpers clear and refill the filter list passed to them, so that list
 * holds only the last lookup's filters once the bills are loaded.
 */
package com.prilemex.wm.sys.utils;

import com.prilemex.wm.utils.DynamicObjectUtil;
import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CallMarginUtil {
    /**
     * @Description 计算已审核单据的追保金额并保存，销售单据不足时通知业务员和创建人
     */
    public static void execute(Map<String, Object> param, String billKey, String entryKey, String currencyKey, String unexecuteKey, String bondentryKey) {
// 过滤条件
        List<QFilter> qFilters = new ArrayList<>();
        // Only status C bills with a non-empty range type are recalculated; a billno entry in
        // param narrows the run to that one bill.
        qFilters.add(new QFilter("billstatus", QCP.equals, "C"));
        qFilters.add(new QFilter("yem_zbrangetype_bond", QCP.not_equals, ""));
        if (param.containsKey("billno")) {
            qFilters.add(new QFilter("billno", QCP.equals, param.get("billno")));
        }
        // Both entries are added to the select fields because the loop reads entryKey rows and
        // getContractBond reads bondentryKey rows.
        String selectfields = DynamicObjectUtil.getSelectfields(billKey, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, billKey, entryKey, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, billKey, bondentryKey, false);
        DynamicObject[] bills = BusinessDataServiceHelper.load(billKey, selectfields, qFilters.toArray(new QFilter[0]));
        for (DynamicObject bill : bills) {
            String yem_zbrangetype_bond = bill.getString("yem_zbrangetype_bond");
            BigDecimal overamt = BigDecimal.ZERO;
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject row : rows) {
                BigDecimal marketPrice = BigDecimal.ZERO;// 市场价
                BigDecimal yem_basismore = row.getBigDecimal("yem_basismore");
                // 正常的比率都是1，影响结果
                BigDecimal tpv_zbrange_bond = bill.getBigDecimal("tpv_zbrange_bond");
                // A zero ratio is replaced by 1 so the division below never divides by zero.
                if (tpv_zbrange_bond.compareTo(BigDecimal.ZERO) == 0) {
                    tpv_zbrange_bond = BigDecimal.ONE;
                }
                if (row.getBoolean("yem_specialoffer")) {// 无市场价
                    // qFilters is passed only as a reusable list; the helper clears it, and a zero
                    // price from a failed lookup still flows into the calculation below.
                    marketPrice = getContractPrice(qFilters, row);
                } else {
                    marketPrice = getMaterialGuidePrice(qFilters, bill, row, billKey, currencyKey);
                }
                BigDecimal range = BigDecimal.ZERO;
                BigDecimal closingprice = marketPrice.subtract(yem_basismore);
                if (yem_zbrangetype_bond.equals("A")) {// 价差
                    // With a zero basis, range stays zero and the row adds nothing.
                    if (yem_basismore.compareTo(BigDecimal.ZERO) != 0) {
                        // Example: market price 110, basis 100, closing 10, range 0.1000; a
                        // positive range is kept as is, without rounding.
                        range = closingprice.divide(yem_basismore, 4, RoundingMode.HALF_UP);
                    }
                } else {// 收盘价
                    range = closingprice;
                    // For the closing-price type, range is already an amount per unit, so the
                    // basis becomes 1 to leave it unscaled at the multiply below.
                    yem_basismore = BigDecimal.ONE;
                }
                // A negative range is made positive and floored to a whole multiple of the ratio.
                // Example: range -0.13 with ratio 0.05 gives 2.6000, then 2, then 0.10.
                if (range.compareTo(BigDecimal.ZERO) < 0) {
                    range = range.abs();
                    range = range.divide(tpv_zbrange_bond, 4, RoundingMode.HALF_UP).setScale(0, RoundingMode.DOWN);
                    range = range.multiply(tpv_zbrange_bond);
                }
                BigDecimal qty = row.getBigDecimal(unexecuteKey);
                // Example: closing-price type, market 90, basis 100, range -10 becomes 10 at ratio
                // 1; with 5 unexecuted units this adds 50.
                overamt = overamt.add(range.multiply(yem_basismore).multiply(qty));
            }
            // Bills whose rows give no positive total are neither changed nor saved.
            if (overamt.compareTo(BigDecimal.ZERO) > 0) {
                // Only these two bill keys count as sale bills; all others use the purchase bond
                // and return amounts.
                Boolean isSale = Arrays.asList("yem_es_salecontract", "sm_salorder").contains(billKey);
                String billno = bill.getString("billno");
                BigDecimal bondamt = getContractBond(bill, bondentryKey, billKey);
                BigDecimal purBondAmt = BigDecimal.ZERO;
                if (isSale) {
                    purBondAmt = AmountUtil.getSaleBondAmt(billno, billKey);// 已建保证金
                    purBondAmt = purBondAmt.subtract(AmountUtil.getSaleReturnAmt(billno, billKey, true));
                } else {
                    purBondAmt = AmountUtil.getPurBondAmt(billno, billKey, true);// 已建保证金
                    purBondAmt = purBondAmt.subtract(AmountUtil.getPurReturnAmt(billno, billKey, true));
                }
                // Example: total 500, required bond 1000, bond created 1200, nothing returned: 500
                // + 1000 - 1200 = 300.
                overamt = overamt.add(bondamt).subtract(purBondAmt);
                if (overamt.compareTo(BigDecimal.ZERO) > 0) {
                    // A positive result is stored as the amount to call, and the other field is
                    // reset.
                    bill.set("yem_over_bond", overamt);
                    bill.set("yem_over_bondamt", BigDecimal.ZERO);
                    if (isSale) {
                        List<Long> receiverslist = new ArrayList<>();
                        // The operator is added only when set. getLong is called directly on the
                        // creator, so it must be set on sale bills.
                        DynamicObject operator = bill.getDynamicObject("yem_operator");
                        if (operator != null) {
                            receiverslist.add(Long.valueOf(operator.getLong("id")));
                        }
                        receiverslist.add(Long.valueOf(bill.getDynamicObject("creator").getLong("id")));
                        String name = bill.getDataEntityType().getDisplayName().getLocaleValue_zh_CN();
                        // The amount is rounded to two decimals and joined into the format text
                        // itself; the fourth placeholder is filled with billKey.
                        String msg = String.format("%s单据:公司名称为%s单据编号为%s合同保证金不足,本次%s金额应为" + overamt.setScale(2, BigDecimal.ROUND_HALF_UP), name, bill.getDynamicObject("org").getString("name"), billno, billKey);
                        YEM.sendMessage(receiverslist, "message", name + "追保", msg, name + "追保");
                    }
                } else {
                    // A zero or negative result, such as -500, is stored in the second field and
                    // the call amount is set to zero.
                    bill.set("yem_over_bond", BigDecimal.ZERO);
                    bill.set("yem_over_bondamt", overamt);
                }
                // Each bill is saved on its own inside the loop.
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
    }

    /**
     * Sums yem_paymentamt over the bond rows whose flag is set, and returns zero for no rows.
     */
    public static BigDecimal getContractBond(DynamicObject bill, String bondentryKey, String billKey) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(bondentryKey);
        // The flag field is isprepay on pm_purorderbill and yem_whether on every other bill key.
        String isprepay = billKey.equals("pm_purorderbill") ? "isprepay" : "yem_whether";
        BigDecimal bondamt = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if (row.getBoolean(isprepay)) {
                bondamt = bondamt.add(row.getBigDecimal("yem_paymentamt"));
            }
        }
        return bondamt;
    }

    /**
     * Returns the newest guide price that matches the row's product group, material, spec,
     * quality, producer and the bill's currency, or zero if none matches.
     */
    public static BigDecimal getMaterialGuidePrice(List<QFilter> qFilters, DynamicObject bill, DynamicObject row, String billKey, String currencyKey) {
        qFilters.clear();
        qFilters.add(new QFilter("yem_productgroup", QCP.equals, row.getDynamicObject("yem_groupcp")));
        Long materialid = 0L;
        if (Arrays.asList("yem_es_salecontract", "yem_is_impcontract").contains(billKey)) {
            // These two bill keys store the material directly; other bills take the id of the
            // material's masterid, and id 0 is used when there is no material.
            materialid = row.getDynamicObject("yem_material") != null ? row.getDynamicObject("yem_material").getLong("id") : 0;
        } else {
            DynamicObject material = row.getDynamicObject("material");
            if (material != null) {
                materialid = material.getDynamicObject("masterid").getLong("id");
            }
        }
        qFilters.add(new QFilter("yem_cm_guideprice_sp.yem_productname", QCP.equals, materialid));
        qFilters.add(new QFilter("yem_cm_guideprice_sp.yem_specifications", QCP.equals, row.getDynamicObject("yem_materialspec")));
        qFilters.add(new QFilter("yem_cm_guideprice_sp.yem_quality", QCP.equals, row.getDynamicObject("yem_texture")));
        qFilters.add(new QFilter("yem_cm_guideprice_sp.yem_producer", QCP.equals, row.getDynamicObject("yem_producingarea")));
        qFilters.add(new QFilter("yem_cm_guideprice_sp.yem_currency1", QCP.equals, bill.getDynamicObject(currencyKey)));
        String yem_tradeproperty = bill.getDynamicObject("yem_tradeproperty") != null ? bill.getDynamicObject("yem_tradeproperty").getString("number") : "";
        // Trade type is A only when the trade property number is 004; a missing trade property
        // gives B.
        String yem_tradetype = yem_tradeproperty.equals("004") ? "A" : "B";// 贸易性质
        qFilters.add(new QFilter("yem_tradetype", QCP.equals, yem_tradetype));
        DynamicObjectCollection cm_guideprice = QueryServiceHelper.query("yem_cm_guideprice", "yem_cm_guideprice_sp.yem_price", qFilters.toArray(new QFilter[0]), "yem_datetime desc");
        // Sorting by yem_datetime descending makes the first row the latest price.
        return cm_guideprice.size() > 0 ? cm_guideprice.get(0).getBigDecimal("yem_cm_guideprice_sp.yem_price") : BigDecimal.ZERO;
    }

    /**
     * Returns the latest positive closing price of the row's contract, or zero if there is none.
     */
    public static BigDecimal getContractPrice(List<QFilter> qFilters, DynamicObject row) {
        // A row without a contract filters on id 0.
        Long contractid = row.getDynamicObject("yem_contract") != null ? row.getDynamicObject("yem_contract").getLong("id") : 0;
        qFilters.clear();
        qFilters.add(new QFilter("yem_stkcodes", QCP.equals, contractid));
        // Only enabled records of status C with a closing price above zero are considered, newest
        // yem_pricedate first.
        qFilters.add(new QFilter("yem_closingprice", QCP.large_than, BigDecimal.ZERO));
        qFilters.add(new QFilter("status", QCP.equals, "C"));
        qFilters.add(new QFilter("enable", QCP.equals, "1"));
        DynamicObject[] bd_contractdocusprice = BusinessDataServiceHelper.load("yem_bd_contractdocusprice",
                "id,yem_closingprice", qFilters.toArray(new QFilter[0]), "yem_pricedate desc");
        return bd_contractdocusprice.length > 0 ? bd_contractdocusprice[0].getBigDecimal("yem_closingprice") : BigDecimal.ZERO;
    }

}
