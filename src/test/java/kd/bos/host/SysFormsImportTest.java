package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** sys entry import into bills and the import template editor. */
class SysFormsImportTest {

    /**
     * Type A: the import replaces the contract's rows; a commodity given by its secondary name is found by
     * material (imported by code alone) and group (none: left empty); after the bind the imported fields are set again
     * so the amount logic runs, the tolerances take the materials' maxima, and the bill is saved.
     */
    @Test
    void importReplacesTheRowsAndRecomputesTheContract() throws IOException {
        JSONObject step = run("/sysforms/imports.json").getJSONObject(0);
        JSONObject data = step.getJSONObject("result").getJSONObject("data");
        JSONArray rows = data.getJSONArray("yem_materialentry");
        assertEquals(2, rows.size());
        assertEquals("M1 CM-01 7.5 15", rows.getJSONObject(0).getJSONObject("yem_material").getString("number") + " "
                + rows.getJSONObject(0).getJSONObject("yem_contractname").getString("number") + " "
                + plainFields(rows.getJSONObject(0), "yem_amt", "yem_amtbase"));
        assertNull(rows.getJSONObject(1).get("yem_contractname"));
        assertEquals("7.5 4 5 1 6", plainFields(data, "yem_amount", "yem_qtyless", "yem_qtymuch", "yem_amtless", "yem_amtmuch"));
        assertEquals("7.5", plainFields(step.getJSONObject("changes").getJSONObject("yem_es_salecontract").getJSONObject("updated")
                .getJSONObject("1"), "yem_amount"));
    }

    /**
     * Type B: an imported row naming a row number that does not exist is refused with the plug-in's log
     * message; the others become copies of the rows they name, in import order, with the imported quantity.
     */
    @Test
    void importByRowNumberCopiesTheNamedRows() throws IOException {
        JSONObject result = run("/sysforms/imports.json").getJSONObject(1).getJSONObject("result");
        JSONObject log = result.getJSONArray("shown").getJSONObject(0);
        assertEquals("【引入关联行序号】有误，为零或不存在。", log.getJSONObject("messages").getJSONArray("2").getString(0));
        JSONArray rows = result.getJSONObject("data").getJSONArray("billentry");
        assertEquals("1 7 8 0 / 2 4 3", plainFields(rows.getJSONObject(0), "seq", "qty", "price", "yem_importentryseq") + " / "
                + plainFields(rows.getJSONObject(1), "seq", "qty", "price"));
    }

    /**
     * The column map is rebuilt with current captions, the entry combo lists the bill's entries, the bill F7
     * keeps bill and base forms; picked columns are added (known ones skipped) and saved as JSON; without a bill
     * the column picker asks for one.
     */
    @Test
    void importTemplateEditorMapsAndSavesColumns() throws IOException {
        JSONArray steps = run("/sysforms/imports.json");
        JSONObject result = steps.getJSONObject(2).getJSONObject("result");
        assertEquals("[1,2,3]", idList(result.getJSONArray("shown").getJSONObject(0).getJSONArray("rows")));
        assertEquals("yem_materialentry", result.getJSONObject("controls").getJSONObject("yem_selectentity")
                .getJSONArray("comboItems").getJSONObject(1).getString("value"));
        JSONObject colmap = JSONObject.parseObject(steps.getJSONObject(2).getJSONObject("changes").getJSONObject("yem_tpl_impentryset")
                .getJSONObject("updated").getJSONObject("1").getString("yem_colmap"));
        assertEquals("[\"物料\",\"数量\",\"单价\",\"金额\"] [\"yem_material\",\"yem_qty\",\"yem_price\",\"yem_amt\"]",
                colmap.getJSONArray("yem_billcol").toJSONString() + " " + colmap.getJSONArray("yem_billcolno").toJSONString());
        assertEquals("请先选择【需求单据】。", steps.getJSONObject(3).getJSONObject("result").getJSONArray("shown")
                .getJSONObject(0).getString("text"));
    }
}
