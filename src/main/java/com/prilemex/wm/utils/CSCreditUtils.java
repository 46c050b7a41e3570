/*
 * Keeps customer and supplier credit files (yem_cs_credit_file) and their per-counterparty rows in
 * step with business documents. It reports available and used credit for a counterparty at an org
 * and at related orgs found through yem_orgdephierarchy, moves occupied amounts into and out of
 * those files, rebuilds files from a credit application, recomputes used amounts from audited
 * documents, and works out contract-level occupation for purchase and sales flows. Lookup methods
 * return loosely typed maps ("amount", "rate", "bill_id", "limit", "orgId"). occupy_release and
 * update_superior_credit_file_used_amount read those maps and then call set_used_amount, whose own
 * map feeds setCreditTable. All currency conversion uses the static exchangeRateTableId, loaded
 * once when the class initialises.
 */
package com.prilemex.wm.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 客商授信档案工具类
 */

public class CSCreditUtils {

    /**
     * Entity key of the credit file; every load, new object and save operation on credit files in
     * this class names it through this field.
     */
    private static String yem_cs_credit_file = "yem_cs_credit_file";

    /**
     * Entity key of the org hierarchy. Each row links an org (yem_org) to a number, a dot-joined
     * longnumber of ancestor numbers ending in its own, a level and a parent, which the superior,
     * peer and subordinate lookups walk.
     */
    private static String yem_orgdephierarchy = "yem_orgdephierarchy";

    /**
     * Id of the exchange rate table passed to every CommonUtils.getExchangeRate call in this
     * class; set once by the static block and 0L when that table is missing.
     */
    public static Long exchangeRateTableId;

