package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * dt forms and pop-ups opened from the host runner on bills and acted on as a user would; the
 * scripts run by name are run once.
 */
class DtFormsTest {

    private static final Map<String, JSONArray> RUNS = new HashMap<>();

    /** An empty reason (none passed, then "") is refused; the typed one closes the order; restore reopens it. */
    @Test
    void purchaseOrderRemorseTakesTheReasonFromItsPopupAndRestoreUndoesIt() throws IOException {
        JSONArray steps = run("/dtforms/remorse.json");
        JSONObject remorse = steps.getJSONObject(0);
        assertEquals(Arrays.asList("tip 请填写悔单原因", "tip 请填写悔单原因", "success 悔单成功"), texts(remorse));
        assertEquals("{\"yem_largetextfield\":\"price fell\"}", opened(remorse, 0).getString("returnData"));
        JSONObject stored = remorse.getJSONObject("changes").getJSONObject("pm_purorderbill").getJSONObject("updated").getJSONObject("1");
        assertEquals("C price fell", stored.getString("yem_closestatus") + " " + stored.getString("yem_listremorse"));
        JSONObject controls = remorse.getJSONObject("result").getJSONObject("controls");
        assertFalse(controls.getJSONObject("bar_push").getBooleanValue("enable"));
        assertTrue(controls.getJSONObject("yem_fhdentity").getBooleanValue("enable"));
        JSONObject restored = steps.getJSONObject(1).getJSONObject("changes").getJSONObject("pm_purorderbill").getJSONObject("updated").getJSONObject("1");
        assertEquals("A", restored.getString("yem_closestatus") + restored.getString("yem_listremorse"));
        assertFalse(steps.getJSONObject(1).getJSONObject("result").getJSONObject("controls").getJSONObject("yem_listremorse").getBooleanValue("visible"));
    }

    /** The stored reason prefills the popup, comes back on OK and closes the sales order. */
    @Test
    void salesOrderRemorseSendsTheStoredReasonAndClosesTheOrder() throws IOException {
        JSONObject step = run("/dtforms/remorse.json").getJSONObject(2);
        JSONObject popup = opened(step, 0);
        assertEquals("late ship", popup.getJSONObject("params").getString("yem_listremorse"));
        assertEquals("late ship", popup.getJSONObject("returnData").getString("yem_largetextfield"));
        assertEquals("C", step.getJSONObject("changes").getJSONObject("sm_salorder").getJSONObject("updated").getJSONObject("2").getString("closestatus"));
    }

    /** The popup shows the old number and returns the typed one; Cancel keeps it; the sign state follows. */
    @Test
    void contractNumberBackfillWritesTheTypedNumberAndCancelKeepsIt() throws IOException {
        JSONObject step = run("/dtforms/contract.json").getJSONObject(0);
        assertEquals("OLD-1", opened(step, 0).getJSONObject("params").getString("yem_contractno"));
        assertEquals("NEW-7", opened(step, 0).getString("returnData"));
        assertNull(opened(step, 1).get("returnData"));
        JSONObject stored = step.getJSONObject("changes").getJSONObject("yem_is_impcontract").getJSONObject("updated").getJSONObject("1");
        assertEquals("NEW-7 C", stored.getString("yem_contractno") + " " + stored.getString("yem_singstate"));
    }

    /**
     * Files uploaded one at a time are stored on the contract with their types; the type list is the
     * contract's own; OK with an untyped row and sign-back of an unaudited contract show the code's messages.
     */
    @Test
    void signBackTakesFilesUploadedOneAtATimeWithTheirTypes() throws IOException {
        JSONArray steps = run("/dtforms/contract.json");
        JSONObject step = steps.getJSONObject(1);
        JSONArray shown = step.getJSONObject("result").getJSONArray("shown");
        JSONObject f7 = shown.getJSONObject(1);
        assertEquals("[\"yem_bill.number = 'yem_is_impcontract'\"]", f7.getString("filters"));
        assertEquals(2, f7.getJSONArray("rows").size());
        assertEquals("error 附件类型为空，请填写相应的附件类型", shown.getJSONObject(2).getString("kind") + " " + shown.getJSONObject(2).getString("text"));
        List<String> stored = new ArrayList<>();
        for (Object created : step.getJSONObject("changes").getJSONObject("bos_attachment").getJSONObject("created").values()) {
            JSONObject a = (JSONObject) created;
            stored.add(fields(a, "FBillType", "FInterID", "fattachmentpanel", "FAttachmentName") + "=" + content(a.getString("FFileId")));
        }
        Collections.sort(stored);
        assertEquals(Arrays.asList("yem_is_impcontract 1 attachmentpanel b.pdf=one", "yem_is_impcontract 1 attachmentpanel c.pdf=two"), stored);
        JSONObject data = step.getJSONObject("result").getJSONObject("data");
        assertEquals("{\"a.pdf\":6,\"b.pdf\":6,\"c.pdf\":5}", data.getString("yem_attachmentcon_tag"));
        assertEquals("D", data.getString("yem_singstate"));
        assertEquals(3, data.getJSONArray("yem_attachmentdetail").size());
        assertEquals(Arrays.asList("error 当前合同还未审核，不允许回签！", "operation null"), texts(steps.getJSONObject(2)));
        assertEquals(0, steps.getJSONObject(2).getJSONObject("result").getJSONArray("opened").size());
    }

