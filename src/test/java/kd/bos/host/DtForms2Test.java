package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** dt forms DT-52 to DT-72 opened from the host runner on stored bills (scripts under /dtform2, each run once). */
class DtForms2Test {

    private static final Map<String, JSONArray> RUNS = new HashMap<>();

    /** DT-52: the plan gives vendor (if it has one) and settlement, type-A rows get the vendor's fee (last match), totals sum rows. */
    @Test
    void joborderFillsPlanFeesAndTotals() {
        JSONObject data = data("joborder-fill", 0);
        assertEquals(31, data.getJSONObject("yem_vendor").getIntValue("id"));
        assertEquals("B", data.getString("yem_feesettlement"));
        assertEquals(Arrays.asList("120", "95", "7"), plainColumn(data.getJSONArray("yem_materialentry"), "yem_procesfeeic"));
        assertDecimal("10", data.get("yem_totalweight"));
        assertDecimal("35", data.get("yem_totalamtrmb"));
        assertDecimal("7", data.get("yem_totalprocesfeeamt"));
        JSONObject noVendor = data("joborder-fill", 1);
        assertEquals("C 32", noVendor.getString("yem_feesettlement") + " " + noVendor.getJSONObject("yem_vendor").getString("id"));
    }

    /** DT-55 with S6: save updates or appends this bill's policy rows, delete removes them; a deleted policy is skipped. */
    @Test
    void saleRemedySyncsThePolicyRows() {
        JSONObject saved = changes("saleremedy-policy", 1).getJSONObject("yem_cm_catchpolicy").getJSONObject("updated");
        assertEquals("operation", result("saleremedy-policy", 1).getJSONArray("shown").getJSONObject(0).getString("kind"));
        assertEquals(1, result("saleremedy-policy", 1).getJSONArray("shown").size());
        JSONArray first = saved.getJSONObject("60").getJSONArray("yem_cm_catchpolicy_xs");
        assertEquals(Arrays.asList("SO-1 K1 C1", "SO-9 K9 C2"), policyRows(first));
        assertEquals(Arrays.asList("SO-8 K8 C2", "SO-1 K1 C1"), policyRows(saved.getJSONObject("61").getJSONArray("yem_cm_catchpolicy_xs")));
        JSONObject deleted = changes("saleremedy-policy", 2).getJSONObject("yem_cm_catchpolicy").getJSONObject("updated");
        assertEquals(Arrays.asList("SO-9 K9 C2"), policyRows(deleted.getJSONObject("60").getJSONArray("yem_cm_catchpolicy_xs")));
        assertEquals(Arrays.asList("SO-8 K8 C2"), policyRows(deleted.getJSONObject("61").getJSONArray("yem_cm_catchpolicy_xs")));
    }

    /** DT-56: the texture list is filtered by code 004 and the row's material; a material change clears that row's six fields. */
    @Test
    void purorderFiltersAndClearsRowLookups() {
        JSONObject result = result("purorder-form", 0);
        String filter = result.getJSONArray("shown").getJSONObject(0).getJSONArray("filters").getString(0);
        assertTrue(filter.contains("group.number = '004'") && filter.contains("yem_material = 501"), filter);
        JSONArray rows = result.getJSONObject("data").getJSONArray("billentry");
        for (String field : new String[] {"yem_contractname", "yem_invoicename", "yem_materialspec", "yem_texture", "yem_producingarea", "yem_other"}) {
            assertEquals(701, rows.getJSONObject(0).getJSONObject(field).getIntValue("id"), field);
            assertNull(rows.getJSONObject(1).get(field), field);
        }
        assertEquals("#FFB6C1", result.getJSONObject("controls").getJSONObject("yem_policyname[0]").getString("backColor"));
        assertEquals("#FFFFFF", result.getJSONObject("controls").getJSONObject("yem_policyname[1]").getString("backColor"));
    }

