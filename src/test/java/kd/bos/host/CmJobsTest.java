package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** cm operations, their validators and public calls, run from the host runner. */
class CmJobsTest {

    /**
     * Audit makes a term per changed clause row (a missing clause type split from "四、检验"), links the rows,
     * and a template with the order's materials and all rows; a 004 bill revises its term in Chinese only and makes
     * no template when the name is taken. Unaudit resets every row's change flag and count.
     */
    @Test
    void contractAuditWritesTermsAndTemplateUnauditResetsRows() throws IOException {
        JSONArray steps = run("/cm/contract-ops.json");
        JSONObject changes = changes(steps, 0);
        JSONObject terms = changes.getJSONObject("yem_cm_contractterms");
        List<String> created = new ArrayList<>();
        terms.getJSONObject("created").values().forEach(t -> created.add(fields((JSONObject) t,
                "yem_clausechina", "yem_clauseenglish", "yem_clausecontentchina", "yem_clausecontentenglish", "yem_foreigntrade")));
        assertEquals(Arrays.asList("付款方式 Payment 见票即付 At sight A", "检验 Inspection 到港检验 At port A"), created);
        assertEquals("内贸付款 款到发货 B", fields(terms.getJSONObject("updated").getJSONObject("51"),
                "yem_clausechina", "yem_clausecontentchina", "yem_foreigntrade"));
        assertEquals("四 检验", fields(first(changes.getJSONObject("yem_bd_typeclause").getJSONObject("created")),
                "yem_chinanum", "yem_clausename"));
        JSONObject template = first(changes.getJSONObject("yem_cm_contracttemplate").getJSONObject("created"));
        assertEquals(1, changes.getJSONObject("yem_cm_contracttemplate").getJSONObject("created").size());
        assertEquals("[31, 32]", ids(template.getJSONArray("yem_material"), "fbasedataid_id").toString());
        assertEquals("二、付款 四、检验 二、付款", fields(template.getJSONArray("yem_contractterms"), "yem_termbillno"));
        JSONObject orders = changes.getJSONObject("sm_salorder").getJSONObject("updated");
        assertEquals(template.getString("id"), orders.getJSONObject("1").getString("yem_templateid"));
        assertEquals("[" + String.join(", ", terms.getJSONObject("created").keySet()) + ", 51]",
                ids(orders.getJSONObject("1").getJSONArray("yem_clauseimport"), "yem_clausetype").toString());
        JSONArray reset = changes(steps, 1).getJSONObject("sm_salorder").getJSONObject("updated").getJSONObject("1")
                .getJSONArray("yem_clauseimport");
        assertEquals("false 0 false 0 false 0", fields(reset, "yem_change", "yem_changenum"));
    }

    /**
     * Mode B revises the linked term and rewrites it in other audited templates, mode A makes a term per
     * adjusted row and links it (kept though the audit writes the bill afterwards); a change version copies itself
     * into a new numbered template and stamps itself effective, a taken name stops the audit with the code's
     * message, and without the new-template flag the master becomes audited. Unaudit clears the flags.
     */
    @Test
    void templateAuditWritesTheLibraryAndVersions() throws IOException {
        JSONArray steps = run("/cm/contract-ops.json");
        JSONObject audit = changes(steps, 2);
        JSONObject terms = audit.getJSONObject("yem_cm_contractterms");
        assertEquals("付款方式 新 new 8", fields(terms.getJSONObject("updated").getJSONObject("51"),
                "yem_clausechina", "yem_clausecontentchina", "yem_clausecontentenglish", "yem_clausetype.id"));
        JSONObject templates = audit.getJSONObject("yem_cm_contracttemplate").getJSONObject("updated");
        assertEquals("交货 新\nnew", fields(templates.getJSONObject("60").getJSONArray("yem_contractterms").getJSONObject(0),
                "yem_termbillno", "yem_contentbefore"));
        assertEquals(new ArrayList<>(terms.getJSONObject("created").keySet()).toString(),
                ids(templates.getJSONObject("63").getJSONArray("yem_contractterms"), "yem_termname").toString());
        JSONObject copy = changes(steps, 3).getJSONObject("yem_cm_contracttemplate");
        assertEquals("新铜模板 1 C false", fields(first(copy.getJSONObject("created")), "yem_templatename", "yem_version",
                "billstatus", "yem_newtemplate"));
        assertTrue(first(copy.getJSONObject("created")).getString("billno").startsWith("CONTRACTTEMPLATE-"));
        assertEquals("2", copy.getJSONObject("updated").getJSONObject("61").getString("yem_version"));
        assertEquals("true 1", fields(changes(steps, 3).getJSONObject("yem_cm_contracttemplate_inh").getJSONObject("updated")
                .getJSONObject("71"), "yem_effective", "yem_changeman"));
        assertEquals("KDBizException: 合同模板审核生成新的合同模板时，模板名称不允许重复，请变更模板名称。", steps.getJSONObject(4).getString("error"));
        assertTrue(changes(steps, 4).isEmpty());
        JSONObject unaudit = changes(steps, 5).getJSONObject("yem_cm_contracttemplate").getJSONObject("updated").getJSONObject("61");
        assertEquals("A false false false", fields(unaudit, "billstatus", "yem_newtemplate") + " "
                + fields(unaudit.getJSONArray("yem_contractterms"), "yem_adjust"));
        assertEquals("C", changes(steps, 6).getJSONObject("yem_cm_contracttemplate").getJSONObject("updated")
                .getJSONObject("61").getString("billstatus"));
    }