    /** The sales-order attachment popup returns its files, one type per file, and the season it was given and changed. */
    @Test
    void salesOrderAttachmentPopupReturnsFilesTypesAndSeason() throws IOException {
        JSONObject result = run("/dtforms/contract.json").getJSONObject(3).getJSONObject("result");
        assertEquals("error 附件类型为空，请填写相应的附件类型", result.getJSONArray("shown").getJSONObject(0).getString("kind") + " "
                + result.getJSONArray("shown").getJSONObject(0).getString("text"));
        JSONObject returned = result.getJSONObject("returnData");
        assertEquals("Q3 true", returned.getString("yem_season") + " " + returned.getString("yem_ismotcheck"));
        assertEquals(2, returned.getJSONArray("attach").size());
        assertEquals("[{\"attname\":\"d.pdf\",\"atttype\":\"8\"},{\"attname\":\"e.pdf\",\"atttype\":\"8\"}]", returned.getString("list"));
    }

    /** Removing a file takes every cached file of its name off both popups' panels. */
    @Test
    void attachmentPopupsDropEveryCachedFileOfTheRemovedName() throws IOException {
        JSONArray steps = run("/dtforms/contract.json");
        for (int step = 4; step <= 5; step++) {
            JSONObject panel = opened(steps.getJSONObject(step), 0).getJSONObject("controls").getJSONObject("yem_attachmentpanel");
            assertEquals("[]", panel.getString("attachments"));
        }
    }

    /** OK returns the operator and the parsed time; unparsable time text is left out. */
    @Test
    void operatorTimePopupsReturnTheUserAndTheParsedTime() throws IOException {
        JSONArray steps = run("/dtforms/popups.json");
        JSONObject first = steps.getJSONObject(0).getJSONObject("result").getJSONObject("returnData");
        assertEquals("2024-05-02 08:30:00", first.getString("yem_dateoperate"));
        assertEquals(7, first.getJSONObject("yem_useroperators").getIntValue("id"));
        JSONObject second = steps.getJSONObject(1).getJSONObject("result").getJSONObject("returnData");
        assertEquals("[yem_useroperators]", second.keySet().toString());
    }

    /** One row per passed row key, quantities returned by row key; a lone text param builds no rows. */
    @Test
    void brokenBagPopupsBuildRowsFromTheirParamsAndReturnTheQuantities() throws IOException {
        JSONArray steps = run("/dtforms/popups.json");
        JSONObject dynamic = steps.getJSONObject(2).getJSONObject("result");
        JSONArray rows = dynamic.getJSONObject("data").getJSONArray("yem_billentry");
        assertEquals("3 M1 5.5", rows.getJSONObject(0).getString("yem_recordrow") + " "
                + rows.getJSONObject(0).getJSONObject("yem_material").getString("number") + " " + rows.getJSONObject(0).getString("yem_qty"));
        assertEquals("{\"3\":1,\"4\":2}", dynamic.getString("returnData"));
        assertEquals("{\"5\":4,\"6\":1}", steps.getJSONObject(3).getJSONObject("result").getString("returnData"));
        JSONObject lone = steps.getJSONObject(4).getJSONObject("result");
        assertEquals(0, lone.getJSONObject("data").getJSONArray("yem_billentry").size());
        assertNull(lone.get("returnData"));
    }

