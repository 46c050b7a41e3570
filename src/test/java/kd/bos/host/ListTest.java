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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** List plug-ins (filters, row clicks, toolbar items, hyperlinks, operations on selected rows) and F7 filters. */
class ListTest {

    /** Overdue closed orders turn orange; the buttons lock unless exactly one open order is selected. */
    @Test
    void saloutListColoursOverdueOrdersAndLocksButtons() throws IOException {
        JSONArray steps = run("/list/salout-list.json");
        JSONObject controls = steps.getJSONObject(0).getJSONObject("result").getJSONObject("controls");
        assertEquals("orange", controls.getJSONObject("billno[0]").getString("foreColor"));
        assertEquals("orange", controls.getJSONObject("billstatus[1]").getString("foreColor"));
        assertNull(controls.getJSONObject("billno[2]"));
        assertFalse(controls.getJSONObject("yem_billchange").getBooleanValue("enable"));
        JSONObject single = steps.getJSONObject(1).getJSONObject("result").getJSONObject("controls");
        assertEquals(true, single.getJSONObject("bar_push").getBoolean("enable"));
        JSONObject twoOpen = steps.getJSONObject(2).getJSONObject("result").getJSONObject("controls");
        assertFalse(twoOpen.getJSONObject("bar_push").getBooleanValue("enable"));
    }

    /** The org filter offers only the orgs the user may switch to, and its default is cleared. */
    @Test
    void tplListKeepsOnlySwitchableOrgs() throws IOException {
        JSONArray steps = run("/list/tpl1-org-filter.json");
        JSONObject column = steps.getJSONObject(0).getJSONObject("result").getJSONObject("filterColumns").getJSONObject("org.id");
        assertEquals(Arrays.asList("100", "101"), column.getJSONArray("items").toJavaList(String.class));
        assertEquals(0, column.getJSONArray("defaults").size());
        assertEquals(3, steps.getJSONObject(0).getJSONObject("result").getJSONArray("rows").size());
        assertEquals(Arrays.asList(3L), longs(steps.getJSONObject(1).getJSONObject("result").getJSONArray("rows"), "id"));
    }

    /** grey-listing the clicked merchant through the reason form; a name link opens the partners. */
    @Test
    void merchantListGreyListsAndLinksToPartners() throws IOException {
        JSONArray steps = run("/list/merchant-list.json");
        JSONObject grey = steps.getJSONObject(0);
        JSONObject updated = grey.getJSONObject("changes").getJSONObject("yem_cm_merchantapply").getJSONObject("updated").getJSONObject("2");
        assertEquals(true, updated.getBoolean("yem_grey"));
        assertEquals("late payments", updated.getString("yem_greyreson"));
        assertEquals("客商Bolt已列入灰名单", grey.getJSONObject("result").getJSONArray("shown").getJSONObject(0).getString("text"));
        JSONArray opened = steps.getJSONObject(1).getJSONObject("result").getJSONArray("opened");
        List<String> forms = new ArrayList<>();
        for (int i = 0; i < opened.size(); i++) {
            forms.add(opened.getJSONObject(i).getString("formId") + ":" + opened.getJSONObject(i).get("pkId"));
        }
        assertEquals(Arrays.asList("bd_customer:21", "bd_supplier:31", "yem_cm_merchantapply:2"), forms);
    }

    /** Each spec F7 lists the enabled specs of its group for the material of its own entry row, or "-". */
    @Test
    void joborderF7FiltersSpecsByTheRowsMaterial() throws IOException {
        JSONArray shown = run("/list/joborder-f7.json").getJSONObject(0).getJSONObject("result").getJSONArray("shown");
        assertEquals(Arrays.asList(701L, 705L), longs(shown.getJSONObject(0).getJSONArray("rows"), "id"));
        assertEquals(Arrays.asList(702L, 705L), longs(shown.getJSONObject(1).getJSONArray("rows"), "id"));
        assertEquals(Arrays.asList(501L, 502L), longs(shown.getJSONObject(2).getJSONArray("rows"), "id"));
        assertEquals(1, shown.getJSONObject(3).getIntValue("row"));
        assertEquals(Arrays.asList(702L, 705L), longs(shown.getJSONObject(3).getJSONArray("rows"), "id"));
    }
}
