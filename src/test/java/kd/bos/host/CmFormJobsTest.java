package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Arrays;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** cm forms and dialogs, run from the host runner. */
class CmFormJobsTest {

    /**
     * With a purchase catch-up already made from the order the backfill dialog gets judgMent
     * false, its OK shows the code's error and Cancel returns nothing; picking another order rebuilds the purchase
     * rows and takes this policy's lines off the old order; the sales-order cell opens a combo-filtered lookup.
     */
    @Test
    void catchupPolicyBackfillAndOrderLookups() throws IOException {
        JSONArray steps = run("/cm/catchpolicy.json");
        JSONObject first = result(steps, 0);
        JSONObject dialog = first.getJSONArray("opened").getJSONObject(0);
        assertEquals("{\"judgMent\":false,\"yem_procure\":\"PO-1\"}", dialog.getString("params"));
        assertEquals("此追补政策采购订单号向下已做采购追补单,请手工删除采购追补单后在进行修改", first.getJSONArray("shown").getJSONObject(0).getString("text"));
        assertTrue(dialog.getBooleanValue("closed"));
        assertNull(dialog.get("returnData"));
        JSONObject second = result(steps, 1);
        JSONArray lookups = second.getJSONArray("opened");
        assertEquals("pm_purorderbill 1500", lookups.getJSONObject(0).getString("billFormId") + " "
                + lookups.getJSONObject(0).getJSONObject("style").getString("width"));
        assertEquals("[\"billentry.yem_combo = '1'\"]", lookups.getJSONObject(1).getString("filters"));
        JSONObject data = second.getJSONObject("data");
        assertEquals("PO-2 M001 3 M002 4.25", data.getString("yem_procure") + " " + fields(data.getJSONArray("yem_cm_catchpolicy_cg"),
                "yem_productname.number", "yem_weight"));
        assertEquals("SO-1 SO-2", fields(data.getJSONArray("yem_cm_catchpolicy_xs"), "yem_saleorder"));
        assertEquals("2", fields(changes(steps, 1, "pm_purorderbill", "updated").getJSONObject("50").getJSONArray("yem_catchpolicentry"), "yem_catchpolic.id"));
    }

    /**
     * "donothing" opens the retroactive dialog with the policy's rows locked (no lookup on them); a
     * row whose order has a sales recovery cannot be deleted (the code's message); a new row takes contract and
     * customer from the picked order; on OK the policy keeps the returned rows, each order's lines are replaced by
     * one line of this policy (first purchase row's price) and the outbound bill is pushed. Cancel closes the dialog.
     */
    @Test
    void catchPolicyDialogReplacesTheSalesRows() throws IOException {
        JSONArray steps = run("/cm/catchpolicy.json");
        JSONObject result = result(steps, 2);
        JSONObject dialog = result.getJSONArray("opened").getJSONObject(0);
        assertEquals(false, dialog.getJSONObject("controls").getJSONObject("yem_saleorder[0]").getBoolean("enable"));
        assertEquals(1, dialog.getJSONArray("opened").size());
        assertEquals("此追补政策采购订单号向下已做销售追补单,请手工删除采购追补单后在进行修改 true", result.getJSONArray("shown").getJSONObject(1).getString("text")
                + " " + result.getJSONArray("shown").getJSONObject(2).getBoolean("cancelled"));
        assertEquals("SO-1 HT-1 C1 true SO-2 HT-2 C2 false", fields(dialog.getJSONObject("returnData").getJSONArray("yem_entryentity"),
                "yem_saleorder", "yem_contract", "yem_customerfield.number", "yem_lock"));
        assertEquals("SO-1 SO-2", fields(changes(steps, 2, "yem_cm_catchpolicy", "updated").getJSONObject("3").getJSONArray("yem_cm_catchpolicy_xs"), "yem_saleorder"));
        for (String order : new String[] {"70", "71"}) {
            assertEquals("3 2 20", fields(changes(steps, 2, "sm_salorder", "updated").getJSONObject(order).getJSONArray("yem_catchpolicentry"),
                    "yem_catchpolic", "yem_prices", "yem_chaseamt"));
        }
        assertEquals("80", only(changes(steps, 2, "yem_is_salesrecovery", "created")).getString("yem_corebillid"));
        assertTrue(result(steps, 5).getJSONArray("opened").getJSONObject(0).getBooleanValue("closed"));
    }