    /**
     * The bill's fields are listed header first with entry and sub-entry prefixes under a bill root with its
     * header node; search highlights a caption match or says none; a header node lists the header; OK returns the rows,
     * or says none is selected.
     */
    @Test
    void fieldPickerListsTheBillsFieldsAndReturnsTheSelectedOnes() throws IOException {
        JSONArray steps = run("/dtforms/metaproperty.json");
        JSONObject first = steps.getJSONObject(0).getJSONObject("result");
        List<String> numbers = strings(first.getJSONObject("data").getJSONArray("yem_entryentity"), "yem_fullnumber");
        assertEquals(Arrays.asList("id", "billno", "totalallamount", "billentry.id", "billentry.qty"), numbers.subList(0, 5));
        assertTrue(numbers.contains("billentry.yem_djsub.yem_price"));
        JSONObject root = first.getJSONObject("controls").getJSONObject("yem_treeviewap").getJSONArray("nodes").getJSONObject(0);
        assertEquals("pm_purorderbill head", root.getString("id") + " " + root.getJSONArray("children").getJSONObject(0).getString("id"));
        assertEquals(4, first.getJSONObject("controls").getJSONObject("yem_entryentity").getJSONObject("focusCell").getIntValue("row"));
        assertEquals("#eff3fd", first.getJSONObject("controls").getJSONObject("yem_entryentity[4]").getString("backColor"));
        assertEquals(Arrays.asList("未找到符合条件的数据。", "未选择数据。"), shown(first, "tip"));
        JSONArray picked = steps.getJSONObject(1).getJSONObject("result").getJSONArray("returnData");
        assertEquals("billno 单据编号 totalallamount DecimalProp", picked.getJSONObject(0).getString("yem_fullnumber") + " "
                + picked.getJSONObject(0).getString("yem_fullname") + " " + picked.getJSONObject(1).getString("yem_number") + " "
                + picked.getJSONObject(1).getString("yem_datatype"));
    }

    /** The strategy is named dispatch-destination, and nothing once a place is cleared. */
    @Test
    void priceStrategyIsNamedAfterItsTwoPlaces() throws IOException {
        JSONObject result = run("/dtforms/headers.json").getJSONObject(0).getJSONObject("result");
        assertEquals("Shanghai-Lagos", result.getJSONArray("shown").getJSONObject(0).getString("result"));
        assertEquals("", result.getJSONObject("data").getString("name"));
    }

    /** An expiration before the commencement shows the code's message and is kept; a fitting pair shows nothing more. */
    @Test
    void agreementExpirationBeforeCommencementIsReported() throws IOException {
        JSONObject step = run("/dtforms/headers.json").getJSONObject(1);
        assertEquals(Arrays.asList("message 有效期不能小于生效日期"), texts(step));
        assertEquals("2024-04-30", step.getJSONObject("result").getJSONObject("data").getString("yem_expiration"));
    }

    /** A new supplier's area goes into every row, and so does the area of a new order's stored supplier. */
    @Test
    void purchaseOrderRowsTakeTheSuppliersArea() throws IOException {
        JSONArray steps = run("/dtforms/headers.json");
        for (int step : new int[] {2, 3}) {
            JSONArray rows = steps.getJSONObject(step).getJSONObject("result").getJSONObject("data").getJSONArray("billentry");
            assertEquals("Lagos Lagos", rows.getJSONObject(0).getJSONObject("yem_areas").getString("name") + " "
                    + rows.getJSONObject(1).getJSONObject("yem_areas").getString("name"));
        }
    }

    /** Spec pickers offer the specs of the row's material (group 003, and "-"); no material, no filter. */
    @Test
    void specPickersFollowTheRowsMaterial() throws IOException {
        JSONArray steps = run("/dtforms/f7.json");
        JSONArray addfact = steps.getJSONObject(0).getJSONObject("result").getJSONArray("shown");
        assertEquals(Arrays.asList("S2", "-"), strings(addfact.getJSONObject(0).getJSONArray("rows"), "number"));
        assertEquals("[\"number = '003'\"]", addfact.getJSONObject(0).getString("treeFilters"));
        assertEquals(0, addfact.getJSONObject(1).getJSONArray("filters").size());
        JSONArray cost = steps.getJSONObject(1).getJSONObject("result").getJSONArray("shown");
        assertEquals(Arrays.asList("S2"), strings(cost.getJSONObject(0).getJSONArray("rows"), "number"));
        assertEquals(4, strings(cost.getJSONObject(1).getJSONArray("rows"), "number").size());
    }

