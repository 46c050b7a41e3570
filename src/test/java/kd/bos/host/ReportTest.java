/*
 * Runs report scripts through the host runner and checks the rows of each step's result array
 * column by column. Several tests read the same hoarding script: step 0 is the report itself, step
 * 1 a query filtered to row ids, step 2 the data grouped by supplier, and steps 3 and 4 the common
 * report form with and without an accepted org. Each test runs the script afresh, so nothing
 * carries over between tests.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashSet;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Reports and the report functions, run by the host runner. */
class ReportTest {

    @Test
    void hoardingReportGivesSoldRemainingAndDestinationsPerAuditedTypeBOrderLine() {
        JSONArray documents = run("/report/hoarding.json");
        JSONArray rows = documents.getJSONObject(0).getJSONArray("result");
        // There is one row per order line, so PO-1 appears twice, once for each of its lines.
        assertEquals(Arrays.asList("PO-1", "PO-1", "PO-2", "PO-6"), column(rows, "yem_purchasenumber"));
        JSONObject line = rows.getJSONObject(0);
        assertEquals("03", line.getString("yem_contractmonth"));
        assertDecimal("50", line.get("yem_salesvolume"));
        assertDecimal("50", line.get("yem_remainingquantity"));
        // The regions are compared as sets, so the test does not depend on the order in which they
        // are joined.
        assertEquals(new HashSet<>(Arrays.asList("华东", "华南")), new HashSet<>(Arrays.asList(line.getString("yem_salesterritory").split(","))));
        assertDecimal("40", rows.getJSONObject(1).get("yem_remainingquantity"));
        // PO-2 is fully sold, so nothing remains on it.
        assertDecimal("0", rows.getJSONObject(2).get("yem_remainingquantity"));
        JSONArray filtered = documents.getJSONObject(1).getJSONArray("result");
        assertEquals(Arrays.asList(101L, 102L), column(filtered, "rowid"));
    }

    @Test
    void groupConcatJoinsEachSuppliersOrderNumbersOnce() {
        JSONArray grouped = run("/report/hoarding.json").getJSONObject(2).getJSONArray("result");
        assertEquals(Arrays.asList(11L, 12L), column(grouped, "yem_supplier"));
        // PO-1 sits on two report lines but appears only once in supplier 11's list.
        assertEquals(Arrays.asList("PO-1,PO-6", "PO-2"), column(grouped, "orders"));
        // 110 is the 50 and 40 left on the two PO-1 lines plus the 20 still open on PO-6, which
        // the sale-line test below cuts to 15.
        assertDecimal("110", grouped.getJSONObject(0).get("remaining"));
    }

    @Test
    void groupDistinctCountCountsEachSuppliersMaterials() {
        JSONArray grouped = run("/report/hoarding.json").getJSONObject(2).getJSONArray("result");
        assertEquals(Arrays.asList(2, 1), column(grouped, "materials"));
    }

    @Test
    void groupTopOneKeepsTheFirstDestinationOfEachSupplier() {
        JSONArray documents = run("/report/hoarding.json");
        JSONArray grouped = documents.getJSONObject(2).getJSONArray("result");
        Object first = documents.getJSONObject(0).getJSONArray("result").getJSONObject(0).get("yem_salesterritory");
        // Supplier 11 keeps the territory string of the report's first row; supplier 12 has none,
        // so its entry is null.
        assertEquals(Arrays.asList(first, null), column(grouped, "territory"));
    }

    /** The org is preset and limited to the user's orgs; an empty org selection or a required field refuses the query. */
    @Test
    void commonReportFormPresetsTheOrgAndRefusesAQueryWithoutIt() {
        JSONArray documents = run("/report/hoarding.json");
        JSONObject accepted = documents.getJSONObject(3).getJSONObject("result");
        assertTrue(accepted.getBooleanValue("verified"));
        // The org field is preset to 100, and the org F7 is filtered to the user's orgs, here only
        // 100.
        assertEquals(100L, accepted.getJSONObject("form").getJSONObject("data").getJSONObject("yem_org").get("id"));
        JSONObject f7 = accepted.getJSONObject("form").getJSONArray("shown").getJSONObject(0);
        assertEquals(Arrays.asList("id in (100)"), f7.getJSONArray("filters"));
        assertEquals(Arrays.asList("PO-2"), column(accepted.getJSONArray("rows"), "yem_purchasenumber"));
        JSONObject refused = documents.getJSONObject(4).getJSONObject("result");
        assertFalse(refused.getBooleanValue("verified"));
        // A refused query gives no rows key at all, only the tip asking for the org and the
        // supplier.
        assertNull(refused.get("rows"));
        assertEquals("请先选择组织、供应商。", refused.getJSONObject("form").getJSONArray("shown").getJSONObject(0).getString("text"));
    }

    @Test
    void businessLedgerJoinsDeclarationsToOutboundAndNumbersTheDatedRows() {
        JSONArray rows = run("/report/ledger.json").getJSONObject(0).getJSONArray("result");
        // Row 8201 comes first with no business number and an empty supplier name, while 8101 and
        // 8102 are numbered 1 and 2 with their date appended.
        assertEquals(Arrays.asList(8201L, 8101L, 8102L), column(rows, "mainID"));
        assertEquals(Arrays.asList(null, "业务序号-1/2024-02-01", "业务序号-2/2024-02-01"), column(rows, "yem_businessnum"));
        assertEquals(Arrays.asList("", "Acme,Beta", ""), column(rows, "yem_suppliername"));
        assertEquals(Arrays.asList("SC-2", "SC-1", "SC-2"), column(rows, "yem_salebillno"));
        assertEquals(Arrays.asList("WH2", "WH1", "WH2"), column(rows, "yem_kdwarehouse"));
    }

    /** A sales line without a region still counts as sold. */
    @Test
    void hoardingReportCountsASaleLineWithoutARegion() {
        JSONObject script = json("/report/hoarding.json");
        script.getJSONObject("data").getJSONArray("sm_salorder").getJSONObject(1).getJSONArray("billentry")
                .add(JSON.parseObject("{\"srcbillid\": 6, \"srcbillentryid\": 601, \"qty\": 5.0}"));
        JSONObject line = HostRunner.run(script.toJSONString()).getJSONObject(0).getJSONArray("result").getJSONObject(3);
        assertEquals("PO-6", line.getString("yem_purchasenumber"));
        // Index 3 is PO-6, whose remaining quantity falls from 20 to 15, so the line without a
        // region still counted as sold.
        assertDecimal("15", line.get("yem_remainingquantity"));
    }
}
