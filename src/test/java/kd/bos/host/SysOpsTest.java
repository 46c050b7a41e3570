package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** sys operations (bond amounts, contract close, new versions, product groups) and the sys public calls. */
class SysOpsTest {

    /**
     * Auditing a purchase receipt spreads the contract's bond first (keep-back 10%), then the performance
     * deposit, over its receipts in createtime order; a receipt with payables is split on their sum; refunds count
     * by contract and deposit type only (not every receipt numbered "1").
     */
    @Test
    void bondAuditOfReceiptSpreadsTheDepositsOverTheContractsReceipts() throws IOException {
        JSONObject changes = run("/sys/bond-purchase.json").getJSONObject(0).getJSONObject("changes");
        JSONObject receipts = updatedIn(changes, "im_purreceivebill");
        assertEquals("110 50", amounts(receipts.getJSONObject("11"), "yem_bondearn", "yem_bondfinal"));
        assertEquals("38 true", amounts(receipts.getJSONObject("12"), "yem_bondchangeearn", "yem_invoice"));
        assertEquals("250 198 32 20 200 50 148 50", amounts(updatedIn(changes, "pm_purorderbill").getJSONObject("1"),
                "yem_amt_bond", "yem_ydkallamt_bond", "yem_kdkallamt_bond", "yem_ytballamt_bond", "yem_amt_bondbail",
                "yem_amt_bondfinal", "yem_amt_bondbzj", "yem_amt_bondwk"));
    }

    /**
     * performance-first on an import contract: the bond is touched once the bills reach contract - bond; the
     * contract's deducted totals are read back from the arrival bills; an adjustment recalculates the contract
     * through its lot; unaudit zeroes the bill and recalculates without it.
     */
    @Test
    void bondOnImportArrivalsAdjustmentsAndUnaudit() throws IOException {
        JSONArray steps = run("/sys/bond-import.json");
        JSONObject audit = steps.getJSONObject(0).getJSONObject("changes");
        assertEquals("300", amounts(updatedIn(audit, "yem_is_arrivaldetailbill").getJSONObject("52"), "yem_bondearn"));
        assertEquals("100", amounts(updatedIn(audit, "yem_is_arrivaldetailbill").getJSONObject("51"), "yem_bondfinal"));
        assertEquals("400 400 300 100", amounts(updatedIn(audit, "yem_is_impcontract").getJSONObject("1"),
                "yem_amt_bond", "yem_ydkallamt_bond", "yem_amt_bondbzj", "yem_amt_bondwk"));
        JSONObject adjust = steps.getJSONObject(1).getJSONObject("changes");
        assertEquals("350", amounts(updatedIn(adjust, "yem_is_arrivaldetailbill").getJSONObject("52"), "yem_bondearn"));
        assertEquals("450 450", amounts(updatedIn(adjust, "yem_is_impcontract").getJSONObject("1"), "yem_amt_bond",
                "yem_ydkallamt_bond"));
        JSONObject unaudit = steps.getJSONObject(2).getJSONObject("changes");
        assertEquals("A 0", amounts(updatedIn(unaudit, "yem_is_arrivaldetailbill").getJSONObject("52"), "billstatus",
                "yem_bondearn"));
        assertEquals("100 350", amounts(updatedIn(unaudit, "yem_is_impcontract").getJSONObject("1"),
                "yem_ydkallamt_bond", "yem_kdkallamt_bond"));
    }

    /** Closing stores received, deducted (bond + performance of its own bills, per contract kind), refunded and the balance. */
    @Test
    void closeStoresTheContractsDepositBalance() throws IOException {
        JSONArray steps = run("/sys/close-contract.json");
        String[] fields = {"yem_amt_bond", "yem_ydkallamt_bond", "yem_ytballamt_bond", "yem_kdkallamt_bond"};
        assertEquals("400 250 30 120", amounts(updated(steps.getJSONObject(0),
                "yem_is_impcontract").getJSONObject("1"), fields));
        assertEquals("160 115 10 35", amounts(updated(steps.getJSONObject(1),
                "yem_es_salecontract").getJSONObject("2"), fields));
        assertEquals("10", amounts(updated(steps.getJSONObject(2), "sm_salorder").getJSONObject("3"), "yem_ydkallamt_bond"));
    }