    /** A term change version's audit copies type, names and contents into the master's change fields. */
    @Test
    void termChangeVersionAuditFillsTheMastersChangeFields() throws IOException {
        JSONObject master = changes(run("/cm/contract-ops.json"), 7).getJSONObject("yem_cm_contractterms")
                .getJSONObject("updated").getJSONObject("51");
        assertEquals("8 新付款 Payment 付【qty】 付【qty】 pay pay", fields(master, "yem_changeclause.id", "yem_changenamechina",
                "yem_changeclauseeng", "yem_changechina", "yem_changechina_tag", "yem_changeenglish", "yem_changeenglish_tag"));
    }

    /**
     * The 【】 keys of Chinese and English must match in count and membership and exist as contrast keys, the
     * last of several short keys too; a 【 without its 】 is reported.
     */
    @Test
    void termSubmitValidatorChecksTheHollowKeys() throws IOException {
        JSONObject result = run("/cm/contract-ops.json").getJSONObject(8).getJSONObject("result");
        assertEquals(Arrays.asList("52 中文内容挖空字段和英文挖空字段长度不一致!!!", "53 中文挖空字段: price在英文挖空字段中不存在!!!",
                "54 挖空字段: unknown在字段对照中不存在!!!", "56 挖空字段: zz在字段对照中不存在!!!", "57 中文内容挖空字段【】不成对!!!"), messages(result));
        assertEquals("[55]", result.getString("successPkIds"));
    }

    /** Materials are appended from the order rows' material.masterid, or from yem_material (empty rows skipped). */
    @Test
    void materialListAppendsTheBillsMaterials() throws IOException {
        JSONArray steps = run("/cm/contract-ops.json");
        assertEquals("[31, 31, 32]", ids(steps.getJSONObject(9).getJSONArray("result"), "fbasedataid").toString());
        assertEquals("[32]", ids(steps.getJSONObject(10).getJSONArray("result"), "fbasedataid").toString());
    }

