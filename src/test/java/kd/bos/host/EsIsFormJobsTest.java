package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Modules es and is: the form plug-ins, opened from the host runner and acted on as a user would. */
class EsIsFormJobsTest {

    /** The header warehouse goes to every row and to added rows; clearing it leaves the rows alone. */
    @Test
    void receiptRowsTakeTheHeaderWarehouse() throws IOException {
        JSONObject data = result(run("/es/purreceive-warehouse.json"), 0).getJSONObject("data");
        assertEquals(Arrays.asList("W1", "W1", "W1", "W1"), texts(data.getJSONArray("billentry"), "warehouse"));
    }

    /**
     * A saved clearance updates its row on the arrival bill; a submitted new one adds a row with its total, and
     * keeps the net number edited before the submit.
     */
    @Test
    void clearanceWritesItsCustomsRowBack() throws IOException {
        JSONArray steps = run("/es/impclearances-writeback.json");
        JSONObject row = rows(steps.getJSONObject(0), "yem_is_arrivaldetailbill", "6", "yem_custdecinfor").getJSONObject(0);
        assertEquals("CL-1 BL-1 NET-1 2024-05-02 SH 7", line(row));
        JSONArray after = rows(steps.getJSONObject(1), "yem_is_arrivaldetailbill", "6", "yem_custdecinfor");
        assertEquals(2, after.size());
        assertEquals("CL-2 BL-2 NET-9 2024-05-03 SH 12.5", line(after.getJSONObject(1)));
        assertEquals("B NET-9", fields(updated(steps.getJSONObject(1), "yem_is_impclearances").getJSONObject("2"), "billstatus", "yem_internet"));
    }

    /** Header totals, the write-back on save, and the material-detail lookups by group. */
    @Test
    void declarationTotalsWriteBackAndLookups() throws IOException {
        JSONArray steps = run("/es/declaredoc-form.json");
        JSONObject result = steps.getJSONObject(0).getJSONObject("result");
        JSONObject data = result.getJSONObject("data");
        assertEquals("350 30 3", data.getString("yem_fobtotal") + " " + data.getString("yem_freight") + " " + data.getString("yem_premium"));
        JSONArray source = rows(steps.getJSONObject(0), "yem_es_storagetrans", "5", "yem_custdecinfor");
        assertEquals("DD-1 BL-1 E-1 2024-05-02 SH", line(source.getJSONObject(1)).trim());
        JSONArray shown = result.getJSONArray("shown");
        assertEquals(Arrays.asList("-", "CN1"), texts(shown.getJSONObject(1).getJSONArray("rows"), "number"));
        assertEquals(Arrays.asList("-", "TX1"), texts(shown.getJSONObject(2).getJSONArray("rows"), "number"));
    }

    /** The matching line of the latest guide price of the four dimensions prices the rows; the customer's area fills them. */
    @Test
    void exportContractPricesRowsAndTakesTheArea() throws IOException {
        JSONObject result = result(run("/es/salecontract-form.json"), 0);
        JSONArray rows = result.getJSONObject("data").getJSONArray("yem_materialentry");
        assertEquals(Arrays.asList("105 105 95", "60 50 40", "0 null null", "0 0 0"), prices(rows));
        assertEquals(Arrays.asList("EU", "EU", "EU", "EU"), texts(rows, "yem_daq"));
        JSONObject controls = result.getJSONObject("controls");
        assertEquals("#FFB6C1", controls.getJSONObject("yem_policyname[0]").getString("backColor"));
        assertEquals("#FFFFFF", controls.getJSONObject("yem_policyname[1]").getString("backColor"));
        assertEquals(f7Filter("005"), result.getJSONArray("shown").getJSONObject(0).getJSONArray("filters").getString(0));
    }

    /** single-signed state, a lot detail made for the audited contract, and the push gate saved. */
    @Test
    void exportContractSigningLotDetailAndPushGate() throws IOException {
        JSONObject step = run("/es/salecontract-form.json").getJSONObject(1);
        JSONObject changes = step.getJSONObject("changes");
        JSONObject created = changes.getJSONObject("bos_assistantdata_detail").getJSONObject("created");
        String id = created.keySet().iterator().next();
        assertEquals("SC-2 K2", created.getJSONObject(id).getString("yem_contract") + " " + created.getJSONObject(id).getString("yem_contractno"));
        JSONObject stored = changes.getJSONObject("yem_es_salecontract").getJSONObject("updated").getJSONObject("2");
        assertEquals("B " + id, stored.getString("yem_singstate") + " " + stored.getString("yem_assistantdata"));
        // The bond covers the checked rows exactly; the letter-of-credit row does not, so no transport.
        assertFalse(stored.getBooleanValue("yem_ispushtransport"));
    }

    /** Payment rows from the bill total, or, on a change version, a copied row's amount spread gap by gap. */
    @Test
    void arrivalPaymentRowsFollowTheAmount() throws IOException {
        JSONArray steps = run("/is/arrival-payplan.json");
        assertEquals(Arrays.asList("300 2100", "700 4900", "5 35"), payments(steps.getJSONObject(0), "yem_rapentry"));
        assertEquals(Arrays.asList("300 600", "500 1000", "250 500"), payments(steps.getJSONObject(1), "yem_rapentry"));
    }