    /**
     * The group picker offers only unfrozen product groups; spec picks follow the row's product; a group
     * change sets each grouped row's leader; bind computes what is left to buy and to sell.
     */
    @Test
    void demandBillFiltersGroupsAndFillsLeadersAndRemainders() throws IOException {
        JSONObject result = run("/dtforms/f7.json").getJSONObject(2).getJSONObject("result");
        JSONArray shown = result.getJSONArray("shown");
        assertEquals("[{\"id\":61,\"name\":\"Metals\"}]", shown.getJSONObject(0).getString("rows"));
        assertEquals(Arrays.asList("S2", "-"), strings(shown.getJSONObject(1).getJSONArray("rows"), "number"));
        JSONArray rows = result.getJSONObject("data").getJSONArray("yem_entryentity");
        assertEquals("Lee Wu", rows.getJSONObject(0).getJSONObject("yem_leader").getString("name") + " "
                + rows.getJSONObject(1).getJSONObject("yem_leader").getString("name"));
        assertEquals("6 3 0 4", rows.getJSONObject(0).getString("yem_nopurquantity") + " " + rows.getJSONObject(0).getString("yem_nosoldquantity")
                + " " + rows.getJSONObject(1).getString("yem_nopurquantity") + " " + rows.getJSONObject(1).getString("yem_nosoldquantity"));
    }

    /**
     * An empty fee entry gets the six expense items and is stored at once; each row totals its fee over the
     * material rows, also after a typed fee; a group sets both managers on its row; spec pickers follow the material.
     */
    @Test
    void verifyProcessTotalsTheSixFeesAndFillsTheManagers() throws IOException {
        JSONObject step = run("/dtforms/verifyprocess.json").getJSONObject(0);
        JSONObject data = step.getJSONObject("result").getJSONObject("data");
        List<String> totals = new ArrayList<>();
        for (Object row : data.getJSONArray("yem_entryentity")) {
            totals.add(((JSONObject) row).getJSONObject("yem_itemcost").getString("number") + "=" + ((JSONObject) row).getBigDecimal("yem_amountfees").stripTrailingZeros().toPlainString());
        }
        assertEquals(Arrays.asList("FYXM0067=15.5", "FYXM0068=2", "FYXM0069=2", "FYXM0070=6", "FYXM0071=4", "FYXM0072=6.75"), totals);
        assertEquals(6, step.getJSONObject("changes").getJSONObject("yem_oem_verifyprocess").getJSONObject("updated").getJSONObject("1")
                .getJSONArray("yem_entryentity").size());
        JSONArray details = data.getJSONArray("yem_materialdetails");
        assertEquals("Wu Wu Lee", details.getJSONObject(0).getJSONObject("yem_productmanager").getString("name") + " "
                + details.getJSONObject(0).getJSONObject("yem_futuresmanager").getString("name") + " "
                + details.getJSONObject(1).getJSONObject("yem_productmanager").getString("name"));
        assertEquals(Arrays.asList("S1"), strings(step.getJSONObject("result").getJSONArray("shown").getJSONObject(0).getJSONArray("rows"), "number"));
        assertEquals(0, new BigDecimal("1.75").compareTo(details.getJSONObject(1).getBigDecimal("yem_otherfees")));
    }

    /** A type picked before the next upload stays, and a removed file leaves no row, so OK returns the rest. */
    @Test
    void attachmentPopupsKeepPickedTypesAndDropTheRemovedFilesRow() {
        JSONObject script = json("/dtforms/contract.json");
        for (int step = 4; step <= 5; step++) {
            JSONArray actions = script.getJSONArray("steps").getJSONObject(step).getJSONArray("actions");
            String in = "{\"in\": \"" + actions.getJSONObject(1).getString("in") + "\", ";
            actions.getJSONObject(2).put("files", JSONObject.parseObject("{\"c.pdf\": \"2\"}"));
            actions.getJSONObject(3).put("file", "c.pdf");
            actions.add(2, JSONObject.parseObject(in + "\"set\": \"yem_attachmenttype\", \"value\": 5, \"row\": 0}"));
            actions.add(JSONObject.parseObject(in + "\"click\": \"btnok\"}"));
        }
        JSONArray steps = HostRunner.run(script.toJSONString());
        for (int step = 4; step <= 5; step++) {
            assertEquals("[{\"attname\":\"b.pdf\",\"atttype\":\"5\"}]", opened(steps.getJSONObject(step), 0).getJSONObject("returnData").getString("list"));
        }
    }

    /** A remorsed order opened again shows its reason, can't be pushed and can be restored. */
    @Test
    void remorsedPurchaseOrderOpensWithItsReasonAndPushLocked() {
        JSONObject script = json("/dtforms/remorse.json");
        script.getJSONArray("steps").getJSONObject(1).getJSONArray("actions").clear();
        JSONObject controls = HostRunner.run(script.toJSONString()).getJSONObject(1).getJSONObject("result").getJSONObject("controls");
        assertTrue(controls.getJSONObject("yem_listremorse").getBooleanValue("visible"));
        assertFalse(controls.getJSONObject("bar_push").getBooleanValue("enable"));
        assertTrue(controls.getJSONObject("yem_fhdentity").getBooleanValue("enable"));
    }