    static {
        // Runs once when the class is first used, so the lookup by this fixed table number costs
        // one query per class load; an exception here fails class initialisation, and every later
        // use of the class fails with it.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(
                "bd_exratetable", "id", new QFilter("number", "=", "ERT-03").toArray());
        // loadSingle returns null when no table has that number, so the id falls back to 0L
        // instead of failing.
        exchangeRateTableId = loadSingle == null ? 0L : loadSingle.getLong("id");
    }

    /**
     * 取所有可用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param quotaType
     * @param limitNature
     * @return
     */
    public static BigDecimal get_all_available_amount(long orgId, long currencyId, String F7Type, long F7Id, String quotaType, String limitNature) {
        // Starts at zero and adds the current-org amount at scale 10, so the result equals the
        // amount of the single matching file, or 0 when no file matches; superior orgs are not
        // included.
        BigDecimal amount_s = BigDecimal.ZERO;

        Map map1 = get_current_available_amount(orgId, currencyId, F7Type, F7Id, quotaType, limitNature);
        // The inner method always puts "amount", so the fallback to zero only matters if that map
        // changes shape.
        BigDecimal amount = map1.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map1.get("amount")) : BigDecimal.ZERO;

        amount_s = BigDecimalUtils.add(amount_s, amount, 10);
        return amount_s;
    }

    /**
     * 获取当前可用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param quotaType
     * @param limitNature
     * @return
     */
    public static Map get_current_available_amount(long orgId, long currencyId, String F7Type, long F7Id, String quotaType, String limitNature) {
        // Keeps the quota-type filter on; the superior walk in this class calls the longer
        // overload directly to turn it off for level-1 orgs.
        return get_current_available_amount(orgId, currencyId, F7Type, F7Id, quotaType, limitNature, true);
    }

    /**
     * 获取当前可用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param quotaType
     * @param limitNature
     * @param filter_quota_type
     * @return
     */
    public static Map get_current_available_amount(long orgId, long currencyId, String F7Type, long F7Id,
                                                   String quotaType, String limitNature, boolean filter_quota_type) {
        // Builds a result map that always holds "F7Id" and "amount". "bill_id" and "rate" appear
        // only when a credit file matched, and "F7Name" and "limit" only when that file has a row
        // for this counterparty. Callers test containsKey for these, so keep the keys absent, not
        // null, when nothing is found.
        Map<String, Object> map = new HashMap<>();
        map.put("F7Id", F7Id);

        BigDecimal amount_s = BigDecimal.ZERO;

        //取授信档案
        QFilter qFilter = new QFilter("org", "=", orgId);
        // Only live files count: not voided, with a positive remaining total, holding a row for
        // this counterparty type and id, with the same limit nature and, when asked, the same
        // quota type.
        qFilter.and(new QFilter("yem_isvoided", "=", false));
        qFilter.and(new QFilter("yem_available_amount_s", ">", BigDecimal.ZERO));
        qFilter.and(new QFilter("yem_cscf_cs_entry.yem_cs_type", "=", F7Type));
        qFilter.and(new QFilter("yem_cscf_cs_entry.yem_cs_value", "=", F7Id));
        qFilter.and(new QFilter("yem_limit_nature", "=", limitNature));
        if (filter_quota_type) {
            qFilter.and(new QFilter("yem_quota_type", "=", quotaType));
        }
        // Files whose validity date falls before the start of today are skipped, so a file stays
        // usable through its last valid day.
        qFilter.and(new QFilter("yem_date_limit", ">=", DateUtil.getStartOfDay(new Date())));
        // Only id and billno are fetched for the search; the full file is reloaded below because
        // its currency and counterparty rows are needed.
        DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_cs_credit_file, "id,billno",
                new QFilter[]{qFilter});

        if (null != bill_s && bill_s.length > 0) {
            // When several files match, only the first one returned is used; the filter sets no
            // order.
            DynamicObject bill = bill_s[0];
            bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), yem_cs_credit_file);
            long bill_id = bill.getLong("id");
            map.put("bill_id", bill_id);

            //授信币别
            DynamicObject yem_currency = bill.getDynamicObject("yem_currency");
            // The file must have a currency, since getLong is called on it directly.
            long yem_currency_id = yem_currency.getLong("id");
            BigDecimal rate = BigDecimal.ONE;
            // With orgId or currencyId at 0 the rate stays 1 and the amount is reported in the
            // file's own currency; otherwise amounts are multiplied by the rate returned for the
            // file's currency and currencyId.
            if (0 != orgId && 0 != currencyId) {
                //获取汇率
                rate = CommonUtils.getExchangeRate(exchangeRateTableId, yem_currency_id, currencyId, orgId, new Date());
            }
            // Callers such as occupy_release divide by this rate to turn an amount in currencyId
            // back into the file's currency before writing it.
            map.put("rate", rate);

            //判断个体限制是否为0
            //如果为0，则所有客商共享总额度内的可用额度
            //如果不为0，则客商可用额度为个体限制减去已用额度，且不超过公共可用额度

            //客商分配
            DynamicObjectCollection entry_s = bill.getDynamicObjectCollection("yem_cscf_cs_entry");
            // A file with no rows leaves amount at zero even though it passed the filter.
            if (null != entry_s && entry_s.size() > 0) {
                BigDecimal used_amount_s = BigDecimal.ZERO;

                boolean has = false;
                for (int i = 0; i < entry_s.size(); i++) {
                    DynamicObject entry = (DynamicObject) entry_s.get(i);

                    String type = entry.getString("yem_cs_type");
                    DynamicObject obj = entry.getDynamicObject("yem_cs_value");
                    // Rows without a counterparty get id 0 and an empty name, so they never match
                    // and never take part in the same-name deduction below.
                    long id = obj == null ? 0L : obj.getLong("id");
                    String name = obj == null ? "" : obj.getString("name");
                    BigDecimal limit = entry.getBigDecimal("yem_cs_individual_limit");
                    BigDecimal used_amount = entry.getBigDecimal("yem_cs_used_amount");

                    // Name and limit are recorded for the matching row even when the limit is
                    // zero; CreaditValidator, getLimitAmt and the superior walk read "limit" to
                    // decide whether ancestors may be used.
                    if (F7Type.equals(type) && F7Id == id) {
                        map.put("F7Name", name);
                        map.put("limit", limit);
                    }

                    // A positive individual limit makes the counterparty's own headroom equal to
                    // the limit minus what it has used. When more than one row matches, the last
                    // one processed sets the headroom.
                    if (F7Type.equals(type) && F7Id == id && limit.compareTo(BigDecimal.ZERO) > 0) {
                        used_amount_s = BigDecimalUtils.sub(limit, used_amount, 10);
                        has = true;

                        // Rows with the same name under a different type, such as the same party
                        // as customer and as supplier, also eat into this headroom. Example: limit
                        // 100, own used 30, a supplier row of the same name with used 20, so
                        // headroom is 100 - 30 - 20 = 50.
                        for (DynamicObject row : entry_s) {
                            String type2 = row.getString("yem_cs_type");
                            DynamicObject obj2 = row.getDynamicObject("yem_cs_value");
                            String name2 = obj2 == null ? "" : obj2.getString("name");

                            BigDecimal used_amount2 = row.getBigDecimal("yem_cs_used_amount");

                            if (YEM.isNotEmpty(name) && name.equals(name2) && !F7Type.equals(type2)) {
                                used_amount_s = BigDecimalUtils.sub(used_amount_s, used_amount2, 10);
                            }
                        }

                    }
                }


                // With an individual limit, the result is the smaller of the headroom and the
                // file's remaining total, then converted. Example: remaining 40, headroom 50, rate
                // 2, so amount is 40 × 2 = 80.
                if (has) {
                    BigDecimal yem_available_amount_s = bill.getBigDecimal("yem_available_amount_s");
                    if (yem_available_amount_s.compareTo(used_amount_s) >= 0) {
                        used_amount_s = BigDecimalUtils.multiply(used_amount_s, rate, 10);
                        amount_s = BigDecimalUtils.add(amount_s, used_amount_s, 10);
                    } else {
                        yem_available_amount_s = BigDecimalUtils.multiply(yem_available_amount_s, rate, 10);
                        amount_s = BigDecimalUtils.add(amount_s, yem_available_amount_s, 10);
                    }
                } else {
                    // Without a positive individual limit, the counterparty shares the whole
                    // remaining total of the file with the other rows.
                    BigDecimal yem_available_amount_s = bill.getBigDecimal("yem_available_amount_s");
                    yem_available_amount_s = BigDecimalUtils.multiply(yem_available_amount_s, rate, 10);
                    amount_s = BigDecimalUtils.add(amount_s, yem_available_amount_s, 10);
                }
            }
        }

        // amount is put even when no file matched, so it is 0 in that case.
        map.put("amount", amount_s);

        return map;
    }

    /**
     * 根据类型获取所有额度信息
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param limitNature
     * @return
     */
    public static Map<String, Map<String, Object>> get_all_quota_current_available_amount(long orgId, long currencyId, String F7Type, long F7Id, String limitNature) {
        // Returns one map per quota type found for this counterparty, org and limit nature; each
        // map carries the keys of get_current_available_amount plus "F7Type" and "orgId".
        Map<String, Map<String, Object>> allMap = new HashMap<String, Map<String, Object>>();

        BigDecimal amount_s = BigDecimal.ZERO;

        //取授信档案
        QFilter qFilter = new QFilter("org", "=", orgId);
        // Unlike the single-file lookup, there is no positive-remaining filter and no quota-type
        // filter here, so every live, unexpired file of this limit nature that holds the
        // counterparty is visited.
        qFilter.and(new QFilter("yem_isvoided", "=", false));
        qFilter.and(new QFilter("yem_cscf_cs_entry.yem_cs_type", "=", F7Type));
        qFilter.and(new QFilter("yem_cscf_cs_entry.yem_cs_value", "=", F7Id));
        qFilter.and(new QFilter("yem_limit_nature", "=", limitNature));
        qFilter.and(new QFilter("yem_date_limit", ">=", DateUtil.getStartOfDay(new Date())));
        // All header fields and the counterparty entry fields are selected, so the loaded files
        // already hold their rows and currency and need no reload.
        String selectFields = DynamicObjectUtil.getSelectfields(yem_cs_credit_file, false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, yem_cs_credit_file, "yem_cscf_cs_entry", false);
        DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_cs_credit_file, selectFields, new QFilter[]{qFilter});

        // One map per matching file, keyed by yem_quota_type; a later file of the same type
        // replaces an earlier one. Unlike get_current_available_amount, this also includes files
        // with nothing available.
        for (DynamicObject bill : bill_s) {
            // Reset for each file so each quota type's amount is computed on its own.
            amount_s = BigDecimal.ZERO;
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("F7Type", F7Type);
            map.put("F7Id", F7Id);
            long bill_id = bill.getLong("id");
            map.put("bill_id", bill_id);

            //授信币别
            DynamicObject yem_currency = bill.getDynamicObject("yem_currency");
            long yem_currency_id = yem_currency.getLong("id");
            BigDecimal rate = BigDecimal.ONE;
            if (0 != orgId && 0 != currencyId) {
                //获取汇率
                rate = CommonUtils.getExchangeRate(exchangeRateTableId, yem_currency_id, currencyId, orgId, new Date());
            }
            map.put("rate", rate);

            //客商分配
            DynamicObjectCollection entry_s = bill.getDynamicObjectCollection("yem_cscf_cs_entry");
            if (null != entry_s && entry_s.size() > 0) {
                BigDecimal used_amount_s = BigDecimal.ZERO;

                boolean has = false;
                for (int i = 0; i < entry_s.size(); i++) {
                    DynamicObject entry = (DynamicObject) entry_s.get(i);

                    String type = entry.getString("yem_cs_type");
                    DynamicObject obj = entry.getDynamicObject("yem_cs_value");
                    // The counterparty on each row is read here without a null check, so every row
                    // of these files must have one.
                    long id = obj.getLong("id");
                    String name = obj.getString("name");
                    BigDecimal limit = entry.getBigDecimal("yem_cs_individual_limit");
                    BigDecimal used_amount = entry.getBigDecimal("yem_cs_used_amount");

                    if (F7Type.equals(type) && F7Id == id) {
                        map.put("F7Name", name);
                        map.put("limit", limit);
                    }

                    // Same headroom rule as get_current_available_amount: limit minus own used,
                    // minus the used amounts of same-name rows of another type.
                    if (F7Type.equals(type) && F7Id == id && limit.compareTo(BigDecimal.ZERO) > 0) {
                        used_amount_s = BigDecimalUtils.sub(limit, used_amount, 10);
                        has = true;

                        for (DynamicObject row : entry_s) {
                            String type2 = row.getString("yem_cs_type");
                            DynamicObject obj2 = row.getDynamicObject("yem_cs_value");
                            String name2 = obj2 == null ? "" : obj2.getString("name");

                            BigDecimal used_amount2 = row.getBigDecimal("yem_cs_used_amount");

                            if (YEM.isNotEmpty(name) && name.equals(name2) && !F7Type.equals(type2)) {
                                used_amount_s = BigDecimalUtils.sub(used_amount_s, used_amount2, 10);
                            }
                        }

                    }
                }


                // Same capping as the single-file lookup: the smaller of headroom and remaining
                // total, converted by this file's rate.
                if (has) {
                    BigDecimal yem_available_amount_s = bill.getBigDecimal("yem_available_amount_s");
                    if (yem_available_amount_s.compareTo(used_amount_s) >= 0) {
                        used_amount_s = BigDecimalUtils.multiply(used_amount_s, rate, 10);
                        amount_s = BigDecimalUtils.add(amount_s, used_amount_s, 10);
                    } else {
                        yem_available_amount_s = BigDecimalUtils.multiply(yem_available_amount_s, rate, 10);
                        amount_s = BigDecimalUtils.add(amount_s, yem_available_amount_s, 10);
                    }
                } else {
                    BigDecimal yem_available_amount_s = bill.getBigDecimal("yem_available_amount_s");
                    yem_available_amount_s = BigDecimalUtils.multiply(yem_available_amount_s, rate, 10);
                    amount_s = BigDecimalUtils.add(amount_s, yem_available_amount_s, 10);
                }
            }

            // amount and orgId are put before the map is stored, so every stored map has them;
            // F7Name and limit are present only when the file has a matching row.
            map.put("amount", amount_s);
            map.put("orgId", orgId);

            String yem_quota_type = bill.getString("yem_quota_type");
            allMap.put(yem_quota_type, map);

        }

        return allMap;
    }

    /**
     * 获取上级调查单位可用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param quotaType
     * @param limitNature
     * @return
     */
    public static List<Map> get_superior_org_available_amount(long orgId, long currencyId, String F7Type, long F7Id,
                                                              String quotaType, String limitNature) {
        // Collects one available-amount map for each ancestor org of orgId, nearest first. Each
        // map gets "F7Type" and "orgId" added so occupy_release can convert and write back. Maps
        // with a zero amount are left out, and the walk stops early at an ancestor where the
        // counterparty has its own positive limit.
        List<Map> list = new ArrayList<>();

        //上级组织
        QFilter qFilter = new QFilter("yem_org", "=", orgId);//组织
        DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                "id,name,number,longnumber", new QFilter[]{qFilter});
        // orgId can appear on several hierarchy rows; each is walked in turn, and the check below
        // keeps an ancestor org from being added twice.
        if (null != bill_s && bill_s.length > 0) {
            for (int j = 0; j < bill_s.length; j++) {
                DynamicObject bill = bill_s[j];
                String number = bill.getString("number");
                String longnumber = bill.getString("longnumber");
                // The ancestor part is everything in longnumber before this row's own number and
                // its separating dot. Example: longnumber "A.B.C" with number "C" gives index 4,
                // substring(0, 3) gives "A.B", and the split gives ["A", "B"].
                int index = longnumber.indexOf(number);
                longnumber = longnumber.substring(0, index > 0 ? index - 1 : 0);
                String[] longnumber_s = longnumber.split("\\.");
                //取上级组织
                for (int i = longnumber_s.length - 1; i >= 0; i--) {
                    String longnumber_n = longnumber_s[i];
                    // Ancestors are found by number alone, and the first row returned is used.
                    QFilter qFilter2 = new QFilter("number", "=", longnumber_n);//编码
                    DynamicObject[] bill_n_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                            "id,name,number,yem_org,level", new QFilter[]{qFilter2});
                    if (null != bill_n_s && bill_n_s.length > 0) {
                        DynamicObject bill_n = bill_n_s[0];
                        DynamicObject yem_org = bill_n.getDynamicObject("yem_org");
                        if (null != yem_org) {
                            boolean has = false;
                            // Skips an org already listed for this counterparty, which can happen
                            // when orgId has more than one hierarchy row with shared ancestors.
                            for (int k = 0; k < list.size(); k++) {
                                Map map_old = list.get(k);
                                String F7Type_old = map_old.containsKey("F7Type") ? map_old.get("F7Type").toString() : "";
                                long F7Id_old = map_old.containsKey("F7Id") ? BigDecimalUtils.toBigDecimal(map_old.get("F7Id")).longValue() : 0L;
                                long orgId_old = map_old.containsKey("orgId") ? BigDecimalUtils.toBigDecimal(map_old.get("orgId")).longValue() : 0L;
                                if (F7Type.equals(F7Type_old) && F7Id == F7Id_old && yem_org.getLong("id") == orgId_old) {
                                    has = true;
                                }
                            }
                            if (!has) {
                                int level = bill_n.getInt("level");

                                boolean filter_quota_type;
                                // At level 1 the quota type is not filtered, so a top-level file
                                // of any quota type can supply credit; lower levels must match
                                // quotaType.
                                if (level == 1) {//一级
                                    filter_quota_type = false;
                                } else {
                                    filter_quota_type = true;
                                }
                                // "F7Type" and "orgId" are added to the returned map because the
                                // duplicate check above and occupy_release both read them.
                                Map map = get_current_available_amount(yem_org.getLong("id"), currencyId, F7Type, F7Id, quotaType, limitNature, filter_quota_type);
                                map.put("F7Type", F7Type);
                                map.put("orgId", yem_org.getLong("id"));
                                BigDecimal amount = map.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map.get("amount")) : BigDecimalUtils.zero;
                                BigDecimal limit = map.containsKey("limit") ? BigDecimalUtils.toBigDecimal(map.get("limit")) : BigDecimalUtils.zero;
                                if (amount.compareTo(BigDecimalUtils.zero) != 0) {
                                    list.add(map);
                                    // A positive individual limit at this ancestor ends the walk
                                    // for this hierarchy row, so orgs above it are not consulted;
                                    // the ancestor itself stays in the list because its amount was
                                    // nonzero.
                                    if (limit.compareTo(BigDecimalUtils.zero) > 0) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        return list;
    }


    /**
     * 获取同级调查单位可用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param quotaType
     * @param limitNature
     * @return
     */
    public static List<Map> get_peer_available_amount(long orgId, long currencyId, String F7Type, long F7Id,
                                                      String quotaType, String limitNature) {
        // Collects available-amount maps for sibling orgs, meaning hierarchy rows at the same
        // level under the same parent, excluding orgId's own row. Only maps with a nonzero amount
        // are kept, in load order.
        List<Map> list = new ArrayList<>();

        QFilter qFilter = new QFilter("yem_org", "=", orgId);//组织
        DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                "id,name,number,level,parent", new QFilter[]{qFilter});
        if (null != bill_s && bill_s.length > 0) {
            for (int j = 0; j < bill_s.length; j++) {
                DynamicObject bill = bill_s[j];
                int level = bill.getInt("level");
                DynamicObject parent = bill.getDynamicObject("parent");

                QFilter qFilter2 = new QFilter("level", "=", level);//同级
                // The hierarchy row must have a parent, since getPkValue is called on it directly.
                qFilter2.and(new QFilter("parent", "=", parent.getPkValue()));//父
                qFilter2.and(new QFilter("id", "!=", bill.getPkValue()));//非自身

                DynamicObject[] bill_n_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                        "id,name,number,yem_org", new QFilter[]{qFilter2});
                if (null != bill_n_s && bill_n_s.length > 0) {
                    for (int i = 0; i < bill_n_s.length; i++) {
                        DynamicObject bill_n = bill_n_s[i];
                        DynamicObject yem_org = bill_n.getDynamicObject("yem_org");
                        if (null != yem_org) {
                            boolean has = false;
                            // Before a sibling is looked up, the list is scanned for a map already
                            // carrying this F7Type and F7Id.
                            for (int k = 0; k < list.size(); k++) {
                                Map map_old = list.get(k);
                                String F7Type_old = map_old.containsKey("F7Type") ? map_old.get("F7Type").toString() : "";
                                long F7Id_old = map_old.containsKey("F7Id") ? BigDecimalUtils.toBigDecimal(map_old.get("F7Id")).longValue() : 0L;
                                if (F7Type.equals(F7Type_old) && F7Id == F7Id_old) {
                                    has = true;
                                }
                            }
                            if (!has) {
                                // Siblings are looked up with the quota-type filter on, through
                                // the six-argument overload.
                                Map map = get_current_available_amount(yem_org.getLong("id"), currencyId, F7Type, F7Id, quotaType, limitNature);
                                BigDecimal amount = map.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map.get("amount")) : BigDecimalUtils.zero;
                                if (amount.compareTo(BigDecimalUtils.zero) != 0) {
                                    list.add(map);
                                }
                            }
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * 获取下级调查单位可用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param quotaType
     * @param limitNature
     * @return
     */
    public static List<Map> get_subordinate_available_amount(long orgId, long currencyId, String F7Type, long F7Id,
                                                             String quotaType, String limitNature) {
        // Collects available-amount maps for orgId's own hierarchy row and every row whose
        // longnumber starts with its longnumber, so the org itself is included along with its
        // descendants.
        List<Map> list = new ArrayList<>();

        QFilter qFilter = new QFilter("yem_org", "=", orgId);//组织
        DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                "id,name,number,longnumber", new QFilter[]{qFilter});
        if (null != bill_s && bill_s.length > 0) {
            for (int j = 0; j < bill_s.length; j++) {
                DynamicObject bill = bill_s[j];
                String longnumber = bill.getString("longnumber");

                // A like pattern on the longnumber prefix: with "A.B" it selects "A.B" itself and
                // rows such as "A.B.C".
                QFilter qFilter2 = new QFilter("longnumber", "like", longnumber + "%");//包括自身的下级

                DynamicObject[] bill_n_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                        "id,name,number,yem_org", new QFilter[]{qFilter2});
                if (null != bill_n_s && bill_n_s.length > 0) {
                    for (int i = 0; i < bill_n_s.length; i++) {
                        DynamicObject bill_n = bill_n_s[i];
                        DynamicObject yem_org = bill_n.getDynamicObject("yem_org");
                        if (null != yem_org) {
                            boolean has = false;
                            for (int k = 0; k < list.size(); k++) {
                                Map map_old = list.get(k);
                                String F7Type_old = map_old.containsKey("F7Type") ? map_old.get("F7Type").toString() : "";
                                long F7Id_old = map_old.containsKey("F7Id") ? BigDecimalUtils.toBigDecimal(map_old.get("F7Id")).longValue() : 0L;
                                if (F7Type.equals(F7Type_old) && F7Id == F7Id_old) {
                                    has = true;
                                }
                            }
                            if (!has) {
                                // Each org is checked with the quota-type filter on, and zero
                                // amounts are dropped.
                                Map map = get_current_available_amount(yem_org.getLong("id"), currencyId, F7Type, F7Id, quotaType, limitNature);
                                BigDecimal amount = map.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map.get("amount")) : BigDecimalUtils.zero;
                                if (amount.compareTo(BigDecimalUtils.zero) != 0) {
                                    list.add(map);
                                }
                            }
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * 获取当前已用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param quotaType
     * @param limitNature
     * @return
     */
    public static Map get_current_used_amount(long orgId, long currencyId, String F7Type, long F7Id, String quotaType, String limitNature) {
        // Keeps the quota-type filter on; get_superior_org_used_amount calls the longer overload
        // to turn it off for level-1 orgs.
        return get_current_used_amount(orgId, currencyId, F7Type, F7Id, quotaType, limitNature, true);
    }

    /**
     * 获取当前已用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param quotaType
     * @param limitNature
     * @param filter_quota_type
     * @return
     */
    public static Map get_current_used_amount(long orgId, long currencyId, String F7Type, long F7Id,
                                              String quotaType, String limitNature, boolean filter_quota_type) {
        // Always holds "orgId" and "F7Id". "bill_id" and "rate" appear when a file matched, and
        // "credit_amount", "F7Name" and "amount" only when that file has a row for this
        // counterparty. Callers test for "amount" and treat its absence as zero.
        Map map = new HashMap();
        map.put("orgId", orgId);
        map.put("F7Id", F7Id);

        //已使用>0的数据
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(new QFilter("yem_isvoided", "=", false));
        // Only files whose total used is positive are searched, and unlike the available lookup
        // there is no validity-date filter, so expired files can still report used credit for
        // release.
        qFilter.and(new QFilter("yem_used_amount_s", ">", BigDecimal.ZERO));
        qFilter.and(new QFilter("yem_cscf_cs_entry.yem_cs_type", "=", F7Type));
        qFilter.and(new QFilter("yem_cscf_cs_entry.yem_cs_value", "=", F7Id));
        qFilter.and(new QFilter("yem_limit_nature", "=", limitNature));
        if (filter_quota_type) {
            qFilter.and(new QFilter("yem_quota_type", "=", quotaType));
        }

        DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_cs_credit_file, "id,billno", new QFilter[]{qFilter});
        if (null != bill_s && bill_s.length > 0) {
            // Only the first matching file is used; it is reloaded in full to get its currency and
            // rows.
            DynamicObject bill = bill_s[0];
            bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), yem_cs_credit_file);
            long bill_id = bill.getLong("id");
            map.put("bill_id", bill_id);

            //授信币别
            DynamicObject yem_currency = bill.getDynamicObject("yem_currency");
            long yem_currency_id = yem_currency.getLong("id");
            BigDecimal rate = BigDecimal.ONE;
            // With orgId or currencyId at 0 the rate stays 1 and amounts stay in the file's
            // currency.
            if (0 != orgId && 0 != currencyId) {
                //获取汇率
                rate = CommonUtils.getExchangeRate(exchangeRateTableId, yem_currency_id, currencyId, orgId, new Date());
            }
            map.put("rate", rate);

            //客商分配
            DynamicObjectCollection entry_s = bill.getDynamicObjectCollection("yem_cscf_cs_entry");
            if (null != entry_s && entry_s.size() > 0) {
                for (int i = 0; i < entry_s.size(); i++) {
                    DynamicObject entry = (DynamicObject) entry_s.get(i);

                    String type = entry.getString("yem_cs_type");
                    DynamicObject obj = entry.getDynamicObject("yem_cs_value");
                    // Each row must have a counterparty, since its id and name are read without a
                    // null check.
                    long id = obj.getLong("id");
                    String name = obj.getString("name");
                    BigDecimal used_amount = entry.getBigDecimal("yem_cs_used_amount");
                    if (F7Type.equals(type) && F7Id == id) {
                        //授信币别下的已用额度
                        map.put("credit_amount", used_amount);

                        map.put("F7Name", name);
                        // "amount" is the used amount multiplied by the rate, while
                        // "credit_amount" keeps it in the file's currency; with several matching
                        // rows, the last one wins.
                        used_amount = BigDecimalUtils.multiply(used_amount, rate, 10);
                        map.put("amount", used_amount);
                    }
                }
            }
        }

        return map;
    }

    /**
     * 获取上级调查单位使用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param quotaType
     * @param limitNature
     * @return
     */
    public static List<Map> get_superior_org_used_amount(long orgId, long currencyId, String F7Type, long F7Id,
                                                         String quotaType, String limitNature) {
        // Collects used-amount maps for each ancestor org of orgId. Unlike the available walk,
        // ancestors are visited from the root down to the direct parent and the walk does not stop
        // early, so every ancestor with nonzero used credit for this counterparty is listed.
        List<Map> list = new ArrayList<>();

        //上级组织
        QFilter qFilter = new QFilter("yem_org", "=", orgId);//组织
        DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                "id,name,number,longnumber", new QFilter[]{qFilter});
        if (null != bill_s && bill_s.length > 0) {
            for (int j = 0; j < bill_s.length; j++) {
                DynamicObject bill = bill_s[j];
                String number = bill.getString("number");
                String longnumber = bill.getString("longnumber");
                int index = longnumber.indexOf(number);
                // Same prefix cut as in get_superior_org_available_amount: "A.B.C" with number "C"
                // yields ["A", "B"].
                longnumber = longnumber.substring(0, index > 0 ? index - 1 : 0);
                String[] longnumber_s = longnumber.split("\\.");
                //取上级组织
                for (int i = 0; i < longnumber_s.length; i++) {
                    String longnumber_n = longnumber_s[i];
                    QFilter qFilter2 = new QFilter("number", "=", longnumber_n);//编码
                    DynamicObject[] bill_n_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                            "id,name,number,yem_org,level", new QFilter[]{qFilter2});
                    if (null != bill_n_s && bill_n_s.length > 0) {
                        DynamicObject bill_n = bill_n_s[0];
                        DynamicObject yem_org = bill_n.getDynamicObject("yem_org");
                        if (null != yem_org) {
                            boolean has = false;
                            for (int k = 0; k < list.size(); k++) {
                                Map map_old = list.get(k);
                                String F7Type_old = map_old.containsKey("F7Type") ? map_old.get("F7Type").toString() : "";
                                long F7Id_old = map_old.containsKey("F7Id") ? BigDecimalUtils.toBigDecimal(map_old.get("F7Id")).longValue() : 0L;
                                long orgId_old = map_old.containsKey("orgId") ? BigDecimalUtils.toBigDecimal(map_old.get("orgId")).longValue() : 0L;
                                if (F7Type.equals(F7Type_old) && F7Id == F7Id_old && yem_org.getLong("id") == orgId_old) {
                                    has = true;
                                }
                            }
                            if (!has) {
                                int level = bill_n.getInt("level");

                                boolean filter_quota_type;
                                // Level-1 orgs are searched without the quota-type filter,
                                // matching the available walk.
                                if (level == 1) {//一级
                                    filter_quota_type = false;
                                } else {
                                    filter_quota_type = true;
                                }

                                Map map = get_current_used_amount(yem_org.getLong("id"), currencyId, F7Type, F7Id, quotaType, limitNature, filter_quota_type);
                                // get_current_used_amount already puts "orgId", so only "F7Type"
                                // is added; occupy_release reads "orgId", "rate" and "bill_id"
                                // from these maps.
                                map.put("F7Type", F7Type);
                                BigDecimal amount = map.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map.get("amount")) : BigDecimalUtils.zero;
                                if (amount.compareTo(BigDecimalUtils.zero) != 0) {
                                    list.add(map);
                                }
                            }
                        }
                    }
                }

            }
        }

        return list;
    }


    /**
     * 获取同级调查单位使用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @return
     */
    public static List<Map> get_peer_used_amount(long orgId, long currencyId, String F7Type, long F7Id,
                                                 String quotaType, String limitNature) {
        // Collects used-amount maps for sibling orgs at the same level under the same parent,
        // excluding orgId's own row, and keeps only nonzero amounts.
        List<Map> list = new ArrayList<>();

        QFilter qFilter = new QFilter("yem_org", "=", orgId);//组织
        DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                "id,name,number,level,parent", new QFilter[]{qFilter});
        if (null != bill_s && bill_s.length > 0) {
            for (int j = 0; j < bill_s.length; j++) {
                DynamicObject bill = bill_s[j];
                int level = bill.getInt("level");
                DynamicObject parent = bill.getDynamicObject("parent");

                QFilter qFilter2 = new QFilter("level", "=", level);//同级
                // The hierarchy row must have a parent; getPkValue is called on it directly.
                qFilter2.and(new QFilter("parent", "=", parent.getPkValue()));
                qFilter2.and(new QFilter("id", "!=", bill.getPkValue()));

                DynamicObject[] bill_n_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                        "id,name,number,yem_org", new QFilter[]{qFilter2});
                if (null != bill_n_s && bill_n_s.length > 0) {
                    for (int i = 0; i < bill_n_s.length; i++) {
                        DynamicObject bill_n = bill_n_s[i];
                        DynamicObject yem_org = bill_n.getDynamicObject("yem_org");
                        if (null != yem_org) {
                            boolean has = false;
                            for (int k = 0; k < list.size(); k++) {
                                Map map_old = list.get(k);
                                String F7Type_old = map_old.containsKey("F7Type") ? map_old.get("F7Type").toString() : "";
                                long F7Id_old = map_old.containsKey("F7Id") ? BigDecimalUtils.toBigDecimal(map_old.get("F7Id")).longValue() : 0L;
                                if (F7Type.equals(F7Type_old) && F7Id == F7Id_old) {
                                    has = true;
                                }
                            }
                            if (!has) {
                                Map map = get_current_used_amount(yem_org.getLong("id"), currencyId, F7Type, F7Id, quotaType, limitNature);
                                BigDecimal amount = map.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map.get("amount")) : BigDecimalUtils.zero;
                                if (amount.compareTo(BigDecimalUtils.zero) != 0) {
                                    list.add(map);
                                }
                            }
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * 获取下级调查单位使用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @return
     */
    public static List<Map> get_subordinate_used_amount(long orgId, long currencyId, String F7Type, long F7Id,
                                                        String quotaType, String limitNature) {
        // Collects used-amount maps for orgId's own row and all rows whose longnumber starts with
        // its longnumber, keeping only nonzero amounts.
        List<Map> list = new ArrayList<>();

        QFilter qFilter = new QFilter("yem_org", "=", orgId);//组织
        DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                "id,name,number,longnumber", new QFilter[]{qFilter});
        if (null != bill_s && bill_s.length > 0) {
            for (int j = 0; j < bill_s.length; j++) {
                DynamicObject bill = bill_s[j];
                String longnumber = bill.getString("longnumber");

                // The pattern includes the org itself, so its own used amount appears in the list
                // too.
                QFilter qFilter2 = new QFilter("longnumber", "like", longnumber + "%");//包括自身的下级

                DynamicObject[] bill_n_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                        "id,name,number,yem_org", new QFilter[]{qFilter2});
                if (null != bill_n_s && bill_n_s.length > 0) {
                    for (int i = 0; i < bill_n_s.length; i++) {
                        DynamicObject bill_n = bill_n_s[i];
                        DynamicObject yem_org = bill_n.getDynamicObject("yem_org");
                        if (null != yem_org) {
                            boolean has = false;
                            for (int k = 0; k < list.size(); k++) {
                                Map map_old = list.get(k);
                                String F7Type_old = map_old.containsKey("F7Type") ? map_old.get("F7Type").toString() : "";
                                long F7Id_old = map_old.containsKey("F7Id") ? BigDecimalUtils.toBigDecimal(map_old.get("F7Id")).longValue() : 0L;
                                if (F7Type.equals(F7Type_old) && F7Id == F7Id_old) {
                                    has = true;
                                }
                            }
                            if (!has) {
                                Map map = get_current_used_amount(yem_org.getLong("id"), currencyId, F7Type, F7Id, quotaType, limitNature);
                                BigDecimal amount = map.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map.get("amount")) : BigDecimalUtils.zero;
                                if (amount.compareTo(BigDecimalUtils.zero) != 0) {
                                    list.add(map);
                                }
                            }
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * 额度占用/释放
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param orAmount
     * @param quotaType
     * @param limitNature
     * @param isOccupy                     是否占用
     * @param isOccupySuperior             是否占用上级
     * @param contractId
     * @return
     */
    public static List occupy_release(long orgId, long currencyId, String F7Type, long F7Id, BigDecimal orAmount,
                                      String quotaType, String limitNature,
                                      boolean isOccupy, boolean isOccupySuperior, long contractId) {
        // Occupies or releases orAmount, given in currencyId, across credit files and returns the
        // map from each set_used_amount call in the order the calls were made. Occupying draws on
        // orgId's own file first, then on its ancestors' files, nearest first. Releasing gives
        // back to ancestors first, limited to what this contract took there, then to orgId's own
        // file. Whatever cannot be placed is left unrecorded.
        List list = new ArrayList();
        BigDecimal amount = orAmount;

        // A zero or negative amount skips the first phase, and because amount is unchanged the
        // second phase is skipped too, giving an empty list.
        if (amount.compareTo(BigDecimal.ZERO) > 0) {

            //当前
            Map map1 = null;
            if (isOccupy) {
                map1 = get_current_available_amount(orgId, currencyId, F7Type, F7Id, quotaType, limitNature);
                BigDecimal amount1 = map1.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map1.get("amount")) : BigDecimal.ZERO;
                BigDecimal rate = map1.containsKey("rate") ? BigDecimalUtils.toBigDecimal(map1.get("rate")) : BigDecimal.ONE;

                BigDecimal occupy_amount = BigDecimal.ZERO;
                if (amount1.compareTo(BigDecimal.ZERO) > 0) {
                    // Takes the smaller of what is asked and what the current file offers.
                    // Example: asked 100, available 60, so 60 is occupied here and 40 goes on to
                    // the ancestors.
                    if (amount1.compareTo(amount) >= 0) {
                        occupy_amount = amount;
                    } else {
                        occupy_amount = amount1;
                    }
                    // The file stores amounts in its own currency, so the occupied amount is
                    // divided by the rate. Example: occupying 60 at rate 2 writes 30 to the file,
                    // while 60 is kept as bill_amount.
                    BigDecimal orAmount2 = BigDecimalUtils.div(occupy_amount, rate, 10);
                    // A positive amount means a file was found, so "bill_id" is present here.
                    Map map = set_used_amount(F7Type, F7Id, BigDecimalUtils.toBigDecimal(map1.get("bill_id")).longValue(), orAmount2, isOccupy, occupy_amount);
                    amount = BigDecimalUtils.sub(amount, occupy_amount, 10);

                    //增加调查单位占用总金额
                    list.add(map);
                }
            }

            //上级单位
            else if (!isOccupy) {
                // Release starts with ancestors, so credit borrowed from them is returned before
                // the current org's own credit.
                List<Map> dep_list = get_superior_org_used_amount(orgId, currencyId, F7Type, F7Id, quotaType, limitNature);
                for (int i = 0; i < dep_list.size(); i++) {
                    if (amount.compareTo(BigDecimal.ZERO) > 0) {
                        Map map2 = dep_list.get(i);
                        // These maps come from get_superior_org_used_amount, whose maps carry
                        // "orgId", "rate" and "bill_id" from get_current_used_amount.
                        long superiorOrgId = map2.containsKey("orgId") ? BigDecimalUtils.toBigDecimal(map2.get("orgId")).longValue() : 0L;
                        //上级组织汇率
                        BigDecimal rate2 = map2.containsKey("rate") ? BigDecimalUtils.toBigDecimal(map2.get("rate")) : BigDecimal.ONE;
                        //上级组织员工占用额度
                        BigDecimal superiorOrgOccupyAmt = get_superior_org_occupy_amt(F7Type, F7Id, limitNature, quotaType, superiorOrgId, orgId, contractId);
                        // superiorOrgOccupyAmt is this contract's net occupation logged against
                        // that ancestor in the credit info tables, in the file's currency. It is
                        // multiplied by the ancestor's rate so it can be compared with amount in
                        // currencyId.
                        BigDecimal occupy_amount = BigDecimal.ZERO;
                        if (superiorOrgOccupyAmt.compareTo(BigDecimal.ZERO) > 0) {
                            //将销售员占用额度转为上级币别
                            superiorOrgOccupyAmt = BigDecimalUtils.multiply(superiorOrgOccupyAmt, rate2, 10);
                            // Releases no more than this contract had occupied at that ancestor.
                            // Example: the contract holds 20 in file currency at rate 2, so up to
                            // 40 of a request of 100 is released there.
                            if (superiorOrgOccupyAmt.compareTo(amount) >= 0) {
                                occupy_amount = amount;
                            } else {
                                occupy_amount = superiorOrgOccupyAmt;
                            }
                            BigDecimal orAmount2 = BigDecimalUtils.div(occupy_amount, rate2, 10);
                            Map map = set_used_amount(F7Type, F7Id, BigDecimalUtils.toBigDecimal(map2.get("bill_id")).longValue(), orAmount2, isOccupy, occupy_amount);
                            amount = BigDecimalUtils.sub(amount, occupy_amount, 10);

                            //增加调查单位占用总金额
                            list.add(map);
                        }
                    }
                }
            }
        }

        //上级分配
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            // Works with whatever the first phase left: an occupation turns to the ancestors, a
            // release turns to the current org.
            List<Map> dep_list = null;

            if (isOccupy) {

                // Ancestors come nearest first, and each gives up to its own available amount
                // until the request is covered.
                dep_list = get_superior_org_available_amount(orgId, currencyId, F7Type, F7Id, quotaType, limitNature);
                for (int i = 0; i < dep_list.size(); i++) {
                    if (amount.compareTo(BigDecimal.ZERO) > 0) {
                        Map map2 = dep_list.get(i);
                        BigDecimal amount2 = map2.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map2.get("amount")) : BigDecimal.ZERO;
                        BigDecimal rate2 = map2.containsKey("rate") ? BigDecimalUtils.toBigDecimal(map2.get("rate")) : BigDecimal.ONE;

                        BigDecimal occupy_amount = BigDecimal.ZERO;
                        if (amount2.compareTo(BigDecimal.ZERO) > 0) {
                            if (amount2.compareTo(amount) >= 0) {
                                occupy_amount = amount;
                            } else {
                                occupy_amount = amount2;
                            }
                            // Converted back to the ancestor file's currency with that ancestor's
                            // rate before writing.
                            BigDecimal orAmount2 = BigDecimalUtils.div(occupy_amount, rate2, 10);
                            Map map = set_used_amount(F7Type, F7Id, BigDecimalUtils.toBigDecimal(map2.get("bill_id")).longValue(), orAmount2, isOccupy, occupy_amount);
                            amount = BigDecimalUtils.sub(amount, occupy_amount, 10);

                            //增加调查单位占用总金额
                            list.add(map);
                        }
                    }
                }

            }

            //当前
            else if (!isOccupy) {
                // The current org's used credit takes the rest of the release; any amount beyond
                // its used total stays unreleased.
                Map map1 = get_current_used_amount(orgId, currencyId, F7Type, F7Id, quotaType, limitNature);
                BigDecimal amount1 = map1.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map1.get("amount")) : BigDecimal.ZERO;
                BigDecimal rate = map1.containsKey("rate") ? BigDecimalUtils.toBigDecimal(map1.get("rate")) : BigDecimal.ONE;

                BigDecimal occupy_amount = BigDecimal.ZERO;
                if (amount1.compareTo(BigDecimal.ZERO) > 0) {
                    if (amount1.compareTo(amount) >= 0) {
                        occupy_amount = amount;
                    } else {
                        occupy_amount = amount1;
                    }
                    BigDecimal orAmount2 = BigDecimalUtils.div(occupy_amount, rate, 10);
                    Map map = set_used_amount(F7Type, F7Id, BigDecimalUtils.toBigDecimal(map1.get("bill_id")).longValue(), orAmount2, isOccupy, occupy_amount);
                    amount = BigDecimalUtils.sub(amount, occupy_amount, 10);

                    //增加调查单位占用总金额
                    list.add(map);
                }
            }

        }

        return list;
    }

    /**
     * 授信档案数据储存
     *
     * @param F7Type
     * @param F7Id
     * @param id
     * @param amount
     * @param isOccupy
     * @param bill_amount
     * @return
     */
    public static Map set_used_amount(String F7Type, long F7Id, long id, BigDecimal amount, boolean isOccupy, BigDecimal bill_amount) {
        // Adds amount to, or subtracts it from, the used amount on the rows of file id that match
        // the counterparty, then recomputes the file's totals and saves. amount is in the file's
        // currency; bill_amount is the caller's document amount and is only passed through. The
        // returned map holds the keys setCreditTable reads.
        Map map = new HashMap();
        map.put("credit_file_id", id);
        map.put("isOccupy", isOccupy);
        map.put("bill_amount", bill_amount);
        map.put("used_amount", amount);

        // The file is loaded in full because its rows, currency, org and total are all needed.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, yem_cs_credit_file);

        DynamicObject yem_currency = bill.getDynamicObject("yem_currency");
        map.put("yem_currency", yem_currency.getLong("id"));

        DynamicObject org = bill.getDynamicObject("org");
        map.put("yem_credit_department", org.getLong("id"));


        //计算占用/释放金额
        BigDecimal yem_used_amount_s = BigDecimal.ZERO;
        DynamicObjectCollection entry_s = bill.getDynamicObjectCollection("yem_cscf_cs_entry");
        // Every row's used amount is summed, changed or not, so yem_used_amount_s is rebuilt from
        // the rows rather than adjusted by amount. Example: rows with used 30 and 50, occupying 20
        // on the first, give 50 + 50 = 100.
        if (null != entry_s && entry_s.size() > 0) {
            for (int i = 0; i < entry_s.size(); i++) {
                DynamicObject entry = (DynamicObject) entry_s.get(i);

                BigDecimal used_amount = entry.getBigDecimal("yem_cs_used_amount");
                String F7Type_obj = entry.getString("yem_cs_type");
                DynamicObject F7Id_obj = entry.getDynamicObject("yem_cs_value");
                // Each row must have a counterparty, since its id is read directly.
                long F7Id_obj_id = F7Id_obj.getLong("id");
                if (F7Type.equals(F7Type_obj) && F7Id == F7Id_obj_id) {
                    if (isOccupy) {
                        used_amount = BigDecimalUtils.add(used_amount, amount, 10);
                    } else {
                        used_amount = BigDecimalUtils.sub(used_amount, amount, 10);
                    }
                    entry.set("yem_cs_used_amount", used_amount);
                }

                yem_used_amount_s = BigDecimalUtils.add(yem_used_amount_s, used_amount, 10);
            }
        }
        bill.set("yem_used_amount_s", yem_used_amount_s);

        BigDecimal yem_amount_s = bill.getBigDecimal("yem_amount_s");
        // Available is total minus used. Example: total 300, used 100, available 200.
        BigDecimal yem_available_amount_s = BigDecimalUtils.sub(yem_amount_s, yem_used_amount_s, 10);
        bill.set("yem_available_amount_s", yem_available_amount_s);

        // Written with SaveServiceHelper.save, not through saveCreditFile's save, submit and audit
        // operations.
        SaveServiceHelper.save(new DynamicObject[]{bill});

        return map;
    }


    /**
     * 合并客商授信档案单
     *
     * @param limit_application
     */
    public static void merge_cs_credit_file(DynamicObject limit_application) {
        //授信主体
        limit_application.getDynamicObject("yem_creditextension");
        //集团
        DynamicObject yem_group = limit_application.getDynamicObject("yem_group");
        //授信单位
        DynamicObject org = limit_application.getDynamicObject("yem_department");
        //授信币别
        DynamicObject yem_currency = limit_application.getDynamicObject("yem_limitcurrency");
        //授信类型
        String yem_quota_type = limit_application.getString("yem_controltype");
        //限制性质
        String yem_limit_nature = limit_application.getString("yem_limitnatures");
        //有效期
        Date yem_date_limit = limit_application.getDate("yem_termofvalidity");

        //授信额度合计
        BigDecimal yem_amount_s = limit_application.getBigDecimal("yem_newcreditlimit");
        //客商分配已用额度合计
        BigDecimal yem_used_amount_s = BigDecimal.ZERO;
        //客商分配公共可用额度合计
        BigDecimal yem_available_amount_s = BigDecimal.ZERO;

        //原授信档案中各客商的分配信息
        Map<String, List> map = new HashMap<String, List>();
        // Rebuilds the credit file for a credit application. Every live file matching the
        // application's history rows is voided, each counterparty's used amount is carried into
        // one new file built from the application's trader rows, and counterparties that drop out
        // but still hold used credit get a file of their own flagged for release. Files collected
        // here are saved only after the total check below passes.
        List<DynamicObject> voided = new ArrayList<>();

        //原客商历史授信档案单
        DynamicObjectCollection entry_s = limit_application.getDynamicObjectCollection("yem_historicreditpr");
        // Each history row names an earlier credit application; its department, quota type and
        // limit nature identify which old files to void.
        for (int i = 0; i < entry_s.size(); i++) {
            DynamicObject entry = (DynamicObject) entry_s.get(i);

            String yem_quota_type_his = "";
            String yem_limit_nature_his = "";
            Long orgId = 0L;

            DynamicObject newhistorycredit = entry.getDynamicObject("yem_newhistorycredit");
            // With no history credit the id is 0, and the application lookup below finds nothing
            // for it.
            Long newhistorycreditId = YEM.isNotEmpty(newhistorycredit) ? newhistorycredit.getLong("id") : 0L;

            //授信申请单
            DynamicObject creditapp = BusinessDataServiceHelper.loadSingle(newhistorycreditId, "yem_creditapp");
            // When the application is missing, quota type and limit nature stay empty and orgId
            // stays 0, and those values go into the filter unchanged.
            if (creditapp != null) {
                yem_quota_type_his = creditapp.getString("yem_controltype");
                yem_limit_nature_his = creditapp.getString("yem_limitnatures");
                DynamicObject department = creditapp.getDynamicObject("yem_department");
                orgId = YEM.isNotEmpty(department) ? department.getLong("id") : 0L;
            }

            String type = entry.getString("yem_cusorsup");//客商类型
            // The counterparty must be set, since its pk goes straight into the filter.
            DynamicObject obj = entry.getDynamicObject("yem_tradername");//客商名称
            //客商授信档案单
            QFilter qFilter = new QFilter("org", "=", orgId);
            qFilter.and(new QFilter("yem_isvoided", "=", false));
            qFilter.and(new QFilter("yem_cscf_cs_entry.yem_cs_type", "=", type));
            qFilter.and(new QFilter("yem_cscf_cs_entry.yem_cs_value", "=", obj.getPkValue()));
            qFilter.and(new QFilter("yem_quota_type", "=", yem_quota_type_his));
            qFilter.and(new QFilter("yem_limit_nature", "=", yem_limit_nature_his));

            DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_cs_credit_file,
                    "id,billno,billstatus,yem_isvoided", new QFilter[]{qFilter});

            for (int j = 0; j < bill_s.length; j++) {
                DynamicObject bill = bill_s[j];
                // Reloaded in full through its own entity name so the counterparty rows are
                // available.
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());

                DynamicObjectCollection yem_cscf_cs_entry_s = bill.getDynamicObjectCollection("yem_cscf_cs_entry");
                for (int k = 0; k < yem_cscf_cs_entry_s.size(); k++) {
                    DynamicObject yem_cscf_cs_entry = (DynamicObject) yem_cscf_cs_entry_s.get(k);

                    String yem_cs_type = yem_cscf_cs_entry.getString("yem_cs_type");
                    DynamicObject yem_cs_value = yem_cscf_cs_entry.getDynamicObject("yem_cs_value");
                    long yem_cs_value_id = yem_cs_value.getLong("id");

                    BigDecimal yem_cs_individual_limit = yem_cscf_cs_entry.getBigDecimal("yem_cs_individual_limit");
                    BigDecimal yem_cs_used_amount = yem_cscf_cs_entry.getBigDecimal("yem_cs_used_amount");

                    // Rows are keyed by type and counterparty id, and the first row seen keeps the
                    // key. Example: if two old files both hold key "bd_customer_42", only the
                    // first one's limit and used amount are kept.
                    String key = yem_cs_type + "_" + yem_cs_value_id;
                    if (!map.containsKey(key)) {
                        List list = new ArrayList();
                        list.add(yem_cs_type);
                        list.add(yem_cs_value);
                        list.add(yem_cs_individual_limit);
                        list.add(yem_cs_used_amount);

                        map.put(key, list);
                    }
                }

                //作废授信档案
                bill.set("yem_isvoided", true);
                // Marked voided in memory only; the save comes after the total check, so a failed
                // check leaves the old files as they were.
                voided.add(bill);
            }
        }

        //需要新增客商的集合 - 有旧的则累计计算占用金额，无旧的则默认占用金额为0
        DynamicObject newbill = BusinessDataServiceHelper.newDynamicObject(yem_cs_credit_file);
        // The new file records the application it came from and takes its org, group, currency,
        // quota type, limit nature, total and validity from it.
        newbill.set("yem_creditappid", limit_application.getPkValue());
        newbill.set("org", org);
        newbill.set("yem_group", yem_group);
        newbill.set("yem_currency", yem_currency);
        newbill.set("yem_quota_type", yem_quota_type);
        newbill.set("yem_limit_nature", yem_limit_nature);
        newbill.set("yem_amount_s", yem_amount_s);
        newbill.set("yem_date_limit", yem_date_limit);

        //客商分配单 - 客商分配已用额度
        DynamicObjectCollection yem_cscf_cs_entry_s = newbill.getDynamicObjectCollection("yem_cscf_cs_entry");
        DynamicObjectCollection cycleentryfiles = newbill.getDynamicObjectCollection("yem_cycleentryfile");

        //授信主体合同管理明细
        DynamicObjectCollection traderInfors = limit_application.getDynamicObjectCollection("yem_traderinfor");

        //授信金额信息
        DynamicObjectCollection cycleentrys = limit_application.getDynamicObjectCollection("yem_cycleentry");

        //合同管理明细
        for (DynamicObject traderInfor : traderInfors) {

            // Each trader row of the application becomes one counterparty row in the new file.
            String type = traderInfor.getString("yem_cusorsupn_n");
            DynamicObject obj = traderInfor.getDynamicObject("yem_tradername_n");
            long id = obj.getLong("id");

            String key = type + "_" + id;
            List list = map.get(key);
            BigDecimal yem_cs_used_amount = BigDecimal.ZERO;
            // A counterparty found among the old files carries over its used amount, and its key
            // is removed so it is not treated as dropped later. A second trader row for the same
            // counterparty finds the key gone and starts at zero.
            if (list != null) {
                //map标记处理过的
                map.remove(key);
                yem_cs_used_amount = BigDecimalUtils.toBigDecimal(list.get(3));
                yem_used_amount_s = BigDecimalUtils.add(yem_used_amount_s, yem_cs_used_amount, 10);
            }

            //个体限制
            BigDecimal individuallimit = traderInfor.getBigDecimal("yem_individuallimit");
            //客商类型
            String yem_cs_type = traderInfor.getString("yem_cusorsupn_n");
            //客商
            DynamicObject yem_cs_value = traderInfor.getDynamicObject("yem_tradername_n");

            //单据体
            DynamicObject yem_cscf_cs_entry = yem_cscf_cs_entry_s.addNew();
            yem_cscf_cs_entry.set("yem_cs_type", yem_cs_type);
            yem_cscf_cs_entry.set("yem_cs_value", yem_cs_value);
            yem_cscf_cs_entry.set("yem_cs_individual_limit", individuallimit);
            yem_cscf_cs_entry.set("yem_cs_used_amount", yem_cs_used_amount);

        }

        //授信金额信息
        for (DynamicObject cycleentry : cycleentrys) {

            // Copies the application's credit amount rows field by field into the new file's own
            // entry.
            DynamicObject addNew = cycleentryfiles.addNew();
            addNew.set("yem_material_c", cycleentry.get("yem_material_c"));
            addNew.set("yem_spot_c", cycleentry.get("yem_spot_c"));
            addNew.set("yem_longterm_c", cycleentry.get("yem_longterm_c"));
            addNew.set("yem_marginratio_c", cycleentry.get("yem_marginratio_c"));
            addNew.set("yem_spot_s_c", cycleentry.get("yem_spot_s_c"));
            addNew.set("yem_longterm_s_c", cycleentry.get("yem_longterm_s_c"));
            addNew.set("yem_sellcreditscale_c", cycleentry.get("yem_sellcreditscale_c"));
        }


        // Checked before anything is saved: if carried-over usage exceeds the new total, the
        // method throws and no file changes. Example: total 500 with carried used 600 throws.
        if (yem_amount_s.compareTo(yem_used_amount_s) < 0) {
            throw new KDBizException("授信总额小于已用授信，请检查。");
        }
        // Old files are written as voided here, before either new file goes through
        // saveCreditFile.
        SaveServiceHelper.save(voided.toArray(new DynamicObject[0]));

        // Available is the new total minus carried-over usage. Example: 500 - 120 = 380.
        yem_available_amount_s = BigDecimalUtils.sub(yem_amount_s, yem_used_amount_s, 10);
        newbill.set("yem_used_amount_s", yem_used_amount_s);
        newbill.set("yem_available_amount_s", yem_available_amount_s);

        //新增需要作废的客商
        Iterator iterator = map.keySet().iterator();
        // Keys still in the map are counterparties not on the application; only those with
        // positive used credit get a file, so that usage is kept.
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            List list = map.get(key);
            String yem_cs_type = list.get(0).toString();
            DynamicObject yem_cs_value = (DynamicObject) list.get(1);
            BigDecimal yem_cs_individual_limit = BigDecimalUtils.toBigDecimal(list.get(2));
            BigDecimal yem_cs_used_amount = BigDecimalUtils.toBigDecimal(list.get(3));
            if (yem_cs_used_amount.compareTo(BigDecimal.ZERO) > 0) {

                DynamicObject newRepealbill = BusinessDataServiceHelper.newDynamicObject(yem_cs_credit_file);
                newRepealbill.set("org", org);
                newRepealbill.set("yem_currency", yem_currency);
                newRepealbill.set("yem_quota_type", yem_quota_type);
                newRepealbill.set("yem_limit_nature", yem_limit_nature);
                newRepealbill.set("yem_amount_s", yem_amount_s);
                // The release file copies the new file's header totals as they stand, while its
                // single row holds the dropped counterparty's own limit and used amount.
                newRepealbill.set("yem_used_amount_s", yem_used_amount_s);
                newRepealbill.set("yem_available_amount_s", yem_available_amount_s);
                newRepealbill.set("yem_date_limit", yem_date_limit);

                DynamicObjectCollection yem_cscf_cs_entry_s_repeal = newRepealbill.getDynamicObjectCollection("yem_cscf_cs_entry");
                DynamicObject yem_cscf_cs_entry = yem_cscf_cs_entry_s_repeal.addNew();
                yem_cscf_cs_entry.set("yem_cs_type", yem_cs_type);
                yem_cscf_cs_entry.set("yem_cs_value", yem_cs_value);
                yem_cscf_cs_entry.set("yem_cs_individual_limit", yem_cs_individual_limit);
                yem_cscf_cs_entry.set("yem_cs_used_amount", yem_cs_used_amount);

                newRepealbill.set("billstatus", "A");
                // billstatus is set to "A" and yem_releaserepeal to true before saveCreditFile
                // saves, submits and audits the file.
                newRepealbill.set("yem_releaserepeal", true);

                saveCreditFile(newRepealbill);
            }

        }
        newbill.set("billstatus", "A");

        // The main new file goes through the same save, submit and audit chain; any failing step
        // throws.
        saveCreditFile(newbill);

    }

    /**
     * 客商授信档案保存并提交审核
     *
     * @param newBill
     */
    public static void saveCreditFile(DynamicObject newBill) {
        // Stamps the current user as creator, modifier and auditor, and the current time on all
        // three dates, then saves, submits and audits the file as three operations. Each step
        // works on the first success pk of the step before. Any failure throws KDBizException with
        // the operation's message and each error or validation message joined by semicolons.
        newBill.set("creator", RequestContext.get().getCurrUserId());
        newBill.set("modifier", RequestContext.get().getCurrUserId());
        newBill.set("auditor", RequestContext.get().getCurrUserId());
        newBill.set("createtime", new Date());
        newBill.set("modifytime", new Date());
        newBill.set("auditdate", new Date());

        OperateOption option = OperateOption.create();
        // The same option object, including the ignorewarn and ignoreinteraction flags, is passed
        // to all three operations, so each runs under the same settings.
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("strictvalidation", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));

        OperationResult result_save = SaveServiceHelper.saveOperate(yem_cs_credit_file, new DynamicObject[]{newBill}, option);
        if (!result_save.isSuccess()) {
            String errMessage = result_save.getMessage();
            List<IOperateInfo> operateInfo = result_save.getAllErrorOrValidateInfo();
            for (IOperateInfo tempOperateInfo : operateInfo) {
                errMessage += ";" + tempOperateInfo.getMessage();
            }
            throw new KDBizException("合并客商授信档案单时保存失败：" + errMessage);
        }

        OperationResult result_submit = OperationServiceHelper.executeOperate(
                "submit", yem_cs_credit_file, new Object[]{result_save.getSuccessPkIds().get(0)}, option);
        if (!result_submit.isSuccess()) {
            String errMessage = result_submit.getMessage();
            List<IOperateInfo> operateInfo = result_submit.getAllErrorOrValidateInfo();
            for (IOperateInfo tempOperateInfo : operateInfo) {
                errMessage += ";" + tempOperateInfo.getMessage();
            }
            throw new KDBizException("合并客商授信档案单时提交失败：" + errMessage);
        }

        // Audit follows submit; if it fails, the file has already been saved and submitted by the
        // steps above.
        OperationResult result_audit = OperationServiceHelper.executeOperate(
                "audit", yem_cs_credit_file, new Object[]{result_submit.getSuccessPkIds().get(0)}, option);
        if (!result_audit.isSuccess()) {
            String errMessage = result_audit.getMessage();
            List<IOperateInfo> operateInfo = result_audit.getAllErrorOrValidateInfo();
            for (IOperateInfo tempOperateInfo : operateInfo) {
                errMessage += ";" + tempOperateInfo.getMessage();
            }
            throw new KDBizException("合并客商授信档案单时审核失败：" + errMessage);
        }

    }


    /**
     * 合同、采购、销售 特有
     * 更新单据信息客商对应的授信档案使用额度（类似于审核）【不用手动传值】
     *
     * @param dataEntitie
     * @param orgKey
     * @param F7Key
     * @param controlType
     * @param limitNuture
     */
    public static void type_update_credit_file_used_amount(DynamicObject dataEntitie, String orgKey, String F7Key, String controlType, String limitNuture) {
        // Reads org, counterparty, quota type and limit nature from dataEntitie by the given field
        // keys, and recomputes the matching credit file only when all four are present; otherwise
        // nothing happens.
        DynamicObject dept = dataEntitie.getDynamicObject(orgKey);
        DynamicObject supplier = dataEntitie.getDynamicObject(F7Key);
        String quotaType = dataEntitie.getString(controlType);
        String limitNature = dataEntitie.getString(limitNuture);
        if (dept != null && supplier != null && StringUtil.isNotEmpty(quotaType) && StringUtil.isNotEmpty(limitNature)) {
            // Both pks are cast to Long, so the referenced objects must have Long keys; the
            // counterparty's pk is passed as the deptId argument.
            type_update_credit_file_used_amounts((Long) dept.getPkValue(), (Long) supplier.getPkValue(), quotaType, limitNature);
        }
    }

    /**
     * 合同、采购、销售 特有
     * 更新客商对应的授信档案使用额度（类似于审核）【需手动传值】
     *
     * @param orgId
     * @param deptId
     */
    public static void type_update_credit_file_used_amounts(Long orgId, Long deptId, String quotaType, String limitNature) {
        // This lookup excludes voided files.
        QFilter qfilter = new QFilter("org", "=", orgId);
        qfilter.and("yem_isvoided", "=", false);
        // The counterparty is matched by value alone; its type is not part of the filter.
        qfilter.and("yem_cscf_cs_entry.yem_cs_value", "=", deptId);
        qfilter.and("yem_quota_type", "=", quotaType);
        qfilter.and("yem_limit_nature", "=", limitNature);
        String selectfields = DynamicObjectUtil.getSelectfields(yem_cs_credit_file, false);
        //授信档案客商分配
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, yem_cs_credit_file, "yem_cscf_cs_entry", false);
        // Selects header and counterparty entry fields; only the loaded file's id is used, to
        // recompute that one file.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(yem_cs_credit_file, selectfields, qfilter.toArray());
        if (loadSingle != null) {
            update_credit_file_used_amount(loadSingle.getLong("id"));
        }
    }

    /**
     * 客商使用额度统一更新。
     * <p>
     * 按占用单据与释放单据重算每个客商的使用金额：
     * 1、客商有个体限额且不超过余额的，按个体限额更新，超出部分记为超额
     * 2、其余按余额更新使用额度，超出部分记为超额
     * 3、超额部分占用上级授信档案
     * <p>
     * id 为 0 时处理全部未作废的授信档案。
     */
    public static void update_credit_file_used_amount(long id) {

        // Each selected file's rows are recomputed from documents in row order, and earlier rows
        // take credit first. A row is capped by its individual limit when that limit is positive
        // and fits within what is left; otherwise it is capped by what is left. The part over the
        // cap goes to ancestor files at once, and the file itself is saved after all its rows.
        QFilter qFilter = new QFilter("yem_isvoided", "=", false);

        //存在id则是指定id，否则则取全部
        if (0L != id) {
            qFilter.and(new QFilter("id", "=", id));
        }

        //取授信档案
        DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_cs_credit_file, "id,billno,billstatus", new QFilter[]{qFilter});

        if (null != bill_s && bill_s.length > 0) {
            for (int i = 0; i < bill_s.length; i++) {

                DynamicObject bill = bill_s[i];
                // Reloaded in full to get its rows, currency and totals.
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), yem_cs_credit_file);
                String controlType = bill.getString("yem_quota_type");
                String limitNuture = bill.getString("yem_limit_nature");

                DynamicObject org = bill.getDynamicObject("org");
                long org_id = org.getLong("id");

                //授信币别
                DynamicObject yem_currency = bill.getDynamicObject("yem_currency");
                long yem_currency_id = yem_currency.getLong("id");


                // The total is fixed; the used total is rebuilt from zero, row by row.
                BigDecimal yem_amount_s = bill.getBigDecimal("yem_amount_s");

                BigDecimal yem_used_amount_s = BigDecimal.ZERO;
                BigDecimal yem_available_amount_s = BigDecimal.ZERO;

                DynamicObjectCollection yem_cscf_cs_entry_s = bill.getDynamicObjectCollection("yem_cscf_cs_entry");
                // Inside the loop, available_amount_s is what remains of the total after earlier
                // rows, so row order decides which rows are capped.
                for (int j = 0; j < yem_cscf_cs_entry_s.size(); j++) {
                    DynamicObject yem_cscf_cs_entry = (DynamicObject) yem_cscf_cs_entry_s.get(j);
                    String yem_cs_type = yem_cscf_cs_entry.getString("yem_cs_type");
                    DynamicObject yem_cs_value = yem_cscf_cs_entry.getDynamicObject("yem_cs_value");
                    long yem_cs_value_id = yem_cs_value.getLong("id");

                    //取个体限制额度
                    BigDecimal yem_cs_individual_limit = yem_cscf_cs_entry.getBigDecimal("yem_cs_individual_limit");

                    //获取占用总额
                    BigDecimal occupy_amount = get_occupy_amount(org_id, yem_currency_id, yem_cs_type, yem_cs_value_id, controlType, limitNuture);
                    //获取释放总额
                    BigDecimal release_amount = get_release_amount(org_id, yem_currency_id, yem_cs_type, yem_cs_value_id, controlType, limitNuture);
                    //获取使用金额
                    BigDecimal used_amount = BigDecimalUtils.sub(occupy_amount, release_amount, 10);
                    //使用金额检查（余额）
                    BigDecimal available_amount_s = BigDecimalUtils.sub(yem_amount_s, yem_used_amount_s, 10);

                    // Example with total 1000 and 300 already taken by earlier rows, leaving 700.
                    // A row with limit 200 and documents netting 250 gets 200 and sends 50 on. A
                    // row with limit 0 netting 900 gets 700 and sends 200 on. A row with limit
                    // 800, above the 700 left, is capped at 700 too.
                    BigDecimal exceed_used_amount = BigDecimal.ZERO;
                    //个体限额，更新使用金额，
                    if (yem_cs_individual_limit.compareTo(BigDecimal.ZERO) > 0
                            && yem_cs_individual_limit.compareTo(available_amount_s) <= 0) {
                        if (yem_cs_individual_limit.compareTo(used_amount) >= 0) {
                            //更新总使用金额
                            yem_used_amount_s = BigDecimalUtils.add(yem_used_amount_s, used_amount, 10);
                            //更新客商使用额度
                            yem_cscf_cs_entry.set("yem_cs_used_amount", used_amount);
                        } else {
                            //大于个体
                            //更新总使用金额
                            yem_used_amount_s = BigDecimalUtils.add(yem_used_amount_s, yem_cs_individual_limit, 10);
                            //更新客商使用额度
                            yem_cscf_cs_entry.set("yem_cs_used_amount", yem_cs_individual_limit);
                            //计算超额部分金额
                            exceed_used_amount = BigDecimalUtils.sub(used_amount, yem_cs_individual_limit, 10);
                        }
                    } else {
                        //使用金额小于可用，更新使用金额
                        if (available_amount_s.compareTo(used_amount) >= 0) {
                            //更新总使用金额
                            yem_used_amount_s = BigDecimalUtils.add(yem_used_amount_s, used_amount, 10);
                            //更新客商使用额度
                            yem_cscf_cs_entry.set("yem_cs_used_amount", used_amount);
                        } else {
                            //大于可用
                            //更新总使用金额
                            yem_used_amount_s = BigDecimalUtils.add(yem_used_amount_s, available_amount_s, 10);
                            //更新客商使用额度
                            yem_cscf_cs_entry.set("yem_cs_used_amount", available_amount_s);
                            //计算超额部分金额
                            exceed_used_amount = BigDecimalUtils.sub(used_amount, available_amount_s, 10);
                        }
                    }
                    //若存在超额使用金额，填充至上级。
                    if (exceed_used_amount.compareTo(BigDecimal.ZERO) > 0) {
                        //更新上级授信档案
                        update_superior_credit_file_used_amount(org_id, yem_currency_id, yem_cs_type, yem_cs_value_id, exceed_used_amount, controlType, limitNuture);
                    }

                }

                //更新可用金额
                yem_available_amount_s = BigDecimalUtils.sub(yem_amount_s, yem_used_amount_s, 10);

                // Both totals are set after all rows, so the remaining total equals the total
                // minus the sum of the stored row amounts.
                bill.set("yem_used_amount_s", yem_used_amount_s);
                bill.set("yem_available_amount_s", yem_available_amount_s);

                // Ancestor files changed for this file's rows were already saved by
                // set_used_amount before this save.
                SaveServiceHelper.save(new DynamicObject[]{bill});

            }
        }

    }


    /**
     * 更新上级授信档案使用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param exceed_used_amount
     * @param quotaType
     * @param limitNature
     */
    public static void update_superior_credit_file_used_amount(long orgId, long currencyId, String F7Type, long F7Id,
                                                               BigDecimal exceed_used_amount, String quotaType, String limitNature) {

        //上级组织
        QFilter qFilter = new QFilter("yem_org", "=", orgId);//组织
        // Spreads exceed_used_amount, expressed in the child file's currency (currencyId), over
        // ancestor files nearest first, each taking up to its available amount for this
        // counterparty. The ancestor's rate converts between its own currency and currencyId.
        // Whatever no ancestor can absorb is dropped.
        DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                "id,name,number,longnumber", new QFilter[]{qFilter});
        if (null != bill_s && bill_s.length > 0) {
            for (int j = 0; j < bill_s.length; j++) {
                DynamicObject bill = bill_s[j];
                String number = bill.getString("number");
                String longnumber = bill.getString("longnumber");
                int index = longnumber.indexOf(number);
                // Same prefix cut as the other ancestor walks: "A.B.C" with number "C" gives ["A",
                // "B"].
                longnumber = longnumber.substring(0, index > 0 ? index - 1 : 0);
                String[] longnumber_s = longnumber.split("\\.");
                //取上级组织
                for (int i = longnumber_s.length - 1; i >= 0; i--) {
                    String longnumber_n = longnumber_s[i];
                    QFilter qFilter2 = new QFilter("number", "=", longnumber_n);//编码
                    DynamicObject[] bill_n_s = BusinessDataServiceHelper.load(yem_orgdephierarchy,
                            "id,name,number,yem_org", new QFilter[]{qFilter2});
                    if (null != bill_n_s && bill_n_s.length > 0) {
                        DynamicObject bill_n = bill_n_s[0];
                        DynamicObject yem_org = bill_n.getDynamicObject("yem_org");
                        // Once the excess is used up, the remaining ancestors are skipped.
                        if (null != yem_org && exceed_used_amount.compareTo(BigDecimal.ZERO) > 0) {
                            long yem_org_id = yem_org.getLong("id");

                            Map map1;
                            map1 = get_current_available_amount(yem_org_id, currencyId, F7Type, F7Id, quotaType, limitNature);
                            BigDecimal amount1 = map1.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map1.get("amount")) : BigDecimal.ZERO;
                            BigDecimal rate = map1.containsKey("rate") ? BigDecimalUtils.toBigDecimal(map1.get("rate")) : BigDecimal.ONE;
                            if (amount1.compareTo(BigDecimal.ZERO) > 0) {
                                //更新金额
                                BigDecimal occupy_amount = BigDecimal.ZERO;
                                if (amount1.compareTo(exceed_used_amount) >= 0) {
                                    occupy_amount = exceed_used_amount;
                                } else {
                                    occupy_amount = amount1;
                                }
                                // Written in the ancestor's own currency. Example: excess 50,
                                // ancestor offers 30 at rate 1.5, so 30 / 1.5 = 20 is added to its
                                // row and 20 of excess remains.
                                BigDecimal orAmount2 = BigDecimalUtils.div(occupy_amount, rate, 10);
                                // The returned map is not kept, so this occupation is not logged
                                // in any credit info table.
                                set_used_amount(F7Type, F7Id, BigDecimalUtils.toBigDecimal(map1.get("bill_id")).longValue(), orAmount2, true, occupy_amount);
                                exceed_used_amount = BigDecimalUtils.sub(exceed_used_amount, occupy_amount, 10);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取占用额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param controlType
     * @param limitNuture
     * @return
     */
    public static BigDecimal get_occupy_amount(long orgId, long currencyId, String F7Type, long F7Id,
                                               String controlType, String limitNuture) {
        // Sums occupying documents for the counterparty in currencyId: approved payment
        // applications for suppliers, and outbound storage transfers plus delivery notices for
        // customers. Any other type returns 0.
        BigDecimal amount_s = BigDecimal.ZERO;

        //采购
        //采购合同 - 付款申请单
        if ("bd_supplier".equals(F7Type)) {
            BigDecimal amount = get_ap_payapply(orgId, currencyId, F7Type, F7Id, controlType, limitNuture);
            amount_s = BigDecimalUtils.add(amount_s, amount, 10);
        }
        //销售
        else if ("bd_customer".equals(F7Type)) {
            //销售出库单(出库端)
            BigDecimal amount = get_yem_es_storagetrans(orgId, currencyId, F7Type, F7Id);
            // The storage transfer lookup filters by department and customer only, not by quota
            // type or limit nature.
            amount_s = BigDecimalUtils.add(amount_s, amount, 10);
            //发货通知单
            amount = get_sm_delivernotice(orgId, currencyId, F7Type, F7Id, controlType, limitNuture);
            amount_s = BigDecimalUtils.add(amount_s, amount, 10);
        }

        return amount_s;
    }

    /**
     * 获取释放额度
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param controlType
     * @param limitNuture
     * @return
     */
    public static BigDecimal get_release_amount(long orgId, long currencyId, String F7Type, long F7Id,
                                                String controlType, String limitNuture) {
        // Sums releasing documents in currencyId: import arrivals, purchase receipts and purchase
        // inbound bills for suppliers, and claim bills for customers. Any other type returns 0.
        BigDecimal amount_s = BigDecimal.ZERO;

        //采购
        if ("bd_supplier".equals(F7Type)) {
            //进口到货单
            BigDecimal amount = get_yem_is_importarrival(orgId, currencyId, F7Type, F7Id);
            amount_s = BigDecimalUtils.add(amount_s, amount, 10);
            //采购收货单
            amount = get_im_purreceivebill(orgId, currencyId, F7Type, F7Id, controlType, limitNuture);
            amount_s = BigDecimalUtils.add(amount_s, amount, 10);
            //采购入库单
            amount = get_im_purinbill(orgId, currencyId, F7Type, F7Id, controlType, limitNuture);
            amount_s = BigDecimalUtils.add(amount_s, amount, 10);
        }
        //销售
        else if ("bd_customer".equals(F7Type)) {
            BigDecimal amount = get_cas_claimbill(orgId, currencyId, F7Type, F7Id, controlType, limitNuture);
            amount_s = BigDecimalUtils.add(amount_s, amount, 10);
        }

        return amount_s;
    }


    /**
     * 获取付款申请单数据
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param controlType
     * @param limitNuture
     * @return
     */
    public static BigDecimal get_ap_payapply(long orgId, long currencyId, String F7Type, long F7Id,
                                             String controlType, String limitNuture) {
        // Sums approved payment application lines for the counterparty at this department, each
        // converted from its bill's pay currency.
        BigDecimal amount_s = BigDecimal.ZERO;

        //付款申请单
        QFilter qFilter = new QFilter("yem_department", "=", orgId);//采购单位
        qFilter.and(new QFilter("entry.e_asstacttype", "=", F7Type));//客商类型
        qFilter.and(new QFilter("entry.e_asstact", "=", F7Id));//客商名称
        qFilter.and(new QFilter("billstatus", "=", "C"));//已审核
        qFilter.and(new QFilter("entry.yem_quota_type", "=", controlType));//授信类型
        qFilter.and(new QFilter("entry.yem_limit_nature", "=", limitNuture));//限制性质


        DynamicObject[] bill_s = BusinessDataServiceHelper.load("ap_payapply",
                "id,billno,paycurrency,entry,entry.e_asstacttype,entry.e_asstact,entry.e_applyamount",
                new QFilter[]{qFilter});

        if (null != bill_s && bill_s.length > 0) {
            for (int i = 0; i < bill_s.length; i++) {
                DynamicObject bill = bill_s[i];
                //付款币别
                DynamicObject paycurrency = bill.getDynamicObject("paycurrency");
                long paycurrency_id = paycurrency.getLong("id");

                DynamicObjectCollection entry_s = bill.getDynamicObjectCollection("entry");
                // The loop checks type and counterparty again on each loaded entry before adding
                // its amount.
                for (int j = 0; j < entry_s.size(); j++) {
                    DynamicObject entry = (DynamicObject) entry_s.get(j);
                    String e_asstacttype = entry.getString("e_asstacttype");//客商类型
                    DynamicObject e_asstact = entry.getDynamicObject("e_asstact");
                    long e_asstact_id = e_asstact.getLong("id");

                    BigDecimal e_applyamount = entry.getBigDecimal("e_applyamount");//本次申请付款金额
                    if (F7Type.equals(e_asstacttype) && F7Id == e_asstact_id) {

                        // The rate starts at zero, so with orgId or currencyId at 0 every line
                        // adds nothing; in the credit-file lookups the default rate is 1 instead.
                        BigDecimal rate = BigDecimal.ZERO;
                        if (0 != orgId && 0 != currencyId) {
                            rate = CommonUtils.getExchangeRate(exchangeRateTableId, paycurrency_id, currencyId, orgId, new Date());
                        }
                        e_applyamount = BigDecimalUtils.multiply(e_applyamount, rate, 10);

                        amount_s = BigDecimalUtils.add(amount_s, e_applyamount, 10);
                    }

                }
            }
        }

        return amount_s;
    }

    /**
     * 获取销售出库单（出库端）数据
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @return
     */
    public static BigDecimal get_yem_es_storagetrans(long orgId, long currencyId, String F7Type, long F7Id) {
        // Sums the header amount of approved outbound storage transfers for this customer and
        // department, each converted from its own currency.
        BigDecimal amount_s = BigDecimal.ZERO;

        //销售出库单(出库端)
        QFilter qFilter = new QFilter("yem_department", "=", orgId);//部门
        qFilter.and(new QFilter("yem_customer", "=", F7Id));//客户名称
        qFilter.and(new QFilter("billstatus", "=", "C"));//已审核

        DynamicObject[] bill_s = BusinessDataServiceHelper.load("yem_es_storagetrans",
                "id,billno,yem_currency,yem_amount",
                new QFilter[]{qFilter});

        if (null != bill_s && bill_s.length > 0) {
            for (int i = 0; i < bill_s.length; i++) {
                DynamicObject bill = bill_s[i];

                DynamicObject yem_currency = bill.getDynamicObject("yem_currency");
                long yem_currency_id = yem_currency.getLong("id");

                BigDecimal yem_amount = bill.getBigDecimal("yem_amount");

                // Zero default: with orgId or currencyId at 0 the sum is 0.
                BigDecimal rate = BigDecimal.ZERO;
                if (0 != orgId && 0 != currencyId) {
                    rate = CommonUtils.getExchangeRate(exchangeRateTableId, yem_currency_id, currencyId, orgId, new Date());
                }
                yem_amount = BigDecimalUtils.multiply(yem_amount, rate, 10);

                amount_s = BigDecimalUtils.add(amount_s, yem_amount, 10);
            }
        }

        return amount_s;
    }

    /**
     * 获取发货通知单数据
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param controlType
     * @param limitNuture
     * @return
     */
    public static BigDecimal get_sm_delivernotice(long orgId, long currencyId, String F7Type, long F7Id,
                                                  String controlType, String limitNuture) {
        // Sums the tax-included amount of every line on approved delivery notices for this
        // customer, org, quota type and limit nature, converted from each notice's settle
        // currency.
        BigDecimal amount_s = BigDecimal.ZERO;

        //发货通知单
        QFilter qFilter = new QFilter("applyorg", "=", orgId);//所属组织
        qFilter.and(new QFilter("yem_customer", "=", F7Id));//客户名称
        qFilter.and(new QFilter("billstatus", "=", "C"));//已审核
        qFilter.and(new QFilter("yem_quota_type", "=", controlType));//授信类型
        qFilter.and(new QFilter("yem_limit_nature", "=", limitNuture));//限制性质

        DynamicObject[] bill_s = BusinessDataServiceHelper.load("sm_delivernotice",
                "id,billno,settlecurrency,billentry,billentry.amountandtax",
                new QFilter[]{qFilter});

        if (null != bill_s && bill_s.length > 0) {
            for (int i = 0; i < bill_s.length; i++) {
                DynamicObject bill = bill_s[i];

                DynamicObject settlecurrency = bill.getDynamicObject("settlecurrency");
                long settlecurrency_id = settlecurrency.getLong("id");

                DynamicObjectCollection billentry_s = bill.getDynamicObjectCollection("billentry");
                for (int j = 0; j < billentry_s.size(); j++) {
                    DynamicObject billentry = (DynamicObject) billentry_s.get(j);

                    BigDecimal amountandtax = billentry.getBigDecimal("amountandtax");

                    // The rate is fetched once per line, although every line of a notice shares
                    // its header settle currency; with orgId or currencyId at 0 it stays 0.
                    BigDecimal rate = BigDecimal.ZERO;
                    if (0 != orgId && 0 != currencyId) {
                        rate = CommonUtils.getExchangeRate(exchangeRateTableId, settlecurrency_id, currencyId, orgId, new Date());
                    }
                    amountandtax = BigDecimalUtils.multiply(amountandtax, rate, 10);

                    amount_s = BigDecimalUtils.add(amount_s, amountandtax, 10);
                }
            }

        }

        return amount_s;
    }


    /**
     * 获取进口到货单数据
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @return
     */
    public static BigDecimal get_yem_is_importarrival(long orgId, long currencyId, String F7Type, long F7Id) {
        // Sums header amounts of approved import arrivals for this supplier and department, each
        // converted from its own currency; no quota-type or limit-nature filter applies.
        BigDecimal amount_s = BigDecimal.ZERO;

        //进口到货单
        QFilter qFilter = new QFilter("yem_department", "=", orgId);//采购单位
        qFilter.and(new QFilter("yem_supplier", "=", F7Id));//供应商
        qFilter.and(new QFilter("billstatus", "=", "C"));//已审核

        DynamicObject[] bill_s = BusinessDataServiceHelper.load("yem_is_importarrival",
                "id,billno,yem_currency,yem_amount",
                new QFilter[]{qFilter});

        if (null != bill_s && bill_s.length > 0) {
            for (int i = 0; i < bill_s.length; i++) {
                DynamicObject bill = bill_s[i];

                DynamicObject yem_currency = bill.getDynamicObject("yem_currency");
                long yem_currency_id = yem_currency.getLong("id");

                BigDecimal yem_amount = bill.getBigDecimal("yem_amount");

                BigDecimal rate = BigDecimal.ZERO;
                if (0 != orgId && 0 != currencyId) {
                    rate = CommonUtils.getExchangeRate(exchangeRateTableId, yem_currency_id, currencyId, orgId, new Date());
                }
                yem_amount = BigDecimalUtils.multiply(yem_amount, rate, 10);

                amount_s = BigDecimalUtils.add(amount_s, yem_amount, 10);
            }
        }

        return amount_s;
    }

    /**
     * 获取 cas_claimbill 数据
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @return
     */
    public static BigDecimal get_cas_claimbill(long orgId, long currencyId, String F7Type, long F7Id,
                                               String controlType, String limitNuture) {
        // Sums claimed amounts of approved claim bills where this counterparty is the payer at
        // this org, for the given quota type and limit nature, each converted from its bill's
        // currency.
        BigDecimal amount_s = BigDecimal.ZERO;

        QFilter qFilter = new QFilter("org", "=", orgId);//调查单位
        qFilter.and(new QFilter("paymentbasetype", "=", F7Type));//客商类型
        qFilter.and(new QFilter("recbasepayer", "=", F7Id));//客商
        qFilter.and(new QFilter("billstatus", "=", "C"));//已审核
        qFilter.and(new QFilter("yem_quota_type", "=", controlType));//授信类型
        qFilter.and(new QFilter("yem_limit_nature", "=", limitNuture));//限制性质

        DynamicObject[] bill_s = BusinessDataServiceHelper.load("cas_claimbill",
                "id,billno,currency,claimedamount",
                new QFilter[]{qFilter});

        if (null != bill_s && bill_s.length > 0) {
            for (int i = 0; i < bill_s.length; i++) {
                DynamicObject bill = bill_s[i];

                DynamicObject currency = bill.getDynamicObject("currency");
                long currency_id = currency.getLong("id");

                BigDecimal claimedamount = bill.getBigDecimal("claimedamount");

                // Zero default, as in the other document lookups.
                BigDecimal rate = BigDecimal.ZERO;
                if (0 != orgId && 0 != currencyId) {
                    rate = CommonUtils.getExchangeRate(exchangeRateTableId, currency_id, currencyId, orgId, new Date());
                }
                claimedamount = BigDecimalUtils.multiply(claimedamount, rate, 10);
                amount_s = BigDecimalUtils.add(amount_s, claimedamount, 10);
            }
        }

        return amount_s;
    }

    /**
     * 获取采购收货单数据
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param controlType
     * @param limitNuture
     * @return
     */
    public static BigDecimal get_im_purreceivebill(long orgId, long currencyId, String F7Type, long F7Id,
                                                   String controlType, String limitNuture) {
        // Sums approved purchase receipts for this supplier, department, quota type and limit
        // nature, each converted from its settle currency.
        BigDecimal amount_s = BigDecimal.ZERO;

        //采购收货单
        QFilter qFilter = new QFilter("yem_department", "=", orgId);//采购单位
        qFilter.and(new QFilter("supplier", "=", F7Id));//供应商
        qFilter.and(new QFilter("billstatus", "=", "C"));//已审核
        qFilter.and(new QFilter("yem_quota_type", "=", controlType));//授信类型
        qFilter.and(new QFilter("yem_limit_nature", "=", limitNuture));//限制性质

        DynamicObject[] bill_s = BusinessDataServiceHelper.load("im_purreceivebill",
                "id,billno,settlecurrency,yem_totalamount,billentry,billentry.amountandtax",
                new QFilter[]{qFilter});

        if (null != bill_s && bill_s.length > 0) {
            for (int i = 0; i < bill_s.length; i++) {
                DynamicObject bill = bill_s[i];
                DynamicObject settlecurrency = bill.getDynamicObject("settlecurrency");
                long settlecurrency_id = settlecurrency.getLong("id");

                //按分录价税合计汇总
                BigDecimal yem_totalamount = BigDecimal.ZERO;
                // The total is rebuilt from the lines' tax-included amounts rather than read from
                // the header yem_totalamount, although that field is selected.
                DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject billentry : billentrys) {
                    BigDecimal amount = billentry.getBigDecimal("amountandtax");
                    yem_totalamount = yem_totalamount.add(amount);
                }

                BigDecimal rate = BigDecimal.ZERO;
                if (0 != orgId && 0 != currencyId) {
                    rate = CommonUtils.getExchangeRate(exchangeRateTableId, settlecurrency_id, currencyId, orgId, new Date());
                }
                yem_totalamount = BigDecimalUtils.multiply(yem_totalamount, rate, 10);

                amount_s = BigDecimalUtils.add(amount_s, yem_totalamount, 10);
            }
        }

        return amount_s;
    }

    /**
     * 获取采购入库单数据
     *
     * @param orgId
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param controlType
     * @param limitNuture
     * @return
     */
    public static BigDecimal get_im_purinbill(long orgId, long currencyId, String F7Type, long F7Id,
                                              String controlType, String limitNuture) {
        // Sums approved purchase inbound bills, converted from settle currency, after removing
        // lines whose source receipt is write-off confirmed.
        BigDecimal amount_s = BigDecimal.ZERO;

        //采购入库单
        QFilter qFilter = new QFilter("yem_department", "=", orgId);//采购单位
        qFilter.and(new QFilter("supplier", "=", F7Id));//供应商
        qFilter.and(new QFilter("billstatus", "=", "C"));//已审核
        qFilter.and(new QFilter("yem_quota_type", "=", controlType));//授信类型
        qFilter.and(new QFilter("yem_limit_nature", "=", limitNuture));//限制性质

        DynamicObject[] bill_s = BusinessDataServiceHelper.load("im_purinbill",
                "id,billno,settlecurrency,yem_totalamount,billentry,billentry.srcbillentity,billentry.srcbillid,billentry.amount",
                new QFilter[]{qFilter});

        if (null != bill_s && bill_s.length > 0) {
            for (int i = 0; i < bill_s.length; i++) {
                DynamicObject bill = bill_s[i];

                DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");

                DynamicObject settlecurrency = bill.getDynamicObject("settlecurrency");
                long settlecurrency_id = settlecurrency.getLong("id");

                // Starts from the header total and subtracts matching lines. Example: header 1000
                // with a 600 line from a confirmed receipt leaves 400.
                BigDecimal yem_totalamount = bill.getBigDecimal("yem_totalamount");
                for (DynamicObject billentry : billentrys) {
                    String srcbillentity = billentry.getString("srcbillentity");
                    Long srcBillId = billentry.getLong("srcbillid");
                    BigDecimal amount = billentry.getBigDecimal("amount");

                    if ("im_purreceivebill".equals(srcbillentity)) {
                        // The source receipt is loaded once for each line that came from one, so a
                        // bill with many such lines costs one load per line.
                        DynamicObject purReceiveBill = BusinessDataServiceHelper.loadSingle(srcBillId, srcbillentity);

                        if (purReceiveBill != null) {
                            boolean writeoffConfirm = purReceiveBill.getBoolean("yem_writeoffconfirm");
                            //源收货单已核销确认的，扣除该分录金额
                            if (writeoffConfirm) {
                                yem_totalamount = BigDecimalUtils.sub(yem_totalamount, amount, 10);
                            }
                        }
                    }
                }

                BigDecimal rate = BigDecimal.ZERO;
                if (0 != orgId && 0 != currencyId) {
                    rate = CommonUtils.getExchangeRate(exchangeRateTableId, settlecurrency_id, currencyId, orgId, new Date());
                }
                yem_totalamount = BigDecimalUtils.multiply(yem_totalamount, rate, 10);

                amount_s = BigDecimalUtils.add(amount_s, yem_totalamount, 10);
            }
        }

        return amount_s;
    }


    /**
     * 校验
     *
     * @param orgId                       调查单位
     * @param currencyId
     * @param F7Type
     * @param F7Id
     * @param quotaType
     * @param limitNature
     * @param occupyAmt
     * @param isOccupySuperior
     * @return
     */
    public static Boolean CreaditValidator(long orgId, long currencyId, String F7Type, long F7Id, String quotaType, String limitNature, BigDecimal occupyAmt, boolean isOccupySuperior) {

        //当前调查单位可用额度
        Map map = get_current_available_amount(orgId, currencyId, F7Type, F7Id, quotaType, limitNature);
        // Decides whether occupyAmt fits the counterparty's available credit at orgId, adding
        // every ancestor's available amount when isOccupySuperior is true and the counterparty has
        // no positive individual limit here.
        BigDecimal availableAmt = map.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map.get("amount")) : BigDecimal.ZERO;
        // The limit is cast directly, so it must be a BigDecimal; when no row matched, the key is
        // absent and the limit counts as zero.
        BigDecimal limit = map.containsKey("limit") ? (BigDecimal) map.get("limit") : BigDecimal.ZERO;
        // A missing row and a zero limit both count as no limit, which opens the ancestor sum.
        boolean noLimit = limit.compareTo(BigDecimal.ZERO) <= 0;
        //true则表示可以占上级额度，false则不需要
        if (isOccupySuperior && noLimit) {
            //累加上级调查单位可用额度
            List<Map> availableAmtLists = get_superior_org_available_amount(orgId, currencyId, F7Type, F7Id, quotaType, limitNature);
            for (Map availableAmtMap : availableAmtLists) {
                // Example: own 50 plus ancestors 30 and 20 gives 100, so an occupation of 100
                // passes and one of 100.01 fails.
                availableAmt = BigDecimalUtils.add(availableAmt, BigDecimalUtils.toBigDecimal(availableAmtMap.get("amount")), 10);
            }
        }
        //占用金额可以等于可用额度
        return occupyAmt.compareTo(availableAmt) <= 0;
    }

    /**
     * Returns the available total that CreaditValidator compares against: the current org's
     * amount, plus every ancestor's when isOccupySuperior is true and the counterparty has no
     * positive individual limit here.
     */
    public static BigDecimal getCreaditValidator(long orgId, long currencyId, String F7Type, long F7Id
            , String quotaType, String limitNature, BigDecimal occupyAmt, boolean isOccupySuperior) {
        Map map = get_current_available_amount(orgId, currencyId, F7Type, F7Id, quotaType, limitNature);
        BigDecimal availableAmt = map.containsKey("amount") ? BigDecimalUtils.toBigDecimal(map.get("amount")) : BigDecimal.ZERO;
        BigDecimal limit = map.containsKey("limit") ? (BigDecimal) map.get("limit") : BigDecimal.ZERO;
        boolean noLimit = limit.compareTo(BigDecimal.ZERO) <= 0;
        if (isOccupySuperior && noLimit) {
            List<Map> availableAmtLists = get_superior_org_available_amount(orgId, currencyId, F7Type, F7Id, quotaType, limitNature);
            for (Map availableAmtMap : availableAmtLists) {
                availableAmt = BigDecimalUtils.add(availableAmt, BigDecimalUtils.toBigDecimal(availableAmtMap.get("amount")), 10);
            }
        }
        return availableAmt;
    }

    /**
     * Returns the counterparty's individual limit at orgId as recorded on the matching row, or
     * zero when no file or row matched.
     */
    public static BigDecimal getLimitAmt(long orgId, long currencyId, String F7Type, long F7Id, String quotaType, String limitNature, BigDecimal occupyAmt, boolean isOccupySuperior) {
        Map map = get_current_available_amount(orgId, currencyId, F7Type, F7Id, quotaType, limitNature);
        BigDecimal limit = map.containsKey("limit") ? (BigDecimal) map.get("limit") : BigDecimal.ZERO;
        return limit;
    }

    /**
     * 设置授信表
     *
     * @param contract 合同
     * @param bill     单据，用来填充单据编号、单据体、日期
     * @param map
     */
    public static void setCreditTable(DynamicObject contract, DynamicObject bill, DynamicObject currency, Map map) {
        // Appends one occupy or release line for bill to the credit info table of contract,
        // creating the table on first use. The table is found by contract id, contract entity name
        // and department, and for the four purchase and sales contract entities also by trader
        // type and counterparty. Line values come from the map set_used_amount returns.
        if (YEM.isEmpty(contract)) {
            return;
        }
        String name = contract.getDataEntityType().getName();
        QFilter qfilter = new QFilter("yem_contractid", "=", contract.getPkValue());
        qfilter.and(new QFilter("yem_contracttype", "=", contract.getDynamicObjectType().getName()));
        DynamicObject dept = contract.getDynamicObject("yem_department");
        // The department is reloaded as an admin org to read yem_ishandle; when that flag is set,
        // the contract's yem_creditdepartment replaces it.
        dept = YEM.isNotEmpty(dept) ? BusinessDataServiceHelper.loadSingle(dept.getPkValue(), "bos_adminorg") : null;
        boolean isHandle = dept != null && dept.getBoolean("yem_ishandle");
        if (isHandle) {
            //使用合同的授信单位
            dept = contract.getDynamicObject("yem_creditdepartment");
        }
        // With no department the filter uses 0, and a newly created table then stores the empty
        // department.
        Long deptId = YEM.isNotEmpty(dept) ? dept.getLong("id") : 0L;
        qfilter.and(new QFilter("yem_department", "=", deptId));
        if ("yem_is_impcontract".equals(name) || "pm_purorderbill".equals(name)) {
            DynamicObject supplier = contract.getDynamicObject("yem_supplier");
            Long supplierId = YEM.isNotEmpty(supplier) ? supplier.getLong("id") : 0L;
            qfilter.and(new QFilter("yem_tradertype", "=", "bd_supplier"));
            qfilter.and(new QFilter("yem_tradername", "=", supplierId));
        }
        if ("yem_es_salecontract".equals(name) || "sm_salorder".equals(name)) {
            DynamicObject customer = contract.getDynamicObject("yem_customer");
            Long customerId = YEM.isNotEmpty(customer) ? customer.getLong("id") : 0L;
            qfilter.and(new QFilter("yem_tradertype", "=", "bd_customer"));
            qfilter.and(new QFilter("yem_tradername", "=", customerId));
        }
        String selectfields = DynamicObjectUtil.getSelectfields("yem_creditinfortable", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_creditinfortable", "yem_entry", false);
        DynamicObject creditInforTable = BusinessDataServiceHelper.loadSingle("yem_creditinfortable", selectfields, qfilter.toArray());
        // Header fields are filled only when the table is created; an existing table keeps its
        // header.
        if (YEM.isEmpty(creditInforTable)) {
            creditInforTable = BusinessDataServiceHelper.newDynamicObject("yem_creditinfortable");
            creditInforTable.set("yem_contractno", contract.getString("billno"));
            //合同 - 合同类型
            creditInforTable.set("yem_contracttype", contract.getDynamicObjectType().getName());
            //合同 - 合同id
            creditInforTable.set("yem_contractid", contract.getPkValue());
            //合同 - 合同组织
            creditInforTable.set("yem_department", dept);
            if ("yem_is_impcontract".equals(name) || "pm_purorderbill".equals(name)) {
                //合同 - 客商类型
                creditInforTable.set("yem_tradertype", "bd_supplier");
                //合同 - 客商名称
                creditInforTable.set("yem_tradername", contract.getDynamicObject("yem_supplier"));
            }
            if ("yem_es_salecontract".equals(name) || "sm_salorder".equals(name)) {
                //合同 - 客商类型
                creditInforTable.set("yem_tradertype", "bd_customer");
                //合同 - 客商名称
                creditInforTable.set("yem_tradername", contract.getDynamicObject("yem_customer"));
            }
            //合同 - 限制性质
            creditInforTable.set("yem_limit_nature", contract.getString("yem_limit_nature"));
            //合同 - 控制维度
            creditInforTable.set("yem_quota_type", contract.getString("yem_quota_type"));
        }

        DynamicObjectCollection entrys = creditInforTable.getDynamicObjectCollection("yem_entry");
        // seq becomes the entry count after this line is added, so numbering continues from the
        // existing lines.
        DynamicObject addNew = entrys.addNew();
        // A map without "isOccupy" is logged as a release (B).
        boolean isOccupy = map.containsKey("isOccupy") ? (boolean) map.get("isOccupy") : false;
        if (isOccupy) {
            //占用
            addNew.set("yem_occupyorrelease", "A");
        } else {
            //释放
            addNew.set("yem_occupyorrelease", "B");
        }
        //排序
        addNew.set("seq", entrys.size());
        //单据id
        addNew.set("yem_billid", bill.getPkValue());
        //单据编号
        addNew.set("yem_bill", bill.getString("billno"));
        //单据类型
        addNew.set("yem_billitype", bill.getDynamicObjectType().getName());
        //占用/释放币别
        addNew.set("yem_occupycurrency", currency);
        //占用/释放金额
        addNew.set("yem_totaloccupyquota", map.get("bill_amount"));
        //使用币别
        addNew.set("yem_creditcurrency", map.get("yem_currency"));
        //使用金额
        addNew.set("yem_creditamt", map.get("used_amount"));
        //使用部门
        addNew.set("yem_creditdept", map.get("yem_credit_department"));
        //使用日期
        addNew.set("yem_date", new Date());
        //授信档案id
        addNew.set("yem_fileid", map.get("credit_file_id"));
        // Saved with SaveServiceHelper.save, so each call persists one new line.
        SaveServiceHelper.save(new DynamicObject[]{creditInforTable});
    }

    /**
     * 获取指定合同在指定授信单位上的占用额度金额
     *
     * @param yem_tradertype
     * @param yem_tradername
     * @param yem_limit_nature
     * @param yem_quota_type
     * @param yem_creditdept
     * @param orgId
     * @param contractId
     * @return
     */
    public static BigDecimal get_superior_org_occupy_amt(String yem_tradertype, long yem_tradername, String yem_limit_nature, String yem_quota_type
            , long yem_creditdept, Long orgId, long contractId) {
        // Nets the credit amounts logged for one contract at one credit department: lines marked A
        // add and lines marked B subtract. Tables are chosen by trader, the department orgId and
        // the contract, and lines by yem_creditdept. The amounts are those set_used_amount
        // returned as used_amount, in the credit file's currency.
        BigDecimal amt = BigDecimalUtils.zero;
        QFilter qFilter = new QFilter("yem_tradertype", "=", yem_tradertype);
        qFilter.and(new QFilter("yem_tradername", "=", yem_tradername));
        qFilter.and(new QFilter("yem_department", "=", orgId));
        qFilter.and(new QFilter("yem_contractid", "=", contractId));
        DynamicObject[] yem_creditinfortable_s = BusinessDataServiceHelper.load("yem_creditinfortable",
                "id,yem_contracttype,yem_contractid", new QFilter[]{qFilter});

        if (null != yem_creditinfortable_s && yem_creditinfortable_s.length > 0) {
            for (int j = 0; j < yem_creditinfortable_s.length; j++) {
                DynamicObject yem_creditinfortable = yem_creditinfortable_s[j];
                // Each table is reloaded in full so its lines are available.
                yem_creditinfortable = BusinessDataServiceHelper.loadSingle(yem_creditinfortable.getPkValue(), yem_creditinfortable.getDynamicObjectType().getName());
                DynamicObjectCollection yem_entry_s = yem_creditinfortable.getDynamicObjectCollection("yem_entry");
                for (int i = 0; i < yem_entry_s.size(); i++) {
                    DynamicObject yem_entry = (DynamicObject) yem_entry_s.get(i);
                    DynamicObject yem_creditdept_l = yem_entry.getDynamicObject("yem_creditdept");
                    // Lines without a credit department count as department 0, so they match only
                    // when yem_creditdept is 0.
                    long yem_creditdept_l_id = yem_creditdept_l == null ? 0L : yem_creditdept_l.getLong("id");
                    if (yem_creditdept == yem_creditdept_l_id) {
                        String yem_occupyorrelease = yem_entry.getString("yem_occupyorrelease");
                        BigDecimal yem_creditamt = yem_entry.getBigDecimal("yem_creditamt");
                        // Any mark other than A or B leaves the total unchanged. Example: A 50, A
                        // 30 and B 20 net to 60.
                        if ("A".equals(yem_occupyorrelease)) {
                            amt = BigDecimalUtils.add(amt, yem_creditamt, 10);
                        } else if ("B".equals(yem_occupyorrelease)) {
                            amt = BigDecimalUtils.sub(amt, yem_creditamt, 10);
                        }
                    }
                }
            }
        }
        return amt;
    }

    /**
     * Returns three figures for a purchase contract. "creditAmt" is the net credit logged for it
     * in credit info tables; "goodAmt" is the value of goods received or stocked under it;
     * "occupyAmt" is payments applied for, less claims, plus returns. Entity and field keys are
     * passed in so the same steps serve import and domestic flows.
     */
    public static Map<String, BigDecimal> getPurEmployQuota(DynamicObject contract, String srcBillIdKey,
                                                            String deliveKey, String deliveEntryKey, String deliveAmtKey,
                                                            String inWarehouseKey, String inWarehouseEntryKey, String inWarehouseAmtKey,
                                                            String payApplyKey, String payApplyEntryKey, String payApplyAmtKey,
                                                            String claimBillKey, String claimBillEntryKey, String claimBillAmtKey) {
        Map<String, BigDecimal> map = new HashMap<>();
        //授信额度
        BigDecimal amt = BigDecimal.ZERO;
        //合同内码
        long srcBillId = contract.getLong("id");
        //合同编号
        String srcBillno = contract.getString("billno");
        //获得授信档案的额度信息
        String selectfields = DynamicObjectUtil.getSelectfields("yem_creditinfortable", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_creditinfortable", "yem_entry", false);
        DynamicObject[] creditinfortables = BusinessDataServiceHelper.load("yem_creditinfortable", selectfields, new QFilter[]{
                new QFilter("yem_contractid", "=", contract.getPkValue()),
                new QFilter("yem_contracttype", "=", contract.getDynamicObjectType().getName())
        });
        for (DynamicObject creditinfortable : creditinfortables) {
            DynamicObjectCollection entrys = creditinfortable.getDynamicObjectCollection("yem_entry");
            for (DynamicObject entry : entrys) {
                String occupyorrelease = entry.getString("yem_occupyorrelease");
                // Uses yem_totaloccupyquota, the bill_amount passed to set_used_amount, so
                // creditAmt is in the document's currency rather than the file's. Example: A 100
                // and B 40 give 60.
                amt = amt.add((occupyorrelease.equals("A")) ? entry.getBigDecimal("yem_totaloccupyquota") : (new BigDecimal(-1)).multiply(entry.getBigDecimal("yem_totaloccupyquota")));
            }
        }
        //货物所有权额度
        BigDecimal goodAmt = BigDecimal.ZERO;
        //占用额度
        BigDecimal occupyAmt = BigDecimal.ZERO;
        //现货累计发货金额
        BigDecimal fhAmt = BigDecimal.ZERO;
        //现货累计入库金额
        BigDecimal inAmt = BigDecimal.ZERO;
        //获取现货收货单
        selectfields = DynamicObjectUtil.getSelectfields(deliveKey, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, deliveKey, deliveEntryKey, false);
        // Cargo-rights receipts linked to the contract through srcBillIdKey, either audited or
        // submitted.
        DynamicObject[] deliveEntitys = BusinessDataServiceHelper.load(deliveKey, selectfields, new QFilter("yem_iscargorights", "=", true).and(
                        new QFilter(srcBillIdKey, "=", srcBillId).and(
                                new QFilter("billstatus", "=", "C")
                                        .or(new QFilter("billstatus", "=", "B"))))
                .toArray());
        for (DynamicObject deliveEntity : deliveEntitys) {
            DynamicObjectCollection billentrys = deliveEntity.getDynamicObjectCollection(deliveEntryKey);
            for (DynamicObject billentry : billentrys) {
                fhAmt = fhAmt.add(billentry.getBigDecimal(deliveAmtKey));
            }
        }
        //找到现货收货单下游的入库单
        HashSet<Long> idSet = new HashSet<>();
        if (deliveEntitys.length > 0) {
            Long[] billIds = new Long[deliveEntitys.length];
            for (int i = 0; i < deliveEntitys.length; i++) {
                billIds[i] = deliveEntitys[i].getLong("id");
            }
            // Finds documents created downstream of those receipts and keeps the ids of the
            // inbound entity, so inbound bills made from these receipts are kept apart from other
            // inbound.
            Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills(deliveKey, billIds);
            HashSet<Long> idSet1 = findTargetBills.get(inWarehouseKey);
            if (idSet1 != null) {
                idSet.addAll(idSet1);
            }
        }
        //获取入库单
        selectfields = DynamicObjectUtil.getSelectfields(inWarehouseKey, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, inWarehouseKey, inWarehouseEntryKey, false);
        // Inbound bills linked to the contract that are audited, submitted, or have a
        // negative-quantity line.
        DynamicObject[] inWarehouses = BusinessDataServiceHelper.load(inWarehouseKey, selectfields,
                new QFilter(srcBillIdKey, "=", srcBillId)
                        .and(new QFilter("billstatus", "=", "C")
                                .or(new QFilter("billstatus", "=", "B"))
                                .or(new QFilter("billentry.qty", "<", BigDecimal.ZERO))).toArray());
        for (DynamicObject inWarehouse : inWarehouses) {
            DynamicObjectCollection billentrys = inWarehouse.getDynamicObjectCollection(inWarehouseEntryKey);
            for (DynamicObject billentry : billentrys) {
                // Inbound lines from tracked receipts go to inAmt; all other inbound lines count
                // toward goods directly.
                if (idSet.contains(inWarehouse.getLong("id"))) {
                    inAmt = inAmt.add(billentry.getBigDecimal(inWarehouseAmtKey));
                } else {
                    goodAmt = goodAmt.add(billentry.getBigDecimal(inWarehouseAmtKey));
                }

            }
        }
        // Adds the larger of received and stocked-from-receipts. Example: receipts 500, inbound
        // from them 300, other inbound 100, so goods are 100 + 500 = 600.
        goodAmt = goodAmt.add(fhAmt.compareTo(inAmt) >= 0 ? fhAmt : inAmt);
        //占用额度单付款申请单
        selectfields = DynamicObjectUtil.getSelectfields(payApplyKey, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, payApplyKey, payApplyEntryKey, false);
        // Audited payment applications whose line points at this contract.
        DynamicObject[] payApplys = BusinessDataServiceHelper.load(payApplyKey, selectfields, new QFilter("entry.e_corebillid", "=", srcBillId).and(
                new QFilter("billstatus", "=", "C")).toArray());
        DynamicObject yem_supplier = contract.getDynamicObject("yem_supplier");
        long yem_supplierid = yem_supplier == null ? 0L : yem_supplier.getLong("id");
        for (DynamicObject payApply : payApplys) {
            DynamicObjectCollection billentrys = payApply.getDynamicObjectCollection(payApplyEntryKey);
            for (DynamicObject billentry : billentrys) {
                long coreBillId = billentry.getLong("e_corebillid");
                DynamicObject e_asstact = billentry.getDynamicObject("e_asstact");
                long e_asstactid = e_asstact == null ? 0L : e_asstact.getLong("id");
                // Only lines for the contract's own supplier count; a contract without a supplier
                // matches lines without a counterparty, since both sides are 0.
                if (srcBillId == coreBillId && yem_supplierid == e_asstactid) {
                    occupyAmt = occupyAmt.add(billentry.getBigDecimal(payApplyAmtKey));
                }
            }
        }
        //认领单扣减占用额度
        selectfields = DynamicObjectUtil.getSelectfields(claimBillKey, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, claimBillKey, claimBillEntryKey, false);
        // Claim bills, audited or submitted, whose line names this contract by number and entity
        // type; each matching line reduces occupyAmt.
        DynamicObject[] claimBills = BusinessDataServiceHelper.load(claimBillKey, selectfields, new QFilter("entryentity.e_corebillno", "=", srcBillno)
                .and(new QFilter("entryentity.e_corebilltype", "=", contract.getDynamicObjectType().getName()))
                .and(new QFilter("billstatus", "=", "B").or(new QFilter("billstatus", "=", "C"))).toArray());
        for (DynamicObject claimBill : claimBills) {
            DynamicObjectCollection billentrys = claimBill.getDynamicObjectCollection(claimBillEntryKey);
            for (DynamicObject billentry : billentrys) {
                String coreBillNo = billentry.getString("e_corebillno");
                if (coreBillNo.equals(srcBillno)) {
                    occupyAmt = occupyAmt.subtract(billentry.getBigDecimal(claimBillAmtKey));
                }
            }
        }
        //退货单
        selectfields = DynamicObjectUtil.getSelectfields("yem_wms_salesreturn", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_wms_salesreturn", "yem_materialentry", false);
        // Returns with return nature A against this contract add their tax-included amount to
        // occupyAmt.
        DynamicObject[] yem_wms_salesreturns = BusinessDataServiceHelper.load("yem_wms_salesreturn", selectfields, new QFilter("yem_materialentry.yem_cobillid", "=", srcBillId)
                .and(new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "B"))
                        .and(new QFilter("yem_returnnature", "=", "A"))).toArray());
        for (DynamicObject yem_wms_salesreturn : yem_wms_salesreturns) {
            DynamicObjectCollection billentrys = yem_wms_salesreturn.getDynamicObjectCollection("yem_materialentry");
            for (DynamicObject billentry : billentrys) {
                long coreBillId = billentry.getLong("yem_cobillid");
                if (srcBillId == coreBillId) {
                    occupyAmt = occupyAmt.add(billentry.getBigDecimal("yem_amountandtax"));
                }
            }
        }
        //转释放
        selectfields = DynamicObjectUtil.getSelectfields("yem_business_adjust", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_business_adjust", "yem_business_adjust_d", false);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billstatus", "=", "C"));
        // Audited adjustment bills whose line batch belongs to this contract's number.
        qFilters.add(new QFilter("yem_business_adjust_d.yem_batchnums.yem_contract", "=", contract.getString("billno")));
        DynamicObject[] business_adjust = BusinessDataServiceHelper.load(
                "yem_business_adjust", selectfields, qFilters.toArray(new QFilter[0]));
        BigDecimal outamt = BigDecimal.ZERO;
        BigDecimal inout = BigDecimal.ZERO;
        for (DynamicObject adjust : business_adjust) {
            String yem_adjusttype_b1 = adjust.getString("yem_adjusttype_b1");
            DynamicObjectCollection yem_business_adjust_d = adjust.getDynamicObjectCollection("yem_business_adjust_d");
            for (DynamicObject business_adjust_d : yem_business_adjust_d) {
                DynamicObject yem_batchnumout = business_adjust_d.getDynamicObject("yem_batchnums");
                if (yem_batchnumout != null) {
                    // The batch is reloaded from cache to read its contract number, which is
                    // compared again on each line.
                    yem_batchnumout = BusinessDataServiceHelper.loadSingleFromCache(yem_batchnumout.getLong("id"), yem_batchnumout.getDataEntityType().getName());
                    if (contract.getString("billno").equals(yem_batchnumout.getString("yem_contract"))) {
                        String yem_adjusttype1 = business_adjust_d.getString("yem_adjusttype1");
                        // A header type of 2 or 4 with line type A counts as moving out; a header
                        // type of 2 or 3 with line type B counts as moving in.
                        Boolean outtype = Arrays.asList(new String[]{"2", "4"}).contains(yem_adjusttype_b1) && "A".equals(yem_adjusttype1);
                        Boolean intype = Arrays.asList(new String[]{"2", "3"}).contains(yem_adjusttype_b1) && "B".equals(yem_adjusttype1);
                        if (outtype) {
                            outamt = outamt.add(business_adjust_d.getBigDecimal("yem_amount"));
                        } else if (intype) {
                            inout = inout.add(business_adjust_d.getBigDecimal("yem_amount"));
                        }
                    }
                }
            }
        }
        // A positive net inflow adds to occupyAmt; otherwise goodAmt grows by the net outflow.
        // Example: in 100, out 300, net -200, so goodAmt rises by 200.
        BigDecimal adjustamt = inout.subtract(outamt);
        //入加出减
        if (adjustamt.compareTo(BigDecimal.ZERO) > 0) {
            occupyAmt = occupyAmt.add(adjustamt);
        } else {
            goodAmt = goodAmt.subtract(adjustamt);
        }
        map.put("creditAmt", amt);
        map.put("goodAmt", goodAmt);
        map.put("occupyAmt", occupyAmt);
        return map;
    }

    //销售额度判断
    public static Map<String, BigDecimal> getSaleEmployQuota(DynamicObject contract, long devId
            , String srcBillIdKey
            , String deliveKey, String deliveEntryKey, String deliveAmtKey
            , String payApplyKey, String payApplyEntryKey, String payApplyAmtKey
            , String claimBillKey, String claimBillEntryKey, String claimBillAmtKey
            , DynamicObject data) {
        // Returns the same three figures as getPurEmployQuota for a sales contract: net credit
        // logged, goods-side releases, and occupation from deliveries and payment applications.
        // devId names a delivery to value at its full line amounts even when finished, and data
        // decides whether the retention step in ladingBill applies.
        Map<String, BigDecimal> map = new HashMap<>();
        //授信额度
        BigDecimal amt = BigDecimal.ZERO;
        //合同内码
        long srcBillId = contract.getLong("id");
        //合同编号
        String srcBillno = contract.getString("billno");
        //获得授信档案的额度信息
        String selectfields = DynamicObjectUtil.getSelectfields("yem_creditinfortable", false);
        // Same netting of occupy and release lines as in getPurEmployQuota, giving creditAmt in
        // document currency.
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_creditinfortable", "yem_entry", false);
        DynamicObject[] creditinfortables = BusinessDataServiceHelper.load("yem_creditinfortable", selectfields, new QFilter[]{
                new QFilter("yem_contractid", "=", contract.getPkValue()),
                new QFilter("yem_contracttype", "=", contract.getDynamicObjectType().getName())
        });
        for (DynamicObject creditinfortable : creditinfortables) {
            DynamicObjectCollection entrys = creditinfortable.getDynamicObjectCollection("yem_entry");
            for (DynamicObject entry : entrys) {
                String occupyorrelease = entry.getString("yem_occupyorrelease");
                amt = amt.add((occupyorrelease.equals("A")) ? entry.getBigDecimal("yem_totaloccupyquota") : (new BigDecimal(-1)).multiply(entry.getBigDecimal("yem_totaloccupyquota")));
            }
        }

        //货物所有权额度
        BigDecimal goodAmt = BigDecimal.ZERO;
        //占用额度
        BigDecimal occupyAmt = BigDecimal.ZERO;
        //获取销售发货单
        selectfields = DynamicObjectUtil.getSelectfields(deliveKey, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, deliveKey, deliveEntryKey, false);
        // Deliveries linked to the contract, audited or submitted, with yem_property false.
        DynamicObject[] deliveEntitys = BusinessDataServiceHelper.load(deliveKey, selectfields,
                new QFilter(srcBillIdKey, "=", srcBillId)
                        .and(new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "B")))
                        .and(new QFilter("yem_property", "=", false)).toArray());
        for (DynamicObject deliveEntity : deliveEntitys) {
            DynamicObjectCollection billentrys = deliveEntity.getDynamicObjectCollection(deliveEntryKey);
            for (DynamicObject billentry : billentrys) {
                boolean yem_outstockend = billentry.getBoolean("yem_outstockend");
                // A finished line on any delivery other than devId counts at outbound quantity
                // times price; every other line, including those of devId, counts at its full
                // amount. Example: a finished line with 8 decided at price 100 counts 800 instead
                // of its line amount.
                if (yem_outstockend && deliveEntity.getLong("id") != devId) {
                    // Storage transfers use decided quantity and price; other delivery entities
                    // use outbound quantity and tax-included price.
                    if ("yem_es_storagetrans".equals(deliveKey)) {
                        occupyAmt = occupyAmt.add(BigDecimalUtils.multiply(billentry.getBigDecimal("yem_decisionqty"), billentry.getBigDecimal("yem_price"), 10));
                    } else {
                        occupyAmt = occupyAmt.add(BigDecimalUtils.multiply(billentry.getBigDecimal("yem_outboundquantity"), billentry.getBigDecimal("priceandtax"), 10));
                    }
                } else {
                    occupyAmt = occupyAmt.add(billentry.getBigDecimal(deliveAmtKey));
                }
            }
        }
        DynamicObject yem_customer = contract.getDynamicObject("yem_customer");
        long yem_customerid = yem_customer == null ? 0L : yem_customer.getLong("id");
        //付款申请单
        selectfields = DynamicObjectUtil.getSelectfields(payApplyKey, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, payApplyKey, payApplyEntryKey, false);
        // Audited payment applications for this contract and its customer add to occupation.
        DynamicObject[] payApplys = BusinessDataServiceHelper.load(payApplyKey, selectfields, new QFilter("entry.e_corebillid", "=", srcBillId).and(
                new QFilter("billstatus", "=", "C")).toArray());
        for (DynamicObject payApply : payApplys) {
            DynamicObjectCollection billentrys = payApply.getDynamicObjectCollection(payApplyEntryKey);
            for (DynamicObject billentry : billentrys) {
                long coreBillId = billentry.getLong("e_corebillid");
                DynamicObject e_asstact = billentry.getDynamicObject("e_asstact");
                long e_asstactid = e_asstact == null ? 0L : e_asstact.getLong("id");
                if (srcBillId == coreBillId && yem_customerid == e_asstactid) {
                    occupyAmt = occupyAmt.add(billentry.getBigDecimal(payApplyAmtKey));
                }
            }
        }
        //认领单释放额度
        selectfields = DynamicObjectUtil.getSelectfields(claimBillKey, false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, claimBillKey, claimBillEntryKey, false);
        // Claims for this contract add to goodAmt, except those with the one excluded settle type
        // number.
        DynamicObject[] claimBills = BusinessDataServiceHelper.load(claimBillKey, selectfields, new QFilter("entryentity.e_corebillno", "=", srcBillno)
                .and(new QFilter("entryentity.e_corebilltype", "=", contract.getDynamicObjectType().getName()))
                .and(new QFilter("billstatus", "=", "B").or(new QFilter("billstatus", "=", "C")))
                .and(new QFilter("yem_settletype.number", "!=", "JSFS08")).toArray());
        for (DynamicObject claimBill : claimBills) {
            DynamicObjectCollection billentrys = claimBill.getDynamicObjectCollection(claimBillEntryKey);
            for (DynamicObject billentry : billentrys) {
                String coreBillNo = billentry.getString("e_corebillno");
                if (coreBillNo.equals(srcBillno)) {
                    goodAmt = goodAmt.add(billentry.getBigDecimal(claimBillAmtKey));
                }
            }
        }
        //信用证收款释放额度
        selectfields = DynamicObjectUtil.getSelectfields("yem_es_expcreditletter", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_es_expcreditletter", "yem_contractinfor", false);
        // Audited letters of credit sourced from this contract add their received amount to
        // goodAmt.
        DynamicObject[] letters = BusinessDataServiceHelper.load("yem_es_expcreditletter", selectfields,
                new QFilter("yem_contractinfor.yem_srcbillid", "=", srcBillId).and(
                                new QFilter("yem_sourcebillkey", "=", contract.getDynamicObjectType().getName()))
                        .and(new QFilter("billstatus", "=", "C")).toArray());
        for (DynamicObject bill : letters) {
            DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("yem_contractinfor");
            for (DynamicObject billentry : billentrys) {
                long yem_srcbillid = billentry.getLong("yem_srcbillid");
                if (yem_srcbillid == srcBillId) {
                    goodAmt = goodAmt.add(billentry.getBigDecimal("yem_amountreceive"));
                }
            }
        }

        //业务调整单释放额度
        QFilter filter_adjust = new QFilter("billstatus", "=", "C");
        filter_adjust.and(new QFilter("yem_isallowaudit", "=", true));
        filter_adjust.and(new QFilter("yem_business_adjust_d.yem_contract", "=", contract.getDynamicObjectType().getName()));
        filter_adjust.and(new QFilter("yem_business_adjust_d.yem_contractid", "=", contract == null ? 0L : contract.getPkValue()));
        selectfields = DynamicObjectUtil.getSelectfields("yem_business_adjustbatch", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_business_adjustbatch", "yem_business_adjust_d", false);
        DynamicObject[] yem_business_adjust = BusinessDataServiceHelper.load("yem_business_adjustbatch", selectfields, filter_adjust.toArray());
        for (DynamicObject claimBill : yem_business_adjust) {
            DynamicObjectCollection billentrys = claimBill.getDynamicObjectCollection("yem_business_adjust_d");
            for (DynamicObject billentry : billentrys) {
                if ("B".equals(billentry.getString("yem_adjusttype1"))) {
                    goodAmt = goodAmt.add(billentry.getBigDecimal("yem_amount"));
                }
            }
        }
        //退货单释放额度
        selectfields = DynamicObjectUtil.getSelectfields("yem_wms_salesreturn", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_wms_salesreturn", "yem_materialentry", false);
        DynamicObject[] yem_wms_salesreturns = BusinessDataServiceHelper.load("yem_wms_salesreturn", selectfields, new QFilter("yem_materialentry.yem_cobillid", "=", srcBillId)
                .and(new QFilter("billstatus", "=", "C").or(new QFilter("billstatus", "=", "B"))
                        .and(new QFilter("yem_returnnature", "=", "A"))).toArray());
        for (DynamicObject yem_wms_salesreturn : yem_wms_salesreturns) {
            DynamicObjectCollection billentrys = yem_wms_salesreturn.getDynamicObjectCollection("yem_materialentry");
            for (DynamicObject billentry : billentrys) {
                long coreBillId = billentry.getLong("yem_cobillid");
                if (srcBillId == coreBillId) {
                    goodAmt = goodAmt.add(billentry.getBigDecimal("yem_amountandtax"));
                }
            }
        }
        //转释放
        selectfields = DynamicObjectUtil.getSelectfields("yem_business_adjust", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_business_adjust", "yem_business_adjust_d", false);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billstatus", "=", "C"));
        // Unlike the purchase side, the batch path here is yem_batchnumout.
        qFilters.add(new QFilter("yem_business_adjust_d.yem_batchnumout.yem_contract", "=", contract.getString("billno")));
        DynamicObject[] business_adjust = BusinessDataServiceHelper.load(
                "yem_business_adjust", selectfields, qFilters.toArray(new QFilter[0]));
        BigDecimal outamt = BigDecimal.ZERO;
        BigDecimal inout = BigDecimal.ZERO;
        for (DynamicObject adjust : business_adjust) {
            String yem_adjusttype_b1 = adjust.getString("yem_adjusttype_b1");
            DynamicObjectCollection yem_business_adjust_d = adjust.getDynamicObjectCollection("yem_business_adjust_d");
            for (DynamicObject business_adjust_d : yem_business_adjust_d) {
                DynamicObject yem_batchnumout = business_adjust_d.getDynamicObject("yem_batchnumout");
                if (yem_batchnumout != null) {
                    yem_batchnumout = BusinessDataServiceHelper.loadSingleFromCache(yem_batchnumout.getLong("id"), yem_batchnumout.getDataEntityType().getName());
                    if (contract.getString("billno").equals(yem_batchnumout.getString("yem_contract"))) {
                        String yem_adjusttype1 = business_adjust_d.getString("yem_adjusttype1");
                        // Sales codes differ from purchase ones: header type 1 or 3 with line type
                        // A is out, and 1 or 4 with B is in.
                        Boolean outtype = Arrays.asList(new String[]{"1", "3"}).contains(yem_adjusttype_b1) && "A".equals(yem_adjusttype1);
                        Boolean intype = Arrays.asList(new String[]{"1", "4"}).contains(yem_adjusttype_b1) && "B".equals(yem_adjusttype1);
                        if (outtype) {
                            outamt = outamt.add(business_adjust_d.getBigDecimal("yem_amount"));
                        } else if (intype) {
                            inout = inout.add(business_adjust_d.getBigDecimal("yem_amount"));
                        }
                    }
                }
            }
        }
        // Mirror of the purchase rule: a positive net inflow adds to goodAmt, otherwise occupyAmt
        // grows by the net outflow.
        BigDecimal adjustamt = inout.subtract(outamt);
        //入加出减
        if (adjustamt.compareTo(BigDecimal.ZERO) > 0) {
            goodAmt = goodAmt.add(adjustamt);
        } else {
            occupyAmt = occupyAmt.subtract(adjustamt);
        }
        //判断是不是提货单
        goodAmt = ladingBill(data, contract, goodAmt, srcBillIdKey, deliveEntryKey, deliveAmtKey);
        map.put("creditAmt", amt);
        map.put("goodAmt", goodAmt);
        map.put("occupyAmt", occupyAmt);
        return map;
    }

    //判断合同回款明细与收货单明细的差额，用于计算质保金转占用
    public static BigDecimal ladingBill(DynamicObject data, DynamicObject contract, BigDecimal goodAmt
            , String srcBillIdKey, String deliveEntryKey, String deliveAmtKey) {
        // Adjusts goodAmt for a retention amount when data is one of four delivery entities and
        // the retention, taken as BusinessAmountUtil.getEarnestMoneyPut less getReturnedSale, is
        // positive. How much is taken off depends on yem_dktype_bond and on how much has been
        // delivered so far. Other document types return goodAmt unchanged.
        String name = data.getDataEntityType().getName();
        List<String> billKeys = Arrays.asList(new String[]{"yem_es_storagetrans", "sm_delivernotice",
                "yem_es_storagetrans_inh", "yem_sm_delivernotice_inh"});
        if (billKeys.contains(name)) {
            String contractName = contract.getDataEntityType().getName();
            String billno = contract.getString("billno");
            BigDecimal bondamt = BusinessAmountUtil.getEarnestMoneyPut(contractName, billno);
            BigDecimal returnedamt = BusinessAmountUtil.getReturnedSale(contractName, billno, true);
            bondamt = bondamt.subtract(returnedamt);
            if (bondamt.compareTo(BigDecimal.ZERO) > 0) {
                NewVersionHelper helper = new NewVersionHelper(name);
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("billstatus", "=", "C"));
                qFilters.add(new QFilter(srcBillIdKey, "=", contract.getLong("id")));
                qFilters.add(new QFilter("yem_property", "=", false));
                // When the helper reports a changed version, earlier deliveries are read from its
                // required key entity and the one whose id is data's yem_masterid is left out;
                // otherwise data's own id is left out.
                if (helper.isChanged()) {
                    name = helper.getRequireKey();
                    qFilters.add(new QFilter("id", "!=", data.getLong("yem_masterid")));
                } else {
                    qFilters.add(new QFilter("id", "!=", data.getLong("id")));
                }
                BigDecimal ratio = BigDecimal.ZERO;
                BigDecimal contractamt = BigDecimal.ZERO;
                // Sales contracts take the ratio as the sum of percentage/100 over payment plan
                // rows flagged yem_whether, and the amount from yem_amount; other contracts use
                // yem_isprepaydecima over BigDecimalUtils.one_handred and totalallamount. Example:
                // flagged plan rows of 10 and 5 give 0.15.
                if ("yem_es_salecontract".equals(contractName)) {
                    //还款计划
                    DynamicObjectCollection yem_orderpayentry = contract.getDynamicObjectCollection("yem_paymentplan");
                    for (DynamicObject orderpayentry : yem_orderpayentry) {
                        if (orderpayentry.getBoolean("yem_whether")) {
                            ratio = ratio.add(orderpayentry.getBigDecimal("yem_percentage").divide(new BigDecimal("100")));
                        }
                    }
                    contractamt = contract.getBigDecimal("yem_amount");
                } else {
                    BigDecimal bondRatio = contract.getBigDecimal("yem_isprepaydecima");
                    if (bondRatio.compareTo(BigDecimal.ZERO) > 0) {
                        ratio = bondRatio.divide(BigDecimalUtils.one_handred);
                    }
                    contractamt = contract.getBigDecimal("totalallamount");
                }
                DynamicObject[] bills = BusinessDataServiceHelper.load(name, "id", qFilters.toArray(new QFilter[0]));
                BigDecimal amt = BigDecimal.ZERO;
                BigDecimal bondAmt = BigDecimal.ZERO;
                // For each earlier delivery in load order, the retention share is bondamt less
                // ratio times the contract amount still undelivered after it, and these shares
                // accumulate in bondAmt. Example: bondamt 50, contract 1000, ratio 0.1, first
                // delivery 400: 50 - 600 × 0.1 = -10.
                for (DynamicObject bill : bills) {
                    bill = BusinessDataServiceHelper.loadSingleFromCache(bill.getLong("id"), name);
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection(deliveEntryKey);
                    BigDecimal thisamt = BigDecimal.ZERO;
                    for (DynamicObject row : rows) {
                        thisamt = thisamt.add(row.getBigDecimal(deliveAmtKey));
                    }
                    BigDecimal bondthisamt = bondamt.subtract(bondAmt);
                    BigDecimal bondamtthis = contractamt.subtract(amt).subtract(thisamt);
                    bondamtthis = bondamtthis.multiply(ratio);
                    bondthisamt = bondamt.subtract(bondamtthis);
                    amt = amt.add(thisamt);
                    bondAmt = bondAmt.add(bondthisamt);
                }
                // The current document's lines are added last, and the same formula runs once more
                // on the amount left after it.
                DynamicObjectCollection rows = data.getDynamicObjectCollection(deliveEntryKey);
                for (DynamicObject row : rows) {
                    amt = amt.add(row.getBigDecimal(deliveAmtKey));
                }
                BigDecimal bondthisamt = bondamt.subtract(bondAmt);
                BigDecimal bondamtthis = contractamt.subtract(amt);
                bondamtthis = bondamtthis.multiply(ratio);
                bondthisamt = bondamt.subtract(bondamtthis);
                bondAmt = bondAmt.add(bondthisamt);
                Boolean result = false;
                String filed = "totalallamount";
                BigDecimal contractbondamt = BigDecimal.ZERO;
                // name may have been switched to the helper's required key above, and it decides
                // the fields: for storage transfers the contract amount is yem_amount and the
                // retention comes from its flagged plan percentages; otherwise totalallamount and
                // yem_isprepayamt are used.
                if ("yem_es_storagetrans".equals(name)) {
                    filed = "yem_amount";
                    //还款计划
                    DynamicObjectCollection yem_orderpayentry = contract.getDynamicObjectCollection("yem_paymentplan");
                    for (DynamicObject orderpayentry : yem_orderpayentry) {
                        if (orderpayentry.getBoolean("yem_whether")) {
                            contractbondamt = contractbondamt.add(contract.getBigDecimal(filed).multiply(orderpayentry.getBigDecimal("yem_percentage")).divide(new BigDecimal("100")));
                        }
                    }
                } else {
                    contractbondamt = contract.getBigDecimal("yem_isprepayamt");
                }
                // result is true once delivered value reaches the contract amount less its
                // retention. Example: contract 1000, retention 100, delivered 900 sets it.
                BigDecimal contractLess = contract.getBigDecimal(filed).subtract(contractbondamt);
                if (amt.subtract(contractLess).compareTo(BigDecimal.ZERO) >= 0) {
                    result = true;
                }
                String yem_dktype_bond = contract.getString("yem_dktype_bond");
                // yem_dktype_bond must be set. B deducts the whole retention until result is
                // reached; A always deducts it and adds back the accumulated share; any other
                // value leaves goodAmt unchanged.
                if (yem_dktype_bond.equals("B")) {
                    //未达到合同金额时扣减质保金
                    if (!result) {
                        goodAmt = goodAmt.subtract(bondamt);
                    }
                }
                //扣减质保金，加回按比例计算的质保金
                else if (yem_dktype_bond.equals("A")) {
                    goodAmt = goodAmt.subtract(bondamt);
                    goodAmt = goodAmt.add(bondAmt);
                }
            }
        }
        return goodAmt;
    }

    /**
     * 订单、合同审核时带占用
     *
     * @param contract 销售合同/采购合同
     * @param amt      成交金额
     * @param flag     true进口 false国内
     * @param purOrSale true采购 false销售
     * @param validator true提交 false审核
     * @param data      单据数据
     * @return
     */
    public static BigDecimal wmOrNmOccupy(DynamicObject contract, BigDecimal amt, Boolean flag, Boolean purOrSale, Boolean validator, DynamicObject data) {
        // Defaults devId to 0 and vbill to false.
        return wmOrNmOccupy(contract, amt, flag, purOrSale, validator, 0L, data);
    }

    /**
     * 订单、合同审核时带占用
     *
     * @param contract 销售合同/采购合同
     * @param amt      成交金额
     * @param flag     true进口 false国内
     * @param purOrSale true采购 false销售
     * @param validator true提交 false审核
     * @param devId    销售发货单自身内码，计算时排除
     * @param data     单据数据
     * @return
     */
    public static BigDecimal wmOrNmOccupy(DynamicObject contract, BigDecimal amt,
                                          Boolean flag, Boolean purOrSale, Boolean validator, long devId,
                                          DynamicObject data) {
        // Defaults vbill to false.
        return wmOrNmOccupy(contract, amt, flag, purOrSale, validator, Boolean.FALSE, devId, data);
    }

    /**
     * 订单、合同审核时带占用
     *
     * @param contract 销售合同/采购合同
     * @param amt      成交金额
     * @param flag     true进口 false国内
     * @param purOrSale true采购 false销售
     * @param validator true提交 false审核
     * @param vbill    true指订单
     * @param data     单据数据
     * @return
     */
    public static BigDecimal wmOrNmOccupy(DynamicObject contract, BigDecimal amt, Boolean flag, Boolean purOrSale, Boolean validator, Boolean vbill,
                                          DynamicObject data) {
        // Defaults devId to 0.
        return wmOrNmOccupy(contract, amt, flag, purOrSale, validator, vbill, 0L, data);
    }

    /**
     * 订单、合同审核时带占用
     *
     * @param contract 销售合同/采购合同
     * @param amt      成交金额
     * @param flag     true进口 false国内
     * @param purOrSale true采购 false销售
     * @param validator true提交 false审核
     * @param vbill    true指订单
     * @param devId    销售发货单自身内码，计算时排除
     * @param data     单据数据
     * @return
     */
    public static BigDecimal wmOrNmOccupy(DynamicObject contract, BigDecimal amt
            , Boolean flag, Boolean purOrSale, Boolean validator, Boolean vbill, long devId, DynamicObject data) {
        // Picks purchase or sales quota figures with import or domestic entity keys, then returns
        // how much of amt still needs new credit: occupation net of goods, minus the credit
        // already logged. Sales orders (vbill true, purOrSale false) return a signed figure
        // instead.
        Map<String, BigDecimal> purEmployQuota = null;
        if (purOrSale) {
            if (flag) {
                purEmployQuota = getPurEmployQuota(contract,
                        "yem_materialentry.yem_cobillid", "yem_is_arrivaldetailbill", "yem_materialentry", "yem_amt",
                        "yem_is_importarrival", "yem_materialentry", "yem_amt",
                        "ap_payapply", "entry", "e_appseleamount",
                        "cas_claimbill", "entryentity", "e_receivableamt"
                );
            } else {
                purEmployQuota = getPurEmployQuota(contract,
                        "billentry.mainbillid", "im_purreceivebill", "billentry", "amountandtax",
                        "im_purinbill", "billentry", "amountandtax",
                        "ap_payapply", "entry", "e_appseleamount",
                        "cas_claimbill", "entryentity", "e_receivableamt"
                );
            }
        } else {
            if (flag) {
                purEmployQuota = getSaleEmployQuota(contract, devId,
                        "yem_materialentry.yem_cobillid",
                        "yem_es_storagetrans", "yem_materialentry", "yem_amt",
                        "ap_payapply", "entry", "e_appseleamount",
                        "cas_claimbill", "entryentity", "e_receivableamt"
                        , data);
            } else {
                purEmployQuota = getSaleEmployQuota(contract, devId,
                        "billentry.mainbillid",
                        "sm_delivernotice", "billentry", "amountandtax",
                        "ap_payapply", "entry", "e_appseleamount",
                        "cas_claimbill", "entryentity", "e_receivableamt"
                        , data);
            }
        }
        BigDecimal creditAmt = purEmployQuota.get("creditAmt");
        //货物所有权额度
        BigDecimal goodAmt = purEmployQuota.get("goodAmt");
        //占用额度
        BigDecimal occupyAmt = purEmployQuota.get("occupyAmt");
        // When validator is true, amt is taken off goods so the document being checked counts as
        // occupation.
        if (validator) {
            goodAmt = goodAmt.subtract(amt);
        }
        // Net exposure is occupation less goods.
        occupyAmt = occupyAmt.subtract(goodAmt);
        // For a sales order amt is added and the difference from logged credit is returned as it
        // is, positive or negative, while a negative exposure returns minus the logged credit.
        // Example with credit 100: exposure 150 returns 50, 80 returns -20, and -10 returns -100.
        if (vbill && !purOrSale) {
            occupyAmt = occupyAmt.add(amt);
            if (occupyAmt.compareTo(creditAmt) >= 0) {
                return occupyAmt.subtract(creditAmt);
            } else if (occupyAmt.compareTo(BigDecimal.ZERO) >= 0) {
                return occupyAmt.subtract(creditAmt);
            } else {
                return creditAmt.negate();
            }
        }
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so exposure is rounded half up to four
        // places before the comparison.
        occupyAmt = occupyAmt.setScale(4, 4);
        // Only exposure beyond logged credit is returned. Example: credit 100 and exposure
        // 150.00004, rounded to 150.0000, return 50; exposure 90 returns 0.
        if (creditAmt.compareTo(occupyAmt) < 0) {
            amt = occupyAmt.subtract(creditAmt);
        } else {
            amt = BigDecimal.ZERO;
        }
        return amt;
    }


    /**
     * 订单、合同时释放
     *
     * @param contract 销售合同/采购合同
     * @param amt      成交金额
     * @param flag     true进口 false国内
     * @param purOrSale true采购 false销售
     * @param validator true提交 false审核
     * @param data      单据数据
     * @return
     */
    public static BigDecimal wmOrNmRelease(DynamicObject contract, BigDecimal amt, Boolean flag, Boolean purOrSale, Boolean validator,
                                           DynamicObject data) {
        // Defaults vbill to false.
        return wmOrNmRelease(contract, amt, flag, purOrSale, validator, Boolean.FALSE, data);
    }

    /**
     * 订单、合同时释放
     *
     * @param contract 销售合同/采购合同
     * @param amt      成交金额
     * @param flag     true进口 false国内
     * @param purOrSale true采购 false销售
     * @param validator true提交 false审核
     * @param vbill    true指订单
     * @param data     单据数据
     * @return
     */
    public static BigDecimal wmOrNmRelease(DynamicObject contract, BigDecimal amt, Boolean flag, Boolean purOrSale, Boolean validator, Boolean vbill
            , DynamicObject data) {
        // Same selection of figures as wmOrNmOccupy, with devId fixed at 0 for sales.
        Map<String, BigDecimal> purEmployQuota = null;
        if (purOrSale) {
            if (flag) {
                purEmployQuota = getPurEmployQuota(contract,
                        "yem_materialentry.yem_cobillid", "yem_is_arrivaldetailbill", "yem_materialentry", "yem_amt",
                        "yem_is_importarrival", "yem_materialentry", "yem_amt",
                        "ap_payapply", "entry", "e_appseleamount",
                        "cas_claimbill", "entryentity", "e_receivableamt"
                );
            } else {
                purEmployQuota = getPurEmployQuota(contract,
                        "billentry.mainbillid", "im_purreceivebill", "billentry", "amountandtax",
                        "im_purinbill", "billentry", "amountandtax",
                        "ap_payapply", "entry", "e_appseleamount",
                        "cas_claimbill", "entryentity", "e_receivableamt"
                );
            }
        } else {
            if (flag) {
                purEmployQuota = getSaleEmployQuota(contract, 0L,
                        "yem_materialentry.yem_cobillid",
                        "yem_es_storagetrans", "yem_materialentry", "yem_amt",
                        "ap_payapply", "entry", "e_appseleamount",
                        "cas_claimbill", "entryentity", "e_receivableamt", data);
            } else {
                purEmployQuota = getSaleEmployQuota(contract, 0L,
                        "billentry.mainbillid",
                        "sm_delivernotice", "billentry", "amountandtax",
                        "ap_payapply", "entry", "e_appseleamount",
                        "cas_claimbill", "entryentity", "e_receivableamt", data);
            }
        }
        BigDecimal creditAmt = purEmployQuota.get("creditAmt");
        //货物所有权额度
        BigDecimal goodAmt = purEmployQuota.get("goodAmt");
        //占用额度
        BigDecimal occupyAmt = purEmployQuota.get("occupyAmt");
        // When validator is true, amt is added to goods, the opposite of wmOrNmOccupy, so the
        // document counts as releasing.
        if (validator) {
            goodAmt = goodAmt.add(amt);
        }
        occupyAmt = occupyAmt.subtract(goodAmt);
        // With validator and vbill both true, the exposure above logged credit is returned, or 0
        // when within it.
        if (validator && vbill) {
            if (occupyAmt.compareTo(creditAmt) > 0) {
                return occupyAmt.subtract(creditAmt);
            } else {
                return BigDecimal.ZERO;
            }
        } else if (vbill) {
            // With vbill true and validator false, exposure above credit returns that excess
            // negated; otherwise the method falls through to the common rule.
            if (occupyAmt.compareTo(creditAmt) > 0) {
                return occupyAmt.subtract(creditAmt).negate();
            }
        }
        // Returns logged credit not covered by positive exposure. Example with credit 100:
        // exposure 30 gives 70, exposure -20 counts as 0 and gives 100, and exposure 120 gives 0.
        if (creditAmt.compareTo(occupyAmt) > 0) {
            amt = creditAmt.subtract(occupyAmt.compareTo(BigDecimal.ZERO) > 0 ? occupyAmt : BigDecimal.ZERO);
        } else {
            amt = BigDecimal.ZERO;
        }
        return amt;
    }

    /**
     * 控制调查单位来判断是否开启
     */
    public static Boolean testOrg(String orgNumber) {
        // Returns true when credit control is disabled for orgNumber, and false when it is
        // enabled.
        return getCreditGorbidden(orgNumber);
    }


    /**
     * Reads two switches from the app parameters: yem_forbidden, defaulting to true, and
     * yem_forbidden_org, defaulting to the yem_forbidden value. Control is on (false) only when
     * yem_forbidden is false and either yem_forbidden_org is true or orgNumber is the single
     * hard-coded org number. Every other case, including a missing app, returns true.
     */
    public static boolean getCreditGorbidden(String orgNumber) {
        //是否禁用
        boolean forbidden = true;
        //是否对所有组织开启
        boolean forbidden_org = true;
        //获取应用参数
        AppInfo ptstDemo = AppMetadataCache.getAppInfo("yem_rm");
        if (ptstDemo != null) {
            // Parameters are read for the fixed org id set below, not for orgNumber's own org.
            AppParam apm = new AppParam();
            apm.setAppId(ptstDemo.getId());
            apm.setOrgId(100000L);
            //获取参数
            Map<String, Object> paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
            // Parameter values are cast to boolean, so stored values must be Boolean.
            if (paramWhole != null) {
                //总开关，参数中有字段取值，无则沿用默认值
                forbidden = paramWhole.get("yem_forbidden") == null ? forbidden : (boolean) paramWhole.get("yem_forbidden");
                //组织开关，无则取总开关的值
                forbidden_org = paramWhole.get("yem_forbidden_org") == null ? forbidden : (boolean) paramWhole.get("yem_forbidden_org");

            }
        }
        //总开关未禁用
        if (!forbidden) {
            //所有调查单位开启
            if (forbidden_org) {
                // Example: yem_forbidden false with yem_forbidden_org true enables control for
                // every org; with yem_forbidden_org false, only the hard-coded org number is
                // enabled.
                return false;
            }
            //指定组织
            else if ("TEST-2021".equals(orgNumber)) {
                return false;
            }
        }
        //默认禁用
        return true;
    }
}
