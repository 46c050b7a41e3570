package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The outside services (files, attachments, print, MQ, users and orgs, parameters, rates, HTTP) reached from the runner. */
class ServicesTest {

    /** DT-50 with DT-39: the file uploaded in the sign-back popup becomes an attachment of the contract, now double-signed. */
    @Test
    void signBackStoresTheUploadedFileOnTheContract() throws IOException {
        JSONObject step = run("/services/signback.json").getJSONObject(0);
        JSONObject attachment = only(step.getJSONObject("changes").getJSONObject("bos_attachment").getJSONObject("created"));
        assertEquals("yem_is_impcontract 1 attachmentpanel signed.pdf", attachment.getString("FBillType") + " "
                + attachment.getString("FInterID") + " " + attachment.getString("fattachmentpanel") + " "
                + attachment.getString("FAttachmentName"));
        assertEquals("signed by both", content(attachment.getString("FFileId")));
        JSONObject data = step.getJSONObject("result").getJSONObject("data");
        assertEquals("D", data.getString("yem_singstate"));
        assertEquals("{\"signed.pdf\":5}", data.getString("yem_attachmentcon_tag"));
    }

    /** S14: the download zips the panel attachments of the listed bills, logs it and opens the zip; with none it says so. */
    @Test
    void fileCollectionDownloadZipsTheListedBillsAttachments() throws IOException {
        JSONArray steps = run("/services/filecollect.json");
        JSONObject log = only(steps.getJSONObject(0).getJSONObject("changes").getJSONObject("yem_tpl_fcdownloadlog")
                .getJSONObject("created"));
        assertEquals("SO-1 success", log.getString("billno") + " " + log.getString("yem_largetextfield"));
        String zip = log.getString("yem_url");
        assertEquals(Arrays.asList("contract.pdf=first contract", "contract (1).pdf=second contract", "invoice.pdf=invoice 42"),
                entries(zip));
        assertEquals(zip, Files.pathOf(firstShown(steps.getJSONObject(0)).getString("text")));
        assertEquals("无可下载附件。", firstShown(steps.getJSONObject(1)).getString("text"));
        assertTrue(steps.getJSONObject(1).getJSONObject("changes").isEmpty());
    }

    /** U065, U066, U003: attachments copied onto a pushed bill (same files, or fresh copies), and field files saved. */
    @Test
    void attachmentCopiesOnPush() throws IOException {
        JSONArray steps = run("/services/push-attachments.json");
        List<String> shared = new ArrayList<>();
        for (Object created : steps.getJSONObject(0).getJSONObject("changes").getJSONObject("bos_attachment")
                .getJSONObject("created").values()) {
            JSONObject a = (JSONObject) created;
            shared.add(a.getString("FInterID") + " " + a.getString("fattachmentpanel") + " " + a.getString("FFileId"));
        }
        assertEquals(Arrays.asList("2 attachmentpanel /t1/so/1/contract.pdf", "2 attachmentpanel /t1/so/1/invoice.pdf"), shared);
        List<String> copies = new ArrayList<>();
        for (Object created : steps.getJSONObject(1).getJSONObject("changes").getJSONObject("bos_attachment")
                .getJSONObject("created").values()) {
            JSONObject a = (JSONObject) created;
            assertFalse(a.getString("FFileId").startsWith("/t1/so/1/"));
            copies.add(a.getString("FInterID") + " " + a.getString("FAttachmentName") + "=" + content(a.getString("FFileId")));
        }
        assertEquals(Arrays.asList("3 contract.pdf=signed contract", "3 invoice.pdf=invoice 42"), copies);
        JSONObject field = steps.getJSONObject(2).getJSONObject("changes").getJSONObject("bd_attachment")
                .getJSONObject("updated").getJSONObject("31");
        assertEquals("picture bytes", content(field.getString("url")));
        assertEquals(1, field.getIntValue("tempfile"));
        assertEquals("IllegalArgumentException: The temporary-file cache has no file nosuchfile",
                steps.getJSONObject(3).getString("error"));
    }