    /**
     * Audit pushes a rating and scores it from the default scheme (special rules on yem_ap and yem_ja, a
     * qualitative and a band rule: 100 - 10 - 10 - 3 = 77), sets level, scale and status, tells the XYHG users and
     * audits it; a merchant already rated only drops its rating's version-1 record. Saving the rating writes the score back to the apply
     * bill found by credit code. Without a scheme the code's message shows and the audit is rolled back. A change
     * version pushes from its master bill, is scored from its own fields, and re-saves the master's rating (88).
     */
    @Test
    void applyAuditScoresANewRating() throws IOException {
        JSONArray steps = run("/cm/merchant-score.json");
        JSONObject changes = changes(steps, 0);
        JSONObject rating = first(changes.getJSONObject("yem_cm_merchantrating").getJSONObject("created"));
        assertEquals("77 77 B 82 C 1", fields(rating, "yem_totalscore", "yem_initialscore", "yem_level",
                "yem_gradingscale.id", "billstatus", "yem_sourcebillid"));
        assertEquals("-10 -10 0 -3", fields(rating.getJSONArray("yem_scoringbreakdo"), "yem_specificvalues"));
        assertEquals("存在1条记录和所涉金额100", rating.getJSONArray("yem_scoringbreakdo").getJSONObject(1).getString("yem_specificoptions"));
        assertEquals("[601]", changes.getJSONObject("yem_cm_merchantrating_inh").getString("deleted"));
        JSONObject message = steps.getJSONObject(0).getJSONArray("effects").getJSONObject(0).getJSONObject("what");
        assertEquals(2, message.getJSONArray("to").size());
        assertTrue(message.getString("content").startsWith("【" + rating.getString("billno") + "】客商评价中甲公司"));
        assertEquals("C 77 B true B", fields(changes.getJSONObject("yem_cm_merchantapply").getJSONObject("updated")
                .getJSONObject("1"), "billstatus", "yem_totalscore", "yem_level", "yem_rating", "yem_scorestatus"));
        assertEquals("KDBizException: 该客商分类没有评分方案,请前往设置！", steps.getJSONObject(1).getString("error"));
        assertTrue(changes(steps, 1).isEmpty());
        JSONObject version = changes(steps, 9);
        assertEquals("6 97 A", fields(only(version.getJSONObject("yem_cm_merchantrating").getJSONObject("created")),
                "yem_sourcebillid", "yem_totalscore", "billstatus"));
        assertEquals("88", version.getJSONObject("yem_cm_merchantapply").getJSONObject("updated").getJSONObject("6").getString("yem_totalscore"));
    }

    /**
     * donothingz scores with the newest scheme when none is default and leaves a non-002 rating unaudited;
     * once a version record of the merchant's own rating is not audited, the validator rejects it with its message. Saving the rating finds the apply
     * bill by credit code but sets no score status.
     */
    @Test
    void autoScoreUsesTheNewestSchemeAndNeedsAuditedVersions() throws IOException {
        JSONArray steps = run("/cm/merchant-score.json");
        JSONObject changes = changes(steps, 2);
        JSONObject rating = first(changes.getJSONObject("yem_cm_merchantrating").getJSONObject("created"));
        assertEquals("93 97 A 81 A", fields(rating, "yem_scoringscheme.id", "yem_totalscore", "yem_level",
                "yem_gradingscale.id", "billstatus"));
        assertEquals("{\"yem_level\":\"A\",\"yem_totalscore\":97,\"yem_rating\":true}",
                changes.getJSONObject("yem_cm_merchantapply").getJSONObject("updated").getString("4"));
        assertEquals(Arrays.asList("3 必须为已审核才能评分！！"), messages(steps.getJSONObject(4).getJSONObject("result")));
        assertEquals("[4]", steps.getJSONObject(4).getJSONObject("result").getString("successPkIds"));
        assertTrue(steps.getJSONObject(3).getJSONArray("effects").isEmpty());
        // A rated merchant: donothingz versions its rating and drops that rating's version-1 record only.
        String rated = text("/cm/merchant-score.json").replace("\"audit\", \"entity\": \"yem_cm_merchantapply\", \"ids\": [1, 3]",
                "\"donothingz\", \"entity\": \"yem_cm_merchantapply\", \"ids\": [3]");
        assertEquals("[601]", changes(HostRunner.run(rated), 0).getJSONObject("yem_cm_merchantrating_inh").getString("deleted"));
    }

    /** Deleting ratings clears the rated flag of their source bills; one without a source is skipped. */
    @Test
    void ratingDeleteClearsTheSourcesRatedFlag() throws IOException {
        JSONObject changes = changes(run("/cm/merchant-score.json"), 5);
        assertEquals("{\"3\":{\"yem_rating\":false}}", changes.getJSONObject("yem_cm_merchantapply").getString("updated"));
        assertEquals("[500,501]", changes.getJSONObject("yem_cm_merchantrating").getString("deleted"));
    }

    /** The current org's level-2 org in view 15 (id and record) and an org's subordinates. */
    @Test
    void topOrgAndSubordinates() throws IOException {
        JSONArray steps = run("/cm/merchant-score.json");
        assertEquals(110L, steps.getJSONObject(6).getLongValue("result"));
        assertEquals("O2", steps.getJSONObject(7).getJSONObject("result").getString("number"));
        assertEquals("[110,111]", steps.getJSONObject(8).getString("result"));
        assertNull(steps.getJSONObject(8).get("error"));
    }

