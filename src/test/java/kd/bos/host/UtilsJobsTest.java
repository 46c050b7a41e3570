package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs of module utils (utils-J01, UC-01 .. UC-24, UC-32) run from the host runner; scripts under /utils. */
class UtilsJobsTest {

    /** utils-J01: the ticket bank's name goes into the invoice field (none: kept); UC-23 copies a text field. */
    @Test
    void repairWritesTheBankNameAndCopyCopiesTheText() throws IOException {
        JSONArray steps = run("/utils/repair.json");
        JSONObject updated = changes(steps, 0, "yem_cm_merchantapply", "updated");
        assertEquals("Bank of Tests|River Bank|null", updated.getJSONObject("1").getString("yem_invoice") + "|"
                + updated.getJSONObject("2").getString("yem_invoice") + "|" + updated.getJSONObject("3"));
        updated = changes(steps, 1, "yem_cm_merchantapply", "updated");
        assertEquals("甲 乙", updated.getJSONObject("1").getString("yem_merchantstnames") + " "
                + updated.getJSONObject("2").getString("yem_merchantstnames"));
    }

    /** UC-10 charts, UC-18 years, UC-22 amounts in English, UC-24 report helpers, UC-32 string helpers. */
    @Test
    void plainHelpers() throws IOException {
        JSONArray steps = run("/utils/plain.json");
        List<String> symbols = Arrays.asList("pin", "arrow", "rect", "diamond", "triangle", "circle");
        assertEquals(4, list(steps, 0).size());
        assertTrue(symbols.containsAll(list(steps, 0)));
        assertEquals(3, list(steps, 1).size());
        assertTrue(list(steps, 1).stream().allMatch(c -> c.matches("#[0-9A-F]{6}")));
        assertEquals(2, list(steps, 2).stream().distinct().filter(Arrays.asList("a", "b", "c", "d")::contains).count());
        assertEquals(2, list(steps, 3).stream().distinct().filter(Arrays.asList("a", "b", "c")::contains).count());
        assertEquals(Arrays.asList("a"), list(steps, 4));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        List<String> years = list(steps, 5);
        assertEquals(31, years.size());
        assertEquals((year - 15) + ":" + (year - 15) + " " + year + ":" + year, years.get(0) + " " + years.get(15));
        assertEquals("SAY USD ONE MILLION TWO HUNDRED THIRTY FOUR THOUSAND FIVE HUNDRED SIXTY SEVEN AND FIVE CENTS ONLY ",
                steps.getJSONObject(6).getString("result").replaceAll("\\s+", " "));
        assertEquals("", steps.getJSONObject(7).getString("result"));
        assertEquals("[11,12] [\"11\",\"12\"] [\"name\",\"qty\"] [\"id\",\"name\"] JoinHint(nullAsZero=true)",
                value(steps, 8) + " " + value(steps, 9) + " " + value(steps, 10) + " " + value(steps, 11) + " " + value(steps, 12));
        assertEquals("a.b 007", value(steps, 13) + " " + value(steps, 14));
        assertTrue(value(steps, 15).toString().endsWith("EntityType(sm_salorder)"));
    }