    /** DT-57: bind sums the rows' amounts and takes the paid deposits of this order; payment rows follow rate x total. */
    @Test
    void purorderComputesPaymentsAndDeposits() {
        JSONObject stored = changes("purorder-form", 0).getJSONObject("pm_purorderbill").getJSONObject("updated").getJSONObject("1");
        assertDecimal("800", stored.get("totalallamount"));
        assertDecimal("30", stored.get("yem_amt_bond"));
        assertDecimal("150", stored.get("yem_amt_bondbail"));
        JSONObject data = data("purorder-form", 0);
        assertDecimal("800", data.get("totalallamount"));
        JSONArray pay = data.getJSONArray("purbillentry_pay");
        assertEquals(Arrays.asList("240", "560", "5"), plainColumn(pay, "yem_paymentamt"));
        assertEquals(Arrays.asList("1560", "3640", "5"), plainColumn(pay, "yem_paymentbaseamt"));
    }

    /** DT-58: supplier area and customer go into every row, a new one too; the double-signed type gives sign state D. */
    @Test
    void purorderCopiesHeaderIntoRowsAndSignState() {
        JSONObject data = data("purorder-form", 0);
        JSONArray rows = data.getJSONArray("billentry");
        assertEquals(3, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals("A1", rows.getJSONObject(i).getJSONObject("yem_daq").getString("number"));
            assertEquals("C1", rows.getJSONObject(i).getJSONObject("yem_prospectivecust").getString("number"));
        }
        assertEquals("D", data.getString("yem_singstate"));
    }

    /** DT-59: the header warehouse goes into every row and a new row; business type 1102 makes the return cost required. */
    @Test
    void saloutCopiesTheWarehouseIntoRows() {
        JSONObject result = result("salout-form", 0);
        assertEquals(Arrays.asList("W1", "W1", "W1"), refs(result.getJSONObject("data").getJSONArray("billentry"), "warehouse"));
        assertTrue(result.getJSONObject("controls").getJSONObject("yem_costofthereturn").getBooleanValue("mustInput"));
    }

    /** DT-60: audit pushes one sales recovery per policy row of the core order, priced by that row. */
    @Test
    void saloutAuditPushesARecoveryPerPolicyRow() {
        JSONObject created = changes("salout-form", 0).getJSONObject("yem_is_salesrecovery").getJSONObject("created");
        List<String> amounts = new ArrayList<>();
        for (String id : created.keySet()) {
            JSONArray rows = created.getJSONObject(id).getJSONArray("yem_is_salemakup_sk");
            amounts.add(plainColumn(rows, "yem_priceandtax") + " " + plainColumn(rows, "yem_amountandtax"));
        }
        java.util.Collections.sort(amounts);
        assertEquals(Arrays.asList("[1.5, 1.5] [6, 9]", "[2, 2] [8, 12]"), amounts);
    }

    /** DT-61: full delivery flags the bill, its notice and the notice's order; the back operation clears all three. */
    @Test
    void saloutAllPurInFlagsTheChain() {
        assertEquals("true true true 7", chain(changes("salout-form", 0), "im_saloutbill", "sm_delivernotice", "sm_salorder"));
        assertEquals("false false false null", chain(changes("salout-form", 1), "im_saloutbill", "sm_delivernotice", "sm_salorder"));
    }

    /** DT-62: the same chain on inbound bill, receipt and purchase order. */
    @Test
    void purinAllPurInFlagsTheChain() {
        assertEquals("true true true 7", chain(changes("purin-form", 0), "im_purinbill", "im_purreceivebill", "pm_purorderbill"));
        assertEquals("false false false null", chain(changes("purin-form", 1), "im_purinbill", "im_purreceivebill", "pm_purorderbill"));
    }

    /** DT-63: the header warehouse goes into every row, and into a new one. */
    @Test
    void purinCopiesTheWarehouseIntoRows() {
        assertEquals(Arrays.asList("W1", "W1", "W1", "W1"), refs(data("purin-form", 0).getJSONArray("billentry"), "warehouse"));
    }