    /**
     * Mode B: the linked template takes the order's materials once and leaves out a row with no term; a
     * one-line clause makes a term with no English.
     */
    @Test
    void contractAuditRevisesTheLinkedTemplate() {
        JSONObject script = json("/cm/contract-ops.json");
        JSONObject order = script.getJSONObject("data").getJSONArray("sm_salorder").getJSONObject(0);
        order.put("yem_revise", "B");
        order.put("yem_template", JSON.parseObject("{\"$ref\": \"yem_cm_contracttemplate\", \"id\": 60}"));
        order.getJSONArray("yem_clauseimport").getJSONObject(0).put("yem_updatebefore", "见票即付");
        order.getJSONArray("yem_clauseimport").getJSONObject(2).put("yem_clausetype", null);
        script.put("steps", JSON.parseArray("[{\"operate\": \"audit\", \"entity\": \"sm_salorder\", \"ids\": [1]}]"));
        JSONObject changes = changes(HostRunner.run(script.toJSONString()), 0);
        JSONObject template = changes.getJSONObject("yem_cm_contracttemplate").getJSONObject("updated").getJSONObject("60");
        assertEquals("[31, 32]", ids(template.getJSONArray("yem_material"), "fbasedataid_id").toString());
        assertEquals("二、付款 四、检验", fields(template.getJSONArray("yem_contractterms"), "yem_termbillno"));
        assertEquals("见票即付 ", fields(first(changes.getJSONObject("yem_cm_contractterms").getJSONObject("created")),
                "yem_clausecontentchina", "yem_clausecontentenglish"));
    }

    /** A trade-type A template's one-line adjusted rows make library terms with no English. */
    @Test
    void templateAuditTakesOneLineRowsAsChineseOnly() {
        JSONObject script = json("/cm/contract-ops.json");
        script.getJSONObject("data").getJSONArray("yem_cm_contracttemplate").getJSONObject(2).put("yem_tradetype", "A");
        script.put("steps", JSON.parseArray("[{\"operate\": \"audit\", \"entity\": \"yem_cm_contracttemplate\", \"ids\": [63]}]"));
        JSONObject terms = changes(HostRunner.run(script.toJSONString()), 0).getJSONObject("yem_cm_contractterms");
        assertEquals("内贸付款  内贸交货 ", fields(new JSONArray(new ArrayList<>(terms.getJSONObject("created").values())),
                "yem_clausecontentchina", "yem_clausecontentenglish"));
    }

    /** The annual-report rule adds the profit deduction to the net-assets one (-70 - 50). */
    @Test
    void annualReportDeductionsAddUp() {
        JSONObject script = json("/cm/merchant-score.json");
        JSONObject data = script.getJSONObject("data");
        data.getJSONArray("yem_cm_scoringrubrics").getJSONObject(0).getJSONArray("yem_companiesinvolv").getJSONObject(0)
                .put("yem_filedkey", "yem_latelyyear");
        JSONObject apply = data.getJSONArray("yem_cm_merchantapply").getJSONObject(0);
        apply.put("yem_latelyyear", 2023);
        apply.put("yem_latelynetassets", new BigDecimal("-600.0"));
        apply.put("yem_latelynetprofit", new BigDecimal("-2000.0"));
        script.put("steps", JSON.parseArray("[{\"operate\": \"audit\", \"entity\": \"yem_cm_merchantapply\", \"ids\": [1]}]"));
        JSONObject rating = only(changes(HostRunner.run(script.toJSONString()), 0).getJSONObject("yem_cm_merchantrating").getJSONObject("created"));
        assertEquals("-120", rating.getJSONArray("yem_scoringbreakdo").getJSONObject(0).getString("yem_specificvalues"));
    }

    private static JSONObject first(JSONObject byId) {
        assertFalse(byId.isEmpty());
        return byId.getJSONObject(byId.keySet().iterator().next());
    }

    /** Each row's reference id (or plain id value) in the field. */
    private static List<String> ids(JSONArray rows, String field) {
        return column(rows, row -> {
            Object value = row.get(field);
            return value instanceof JSONObject ? ((JSONObject) value).getString("id") : String.valueOf(value);
        });
    }

    /** An operation result's infos, each "id message". */
    private static List<String> messages(JSONObject result) {
        return column(result.getJSONArray("infos"), info -> info.getString("id") + " " + info.getString("message"));
    }
}
