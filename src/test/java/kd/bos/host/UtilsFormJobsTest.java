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
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The form helpers of TwoOpenCommFuncUtil (UC-25 .. UC-30) run from the host runner inside form steps. */
class UtilsFormJobsTest {

    /** UC-25: product names and the largest tolerances from the materials (or their masters), prices, totals. */
    @Test
    void productNamesTolerancesPricesAndTotals() throws IOException {
        JSONArray steps = run("/utils/qtyamt.json");
        JSONObject data = form(steps, 0).getJSONObject("data");
        assertEquals("TONG 4 3 2 5 5", fields(data, "yem_productname", "yem_qtyless", "yem_qtymuch", "yem_amtless", "yem_amtmuch", "yem_amtmuchbrand"));
        // a row without quantity gets no price
        assertEquals("333.33 0", fields(data.getJSONArray("yem_materialentry").getJSONObject(0), "yem_initialprice") + " "
                + fields(data.getJSONArray("yem_materialentry").getJSONObject(1), "yem_initialprice"));
        data = form(steps, 1).getJSONObject("data");
        assertEquals("XIN 9 1 2 7 300.01 3 100", fields(data, "yem_productname", "yem_qtyless", "yem_qtymuch", "yem_amtless", "yem_amtmuch",
                "yem_totalamountandtax", "yem_totalqty", "yem_totalprice"));
    }

    /** UC-26: quote definitions carried onto entry and sub-entry rows, fields enabled or locked with colours, combo items. */
    @Test
    void quoteInfoIsCarriedAndFieldsLocked() throws IOException {
        JSONArray steps = run("/utils/quote.json");
        JSONObject form = form(steps, 0);
        JSONArray rows = form.getJSONObject("data").getJSONArray("yem_materialentry");
        assertEquals("2024 05 M|  ", fields(rows.getJSONObject(0), "yem_year", "yem_month", "yem_middle") + "|"
                + fields(rows.getJSONObject(1), "yem_year", "yem_month", "yem_middle"));
        JSONObject controls = form.getJSONObject("controls");
        assertEquals("true #FFFFCC|false rgba(240,232,229,0.8)|true false true|#FF0000",
                fields(controls.getJSONObject("yem_taxrate[0]"), "enable", "backColor") + "|"
                + fields(controls.getJSONObject("yem_district[0]"), "enable", "backColor") + "|"
                + fields(controls.getJSONObject("yem_producing[0]"), "enable") + " " + fields(controls.getJSONObject("yem_region[0]"), "enable")
                + " " + fields(controls.getJSONObject("yem_region[1]"), "enable") + "|"
                + controls.getJSONObject("yem_cardentry").getJSONObject("customProperties").getJSONObject("1").getJSONObject("yem_note").getString("bc"));
        form = form(steps, 1);
        JSONObject sub = form.getJSONObject("data").getJSONArray("yem_bd_ldcompany").getJSONObject(1).getJSONArray("yem_subentry").getJSONObject(1);
        assertEquals("2025 01 true false", fields(sub, "yem_year", "yem_month") + " "
                + fields(form.getJSONObject("controls").getJSONObject("yem_district[1]"), "enable") + " "
                + fields(form.getJSONObject("controls").getJSONObject("yem_area[1]"), "enable"));
        assertEquals(Arrays.asList("China:China", "Chile:Chile"), list(steps, 2));
    }

    /** UC-27: each F7 list narrowed to what the quote definition, the transit rates, the source letters, the company and the operator allow. */
    @Test
    void f7FiltersNarrowTheLists() throws IOException {
        JSONObject form = form(run("/utils/f7.json"), 0);
        List<String> offered = new ArrayList<>();
        for (Object shown : form.getJSONArray("shown")) {
            JSONObject call = (JSONObject) shown;
            if (call.containsKey("f7") && "call".equals(call.getString("kind"))) {
                List<String> rows = new ArrayList<>();
                for (Object row : call.getJSONObject("f7").getJSONArray("rows")) {
                    JSONObject r = (JSONObject) row;
                    rows.add(r.containsKey("number") ? r.getString("number") : r.getString("billno"));
                }
                offered.add(String.join(",", rows));
            }
        }
        assertEquals(Arrays.asList("CN,PE", "CL", "NB,TJ", "BOX", "R13,R6", "V13,V6", "L-1,L-2", "u7", "D1,D2"), offered);
    }

