package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** sys card popups and bill form plug-ins run from the host runner. */
class SysFormsTest {

    /**
     * The customer card opens from the contract; a typed name finds the customer, the linkman
     * popup returns both picked rows, the bank popup an account, a picked bank its name; OK writes the card back
     * and the labels show it (English name on a "yem" bill). A click before any customer is chosen gets the card's tip.
     * A new contract is a draft: its card opens too; with its org cleared, a picked customer still fills the card and
     * the bank popup opens.
     */
    @Test
    void customerCardFillsTheContractFromTheCustomerAndItsPopups() throws IOException {
        JSONArray steps = run("/sysforms/cards.json");
        JSONObject card = result(steps, 3).getJSONArray("opened").getJSONObject(0);
        assertEquals("yem_tpl_addcustomerwm", card.getString("formId"));
        assertEquals("CT-11 A-1 yem_tpl_addbankinfo", plainFields(card.getJSONObject("data"), "yem_customertin", "yem_customeracct")
                + " " + card.getJSONArray("opened").getJSONObject(0).getString("formId"));
        JSONObject result = result(steps, 0);
        assertEquals("请先选择客户！", result.getJSONArray("shown").getJSONObject(0).getString("text"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("Buyer A CT-11 北京路1号 Tom;Sue p1;p2 q1;q2 w1;w2 A-2 中国银行", plainFields(data, "yem_customername",
                "yem_customertin", "yem_customeraddr", "yem_customerlinkman", "yem_customertel", "yem_customerqq",
                "yem_customervx", "yem_customeracct", "yem_customerbank"));
        JSONObject controls = result.getJSONObject("controls");
        assertEquals("Buyer A", text(controls, "yem_payername"));
        assertEquals(true, controls.getJSONObject("yem_flex_buyerinfo1").getBoolean("visible"));
        JSONObject linkman = result.getJSONArray("opened").getJSONObject(0).getJSONArray("opened").getJSONObject(0);
        assertEquals(50, linkman.getJSONObject("params").getIntValue("id"));
        assertEquals(2, linkman.getJSONArray("returnData").size());
    }

    /** A new operator replaces the old one among the company linkmen; QQ and WeChat labels get their own values. */
    @Test
    void operatorChangeRewritesTheCompanyLinkmen() throws IOException {
        JSONObject result = run("/sysforms/cards.json").getJSONObject(0).getJSONObject("result");
        JSONObject data = result.getJSONObject("data");
        assertEquals("[8, 9]", longs(data.getJSONArray("yem_mulcomplinkman"), "fbasedataid_id").toString());
        assertEquals("Ann；Bob 222；333 q8；q9 w8；w9", plainFields(data, "yem_companylinkman", "yem_companytel",
                "yem_companyqq", "yem_companyvx"));
        JSONObject controls = result.getJSONObject("controls");
        assertEquals("q8；q9 w8；w9", text(controls, "yem_coqq") + " " + text(controls, "yem_covx"));
    }

    /**
     * On a purchase order the supplier F7 keeps suppliers applied as type B or not applied at all; a typed
     * name fills the card (Chinese name on a non-"yem" bill) and is refreshed, the linkman popup returns its focused row
     * (nothing, without an error, from an empty grid).
     */
    @Test
    void supplierCardFiltersByMerchantTypeAndTakesTheFocusedLinkman() throws IOException {
        JSONObject result = run("/sysforms/cards.json").getJSONObject(1).getJSONObject("result");
        JSONArray shown = result.getJSONArray("shown");
        assertEquals(2, shown.size());
        assertEquals("请先选择供应商！", shown.getJSONObject(0).getString("text"));
        assertEquals("[21,23]", idList(shown.getJSONObject(1).getJSONArray("rows")));
        assertEquals("供应商甲 ST-21 南京路2号 Kim p4 B-1 建设银行", plainFields(result.getJSONObject("data"), "yem_suppliername",
                "yem_suppliertin", "yem_supplieraddr", "yem_supplierlinkman", "yem_suppliertel", "yem_supplieracct",
                "yem_supplierbank"));
        assertNull(result.getJSONObject("data").get("yem_supplierqq"));
        assertEquals("供应商甲", text(result.getJSONObject("controls"), "yem_gysname"));
        JSONObject popup = result.getJSONArray("opened").getJSONObject(0);
        assertEquals(true, popup.getJSONObject("controls").getJSONObject("yem_suppliername").getBoolean("refreshed"));
    }

    /** The company card's org F7 is limited to the company pattern; the org fills the card, the linkmen join. */
    @Test
    void companyCardFillsFromTheOrgAndJoinsTheLinkmen() throws IOException {
        JSONObject result = run("/sysforms/cards.json").getJSONObject(2).getJSONObject("result");
        JSONObject f7 = result.getJSONArray("shown").getJSONObject(0);
        assertEquals("orgpattern in 2 [100]", f7.getJSONArray("filters").getString(0) + " " + idList(f7.getJSONArray("rows")));
        JSONObject card = result.getJSONArray("opened").getJSONObject(0);
        assertEquals(7, card.getJSONObject("params").getJSONObject("operator").getIntValue("id"));
        assertEquals("甲公司 TIN-1 工行 6222 张三 上海 222；333 q8；q9", plainFields(card.getJSONObject("data"), "yem_companyname",
                "yem_companytin", "yem_companybank", "yem_companyacct", "yem_companylinkman", "yem_companyaddr",
                "yem_companytel", "yem_companyqq"));
    }

    /** Row amount = qty x price (half up), base amount at the header rate, price back from an amount; totals. */
    @Test
    void tplAmountsFollowQuantityPriceAndAmount() throws IOException {
        JSONObject data = run("/sysforms/bills.json").getJSONObject(0).getJSONObject("result").getJSONObject("data");
        JSONArray rows = data.getJSONArray("yem_materialentry");
        assertEquals("5 10", plainFields(rows.getJSONObject(0), "yem_price", "yem_amt"));
        assertEquals("1.01 6.53", plainFields(rows.getJSONObject(1), "yem_amt", "yem_amtbase"));
        assertEquals("31.01 201.53 5 6.2", plainFields(data, "yem_amount", "yem_amountbase", "yem_totalqty", "yem_totalprice"));
    }

    /** The org's accounting system gives base currency and rate table; the rates follow; the key defaults. */
    @Test
    void tplCurrencyAndRatesFollowTheOrg() throws IOException {
        JSONObject data = run("/sysforms/bills.json").getJSONObject(1).getJSONObject("result").getJSONObject("data");
        assertEquals(1, data.getJSONObject("yem_currencybase").getIntValue("id"));
        assertEquals(9, data.getJSONObject("yem_exratetable").getIntValue("id"));
        assertEquals("7.8 1.1 7.8 7.8 yem_tpl_bill2", plainFields(data, "yem_exchangeratermb", "yem_exchangerateusd",
                "yem_exchangerealrate", "yem_exchangerate", "yem_billkey"));
    }

    /** Manager required only with the product-group flag; a new bill's entry cells enabled; portal links shown. */
    @Test
    void controlStatesOfSmallForms() throws IOException {
        JSONArray steps = run("/sysforms/bills.json");
        assertEquals(false, controls(steps, 2).getJSONObject("yem_productmanager").getBoolean("mustInput"));
        assertEquals(true, controls(steps, 3).getJSONObject("enabled[1]").getBoolean("enable"));
        assertEquals(true, controls(steps, 4).getJSONObject("btn_newportal").getBoolean("visible"));
    }

    /**
     * A product group brings its first manager into both manager cells, a cleared group clears them, the
     * manager F7 offers only that manager; a contract no. goes onto the linked lot, or makes a lot for an audited bill.
     * Business type 1102 (bill 2), not 1101, makes the return cost required.
     */
    @Test
    void productGroupManagersAndLotContractNumbers() throws IOException {
        JSONArray steps = run("/sysforms/bills.json");
        JSONObject first = steps.getJSONObject(5);
        JSONArray rows = first.getJSONObject("result").getJSONObject("data").getJSONArray("billentry");
        assertNull(rows.getJSONObject(0).get("yem_productmanager"));
        assertEquals(7, rows.getJSONObject(1).getJSONObject("yem_futuresmanager").getIntValue("id"));
        assertEquals("[8]", idList(first.getJSONObject("result").getJSONArray("shown").getJSONObject(0).getJSONArray("rows")));
        assertEquals("HT-001", first.getJSONObject("changes").getJSONObject("bos_assistantdata_detail")
                .getJSONObject("updated").getJSONObject("80").getString("yem_contractno"));
        assertNull(controls(steps, 5).get("yem_costofthereturn"));
        assertEquals(true, controls(steps, 6).getJSONObject("yem_costofthereturn").getBoolean("mustInput"));
        JSONObject changes = steps.getJSONObject(6).getJSONObject("changes");
        JSONObject lot = changes.getJSONObject("bos_assistantdata_detail").getJSONObject("created").values().stream()
                .map(o -> (JSONObject) o).findFirst().get();
        assertEquals("SO-2 HT-002 sm_salorder 2 C", plainFields(lot, "yem_contract", "yem_contractno", "yem_batchtype",
                "yem_billid", "status"));
        assertTrue(changes.getJSONObject("sm_salorder").getJSONObject("updated").getJSONObject("2")
                .getString("yem_assistantdata").contains(lot.getString("id")));
    }

    /** A new bill, a draft, is saved before the preview; without a print setting the user is told to set a template. */
    @Test
    void printPreviewWithoutATemplateSetting() throws IOException {
        JSONObject result = run("/sysforms/bills.json").getJSONObject(7).getJSONObject("result");
        JSONArray shown = result.getJSONArray("shown");
        assertEquals("save true", shown.getJSONObject(0).getString("key") + " " + shown.getJSONObject(0).getBoolean("success"));
        assertEquals("没有设置打印模板，请在“打印”->“设置”中进行设置。", shown.getJSONObject(1).getString("text"));
        assertEquals(true, result.getJSONObject("controls").getJSONObject("yem_splitprintpreview").getBoolean("hidePanel.right"));
    }

    // ---- helpers ----

    private static String text(JSONObject controls, String key) {
        return controls.getJSONObject(key).getString("text");
    }

    private static JSONObject controls(JSONArray steps, int step) {
        JSONObject result = steps.getJSONObject(step).getJSONObject("result");
        assertTrue(result.getJSONArray("shown").stream().noneMatch(s -> "exception".equals(((JSONObject) s).getString("kind"))));
        return result.getJSONObject("controls");
    }
}