    /** UC-22 rules: whole amounts say no cents, amounts round half up to cents, an empty thousands group adds no words. */
    @Test
    void amountInWordsRoundsAndSkipsEmptyGroups() {
        String call = "{\"call\": \"com.prilemex.wm.utils.RMBEnBigAmt.convertEnDes\", \"args\": [";
        JSONArray steps = HostRunner.run("{\"steps\": [" + call + "12.00, \"SAY\", \"USD\", \"ONLY\"]}, "
                + call + "0.005, \"SAY\", \"EUR\", \"ONLY\"]}, " + call + "1000115.42, \"SAY\", \"USD\", \"ONLY\"]}]}");
        List<String> words = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            words.add(value(steps, i).toString().replaceAll("\\s+", " "));
        }
        assertEquals(Arrays.asList("SAY USD TWELVE ONLY ", "SAY EUR ZERO AND ONE CENTS ONLY ",
                "SAY USD ONE MILLION ONE HUNDRED FIFTEEN AND FORTY TWO CENTS ONLY "), words);
    }

    /** UC-17: select fields of a bill with or without aliases, and of a sub-entry (an entry it lacks adds none). */
    @Test
    void selectFieldLists() throws IOException {
        JSONArray steps = run("/utils/plain.json");
        assertEquals("billno,yem_customer.id yem_customer,yem_date,yem_amount,billentry.qty qty,billentry.material material,billentry.seq seq",
                value(steps, 16));
        assertEquals("billno,yem_customer.id,yem_date,yem_amount,billentry.qty,billentry.material,billentry.seq", value(steps, 17));
        assertEquals("id,subentry.yem_lot,subentry.yem_weight,subentry.seq | id", value(steps, 18) + " | " + value(steps, 19));
    }

    /** UC-32: colours of a control, a row and a cell; the change bill's lot record kept in step (none without a contract no). */
    @Test
    void colourAndAlterationHelpers() throws IOException {
        JSONArray steps = run("/utils/yem.json");
        JSONObject controls = form(steps, 0).getJSONObject("controls");
        assertEquals("{\"bc\":\"#FF0000\",\"fc\":\"#000000\"}", controls.getJSONObject("billno").getString("metadata"));
        assertEquals("#FFFF00 #0000FF #00FF00 #111111", controls.getJSONObject("billentry[1]").getString("backColor") + " "
                + controls.getJSONObject("billentry[1]").getString("foreColor") + " "
                + controls.getJSONObject("qty[0]").getString("backColor") + " " + controls.getJSONObject("qty[0]").getString("foreColor"));
        JSONObject lot = changes(steps, 1, "bos_assistantdata_detail", "updated").getJSONObject("61");
        assertEquals("SO-1 CN-1", lot.getString("name") + " " + lot.getString("yem_contractno"));
        assertEquals(61, changes(steps, 1, "yem_sm_salorder_inh", "updated").getJSONObject("51").getIntValue("yem_assistantdata"));
        JSONObject created = only(changes(steps, 2, "bos_assistantdata_detail", "created"));
        assertEquals("CN-2 SO-2 sm_salorder C 5 7", created.getString("name") + " " + created.getString("yem_contract") + " "
                + created.getString("yem_batchtype") + " " + created.getString("status") + " " + created.getString("ctrlstrategy") + " "
                + created.getJSONObject("group").getString("id"));
        assertEquals(created.getLongValue("id"), changes(steps, 2, "yem_sm_salorder_inh", "updated").getJSONObject("52").getLongValue("yem_assistantdata"));
        assertTrue(steps.getJSONObject(3).getJSONObject("changes").isEmpty());
    }

    /** UC-03: main org of the user's department; apply bills by control strategy of customer, supplier, blacklist. */
    @Test
    void mainOrgAndApplyBills() throws IOException {
        JSONArray steps = run("/utils/bdctrl.json");
        assertEquals(110, steps.getJSONObject(0).getIntValue("result"));
        assertEquals("C1", steps.getJSONObject(1).getJSONObject("result").getString("number"));
        assertEquals("MA-2 MA-1", billno(steps, 2) + " " + billno(steps, 3));
        assertNull(value(steps, 4));
        // blacklist strategy free at the main org: only the bills of that org count
        assertEquals("MA-2", billno(steps, 5));
        // a bill of a department under that main org counts too, for a customer and for the blacklist
        assertEquals("MA-4 MA-4", billno(steps, 6) + " " + billno(steps, 7));
    }

    /** UC-04: the grey-list warning for the supplier field, once per grey supplier; the submit goes on. */
    @Test
    void greyListWarnsForAnyPartyField() throws IOException {
        JSONObject result = run("/utils/grey.json").getJSONObject(0).getJSONObject("result");
        assertEquals("[1,2,3,4]", result.getString("successPkIds"));
        List<String> warnings = new ArrayList<>();
        for (Object info : result.getJSONArray("infos")) {
            JSONObject i = (JSONObject) info;
            warnings.add(i.getString("billno") + " " + i.getString("level") + " " + i.getString("message"));
        }
        assertEquals(Arrays.asList("PO-1 Warning 该客商 【Acme】 已被列入灰名单，请谨慎操作！",
                "PO-2 Warning 该客商 【Beta】 已被列入灰名单，请谨慎操作！"), warnings);
    }

    /**
     * UC-11 org, currency and parameters (one the org never set reads 0); UC-12 user, contacts, addresses; UC-14 unit
     * conversions both ways.
     */
    @Test
    void lookUpsOfOrgsUsersCustomersAndUnits() throws IOException {
        JSONArray steps = run("/utils/commons.json");
        assertEquals("CNY 2 null true USD 02 null Sales", steps.getJSONObject(0).getJSONObject("result").getString("number") + " "
                + steps.getJSONObject(1).getJSONObject("result").getString("id") + " " + value(steps, 2) + " " + value(steps, 3) + " "
                + steps.getJSONObject(4).getJSONObject("result").getString("number") + " " + value(steps, 5) + " " + value(steps, 6) + " "
                + value(steps, 7));
        assertEquals("7 u7 52 Main St 1 null ", value(steps, 8) + " " + steps.getJSONObject(9).getJSONObject("result").getString("number")
                + " " + value(steps, 10) + " " + value(steps, 11) + " " + value(steps, 12) + " " + value(steps, 13));
        JSONObject data = form(steps, 17).getJSONObject("data");
        assertEquals("41 300", data.getJSONObject("yem_operator").getString("id") + " " + data.getJSONObject("yem_department").getString("id"));
        assertEquals("1000 0.001 null", value(steps, 14) + " " + value(steps, 15) + " " + value(steps, 16));
        assertEquals("0 30", value(steps, 18) + " " + value(steps, 19));
    }

    /**
     * UC-13: a base-data value set in init mode, the amount in Chinese words, F7 lists narrowed to a material group and
     * to the material's coefficients of a trade type, the history price list opened, fee columns shown by currency, and
     * the supply chain path up through sales and purchase orders.
     */
    @Test
    void formHelpers() throws IOException {
        JSONArray steps = run("/utils/forms.json");
        JSONObject form = form(steps, 0);
        JSONObject data = form.getJSONObject("data");
        assertEquals("M1 壹仟贰佰叁拾肆元伍角", data.getJSONObject("yem_material").getString("number") + " " + data.getString("yem_amountword"));
        assertEquals("M1 31, 33 | MC1 1, 3", f7Rows(form, 4) + " | " + f7Rows(form, 6));
        JSONObject opened = form.getJSONArray("opened").getJSONObject(0);
        assertEquals("yem_historicalpricing Modal [2]", opened.getString("formId") + " " + opened.getString("showType") + " "
                + opened.getJSONObject("params").getString("hispricelistID"));
        JSONObject controls = form.getJSONObject("controls");
        assertEquals("true false true true", controls.getJSONObject("yem_feeamtexclud").getString("visible") + " "
                + controls.getJSONObject("yem_expenseamt").getString("visible") + " "
                + controls.getJSONObject("yem_expenseamt_p").getString("visible") + " " + controls.getJSONObject("yem_taxratefee").getString("visible"));
        assertEquals("(供应商)Smelter→Ningbo→Shanghai", value(steps, 1));
    }

    /**
     * UC-15: an invoice's claimed amounts from receipts (converted by its rate) and reversal orders, an order's claimed
     * amount per claim type (each less a recognition row left out), the sums of the other reversal orders of a source bill
     * (none for no source bill), and approval rows copied from a source bill; a missing parameter is named in the code's
     * message.
     */
    @Test
    void claimsAndApprovalInfo() throws IOException {
        JSONArray steps = run("/utils/claims.json");
        JSONObject invoice = changes(steps, 0, "yem_importpresentation", "updated").getJSONObject("1");
        assertEquals("910 90 -450 700 700", invoice.getString("yem_amountcaimed") + " " + invoice.getString("yem_amountuncaimed") + " "
                + invoice.getString("yem_clbalance") + " " + invoice.getJSONArray("yem_arrorderentry").getJSONObject(0).getString("yem_paymentamt")
                + " " + invoice.getJSONArray("yem_arrorderentry").getJSONObject(1).getString("yem_paymentamt"));
        assertEquals("72.8571428571 30", value(steps, 1) + " " + plain(value(steps, 5)));
        assertEquals("1020 1020", plain(value(steps, 6)) + " " + plain(value(steps, 7)));
        assertEquals("{\"yem_amountcaimed\":5020,\"yem_claimedhandling\":110,\"yem_dint\":440}",
                pick((JSONObject) value(steps, 2), "yem_amountcaimed", "yem_claimedhandling", "yem_dint"));
        assertEquals("{}", value(steps, 3).toString());
        JSONObject form = form(steps, 4);
        List<String> approvals = new ArrayList<>();
        for (Object row : form.getJSONObject("data").getJSONArray("yem_approval")) {
            JSONObject r = (JSONObject) row;
            approvals.add(r.getString("yem_approvalnode") + " " + r.getString("yem_approvedby") + " " + r.getString("yem_approvetime"));
        }
        assertEquals(Arrays.asList("Manager Li 2024-03-01 10:00:00", "CFO Wang 2024-03-02 11:00:00"), approvals);
        assertEquals("KDBizException: 初始化审批信息分录时，参数srcEntry为空，请检查！", shown(form, "exception").get(0));
    }

    /**
     * UC-01, UC-02: a local file uploaded as a field attachment (a path that is no file gives an unsaved one), files
     * downloaded from a server of this machine, then stored as a bill attachment or a file
     * (a missing one fails with the code's message), attachments copied between bills, and previews by URL.
     */
    @Test
    void attachmentsUploadDownloadCopyAndPreview() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String body = path.startsWith("/files/") ? "content of " + path.substring(7)
                    : !path.endsWith("/preview.do") ? null
                    : query.endsWith("fId=bad") ? "{\"status\":\"error\",\"description\":\"文件已删除\"}"
                    : query.endsWith("fId=ok") ? "{\"status\":\"success\",\"url\":\"http://127.0.0.1/view/1\"}" : "plain";
            byte[] answer = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(Files.URL, base + "/host");
        JSONArray steps;
        try {
            steps = HostRunner.run(text("/utils/attach.json").replace("http://127.0.0.1:PORT", base));
        } finally {
            System.clearProperty(Files.URL);
            server.stop(0);
        }
        JSONObject field = only(changes(steps, 0, "bd_attachment", "created"));
        byte[] script = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/utils/attach.json"));
        assertEquals("attach.json " + script.length + " 1 B", fields(field, "name", "size", "tempfile", "status"));
        assertEquals(new String(script, StandardCharsets.UTF_8), content(field.getString("url")));
        assertEquals("0 null", fields(form(steps, 1), "id") + " " + steps.getJSONObject(1).getJSONObject("changes").get("bd_attachment"));
        JSONObject stored = only(changes(steps, 2, "bos_attachment", "created"));
        assertEquals(stored.getString("id") + "upload_sm_salorder 1 spec.pdf pdf", fields(stored, "fnumber", "FInterID", "FAttachmentName", "FExtName"));
        assertEquals("content of spec.pdf", content(stored.getString("FFileId")));
        assertTrue(stored.getString("FFileId").endsWith("/dt/sm_salorder/1/attachments/spec.pdf"));
        assertEquals("content of photo.png", content(value(steps, 3).toString()));
        assertEquals("IOException: 附件【gone.png】下载失败，HTTP状态码：404", steps.getJSONObject(4).getString("error"));
        // SO-1's attachments, with the one just downloaded onto it
        assertEquals(Arrays.asList("2 contract.pdf /t1/so/1/contract.pdf", "2 invoice.pdf /t1/so/1/invoice.pdf",
                "2 spec.pdf " + stored.getString("FFileId")), attachments(steps, 5));
        List<String> linked = attachments(steps, 6);
        assertEquals(3, linked.size());
        assertTrue(linked.get(0).startsWith("3 contract.pdf " + base + "/host/attachment/download.do?path="), linked.get(0));
        JSONObject temp = only(changes(steps, 7, "bos_attachment", "created"));
        assertEquals("2 pic.png png picture bytes", fields(temp, "FInterID", "FAttachmentName", "FExtName") + " " + content(temp.getString("FFileId")));
        JSONObject form = form(steps, 8);
        List<String> urls = shown(form, "url");
        assertTrue(urls.get(0).startsWith(base + "/host/attachment/preview.do?path=") && urls.get(0).endsWith("&fId=plain"), urls.get(0));
        assertEquals("http://127.0.0.1/view/1", urls.get(1));
        assertEquals(2, urls.size());
        assertEquals(Arrays.asList("文件已删除"), shown(form, "tip"));
    }

    /** UC-20: the template's getters, a change bill made, one put into effect, one deleted; no template: the code's message. */
    @Test
    void versionsOfBills() throws IOException {
        JSONArray steps = run("/utils/version.json");
        assertEquals("true yem_pm_purorderbill_inh TPL-1", value(steps, 0) + " " + value(steps, 1) + " "
                + ((JSONObject) value(steps, 2)).getString("number"));
        JSONObject change = only(changes(steps, 3, "yem_pm_purorderbill_inh", "created"));
        assertEquals("PO-2_V2 A 2 2 PO-CHG 2", fields(change, "billno", "billstatus", "yem_version", "yem_masterid") + " "
                + change.getJSONObject("billtype").getString("number") + " " + change.getJSONArray("billentry").size());
        assertEquals(3, changes(steps, 3, "yem_tpl_versionsrel", "created").size());
        assertEquals("true", fields(changes(steps, 3, "pm_purorderbill", "updated").getJSONObject("2"), "yem_changing"));
        JSONObject source = changes(steps, 4, "pm_purorderbill", "updated").getJSONObject("1");
        assertEquals("3 false true [6, 9]", fields(source, "yem_version", "yem_changing", "yem_effective") + " "
                + strings(source.getJSONArray("billentry"), "qty"));
        assertEquals("false", fields(changes(steps, 5, "pm_purorderbill", "updated").getJSONObject("3"), "yem_changing"));
        assertEquals("KDBizException: 未设置版本变更方案。", steps.getJSONObject(6).getString("error"));
    }

    /**
     * UC-19: one shared instance; GET without, with positional and with named variables, POST without and with them,
     * and a JSON object body; an error gives null.
     */
    @Test
    void httpCallsToALocalServer() throws IOException {
        HttpServer server = echoServer();
        JSONArray steps;
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            String call = "{\"call\": \"com.prilemex.wm.utils.HttpUtils.";
            steps = HostRunner.run("{\"steps\": [" + call + "getInstance\", \"args\": []}, " + call + "getInstance\", \"args\": []}, "
                    + call + "doGet\", \"args\": [\"" + url + "/echo\"]}, "
                    + call + "doGet\", \"args\": [\"" + url + "/echo?a={a}&b={b}\", [\"1\", \"2\"]]}, "
                    + call + "doGet\", \"args\": [\"" + url + "/echo?id={id}\", {\"id\": \"7\"}]}, "
                    + call + "doPost\", \"args\": [\"" + url + "/echo?x={x}\", \"hi\", [\"9\"]]}, "
                    + call + "doPost\", \"args\": [\"" + url + "/echo?x=1\", \"hello\"]}, "
                    + call + "doPost\", \"args\": [\"" + url + "/echo?x=2\", {\"a\": 1}]}, "
                    + call + "doGet\", \"args\": [\"" + url + "/missing\"]}]}");
        } finally {
            server.stop(0);
        }
        assertEquals(value(steps, 0), value(steps, 1));
        assertTrue(value(steps, 0).toString().startsWith("com.prilemex.wm.utils.HttpUtils@"));
        assertEquals(Arrays.asList("GET null ", "GET a=1&b=2 ", "GET id=7 ", "POST x=9 hi", "POST x=1 hello", "POST x=2 {\"a\":1}"),
                Arrays.asList(value(steps, 2), value(steps, 3), value(steps, 4), value(steps, 5), value(steps, 6), value(steps, 7)));
        assertNull(value(steps, 8));
    }

    private static String billno(JSONArray steps, int step) {
        return ((JSONObject) value(steps, step)).getString("billno");
    }

    /** The first row's number and the ids of the rows an F7 offers after the call of action i (0-based). */
    private static String f7Rows(JSONObject form, int action) {
        JSONObject f7 = form.getJSONArray("shown").getJSONObject(action).getJSONObject("f7");
        return f7.getJSONArray("rows").getJSONObject(0).getString("number") + " " + String.join(", ", strings(f7.getJSONArray("rows"), "id"));
    }

    private static String pick(JSONObject json, String... keys) {
        JSONObject picked = new JSONObject(true);
        for (String key : keys) {
            picked.put(key, json.get(key));
        }
        return picked.toJSONString();
    }

    private static List<String> attachments(JSONArray steps, int step) {
        List<String> made = new ArrayList<>();
        for (Object created : changes(steps, step, "bos_attachment", "created").values()) {
            made.add(fields((JSONObject) created, "FInterID", "FAttachmentName", "FFileId"));
        }
        return made;
    }
}