    /** One catch-up bill per unflagged catch-policy row, priced at its price; an unknown order pushes nothing. */
    @Test
    void productGroupAuditPushesAPricedCatchUpPerPolicyRow() throws IOException {
        JSONObject created = run("/sys/productgroup-audit.json").getJSONObject(0).getJSONObject("changes")
                .getJSONObject("yem_is_purchasecatchup").getJSONObject("created");
        List<String> rows = new ArrayList<>();
        for (String id : created.keySet()) {
            JSONObject bill = created.getJSONObject(id);
            for (Object row : bill.getJSONArray("yem_is_purchaseup_sp")) {
                rows.add(bill.getString("billno") + " " + amounts((JSONObject) row, "yem_qty", "yem_priceandtax",
                        "yem_amountandtax"));
            }
        }
        assertEquals(Arrays.asList("IN-1 4 12.5 50", "IN-1 2 12.5 25", "IN-1 4 10 40", "IN-1 2 10 20"), rows);
    }

    /**
     * newversion copies an audited bill into a change bill (version + 1, mapped bill type, rewired trade chain,
     * relation rows by seq) and marks the source; a second time it points to the open change bill with a warning;
     * a draft is refused, and so are several bills at once.
     */
    @Test
    void newVersionMakesAChangeBillOnce() throws IOException {
        JSONArray steps = run("/sys/version-new.json");
        JSONObject changes = steps.getJSONObject(0).getJSONObject("changes");
        JSONObject created = changes.getJSONObject("yem_pm_purorderbill_inh").getJSONObject("created");
        JSONObject bill = created.getJSONObject(created.keySet().iterator().next());
        assertEquals("PO-1_V2 2 1 302 A", amounts(bill, "billno", "yem_version", "yem_masterid", "billtype", "billstatus"));
        JSONArray chain = bill.getJSONArray("yem_tradechain");
        assertEquals(chain.getJSONObject(0).getLong("id"), chain.getJSONObject(1).getLong("pid"));
        assertEquals(chain.getJSONObject(1).getLong("id"), chain.getJSONObject(1).getLong("yem_id"));
        assertEquals(5, changes.getJSONObject("yem_tpl_versionsrel").getJSONObject("created").size());
        assertEquals(true, updatedIn(changes, "pm_purorderbill").getJSONObject("1").get("yem_changing"));
        JSONObject again = steps.getJSONObject(1).getJSONObject("result");
        assertEquals(bill.getString("id"), JSONObject.parseObject(again.getString("message")).getString("pkId"));
        assertEquals(Arrays.asList("1 Warning 检测到有未生效的变更单，无法创建新的变更单，是否前往查看？"), infos(again));
        assertEquals(Arrays.asList("2 Error 当前单据未审核，不允许变更。"), infos(steps.getJSONObject(2).getJSONObject("result")));
        assertEquals("KDBizException: 只能选中一张单据进行操作。", steps.getJSONObject(3).getString("error"));
    }

    /** Version history points to the source bill; a bill never changed has no history. */
    @Test
    void versionHistoryOpensTheSourcesRecord() throws IOException {
        JSONArray steps = run("/sys/version-effect.json");
        JSONObject message = JSONObject.parseObject(steps.getJSONObject(0).getJSONObject("result").getString("message"));
        assertEquals("1 yem_pm_purorderbill_inh 900", amounts(message, "pkId", "yem_changebill", "tplPkId"));
        assertEquals(Arrays.asList("3 Error 无变更记录。"), infos(steps.getJSONObject(1).getJSONObject("result")));
    }

    /** The change bill's rules on submit: a header rule of level A warns, a row rule of level B stops the bill. */
    @Test
    void submitRulesWarnOrStopByLevel() throws IOException {
        JSONObject result = run("/sys/version-effect.json").getJSONObject(2).getJSONObject("result");
        assertEquals(Arrays.asList("100 Warning 警告，允许忽略：【单据头】有数量大于8的行",
                "200 Error 错误，立即终止：【billentry】第1行，数量须大于0"), infos(result));
        assertEquals(Arrays.asList(100L), result.getJSONArray("successPkIds").toJavaList(Long.class));
    }