    /** donothing-sx adds this policy's line to the order, pushes a priced recovery and flags the line. */
    @Test
    void catchupPolicyReversesIntoTheSalesOrder() throws IOException {
        JSONArray steps = run("/cm/catchpolicy.json");
        assertEquals("3 2 20 false 1 1.5 12.75 true", fields(changes(steps, 3, "sm_salorder", "updated").getJSONObject("70").getJSONArray("yem_catchpolicentry"),
                "yem_catchpolic", "yem_prices", "yem_chaseamt", "yem_recourse"));
        assertEquals("4 1.5 6 2 1.5 3", fields(only(changes(steps, 3, "yem_is_salesrecovery", "created")).getJSONArray("yem_is_salemakup_sk"),
                "yem_qty", "yem_priceandtax", "yem_amountandtax"));
    }

    /**
     * donothing-sx stores the effect flag, pushes a purchase catch-up priced at the last purchase row, and
     * adds one order line per purchase row with the flags; without an order only the flag is stored.
     */
    @Test
    void catchPolicyEffectWritesThePurchaseSide() throws IOException {
        JSONArray steps = run("/cm/catchpolicy.json");
        assertEquals("true", changes(steps, 4, "yem_cm_catchpolicy", "updated").getJSONObject("3").getString("yem_whethereffe"));
        assertEquals("4 2.5 10 2 2.5 5", fields(only(changes(steps, 4, "yem_is_purchasecatchup", "created")).getJSONArray("yem_is_purchaseup_sp"),
                "yem_qty", "yem_priceandtax", "yem_amountandtax"));
        JSONArray lines = changes(steps, 4, "pm_purorderbill", "updated").getJSONObject("50").getJSONArray("yem_catchpolicentry");
        assertEquals("3 2 20 true true 3 2.5 25 true true", fields(new JSONArray(lines.subList(1, 3)),
                "yem_catchpolic", "yem_prices", "yem_chaseamt", "yem_isdown", "yem_purchasecatch"));
        assertEquals("{\"yem_cm_catchpolicy\":{\"updated\":{\"4\":{\"yem_whethereffe\":true}}}}", steps.getJSONObject(5).getString("changes"));
    }

    /**
     * The term F7 keeps the trade-type filter and adds the department/shared-scope one; a picked term fills
     * its row (A: Chinese + English), a content edit marks the row adjusted; a change version resets before-texts.
     * A clause type renumbers the rows in Chinese numerals, and so does a row delete once it has run.
     */
    @Test
    void templateTermsFillAndRenumber() throws IOException {
        JSONArray steps = run("/cm/clause-forms.json");
        JSONObject first = result(steps, 0);
        JSONObject f7 = first.getJSONArray("shown").getJSONObject(0);
        assertEquals(2, f7.getJSONArray("filters").size());
        assertEquals("CT-51 CT-52", fields(f7.getJSONArray("rows"), "billno"));
        JSONArray terms = first.getJSONObject("data").getJSONArray("yem_contractterms");
        assertEquals("二、付款 三、交货 四、检验", fields(terms, "yem_termbillno"));
        assertEquals("五日内\nIn 5 days 三日内\nIn 3 days true 说明52 交货", fields(new JSONArray(terms.subList(1, 2)),
                "yem_contentbefore", "yem_clausescontent_tag", "yem_adjust", "yem_describe", "yem_clausename"));
        assertEquals("二、付款 三、检验", fields(result(steps, 1).getJSONObject("data").getJSONArray("yem_contractterms"), "yem_termbillno"));
        JSONObject version = result(steps, 2).getJSONObject("data");
        assertEquals("false 改 false b false", version.getString("yem_newtemplate") + " "
                + fields(version.getJSONArray("yem_contractterms"), "yem_contentbefore", "yem_adjust"));
    }