    /** DT-64 with DT-36: without a selected row the tip shows; the dialog gets the selected rows and the quantities it returns are stored. */
    @Test
    void purinBackfillsBrokenBagQuantities() {
        JSONObject result = result("purin-form", 0);
        assertEquals("请选中要回填的分录具体行数", result.getJSONArray("shown").getJSONObject(1).getString("text"));
        JSONObject dialog = result.getJSONArray("opened").getJSONObject(0);
        assertEquals("yem_brokenbag", dialog.getString("formId"));
        assertEquals(Arrays.asList("0", "2"), new ArrayList<>(new java.util.TreeSet<>(dialog.getJSONObject("params").keySet())));
        assertEquals(701, dialog.getJSONObject("params").getJSONObject("0").getIntValue("yem_contractname"));
        JSONObject stored = changes("purin-form", 0).getJSONObject("im_purinbill").getJSONObject("updated").getJSONObject("1");
        assertEquals(Arrays.asList("3", "0", "1", "0"), plainColumn(stored.getJSONArray("billentry"), "yem_brokenbagquantity"));
    }

    /** DT-65: a type change asks first; Yes rebuilds one fee row per cost project, Cancel restores the types. */
    @Test
    void logisticsExpenseTypesRebuildFeesOrRestore() {
        JSONObject result = result("logistics-form", 1);
        assertEquals(2, result.getJSONArray("shown").size());
        assertEquals("改变费用类型，费用明细分录将会重新加载！！！", result.getJSONArray("shown").getJSONObject(1).getString("text"));
        JSONObject data = result.getJSONObject("data");
        assertEquals(Arrays.asList("FY1", "FY2"), refs(data.getJSONArray("yem_wms_logistics_fy"), "yem_expenseitem"));
        assertEquals(Arrays.asList("12", "12"), plainColumn(data.getJSONArray("yem_wms_logistics_fy"), "yem_qty"));
        assertEquals(Arrays.asList("002", "001"), refs(data.getJSONArray("yem_expensetypes"), "fbasedataid"));
        assertNull(data.get("yem_start"));
        assertNull(data.get("yem_startaddress"));
        assertEquals(Arrays.asList("B", "B"), plainColumn(data.getJSONArray("yem_wms_logistics_lx"), "yem_routetype"));
        assertFalse(result.getJSONObject("controls").getJSONObject("yem_fieldsetpanelap2").getBooleanValue("visible"));
    }

    /** DT-66: an address change replaces the contract routes with the strategy whose band and places match, with no unit if none is chosen. */
    @Test
    void logisticsAddressesMakeContractRoutes() {
        JSONObject data = data("logistics-form", 0);
        JSONArray routes = data.getJSONArray("yem_wms_logistics_lx");
        assertEquals(Arrays.asList("B", "A", "B"), plainColumn(routes, "yem_routetype"));
        assertEquals("10t-20.5t:¥2.5", routes.getJSONObject(1).getString("yem_pricingscope"));
        assertEquals("上海", routes.getJSONObject(1).getJSONObject("yem_startlx").getString("name"));
        assertEquals(Arrays.asList("2.5", "2.5"), plainColumn(data.getJSONArray("yem_wms_logistics_fy"), "yem_price"));
        assertEquals("10-20.5:¥2.5", data("logistics-form", 2).getJSONArray("yem_wms_logistics_lx").getJSONObject(2).getString("yem_pricingscope"));
    }

    /** DT-67: add makes a locked type-B row and saves; deleting a contract route is refused; one route stays confirmed. */
    @Test
    void logisticsRouteGridRules() {
        JSONObject result = result("logistics-form", 0);
        JSONArray shown = result.getJSONArray("shown");
        assertEquals(1, shown.size());
        assertEquals("合同路线不能被删除!!!", shown.getJSONObject(0).getString("text"));
        assertFalse(result.getJSONObject("controls").getJSONObject("yem_routetype[2]").getBooleanValue("enable"));
        assertEquals(Arrays.asList("false", "false", "true"), plainColumn(result.getJSONObject("data").getJSONArray("yem_wms_logistics_lx"), "yem_confirmroute"));
        JSONObject stored = changes("logistics-form", 0).getJSONObject("yem_wms_logistics").getJSONObject("updated").getJSONObject("1");
        assertEquals(3, stored.getJSONArray("yem_wms_logistics_lx").size());
    }