    /**
     * Auditing the first change backs the source up as version 1, then writes the change onto the source (a
     * changed row updated, a new row added with its relation, a removed row dropped); an effective change can't be
     * unaudited; effectchange belongs to the change bill; deleting a change bill frees its source.
     */
    @Test
    void auditingTheChangeTakesEffectOnTheSource() throws IOException {
        JSONArray steps = run("/sys/version-effect.json");
        JSONObject changes = steps.getJSONObject(3).getJSONObject("changes");
        JSONArray rows = updatedIn(changes, "pm_purorderbill").getJSONObject("1").getJSONArray("billentry");
        assertEquals(2, rows.size());
        assertEquals("11 6", amounts(rows.getJSONObject(0), "id", "qty"));
        assertEquals("9", amounts(rows.getJSONObject(1), "qty"));
        JSONObject inh = changes.getJSONObject("yem_pm_purorderbill_inh");
        assertEquals(true, inh.getJSONObject("updated").getJSONObject("100").get("yem_effective"));
        JSONObject backup = inh.getJSONObject("created").values().stream().map(JSONObject.class::cast).findFirst().get();
        assertEquals("PO-1_V1 1 true 302", amounts(backup, "billno", "yem_version", "yem_effective", "billtype"));
        boolean newRowLinked = changes.getJSONObject("yem_tpl_versionsrel").getJSONObject("created").values().stream()
                .map(JSONObject.class::cast).anyMatch(rel -> rows.getJSONObject(1).getString("id").equals(rel.getString("yem_pkid"))
                        && "103".equals(rel.getString("yem_xpkid")));
        assertTrue(newRowLinked);
        assertEquals(Arrays.asList("100 Error 已变更生效不允许反审核。"), infos(steps.getJSONObject(4).getJSONObject("result")));
        assertEquals(Arrays.asList("1 Error 不允许的操作。"), infos(steps.getJSONObject(5).getJSONObject("result")));
        assertEquals(false, updated(steps.getJSONObject(6), "pm_purorderbill")
                .getJSONObject("2").get("yem_changing"));
    }

    /** SU4: the entity-number overload finds the template itself; with none it says so. */
    @Test
    void newVersionByEntityNumber() throws IOException {
        JSONArray steps = run("/sys/version-new.json");
        JSONObject bill = steps.getJSONObject(4).getJSONObject("result");
        assertEquals("PO-2_V2 2 2", amounts(bill, "billno", "yem_version", "yem_masterid"));
        assertEquals(2, bill.getJSONArray("billentry").size());
        assertEquals("KDBizException: 未设置版本变更方案。", steps.getJSONObject(5).getString("error"));
    }

    /**
     * SU1, SU2, SU3, SU6: stored amounts per contract kind (drafts and unaudited bills left out), captions by field
     * path (an unknown key stays as it is; also from the entity's type), the user's orgs with their ancestors and the
     * org tree in pre-order (frozen orgs left out), rows given their org's name indented by level, the list filter
     * defaults from custom params, and isImportEntry off the web API.
     */
    @Test
    void publicCalls() throws IOException {
        JSONArray steps = run("/sys/public-calls.json");
        assertEquals("200.5", steps.getJSONObject(0).getBigDecimal("result").toPlainString());
        assertEquals("345", steps.getJSONObject(1).getBigDecimal("result").toPlainString());
        assertEquals("{\"billno\":\"合同号\",\"nothing\":\"nothing\",\"qty\":\"数量\",\"yem_material.name\":\"物料.名称\",\"yem_material.nothing\":\"物料.nothing\"}",
                JSONObject.toJSONString(new java.util.TreeMap<>(steps.getJSONObject(2).getJSONObject("result"))));
        assertEquals("[111,110,100,200]", steps.getJSONObject(3).getString("result"));
        assertEquals("[100,110,111,200]", steps.getJSONObject(4).getString("result"));
        assertEquals("[100,110,111,120,200]", steps.getJSONObject(5).getString("result"));
        // one dash pair a level below the top; the frozen org 130 is not joined
        assertEquals(Arrays.asList("————一组", "——采购部", "总部", null),
                strings(steps.getJSONObject(6).getJSONArray("result"), "deptname"));
        JSONObject filters = steps.getJSONObject(7).getJSONObject("result").getJSONObject("filterColumns");
        assertEquals("[\"72\"]", filters.getJSONObject("yem_tradeproperty.name").getString("defaults"));
        assertEquals("[\"1\"]", filters.getJSONObject("yem_whethertransit").getString("defaults"));
        assertFalse(steps.getJSONObject(8).getJSONObject("result").getJSONArray("shown").getJSONObject(0)
                .getBooleanValue("result"));
        assertEquals("{\"billno\":\"合同号\",\"yem_material.name\":\"物料.名称\"}",
                JSONObject.toJSONString(new java.util.TreeMap<>(steps.getJSONObject(9).getJSONObject("result"))));
    }

    private static JSONObject updatedIn(JSONObject changes, String entity) {
        return changes.getJSONObject(entity).getJSONObject("updated");
    }

    /** The fields' values joined by spaces: numbers without trailing zeros, references by id. */
    private static String amounts(JSONObject object, String... fields) {
        List<String> values = new ArrayList<>();
        for (String field : fields) {
            Object value = object.get(field);
            if (value instanceof Number) {
                value = object.getBigDecimal(field).stripTrailingZeros().toPlainString();
            } else if (value instanceof JSONObject) {
                value = ((JSONObject) value).get("id");
            }
            values.add(String.valueOf(value));
        }
        return String.join(" ", values);
    }
}