    /**
     * Content and its _tag mirror each other, version 1 also fills the change texts, English is mandatory
     * for trade A only, the org F7 offers companies; a version-2 term keeps its change texts.
     */
    @Test
    void termLibraryMirrorsContents() throws IOException {
        JSONArray steps = run("/cm/clause-forms.json");
        JSONObject first = result(steps, 3);
        assertEquals("新【qty】 新【qty】 new 【qty】 new 【qty】", fields(first.getJSONObject("data"), "yem_clausecontentchina",
                "yem_changechina_tag", "yem_clausecontentenglish_tag", "yem_changeenglish"));
        assertEquals(true, first.getJSONObject("controls").getJSONObject("yem_clauseenglish").getBoolean("mustInput"));
        assertEquals("[{\"id\":100,\"name\":\"总部\"}]", first.getJSONArray("shown").getJSONObject(0).getString("rows"));
        JSONObject second = result(steps, 4);
        assertEquals("新内贸 新内贸 ", fields(second.getJSONObject("data"), "yem_clausecontentchina_tag", "yem_clausecontentchina",
                "yem_changechina"));
        assertEquals(false, second.getJSONObject("controls").getJSONObject("yem_clausecontentenglish").getBoolean("mustInput"));
    }

    /**
     * The property picker for the bill's form returns an entry field (key, name, format, full number); a
     * new bill clears them; without a bill the code's tip shows and nothing opens.
     */
    @Test
    void clauseContrastPicksAFieldOfTheBill() throws IOException {
        JSONArray steps = run("/cm/clause-forms.json");
        JSONObject picked = result(steps, 5);
        assertEquals("sm_salorder", picked.getJSONArray("opened").getJSONObject(0).getJSONObject("params").getString("entityKey"));
        assertEquals("qty 数量 DecimalProp billentry.qty", fields(picked.getJSONObject("data"), "yem_fieldkey", "name", "yem_format", "yem_field"));
        assertEquals(false, picked.getJSONObject("controls").getJSONObject("yem_fieldtype").getBoolean("mustInput"));
        JSONObject cleared = result(steps, 6);
        assertEquals("  ", fields(cleared.getJSONObject("data"), "yem_fieldkey", "yem_format", "yem_field"));
        assertEquals(true, cleared.getJSONObject("controls").getJSONObject("yem_fieldtype").getBoolean("mustInput"));
        JSONObject none = result(steps, 7);
        assertEquals("请先选择【单据】。", none.getJSONArray("shown").getJSONObject(0).getString("text"));
        assertTrue(none.getJSONArray("opened").isEmpty());
    }

    /** The clause type's name is "number、clause name" as either changes. */
    @Test
    void clauseTypeNamesItself() throws IOException {
        JSONArray steps = run("/cm/clause-forms.json");
        assertEquals("三、交货", result(steps, 8).getJSONObject("data").getString("name"));
        assertEquals("二、付款方式", result(steps, 9).getJSONObject("data").getString("name"));
    }

    /**
     * Choosing a template rebuilds the clause rows, the field rows of the placeholders without a bill field
     * (by contrast type) and the linked rows (an entry field and a header field), fills the after-texts from the
     * bill and greys the linked controls (a clause-type change adds no second row for a key). A typed value fills every clause holding its key; an edited
     * before-text flags and colours its row. The base-data picker lists the records and returns
     * the selection, the combo picker returns the double-clicked item; both lock the cell and fill the texts; a
     * type with no picker opens nothing; the date picker's day fills its clause. A change version in status A
     * clears its flags on bind.
     */
    @Test
    void contractTermsFillTheClausesFromTheBillAndThePickers() throws IOException {
        JSONArray steps = run("/cm/contract-forms.json");
        JSONObject result = result(steps, 0);
        JSONObject data = result.getJSONObject("data");
        assertEquals("qty billentry 数量 yem_customer  客户", fields(data.getJSONArray("yem_billentrykey"), "yem_bill", "yem_entrykey", "yem_clausekey"));
        assertEquals("运输方式 603 付款天数 601 担保方 602", fields(data.getJSONArray("yem_dynamicfield"), "yem_fieldkey", "yem_fieldtype.id"));
        assertEquals("空运  30  甲公司、乙公司 11、12", fields(data.getJSONArray("yem_dynamicfield"), "yem_contentvalue", "yem_baseid"));
        JSONArray clauses = data.getJSONArray("yem_clauseimport");
        assertEquals("二、质量 三、付款", fields(clauses, "yem_termtype"));
        assertEquals(Arrays.asList("数量12.50吨，空运，分批", "甲公司应在30日内付款，担保方甲公司、乙公司"), strings(clauses, "yem_updateafter"));
        assertEquals("true false", fields(clauses, "yem_change"));
        JSONObject controls = result.getJSONObject("controls");
        assertEquals("#e5e5e5 #e5e5e5 #FFFFCC", controls.getJSONObject("qty[0]").getString("backColor") + " "
                + controls.getJSONObject("yem_customer").getJSONObject("metadata").getString("bc") + " "
                + controls.getJSONObject("yem_updatebefore[0]").getString("backColor"));
        assertEquals("false true false", controls.getJSONObject("yem_contentvalue[0]").getString("enable") + " "
                + controls.getJSONObject("yem_contentvalue[1]").getString("enable") + " " + controls.getJSONObject("yem_contentvalue[2]").getString("enable"));
        JSONArray opened = result.getJSONArray("opened");
        assertEquals(2, opened.size());
        assertEquals("bd_customer 甲公司 乙公司", opened.getJSONObject(0).getJSONObject("params").getString("billkey") + " "
                + fields(opened.getJSONObject(0).getJSONArray("returnData"), "yem_fcaption"));
        assertEquals("空运 A", fields(opened.getJSONObject(1).getJSONObject("returnData"), "yem_fcaption", "yem_fvalue"));
        JSONObject bound = result(steps, 1).getJSONObject("controls");
        assertEquals("#FFFFCC false", bound.getJSONObject("yem_change[0]").getString("backColor") + " "
                + bound.getJSONObject("yem_contentvalue[0]").getString("enable"));
        assertFalse(bound.containsKey("yem_change[1]"));
        JSONObject dated = result(steps, 1);
        assertEquals("md_forexquote_date", dated.getJSONArray("opened").getJSONObject(0).getString("formId"));
        assertEquals("2024年05月06日 于2024年05月06日签订", dated.getJSONObject("data").getJSONArray("yem_dynamicfield").getJSONObject(1)
                .getString("yem_contentvalue") + " " + dated.getJSONObject("data").getJSONArray("yem_clauseimport").getJSONObject(1).getString("yem_updateafter"));
        JSONObject version = result(steps, 2);
        assertEquals("false rgba(240,232,229,0.8)", fields(version.getJSONObject("data").getJSONArray("yem_clauseimport"), "yem_change") + " "
                + version.getJSONObject("controls").getJSONObject("yem_change[0]").getString("backColor"));
    }