    /** DT-69: a void order only tips; the returned files are stored, listed with their types, and the order closes (D). */
    @Test
    void salorderOrderMatchingStoresTheReturnedFiles() {
        assertEquals("销售订单已作废！", result("salorder-form", 1).getJSONArray("shown").getJSONObject(0).getString("text"));
        JSONObject result = result("salorder-form", 2);
        assertEquals("S2", result.getJSONArray("opened").getJSONObject(0).getJSONObject("params").getString("yem_season"));
        JSONObject stored = changes("salorder-form", 2).getJSONObject("sm_salorder").getJSONObject("updated").getJSONObject("5");
        assertEquals("D S3 true", stored.getString("closestatus") + " " + stored.getString("yem_season") + " " + stored.getString("yem_ismotcheck"));
        assertEquals(Arrays.asList("合同单签", "合同双签"), refs(stored.getJSONArray("yem_attachmentdetail"), "yem_attachmenttype"));
        assertEquals(JSONObject.parseObject("{\"x.pdf\": 6, \"y.pdf\": 5}"), JSONObject.parseObject(stored.getString("yem_attachmentcon_tag")));
        assertEquals(2, changes("salorder-form", 2).getJSONObject("bos_attachment").getJSONObject("created").size());
    }

    /** DT-70: closing disables push and versions and enables reopen (also re-applied on bind); reopening reverses it. */
    @Test
    void salorderClosesAndReopens() {
        JSONObject closed = result("salorder-form", 0);
        assertEquals("C", changes("salorder-form", 0).getJSONObject("sm_salorder").getJSONObject("updated").getJSONObject("1").getString("closestatus"));
        assertFalse(closed.getJSONObject("controls").getJSONObject("bar_push").getBooleanValue("enable"));
        assertTrue(closed.getJSONObject("controls").getJSONObject("yem_fhdentity").getBooleanValue("enable"));
        assertTrue(result("salorder-form", 2).getJSONObject("controls").getJSONObject("yem_fhdentity").getBooleanValue("enable"));
        JSONObject reopened = result("salorder-form", 1);
        assertEquals("A", changes("salorder-form", 1).getJSONObject("sm_salorder").getJSONObject("updated").getJSONObject("4").getString("closestatus"));
        assertTrue(reopened.getJSONObject("controls").getJSONObject("bar_push").getBooleanValue("enable"));
    }

    /** DT-71: guide prices of the latest enabled type-A record, over-quantity flag, payment amount, order type checks. */
    @Test
    void salorderPricesRowsAndChecksOrderTypes() {
        JSONObject result = result("salorder-form", 0);
        JSONObject data = result.getJSONObject("data");
        JSONArray rows = data.getJSONArray("billentry");
        assertEquals(Arrays.asList("9", "5", "5", "0"), plainColumn(rows, "yem_floor"));
        assertEquals(Arrays.asList("11", "6", "6", "0"), plainColumn(rows, "yem_direction"));
        assertEquals(Arrays.asList("11", "7", "3", "0"), plainColumn(rows, "priceandtax"));
        assertNull(rows.getJSONObject(2).get("yem_texture"));
        assertTrue(data.getBooleanValue("yem_csum"));
        assertEquals(Arrays.asList("333.9", "975.1"), plainColumn(data.getJSONArray("yem_sealmethod"), "yem_paymentamt"));
        assertEquals("搬货类型的销售订单必须通过搬货类型采购订单关联生成！", result.getJSONArray("shown").getJSONObject(0).getString("text"));
        assertEquals("I", data.getString("yem_ordertype"));
        assertTrue(data.getBooleanValue("yem_manualreview"), "the last row (unit t) decides");
    }

