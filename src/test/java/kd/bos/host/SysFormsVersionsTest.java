package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** sys bill versions: the change bill's controls, the version history and its highlighting, the scheme setup. */
class SysFormsVersionsTest {

    /**
     * A draft change bill enables the scheme's columns on the header and every row, hides the source-only
     * buttons; deleting a row with a non-zero checked column (also a selected one beside the focused zero row) and
     * adding a row to an entry with upstream links are refused with the plug-in's tips.
     */
    @Test
    void changeBillLocksColumnsAndGuardsItsRows() throws IOException {
        JSONObject result = run("/sysforms/versions.json").getJSONObject(0).getJSONObject("result");
        JSONObject controls = result.getJSONObject("controls");
        assertEquals("true false false", controls.getJSONObject("qty[2]").getBoolean("enable") + " "
                + controls.getJSONObject("price[2]").getBoolean("enable") + " " + controls.getJSONObject("bar_push").getBoolean("visible"));
        assertEquals(true, controls.getJSONObject("yem_effectchange").getBoolean("visible"));
        JSONArray shown = result.getJSONArray("shown");
        assertEquals("【收货数量、数量】不为零，不允许删行。", shown.getJSONObject(0).getString("text"));
        assertEquals("【数量】不为零，不允许删行。", shown.getJSONObject(2).getString("text"));
        assertEquals("该分录为上游关联数据，不允许增行。", shown.getJSONObject(4).getString("text"));
        assertEquals("【收货数量、数量】不为零，不允许删行。", shown.getJSONObject(6).getString("text"));
        assertEquals(3, result.getJSONObject("data").getJSONArray("billentry").size());
    }

    /**
     * New version opens the pending change bill; the history lists the versions newest first and
     * shows the newest; highlighting asks for a version, then colours the differing header fields and cells of the
     * rows the relation rows (of the "scm" route's table) pair up, and greys the added row; a row click shows that
     * version.
     */
    @Test
    void versionHistoryHighlightsTheDifferencesToTheChosenVersion() throws IOException {
        JSONObject result = run("/sysforms/versions.json").getJSONObject(1).getJSONObject("result");
        assertEquals(true, result.getJSONObject("controls").getJSONObject("yem_newversion").getBoolean("visible"));
        JSONArray opened = result.getJSONArray("opened");
        assertEquals("yem_pm_purorderbill_inh 502 EDIT", plainFields(opened.getJSONObject(0), "formId", "pkId", "status"));
        JSONObject resume = opened.getJSONObject(1);
        assertEquals("PO-1 1", plainFields(resume.getJSONObject("data"), "yem_srcbillno", "yem_changenumber"));
        JSONArray versions = resume.getJSONObject("data").getJSONArray("yem_entryentity");
        assertEquals("3 502 / 2 501", plainFields(versions.getJSONObject(0), "yem_version", "yem_pkid") + " / "
                + plainFields(versions.getJSONObject(1), "yem_version", "yem_pkid"));
        JSONObject info = resume.getJSONArray("opened").getJSONObject(0);
        assertEquals("2", info.getJSONObject("controls").getJSONObject("yem_vnum").getJSONArray("comboItems").getJSONObject(0).getString("value"));
        assertEquals("请选择要比较的版本。", result.getJSONArray("shown").getJSONObject(2).getString("text"));
        JSONObject compared = info.getJSONArray("opened").getJSONObject(1);
        assertEquals(501, compared.getJSONObject("params").getIntValue("VersionResume_HighLight"));
        JSONObject styles = compared.getJSONObject("controls");
        assertEquals("#e5e5e5 #e5e5e5 #e5e5e5", styles.getJSONObject("qty[0]").getString("backColor") + " "
                + styles.getJSONObject("billentry[2]").getString("backColor") + " " + styles.getJSONObject("yem_version").getString("backColor"));
        assertFalse(styles.containsKey("billentry[0]") || styles.containsKey("billentry[1]") || styles.getJSONObject("qty[1]").containsKey("backColor"));
        assertEquals(501, resume.getJSONArray("opened").getJSONObject(1).getJSONObject("params").getJSONObject("data").getIntValue("pkid"));
    }

    /** A source list hides the effect buttons; a change list hides new-version and the source-only items. */
    @Test
    void versionListsShowTheirOwnButtons() throws IOException {
        JSONArray steps = run("/sysforms/versions.json");
        JSONObject source = steps.getJSONObject(4).getJSONObject("result").getJSONObject("controls");
        assertEquals("false false", source.getJSONObject("yem_effective").getBoolean("visible") + " "
                + source.getJSONObject("yem_effectchange").getBoolean("visible"));
        JSONObject change = steps.getJSONObject(5).getJSONObject("result").getJSONObject("controls");
        assertEquals("false false true", change.getJSONObject("yem_newversion").getBoolean("visible") + " "
                + change.getJSONObject("tblpush").getBoolean("visible") + " " + change.getJSONObject("yem_effectchange").getBoolean("visible"));
    }

    /**
     * The scheme's F7s keep bill forms and the change bill's types; update reloads the enabled,
     * audited bill types; the column dialog lists the entry's decimal fields ticked as saved and returns the picks;
     * the rule dialog restores and returns the rule; a new change bill rebuilds the column map and entry rows.
     */
    @Test
    void versionSchemeSetupAndItsRuleDialogs() throws IOException {
        JSONArray steps = run("/sysforms/versions.json");
        JSONObject result = steps.getJSONObject(2).getJSONObject("result");
        JSONArray shown = result.getJSONArray("shown");
        assertEquals("[304] [1,2]", idList(shown.getJSONObject(0).getJSONArray("rows")) + " "
                + idList(shown.getJSONObject(1).getJSONArray("rows")));
        JSONObject data = result.getJSONObject("data");
        JSONArray types = data.getJSONArray("yem_billtypes");
        assertEquals("301 303", types.getJSONObject(0).getJSONObject("yem_srcbilltype").getString("id") + " "
                + types.getJSONObject(1).getJSONObject("yem_srcbilltype").getString("id"));
        JSONArray cols = result.getJSONArray("opened").getJSONObject(0).getJSONObject("data").getJSONArray("yem_entryentity");
        assertEquals("数量 qty true / 收货数量 false", plainFields(cols.getJSONObject(0), "yem_col", "yem_colno", "yem_checkbox")
                + " / " + plainFields(cols.getJSONObject(2), "yem_col", "yem_checkbox"));
        assertEquals("[\"数量\",\"单价\"] [\"qty\",\"price\"]", plainFields(data.getJSONArray("yem_checkdelrow").getJSONObject(0),
                "yem_checkcols", "yem_checkcolsjson"));
        JSONObject rule = JSONObject.parseObject(data.getJSONArray("yem_checkmap").getJSONObject(0).getString("yem_checkjson"));
        assertEquals("数量为正 true 数量必须大于零", plainFields(rule, "yem_desc", "yem_truethrow", "yem_message"));
        assertEquals("qty", JSONObject.parseObject(rule.getString("yem_filtergridap")).getJSONArray("filterRow").getJSONObject(0).getString("fieldName"));
        JSONObject rebuilt = steps.getJSONObject(3).getJSONObject("result").getJSONObject("data");
        assertEquals("billno 6 0 billentry", plainFields(rebuilt.getJSONArray("yem_colsmap").getJSONObject(0), "yem_billcolno") + " "
                + rebuilt.getJSONArray("yem_colsmap").size() + " " + rebuilt.getJSONArray("yem_checkmap").size() + " "
                + plainFields(rebuilt.getJSONArray("yem_checkdelrow").getJSONObject(0), "yem_checkdelentity"));
    }
}