    /**
     * Client type A shows and requires the customer class, B-G the supplier class; a hidden one is cleared
     * and optional; a new bill hides both.
     */
    @Test
    void merchantClassFieldsFollowTheClientType() throws IOException {
        JSONArray steps = run("/cm/merchant-forms.json");
        assertEquals("true true true true", visibleAndMust(result(steps, 0)));
        assertEquals("false false true true", visibleAndMust(result(steps, 1)));
        assertNull(result(steps, 1).getJSONObject("data").get("yem_classifycustomer"));
        assertEquals("false false false false", visibleAndMust(result(steps, 2)));
    }

    /**
     * A row score recomputes 100 + the rows, its level and scale; in a container the panels are hidden; the
     * image shows the level; "enter" sets the default flag.
     */
    @Test
    void ratingTotalsItsRows() throws IOException {
        JSONObject result = result(run("/cm/merchant-forms.json"), 3);
        assertEquals("95 95 A 81 true", fields(result.getJSONObject("data"), "yem_totalscore", "yem_totalscore1", "yem_level",
                "yem_gradingscale.id", "yem_defaultenter"));
        JSONObject controls = result.getJSONObject("controls");
        assertEquals(false, controls.getJSONObject("titlepanelflex").getBoolean("visible"));
        assertEquals("/isv/yem/globalimgs/images/B.png", controls.getJSONObject("yem_imagejzt").getString("url"));
    }

    /** Spec/quality/origin F7s list their group's enabled records of the row's product, or "-"; no product, no product filter. */
    @Test
    void guidePriceF7sFollowTheRowsProduct() throws IOException {
        JSONArray shown = result(run("/cm/merchant-forms.json"), 4).getJSONArray("shown");
        assertEquals("S1 -", fields(shown.getJSONObject(0).getJSONArray("rows"), "number"));
        assertEquals("-", fields(shown.getJSONObject(1).getJSONArray("rows"), "number"));
        assertEquals("[\"((group.number = '005') AND enable = '1') OR number = '-'\"]", shown.getJSONObject(2).getString("filters"));
    }

    private static String visibleAndMust(JSONObject result) {
        JSONObject controls = result.getJSONObject("controls");
        return fields(controls.getJSONObject("yem_classifycustomer"), "visible", "mustInput") + " "
                + fields(controls.getJSONObject("yem_classifysupplier"), "visible", "mustInput");
    }
}