    /** DT-72 with S6: lot record, self pickup, customer area, bounds, policy colour, sign state; a lost lot record is skipped. */
    @Test
    void salorderHeaderHelpers() {
        assertEquals("HT-9", changes("salorder-form", 0).getJSONObject("bos_assistantdata_detail").getJSONObject("updated")
                .getJSONObject("301").getString("yem_contractno"));
        JSONObject result = result("salorder-form", 0);
        JSONObject data = result.getJSONObject("data");
        assertNull(data.get("yem_muchplace"));
        assertFalse(result.getJSONObject("controls").getJSONObject("yem_muchplace").getBooleanValue("mustInput"));
        assertEquals(Arrays.asList("A1", "A1", "A1", "A1"), refs(data.getJSONArray("billentry"), "yem_daq"));
        assertEquals("5.5 5.5 5.5 5.5", data.getString("yem_qtyless") + " " + data.getString("yem_qtymuch") + " "
                + data.getString("yem_amtless") + " " + data.getString("yem_amtmuch"));
        assertEquals("#FFB6C1", result.getJSONObject("controls").getJSONObject("yem_policyname[0]").getString("backColor"));
        assertEquals("D", data.getString("yem_singstate"));
        JSONObject lot = changes("salorder-form", 2).getJSONObject("bos_assistantdata_detail").getJSONObject("created").values()
                .stream().map(JSONObject.class::cast).findFirst().get();
        assertEquals("HT-5 SO-5 Lotnumber", lot.getString("yem_contractno") + " " + lot.getString("yem_contract") + " "
                + lot.getJSONObject("group").getString("number"));
        assertEquals(lot.getString("id"), data("salorder-form", 2).getString("yem_assistantdata"));
        assertEquals(1, result("salorder-form", 3).getJSONArray("shown").size(), "only the delete call shows");
    }

    /** DT-55: a delete that the platform refuses (the order is submitted) leaves the policy rows as they are. */
    @Test
    void saleRemedyRefusedDeleteKeepsThePolicyRows() {
        JSONObject script = json("/dtform2/saleremedy-policy.json");
        script.getJSONObject("data").getJSONArray("sm_salorder").getJSONObject(0).put("billstatus", "B");
        JSONObject changes = HostRunner.run(script.toJSONString()).getJSONObject(2).getJSONObject("changes");
        assertNull(changes.get("yem_cm_catchpolicy"), changes.toJSONString());
    }

    /** DT-60: a policy row whose recovery was made already is skipped, and a refused second audit pushes nothing. */
    @Test
    void saloutAuditSkipsRecoursedRowsAndRefusedAudits() {
        JSONObject script = json("/dtform2/salout-form.json");
        script.getJSONObject("data").getJSONArray("sm_salorder").getJSONObject(0).getJSONArray("yem_catchpolicentry").getJSONObject(0).put("yem_recourse", true);
        script.getJSONArray("steps").getJSONObject(0).getJSONArray("actions").add(2, JSONObject.parseObject("{\"operate\": \"audit\"}"));
        JSONObject created = Scripts.changes(HostRunner.run(script.toJSONString()), 0, "yem_is_salesrecovery", "created");
        assertEquals("[2, 2]", plainColumn(only(created).getJSONArray("yem_is_salemakup_sk"), "yem_priceandtax").toString());
    }

    private static List<String> policyRows(JSONArray rows) {
        return column(rows, row -> row.getString("yem_saleorder") + " " + row.getString("yem_contract") + " "
                + row.getJSONObject("yem_customerfield").getString("number"));
    }

    /** The warehousing flags of the bill and its two sources, and the bill's operator. */
    private static String chain(JSONObject changes, String bill, String source, String origin) {
        JSONObject first = changes.getJSONObject(bill).getJSONObject("updated").getJSONObject("1");
        return first.getString("yem_warehousing") + " " + changes.getJSONObject(source).getJSONObject("updated").getJSONObject("3")
                .getString("yem_warehousing") + " " + changes.getJSONObject(origin).getJSONObject("updated").getJSONObject("2")
                .getString("yem_warehousing") + " " + first.getString("yem_useroperators");
    }

    private static List<String> plainColumn(JSONArray rows, String field) {
        return column(rows, row -> plain(row.get(field)));
    }

    /** The number (or name) of the reference each row holds in the field. */
    private static List<String> refs(JSONArray rows, String field) {
        return column(rows, row -> {
            JSONObject ref = row.getJSONObject(field);
            return ref == null ? null : ref.containsKey("number") ? ref.getString("number") : ref.getString("name");
        });
    }

    private static JSONObject data(String script, int step) {
        return result(script, step).getJSONObject("data");
    }

    private static JSONObject result(String script, int step) {
        return Scripts.result(run(script), step);
    }

    private static JSONObject changes(String script, int step) {
        return Scripts.changes(run(script), step);
    }

    private static synchronized JSONArray run(String script) {
        return RUNS.computeIfAbsent(script, name -> Scripts.run("/dtform2/" + name + ".json"));
    }
}