    /** The file-synchronization message goes to its queue with both bills; S46 prints the bill for the user's template. */
    @Test
    void queueMessagesAndPrintJobsAreSentOut() throws IOException {
        JSONArray steps = run("/services/sendout.json");
        JSONObject mq = steps.getJSONObject(0).getJSONArray("effects").getJSONObject(0);
        assertEquals("mq", mq.getString("kind"));
        JSONObject what = mq.getJSONObject("what");
        assertEquals("yem_filesynchronization SO-1_V2 -> SO-1", what.getString("queue") + " "
                + what.getJSONObject("message").getJSONObject("from").getString("billno") + " -> "
                + what.getJSONObject("message").getJSONObject("to").getString("billno"));
        JSONObject print = steps.getJSONObject(1).getJSONArray("effects").getJSONObject(1).getJSONObject("what");
        assertEquals("tpl_so en_US pdf", print.getString("template") + " " + print.getString("lang") + " " + print.getString("format"));
        JSONObject page = JSONObject.parseObject(content(print.getJSONArray("files").getString(0)));
        assertEquals("SO-1", page.getJSONObject("data").getString("billno"));
        JSONObject preview = steps.getJSONObject(1).getJSONObject("result").getJSONArray("opened").getJSONObject(0);
        assertEquals("bos_printpreview", preview.getString("formId"));
        assertEquals(print.getJSONArray("files").getString(0), Files.pathOf(preview.getJSONObject("params").getString("src")));
    }

    /**
     * Org trees of view 15: main (level-2, not frozen) orgs, subordinates, control strategy there; DT-42 takes the
     * user's department; S01 offers the orgs of the company pattern.
     */
    @Test
    void orgTreesAndTheUsersOrg() throws IOException {
        JSONArray steps = run("/services/orgs.json");
        assertEquals(110, steps.getJSONObject(0).getIntValue("result"));
        assertEquals(Arrays.asList(110L, 111L), steps.getJSONObject(1).getJSONArray("result").toJavaList(Long.class));
        assertTrue(steps.getJSONObject(2).getBooleanValue("result"));
        assertFalse(steps.getJSONObject(3).getBooleanValue("result"));
        assertEquals(Arrays.asList(110L), steps.getJSONObject(4).getJSONArray("result").toJavaList(Long.class));
        assertEquals(111, steps.getJSONObject(5).getJSONObject("result").getJSONObject("data").getJSONObject("org").getIntValue("id"));
        assertEquals(Arrays.asList(110L, 120L), longs(firstShown(steps.getJSONObject(6)).getJSONArray("rows"), "id"));
    }

    /** U042, U050, U054: app parameters for an org over those for every org, and app info. */
    @Test
    void appParametersAndAppInfo() throws IOException {
        JSONArray steps = run("/services/params.json");
        List<Object> results = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            results.add(steps.getJSONObject(i).get("result"));
        }
        assertEquals(Arrays.asList(false, true, 30, 0, "02"), results);
    }

    /** DT-68: the rate in force today; U070: unit conversions, general and per material; no rate before the first one. */
    @Test
    void exchangeRatesAndUnitConversions() throws IOException {
        JSONArray steps = run("/services/rates.json");
        assertEquals("7.2", steps.getJSONObject(0).getJSONObject("result").getJSONObject("data").getString("yem_exrate"));
        assertEquals("7.1", steps.getJSONObject(1).getString("result"));
        assertEquals("0", steps.getJSONObject(2).getString("result"));
        assertEquals("1000", steps.getJSONObject(3).getString("result"));
        assertEquals("0.3333333333", steps.getJSONObject(4).getString("result"));
    }

    /** HttpUtils gets and posts through spring's RestTemplate to a server of this machine. */
    @Test
    void httpUtilsTalksToALocalServer() throws IOException {
        HttpServer server = echoServer();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
            JSONArray steps = HostRunner.run("{\"steps\": ["
                    + "{\"call\": \"com.prilemex.wm.utils.HttpUtils.doGet\", \"args\": [\"" + url + "?id={id}\", {\"id\": \"7\"}]},"
                    + "{\"call\": \"com.prilemex.wm.utils.HttpUtils.doPost\", \"args\": [\"" + url + "?x=1\", \"hello\"]}]}");
            assertEquals("GET id=7 ", steps.getJSONObject(0).getString("result"));
            assertEquals("POST x=1 hello", steps.getJSONObject(1).getString("result"));
        } finally {
            server.stop(0);
        }
    }

    private static JSONObject firstShown(JSONObject step) {
        return step.getJSONObject("result").getJSONArray("shown").getJSONObject(0);
    }

    private static List<String> entries(String zip) throws IOException {
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.read(zip), StandardCharsets.UTF_8)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName() + "=" + IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