    /**
     * UC-28: combo values of the rows from the header or the row's special offer, fields enabled by the row's own combo,
     * the L/C made mandatory by a source order's settlement (one without settlement counts none); an attachment without
     * remark cancels the submit.
     */
    @Test
    void combosMustInputAndRemarkCheck() throws IOException {
        JSONArray steps = run("/utils/combos.json");
        JSONObject form = form(steps, 0);
        JSONArray rows = form.getJSONObject("data").getJSONArray("billentry");
        JSONObject controls = form.getJSONObject("controls");
        assertEquals("1 2 true false true false true", fields(rows.getJSONObject(0), "yem_combo") + " " + fields(rows.getJSONObject(1), "yem_combo")
                + " " + fields(controls.getJSONObject("yem_somepricedates"), "mustInput") + " " + fields(controls.getJSONObject("yem_price[1]"), "enable")
                + " " + fields(controls.getJSONObject("yem_pointterm[0]"), "enable") + " " + fields(controls.getJSONObject("yem_pointterm[1]"), "enable")
                + " " + fields(controls.getJSONObject("yem_lettercredit"), "mustInput"));
        assertEquals("B", changes(steps, 0, "ap_payapply", "updated").getJSONObject("1").getString("billstatus"));
        form = form(steps, 1);
        assertEquals(Arrays.asList("请填写附件名称为invoice.pdf中的备注"), shown(form, "error"));
        assertEquals("false false 2", fields(form.getJSONObject("controls").getJSONObject("yem_somepricedates"), "mustInput") + " "
                + fields(form.getJSONObject("controls").getJSONObject("yem_lettercredit"), "mustInput") + " "
                + fields(form.getJSONObject("data").getJSONArray("billentry").getJSONObject(0), "yem_combo"));
        assertTrue(steps.getJSONObject(1).getJSONObject("changes").isEmpty());
    }

    /** UC-29: tariff rates from the customs codes (0 without), tax rates mapped to assist data by name or by rate. */
    @Test
    void tariffAndTaxRates() throws IOException {
        JSONArray rows = form(run("/utils/rates.json"), 0).getJSONObject("data").getJSONArray("yem_materialentry");
        List<String> got = new ArrayList<>();
        for (Object row : rows) {
            JSONObject r = (JSONObject) row;
            got.add(r.getString("yem_tariffrate") + " " + r.getJSONObject("yem_taxrateid").getString("number") + " "
                    + (r.get("yem_materialrate") == null ? "-" : r.getJSONObject("yem_materialrate").getString("number")));
        }
        assertEquals(Arrays.asList("5.5 R9 V13", "0 R9 V9", "0 R13 -"), got);
    }

    /** UC-30: packing coefficient and converted quantities, texture/brand/spec (else "-"), lading dates and days, the operator's department. */
    @Test
    void packingQuantitiesSpecsAndLadingDates() throws IOException {
        JSONArray steps = run("/utils/packing.json");
        JSONObject data = form(steps, 0).getJSONObject("data");
        JSONObject row = data.getJSONArray("billentry").getJSONObject(0);
        assertEquals("4 25 T1 - -", fields(row, "yem_packingco", "yem_outqty") + " " + row.getJSONObject("yem_texture").getString("number") + " "
                + row.getJSONObject("yem_materialbrand").getString("number") + " " + row.getJSONObject("yem_materialspec").getString("number"));
        row = data.getJSONArray("billentry").getJSONObject(1);
        assertEquals("200 null", fields(row, "yem_outqty", "yem_texture"));
        assertEquals("2024-03-05 302", fields(data, "yem_ladingabledate") + " " + data.getJSONObject("yem_department").getString("id"));
        // the days count the chosen date too when the bill was made later in its first day
        assertEquals("10", fields(form(steps, 1).getJSONObject("data"), "yem_ladingable"));
        assertEquals("{\"formId\":\"yem_sm_matchingservice\",\"status\":\"ADDNEW\",\"showType\":\"Modal\"}", value(steps, 2));
    }
}
