package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** sys business dossiers and file collection run from the host runner. */
class SysFormsDossierTest {

    /**
     * Without a scheme the query asks for one; with one, the tree lists the relation bill's bills of the orgs
     * that pass the core template's filter, newest number first, closed ones marked; a bill node opens the container.
     */
    @Test
    void dossierQueryBuildsTheBillTreeAndOpensTheContainer() throws IOException {
        JSONObject result = run("/sysforms/bizfile.json").getJSONObject(0).getJSONObject("result");
        assertEquals("请选择卷宗方案！", result.getJSONArray("shown").getJSONObject(0).getString("text"));
        JSONArray bills = result.getJSONObject("controls").getJSONObject("yem_treeview").getJSONArray("nodes")
                .getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("children");
        assertEquals("销售合同：SC-2（已关闭） 销售合同：SC-1", bills.getJSONObject(0).getString("text") + " "
                + bills.getJSONObject(1).getString("text"));
        JSONObject container = result.getJSONArray("opened").getJSONObject(0);
        assertEquals("yem_dataflex SC-1 1", container.getString("targetKey") + " "
                + plainFields(container.getJSONObject("params"), "nodeId", "fid"));
    }

    /**
     * The container shows one panel per enabled stage; a panel one child per template, waiting while
     * a required bill is not audited; a child lists the core bill with one row per entry line, or the bills found
     * by the relation rule; a bill number link opens that bill, the debug button shows row 0.
     */
    @Test
    void dossierPanelsListTheRequiredBills() throws IOException {
        JSONObject query = run("/sysforms/bizfile.json").getJSONObject(0).getJSONObject("result");
        JSONObject container = query.getJSONArray("opened").getJSONObject(0);
        assertEquals(1, container.getJSONArray("opened").size());
        JSONObject panel = container.getJSONArray("opened").getJSONObject(0);
        assertEquals(true, panel.getJSONObject("controls").getJSONObject("yem_waited").getBoolean("visible"));
        JSONObject core = panel.getJSONArray("opened").getJSONObject(0);
        assertEquals("合同【1】条记录", core.getJSONObject("controls").getJSONObject("yem_entryentity")
                .getJSONObject("metadata").getJSONObject("text").getString("zh_CN"));
        JSONArray rows = core.getJSONObject("data").getJSONArray("yem_entryentity");
        assertEquals("SC-1 2 / 3", plainFields(rows.getJSONObject(0), "billno", "yem_qty") + " / " + plainFields(rows.getJSONObject(1), "yem_qty"));
        JSONObject receipts = panel.getJSONArray("opened").getJSONObject(1);
        rows = receipts.getJSONObject("data").getJSONArray("yem_entryentity");
        assertEquals("IN-1 C IN-2 B", plainFields(rows.getJSONObject(0), "billno", "billstatus") + " "
                + plainFields(rows.getJSONObject(1), "billno", "billstatus"));
        assertEquals("im_purinbill 12 VIEW", plainFields(receipts.getJSONArray("opened").getJSONObject(0), "formId", "pkId", "status"));
        assertEquals("此时的值是：IN-1 and null", query.getJSONArray("shown").getJSONObject(2).getString("text"));
    }

    /** A receipt shows the scheme tab of each linked core bill that passes the core filter; none gets the tip. */
    @Test
    void quickViewOpensATabPerMatchingCoreBill() throws IOException {
        JSONArray steps = run("/sysforms/bizfile.json");
        JSONObject result = steps.getJSONObject(1).getJSONObject("result");
        assertEquals(1, result.getJSONArray("opened").size());
        assertEquals("yem_tabpageap0 SC-1", plainFields(result.getJSONArray("opened").getJSONObject(0), "targetKey") + " "
                + result.getJSONArray("opened").getJSONObject(0).getJSONObject("params").getString("nodeId"));
        assertEquals("合同卷宗", result.getJSONObject("controls").getJSONObject("yem_tabpageap0").getString("text"));
        assertEquals("未查询到符合条件的业务卷宗方案！", steps.getJSONObject(2).getJSONObject("result").getJSONArray("shown")
                .getJSONObject(0).getString("text"));
    }