    /**
     * Submit is refused while an attachment has no type; an upload gets the LC CABLE type; the
     * type picked on a row goes into the tag; another user's file stays; the user's own file goes.
     */
    @Test
    void attachmentTagFollowsThePanel() throws IOException {
        JSONObject result = result(run("/is/upload-remark.json"), 0);
        JSONArray shown = result.getJSONArray("shown");
        assertEquals("请填写附件名称为【b.pdf】的附件类型!", shown.getJSONObject(0).getString("text"));
        assertEquals(true, shown.getJSONObject(1).getBoolean("cancelled"));
        assertEquals(Arrays.asList("LC CABLE", "Invoice"), texts(shown.getJSONObject(2).getJSONArray("rows"), "name"));
        assertEquals("不能删除别人上传的附件!!!", shown.getJSONObject(3).getString("text"));
        assertEquals(true, shown.getJSONObject(4).getBoolean("success"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("{\"b.pdf\":1102,\"c.pdf\":1101}", data.getString("yem_attachmentcon_tag"));
        JSONArray detail = data.getJSONArray("yem_attachmentdetail");
        assertEquals(Arrays.asList("Invoice", "LC CABLE"), texts(detail, "yem_attachmenttype"));
        assertEquals("new", detail.getJSONObject(0).getString("yem_rpacontrast"));
    }

    /** The import contract's defaults, pricing, payment plan, signing and lot detail. */
    @Test
    void importContractFormJobs() throws IOException {
        JSONArray steps = run("/is/impcontract-form.json");
        JSONObject fresh = steps.getJSONObject(0).getJSONObject("result").getJSONObject("data");
        assertEquals("进口业务 5 5 5 5", fresh.getJSONObject("yem_tradeproperty").getString("name") + " " + fresh.getString("yem_qtyless")
                + " " + fresh.getString("yem_qtymuch") + " " + fresh.getString("yem_amtless") + " " + fresh.getString("yem_amtmuch"));
        JSONObject edited = steps.getJSONObject(1).getJSONObject("result");
        JSONObject data = edited.getJSONObject("data");
        // Row 1 matches the second price row of the latest record; row 2 has no record, which clears its prices.
        assertEquals(Arrays.asList("105 105 95", "0 0 0", "0 0 0"), prices(data.getJSONArray("yem_materialentry")));
        assertEquals(Arrays.asList("1000 7000", "4000 28000"), payments(steps.getJSONObject(1), "yem_orderpayentry"));
        assertEquals(f7Filter("004"), edited.getJSONArray("shown").getJSONObject(0).getJSONArray("filters").getString(0));
        assertEquals("D", data.getString("yem_singstate"));
        assertEquals("K9", steps.getJSONObject(1).getJSONObject("changes").getJSONObject("bos_assistantdata_detail")
                .getJSONObject("updated").getJSONObject("91").getString("yem_contractno"));
        // A new trade property re-prices every row; row 2 matches the second type A price row and keeps its own price.
        JSONArray repriced = steps.getJSONObject(2).getJSONObject("result").getJSONObject("data").getJSONArray("yem_materialentry");
        assertEquals(Arrays.asList("55 55 45", "60 58 48"), prices(repriced));
        assertEquals(Arrays.asList("300 600", "950 1900"), payments(steps.getJSONObject(3), "yem_orderpayentry"));
    }

    /** The F7 list filter of a material-detail field of code on a row whose material is 81. */
    private static String f7Filter(String code) {
        return "(((group.number = '" + code + "') AND enable = '1') AND yem_material = 81) OR number = '-'";
    }

    private static JSONArray rows(JSONObject step, String entity, String id, String entry) {
        return updated(step, entity).getJSONObject(id).getJSONArray(entry);
    }

    private static String line(JSONObject row) {
        JSONObject port = row.getJSONObject("yem_custdeclaport");
        return row.getString("yem_customsbillno") + " " + row.getString("yem_billlading") + " " + row.getString("yem_internet")
                + " " + row.getString("yem_decdate") + " " + port.getString("number")
                + (row.containsKey("yem_quantity") ? " " + row.getString("yem_quantity") : "");
    }

    private static List<String> prices(JSONArray rows) {
        return column(rows, row -> row.getString("yem_price") + " " + row.getString("yem_direction") + " " + row.getString("yem_floor"));
    }

    private static List<String> payments(JSONObject step, String entry) {
        return column(step.getJSONObject("result").getJSONObject("data").getJSONArray(entry),
                row -> row.getString("yem_paymentamt") + " " + row.getString("yem_paymentbaseamt"));
    }

    /** A field of each row: a reference's number (name for attachment types), else the value. */
    private static List<String> texts(JSONArray rows, String field) {
        return column(rows, row -> {
            Object value = row.get(field);
            return value instanceof JSONObject ? ((JSONObject) value).getString(
                    "yem_attachmenttype".equals(field) ? "name" : "number") : String.valueOf(value);
        });
    }
}