    private static JSONObject opened(JSONObject step, int i) {
        return step.getJSONObject("result").getJSONArray("opened").getJSONObject(i);
    }

    /** "kind text" of each thing the step's forms showed (f7 and close left out). */
    private static List<String> texts(JSONObject step) {
        List<String> texts = new ArrayList<>();
        for (Object item : step.getJSONObject("result").getJSONArray("shown")) {
            JSONObject shown = (JSONObject) item;
            if (!"f7".equals(shown.getString("kind")) && !"close".equals(shown.getString("kind"))) {
                texts.add(shown.getString("kind") + " " + shown.getString("text"));
            }
        }
        return texts;
    }

    /** The plan gives vendor (if it has one) and settlement, type-A rows get the vendor's fee (last match), totals sum rows. */
    @Test
    void joborderFillsPlanFeesAndTotals() {
        JSONObject data = formData("joborder-fill", 0);
        assertEquals(31, data.getJSONObject("yem_vendor").getIntValue("id"));
        assertEquals("B", data.getString("yem_feesettlement"));
        assertEquals(Arrays.asList("120", "95", "7"), plainColumn(data.getJSONArray("yem_materialentry"), "yem_procesfeeic"));
        assertDecimal("10", data.get("yem_totalweight"));
        assertDecimal("35", data.get("yem_totalamtrmb"));
        assertDecimal("7", data.get("yem_totalprocesfeeamt"));
        JSONObject noVendor = formData("joborder-fill", 1);
        assertEquals("C 32", noVendor.getString("yem_feesettlement") + " " + noVendor.getJSONObject("yem_vendor").getString("id"));
    }

    /** Save updates or appends this bill's policy rows, delete removes them; a deleted policy is skipped. */
    @Test
    void saleRemedySyncsThePolicyRows() {
        JSONObject saved = formChanges("saleremedy-policy", 1).getJSONObject("yem_cm_catchpolicy").getJSONObject("updated");
        assertEquals("operation", formResult("saleremedy-policy", 1).getJSONArray("shown").getJSONObject(0).getString("kind"));
        assertEquals(1, formResult("saleremedy-policy", 1).getJSONArray("shown").size());
        JSONArray first = saved.getJSONObject("60").getJSONArray("yem_cm_catchpolicy_xs");
        assertEquals(Arrays.asList("SO-1 K1 C1", "SO-9 K9 C2"), policyRows(first));
        assertEquals(Arrays.asList("SO-8 K8 C2", "SO-1 K1 C1"), policyRows(saved.getJSONObject("61").getJSONArray("yem_cm_catchpolicy_xs")));
        JSONObject deleted = formChanges("saleremedy-policy", 2).getJSONObject("yem_cm_catchpolicy").getJSONObject("updated");
        assertEquals(Arrays.asList("SO-9 K9 C2"), policyRows(deleted.getJSONObject("60").getJSONArray("yem_cm_catchpolicy_xs")));
        assertEquals(Arrays.asList("SO-8 K8 C2"), policyRows(deleted.getJSONObject("61").getJSONArray("yem_cm_catchpolicy_xs")));
    }