    /**
     * The receipt's file button opens the collection with its linked numbers; the
     * child lists one row per attachment name (typed where given) and registers the bill for download; a name
     * opens its preview or says there is none; the remark popup saves the remark; history lists the download log; the
     * download zips the files under the default tenant and account of a user who has none.
     */
    @Test
    void fileCollectionListsAttachmentsAndSavesRemarks() throws IOException {
        JSONArray steps = run("/sysforms/filecollect.json");
        JSONObject result = steps.getJSONObject(0).getJSONObject("result");
        JSONObject quick = result.getJSONArray("opened").getJSONObject(0);
        assertEquals("[\"IN-1\",\"SC-1\",\"SC-2\"]", quick.getJSONObject("params").getJSONArray("nodeId").toJSONString());
        JSONObject flex = quick.getJSONArray("opened").getJSONObject(0);
        assertEquals("im_purinbill 11", plainFields(flex.getJSONObject("data").getJSONArray("yem_entryentity").getJSONObject(0),
                "yem_entitykey", "yem_pkid"));
        assertEquals("yem_tpl_fcdownloadlog", flex.getJSONArray("opened").getJSONObject(1).getString("billFormId"));
        JSONObject child = flex.getJSONArray("opened").getJSONObject(0).getJSONArray("opened").getJSONObject(0);
        JSONArray rows = child.getJSONObject("data").getJSONArray("yem_entryentity");
        assertEquals("11 IN-1 修改 packing.pdf", plainFields(rows.getJSONObject(0), "id", "billno", "yem_bizfileremark_tag", "yem_attachmentname"));
        assertEquals("invoice.pdf 61", plainFields(rows.getJSONObject(1), "yem_attachmentname") + " "
                + rows.getJSONObject(1).getJSONObject("yem_attachmenttype").getString("id"));
        assertEquals("12 IN-2", plainFields(rows.getJSONObject(2), "id", "billno"));
        JSONArray shown = result.getJSONArray("shown");
        assertEquals("url not found", shown.getJSONObject(0).getString("text"));
        assertEquals(true, shown.getJSONObject(1).getString("text").contains("preview.do"));
        assertEquals("已补章", steps.getJSONObject(0).getJSONObject("changes").getJSONObject("im_purinbill")
                .getJSONObject("updated").getJSONObject("11").getString("yem_bizfileremark_tag"));
        String zip = only(changes(steps, 0, "yem_tpl_fcdownloadlog", "created")).getString("yem_url");
        assertTrue(zip.startsWith("/host/1/") && zip.endsWith("/SC-1.zip"), zip);
        assertEquals("未查询到符合条件的方案！", steps.getJSONObject(1).getJSONObject("result").getJSONArray("shown")
                .getJSONObject(0).getString("text"));
    }

    /**
     * The relation rules of a template read left to right with their brackets: "(core = no. and status = status)
     * or source = no." keeps the receipt of the contract that is audited and the one whose source is the contract; the
     * last rule needs no and/or.
     */
    @Test
    void relationRulesGroupByTheirBrackets() throws IOException {
        JSONObject panel = run("/sysforms/bizfile.json").getJSONObject(4).getJSONObject("result").getJSONArray("opened").getJSONObject(0);
        JSONArray rows = panel.getJSONArray("opened").getJSONObject(0).getJSONObject("data").getJSONArray("yem_entryentity");
        assertEquals("IN-1 IN-3", plainFields(rows.getJSONObject(0), "billno") + " " + plainFields(rows.getJSONObject(1), "billno"));
        assertEquals(2, rows.size());
    }

    /**
     * A level-3 template takes its parent's relation bill and shows its columns and rules with current captions;
     * picked columns and the order column are saved as JSON; a level-4 template says so and closes.
     */
    @Test
    void dossierTemplateEditorSavesColumnsRulesAndOrder() throws IOException {
        JSONArray steps = run("/sysforms/bizfile.json");
        JSONObject result = steps.getJSONObject(3).getJSONObject("result");
        assertEquals("im_purinbill", result.getJSONObject("controls").getJSONObject("yem_filtergridap").getString("entityNumber"));
        JSONObject saved = steps.getJSONObject(3).getJSONObject("changes").getJSONObject("yem_cm_bizfiletemplate")
                .getJSONObject("updated").getJSONObject("4");
        assertEquals("billno 合同号", plainFields(saved, "yem_orderbycolno", "yem_orderbycol"));
        JSONObject rule = JSONArray.parseArray(saved.getString("yem_relation")).getJSONObject(0);
        assertEquals("核心单号 yem_corebillno = 合同状态 yem_contractstatus", plainFields(rule, "yem_thiscol", "yem_thiscolno", "yem_qcp",
                "yem_relcol", "yem_relcolno"));
        assertEquals("[\"单号\",\"状态\"]", JSONObject.parseObject(saved.getString("yem_colmap")).getJSONArray("yem_billcol").toJSONString());
        JSONArray shown = steps.getJSONObject(5).getJSONObject("result").getJSONArray("shown");
        assertEquals("当前级次为3，不能继续新增子级方案！ close", shown.getJSONObject(0).getString("text") + " " + shown.getJSONObject(1).getString("kind"));
    }
}
