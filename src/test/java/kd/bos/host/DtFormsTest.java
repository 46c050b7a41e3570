package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** dt forms and pop-ups (DT-32 to DT-51) opened from the host runner on bills and acted on as a user would. */
class DtFormsTest {

    /** DT-47 with DT-33: an empty reason (none passed, then "") is refused; the typed one closes the order; restore reopens it. */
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

    /** DT-48 with DT-33: the stored reason prefills the popup, comes back on OK and closes the sales order. */
    @Test
    void salesOrderRemorseSendsTheStoredReasonAndClosesTheOrder() throws IOException {
        JSONObject step = run("/dtforms/remorse.json").getJSONObject(2);
        JSONObject popup = opened(step, 0);
        assertEquals("late ship", popup.getJSONObject("params").getString("yem_listremorse"));
        assertEquals("late ship", popup.getJSONObject("returnData").getString("yem_largetextfield"));
        assertEquals("C", step.getJSONObject("changes").getJSONObject("sm_salorder").getJSONObject("updated").getJSONObject("2").getString("closestatus"));
    }

    /** DT-51 with DT-32: the popup shows the old number and returns the typed one; Cancel keeps it; the sign state follows. */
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
     * DT-39 with DT-50: files uploaded one at a time are stored on the contract with their types; the type list is the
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

    /** DT-40: the sales-order attachment popup returns its files, one type per file, and the season it was given and changed. */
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

    /** DT-39, DT-40: removing a file takes every cached file of its name off both popups' panels. */
    @Test
    void attachmentPopupsDropEveryCachedFileOfTheRemovedName() throws IOException {
        JSONArray steps = run("/dtforms/contract.json");
        for (int step = 4; step <= 5; step++) {
            JSONObject panel = opened(steps.getJSONObject(step), 0).getJSONObject("controls").getJSONObject("yem_attachmentpanel");
            assertEquals("[]", panel.getString("attachments"));
        }
    }

    /** DT-34, DT-35: OK returns the operator and the parsed time; unparsable time text is left out. */
    @Test
    void operatorTimePopupsReturnTheUserAndTheParsedTime() throws IOException {
        JSONArray steps = run("/dtforms/popups.json");
        JSONObject first = steps.getJSONObject(0).getJSONObject("result").getJSONObject("returnData");
        assertEquals("2024-05-02 08:30:00", first.getString("yem_dateoperate"));
        assertEquals(7, first.getJSONObject("yem_useroperators").getIntValue("id"));
        JSONObject second = steps.getJSONObject(1).getJSONObject("result").getJSONObject("returnData");
        assertEquals("[yem_useroperators]", second.keySet().toString());
    }

    /** DT-36, DT-37: one row per passed row key, quantities returned by row key; a lone text param builds no rows. */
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
     * DT-38: the bill's fields are listed header first with entry and sub-entry prefixes under a bill root with its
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

    /** DT-41: the strategy is named dispatch-destination, and nothing once a place is cleared. */
    @Test
    void priceStrategyIsNamedAfterItsTwoPlaces() throws IOException {
        JSONObject result = run("/dtforms/headers.json").getJSONObject(0).getJSONObject("result");
        assertEquals("Shanghai-Lagos", result.getJSONArray("shown").getJSONObject(0).getString("result"));
        assertEquals("", result.getJSONObject("data").getString("name"));
    }

    /** DT-42: an expiration before the commencement shows the code's message and is kept; a fitting pair shows nothing more. */
    @Test
    void agreementExpirationBeforeCommencementIsReported() throws IOException {
        JSONObject step = run("/dtforms/headers.json").getJSONObject(1);
        assertEquals(Arrays.asList("message 有效期不能小于生效日期"), texts(step));
        assertEquals("2024-04-30", step.getJSONObject("result").getJSONObject("data").getString("yem_expiration"));
    }

    /** DT-44: a new supplier's area goes into every row, and so does the area of a new order's stored supplier. */
    @Test
    void purchaseOrderRowsTakeTheSuppliersArea() throws IOException {
        JSONArray steps = run("/dtforms/headers.json");
        for (int step : new int[] {2, 3}) {
            JSONArray rows = steps.getJSONObject(step).getJSONObject("result").getJSONObject("data").getJSONArray("billentry");
            assertEquals("Lagos Lagos", rows.getJSONObject(0).getJSONObject("yem_areas").getString("name") + " "
                    + rows.getJSONObject(1).getJSONObject("yem_areas").getString("name"));
        }
    }

    /** DT-43, DT-45: spec pickers offer the specs of the row's material (group 003, and "-"); no material, no filter. */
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
     * DT-46 (S4): the group picker offers only unfrozen product groups; spec picks follow the row's product; a group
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
     * DT-49: an empty fee entry gets the six expense items and is stored at once; each row totals its fee over the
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

    /** DT-39, DT-40: a type picked before the next upload stays, and a removed file leaves no row, so OK returns the rest. */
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

    /** DT-47: a remorsed order opened again shows its reason, can't be pushed and can be restored. */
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
}