    /** The texture list is filtered by code 004 and the row's material; a material change clears that row's six fields. */
    @Test
    void purorderFiltersAndClearsRowLookups() {
        JSONObject result = formResult("purorder-form", 0);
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

    /** Bind sums the rows' amounts and takes the paid deposits of this order; payment rows follow rate x total. */
    @Test
    void purorderComputesPaymentsAndDeposits() {
        JSONObject stored = formChanges("purorder-form", 0).getJSONObject("pm_purorderbill").getJSONObject("updated").getJSONObject("1");
        assertDecimal("800", stored.get("totalallamount"));
        assertDecimal("30", stored.get("yem_amt_bond"));
        assertDecimal("150", stored.get("yem_amt_bondbail"));
        JSONObject data = formData("purorder-form", 0);
        assertDecimal("800", data.get("totalallamount"));
        JSONArray pay = data.getJSONArray("purbillentry_pay");
        assertEquals(Arrays.asList("240", "560", "5"), plainColumn(pay, "yem_paymentamt"));
        assertEquals(Arrays.asList("1560", "3640", "5"), plainColumn(pay, "yem_paymentbaseamt"));
    }

    /** Supplier area and customer go into every row, a new one too; the double-signed type gives sign state D. */
    @Test
    void purorderCopiesHeaderIntoRowsAndSignState() {
        JSONObject data = formData("purorder-form", 0);
        JSONArray rows = data.getJSONArray("billentry");
        assertEquals(3, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals("A1", rows.getJSONObject(i).getJSONObject("yem_daq").getString("number"));
            assertEquals("C1", rows.getJSONObject(i).getJSONObject("yem_prospectivecust").getString("number"));
        }
        assertEquals("D", data.getString("yem_singstate"));
    }

    /** The header warehouse goes into every row and a new row; business type 1102 makes the return cost required. */
    @Test
    void saloutCopiesTheWarehouseIntoRows() {
        JSONObject result = formResult("salout-form", 0);
        assertEquals(Arrays.asList("W1", "W1", "W1"), refs(result.getJSONObject("data").getJSONArray("billentry"), "warehouse"));
        assertTrue(result.getJSONObject("controls").getJSONObject("yem_costofthereturn").getBooleanValue("mustInput"));
    }

    /** Audit pushes one sales recovery per policy row of the core order, priced by that row. */
    @Test
    void saloutAuditPushesARecoveryPerPolicyRow() {
        JSONObject created = formChanges("salout-form", 0).getJSONObject("yem_is_salesrecovery").getJSONObject("created");
        List<String> amounts = new ArrayList<>();
        for (String id : created.keySet()) {
            JSONArray rows = created.getJSONObject(id).getJSONArray("yem_is_salemakup_sk");
            amounts.add(plainColumn(rows, "yem_priceandtax") + " " + plainColumn(rows, "yem_amountandtax"));
        }
        java.util.Collections.sort(amounts);
        assertEquals(Arrays.asList("[1.5, 1.5] [6, 9]", "[2, 2] [8, 12]"), amounts);
    }

    /** Full delivery flags the bill, its notice and the notice's order; the back operation clears all three. */
    @Test
    void saloutAllPurInFlagsTheChain() {
        assertEquals("true true true 7", chain(formChanges("salout-form", 0), "im_saloutbill", "sm_delivernotice", "sm_salorder"));
        assertEquals("false false false null", chain(formChanges("salout-form", 1), "im_saloutbill", "sm_delivernotice", "sm_salorder"));
    }

    /** The same chain on inbound bill, receipt and purchase order. */
    @Test
    void purinAllPurInFlagsTheChain() {
        assertEquals("true true true 7", chain(formChanges("purin-form", 0), "im_purinbill", "im_purreceivebill", "pm_purorderbill"));
        assertEquals("false false false null", chain(formChanges("purin-form", 1), "im_purinbill", "im_purreceivebill", "pm_purorderbill"));
    }

    /** The header warehouse goes into every row, and into a new one. */
    @Test
    void purinCopiesTheWarehouseIntoRows() {
        assertEquals(Arrays.asList("W1", "W1", "W1", "W1"), refs(formData("purin-form", 0).getJSONArray("billentry"), "warehouse"));
    }

    /** Without a selected row the tip shows; the dialog gets the selected rows and the quantities it returns are stored. */
    @Test
    void purinBackfillsBrokenBagQuantities() {
        JSONObject result = formResult("purin-form", 0);
        assertEquals("请选中要回填的分录具体行数", result.getJSONArray("shown").getJSONObject(1).getString("text"));
        JSONObject dialog = result.getJSONArray("opened").getJSONObject(0);
        assertEquals("yem_brokenbag", dialog.getString("formId"));
        assertEquals(Arrays.asList("0", "2"), new ArrayList<>(new java.util.TreeSet<>(dialog.getJSONObject("params").keySet())));
        assertEquals(701, dialog.getJSONObject("params").getJSONObject("0").getIntValue("yem_contractname"));
        JSONObject stored = formChanges("purin-form", 0).getJSONObject("im_purinbill").getJSONObject("updated").getJSONObject("1");
        assertEquals(Arrays.asList("3", "0", "1", "0"), plainColumn(stored.getJSONArray("billentry"), "yem_brokenbagquantity"));
    }

    /**
     * A type change asks first; Yes rebuilds one fee row per cost project, and without type 002 clears the route fields
     * and the contract route; Cancel restores the types and keeps the fields and routes.
     */
    @Test
    void logisticsExpenseTypesRebuildFeesOrRestore() {
        JSONObject result = formResult("logistics-form", 1);
        assertEquals(2, result.getJSONArray("shown").size());
        assertEquals("改变费用类型，费用明细分录将会重新加载！！！", result.getJSONArray("shown").getJSONObject(1).getString("text"));
        JSONObject data = result.getJSONObject("data");
        assertEquals(Arrays.asList("FY1", "FY2"), refs(data.getJSONArray("yem_wms_logistics_fy"), "yem_expenseitem"));
        assertEquals(Arrays.asList("12", "12"), plainColumn(data.getJSONArray("yem_wms_logistics_fy"), "yem_qty"));
        assertEquals(Arrays.asList("002", "001"), refs(data.getJSONArray("yem_expensetypes"), "fbasedataid"));
        assertEquals("S 上海浦东", data.getString("yem_start") + " " + data.getString("yem_startaddress"));
        assertEquals(Arrays.asList("B", "A", "B"), plainColumn(data.getJSONArray("yem_wms_logistics_lx"), "yem_routetype"));
        assertTrue(result.getJSONObject("controls").getJSONObject("yem_fieldsetpanelap2").getBooleanValue("visible"));
        JSONObject cleared = formResult("logistics-form", 3);
        JSONObject clearedData = cleared.getJSONObject("data");
        assertNull(clearedData.get("yem_start"));
        assertNull(clearedData.get("yem_startaddress"));
        assertEquals(Arrays.asList("B", "B"), plainColumn(clearedData.getJSONArray("yem_wms_logistics_lx"), "yem_routetype"));
        assertEquals(Arrays.asList("FY2"), refs(clearedData.getJSONArray("yem_wms_logistics_fy"), "yem_expenseitem"));
        assertFalse(cleared.getJSONObject("controls").getJSONObject("yem_fieldsetpanelap2").getBooleanValue("visible"));
    }

    /** An address change replaces the contract routes with the strategy whose band and places match, with no unit if none is chosen. */
    @Test
    void logisticsAddressesMakeContractRoutes() {
        JSONObject data = formData("logistics-form", 0);
        JSONArray routes = data.getJSONArray("yem_wms_logistics_lx");
        assertEquals(Arrays.asList("B", "A", "B"), plainColumn(routes, "yem_routetype"));
        assertEquals("10t-20.5t:¥2.5", routes.getJSONObject(1).getString("yem_pricingscope"));
        assertEquals("上海", routes.getJSONObject(1).getJSONObject("yem_startlx").getString("name"));
        assertEquals(Arrays.asList("2.5", "2.5"), plainColumn(data.getJSONArray("yem_wms_logistics_fy"), "yem_price"));
        assertEquals("10-20.5:¥2.5", formData("logistics-form", 2).getJSONArray("yem_wms_logistics_lx").getJSONObject(2).getString("yem_pricingscope"));
    }

    /** Add makes a locked type-B row and saves; deleting a contract route is refused; one route stays confirmed. */
    @Test
    void logisticsRouteGridRules() {
        JSONObject result = formResult("logistics-form", 0);
        JSONArray shown = result.getJSONArray("shown");
        assertEquals(1, shown.size());
        assertEquals("合同路线不能被删除!!!", shown.getJSONObject(0).getString("text"));
        assertFalse(result.getJSONObject("controls").getJSONObject("yem_routetype[2]").getBooleanValue("enable"));
        assertEquals(Arrays.asList("false", "false", "true"), plainColumn(result.getJSONObject("data").getJSONArray("yem_wms_logistics_lx"), "yem_confirmroute"));
        JSONObject stored = formChanges("logistics-form", 0).getJSONObject("yem_wms_logistics").getJSONObject("updated").getJSONObject("1");
        assertEquals(3, stored.getJSONArray("yem_wms_logistics_lx").size());
    }

    /** A void order only tips; the returned files are stored, listed with their types, and the order closes (D). */
    @Test
    void salorderOrderMatchingStoresTheReturnedFiles() {
        assertEquals("销售订单已作废！", formResult("salorder-form", 1).getJSONArray("shown").getJSONObject(0).getString("text"));
        JSONObject result = formResult("salorder-form", 2);
        assertEquals("S2", result.getJSONArray("opened").getJSONObject(0).getJSONObject("params").getString("yem_season"));
        JSONObject stored = formChanges("salorder-form", 2).getJSONObject("sm_salorder").getJSONObject("updated").getJSONObject("5");
        assertEquals("D S3 true", stored.getString("closestatus") + " " + stored.getString("yem_season") + " " + stored.getString("yem_ismotcheck"));
        assertEquals(Arrays.asList("合同单签", "合同双签"), refs(stored.getJSONArray("yem_attachmentdetail"), "yem_attachmenttype"));
        assertEquals(JSONObject.parseObject("{\"x.pdf\": 6, \"y.pdf\": 5}"), JSONObject.parseObject(stored.getString("yem_attachmentcon_tag")));
        assertEquals(2, formChanges("salorder-form", 2).getJSONObject("bos_attachment").getJSONObject("created").size());
    }

    /** Closing disables push and versions and enables reopen (also re-applied on bind); reopening reverses it. */
    @Test
    void salorderClosesAndReopens() {
        JSONObject closed = formResult("salorder-form", 0);
        assertEquals("C", formChanges("salorder-form", 0).getJSONObject("sm_salorder").getJSONObject("updated").getJSONObject("1").getString("closestatus"));
        assertFalse(closed.getJSONObject("controls").getJSONObject("bar_push").getBooleanValue("enable"));
        assertTrue(closed.getJSONObject("controls").getJSONObject("yem_fhdentity").getBooleanValue("enable"));
        assertTrue(formResult("salorder-form", 2).getJSONObject("controls").getJSONObject("yem_fhdentity").getBooleanValue("enable"));
        JSONObject reopened = formResult("salorder-form", 1);
        assertEquals("A", formChanges("salorder-form", 1).getJSONObject("sm_salorder").getJSONObject("updated").getJSONObject("4").getString("closestatus"));
        assertTrue(reopened.getJSONObject("controls").getJSONObject("bar_push").getBooleanValue("enable"));
    }

    /** Guide prices of the latest enabled type-A record, over-quantity flag, payment amount, order type checks. */
    @Test
    void salorderPricesRowsAndChecksOrderTypes() {
        JSONObject result = formResult("salorder-form", 0);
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

    /** Lot record, self pickup, customer area, bounds, policy colour, sign state; a lost lot record is skipped. */
    @Test
    void salorderHeaderHelpers() {
        assertEquals("HT-9", formChanges("salorder-form", 0).getJSONObject("bos_assistantdata_detail").getJSONObject("updated")
                .getJSONObject("301").getString("yem_contractno"));
        JSONObject result = formResult("salorder-form", 0);
        JSONObject data = result.getJSONObject("data");
        assertNull(data.get("yem_muchplace"));
        assertFalse(result.getJSONObject("controls").getJSONObject("yem_muchplace").getBooleanValue("mustInput"));
        assertEquals(Arrays.asList("A1", "A1", "A1", "A1"), refs(data.getJSONArray("billentry"), "yem_daq"));
        assertEquals("5.5 5.5 5.5 5.5", data.getString("yem_qtyless") + " " + data.getString("yem_qtymuch") + " "
                + data.getString("yem_amtless") + " " + data.getString("yem_amtmuch"));
        assertEquals("#FFB6C1", result.getJSONObject("controls").getJSONObject("yem_policyname[0]").getString("backColor"));
        assertEquals("D", data.getString("yem_singstate"));
        JSONObject lot = formChanges("salorder-form", 2).getJSONObject("bos_assistantdata_detail").getJSONObject("created").values()
                .stream().map(JSONObject.class::cast).findFirst().get();
        assertEquals("HT-5 SO-5 Lotnumber", lot.getString("yem_contractno") + " " + lot.getString("yem_contract") + " "
                + lot.getJSONObject("group").getString("number"));
        assertEquals(lot.getString("id"), formData("salorder-form", 2).getString("yem_assistantdata"));
        assertEquals(1, formResult("salorder-form", 3).getJSONArray("shown").size(), "only the delete call shows");
    }

    /** A delete that the platform refuses (the order is submitted) leaves the policy rows as they are. */
    @Test
    void saleRemedyRefusedDeleteKeepsThePolicyRows() {
        JSONObject script = json("/dtforms/saleremedy-policy.json");
        script.getJSONObject("data").getJSONArray("sm_salorder").getJSONObject(0).put("billstatus", "B");
        JSONObject changes = HostRunner.run(script.toJSONString()).getJSONObject(2).getJSONObject("changes");
        assertNull(changes.get("yem_cm_catchpolicy"), changes.toJSONString());
    }

    /** A policy row whose recovery was made already is skipped, and a refused second audit pushes nothing. */
    @Test
    void saloutAuditSkipsRecoursedRowsAndRefusedAudits() {
        JSONObject script = json("/dtforms/salout-form.json");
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

    private static JSONObject formData(String script, int step) {
        return formResult(script, step).getJSONObject("data");
    }

    private static JSONObject formResult(String script, int step) {
        return Scripts.result(runOnce(script), step);
    }

    private static JSONObject formChanges(String script, int step) {
        return Scripts.changes(runOnce(script), step);
    }

    private static synchronized JSONArray runOnce(String script) {
        return RUNS.computeIfAbsent(script, name -> Scripts.run("/dtforms/" + name + ".json"));
    }
}
