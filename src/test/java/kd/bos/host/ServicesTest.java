package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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

/** The outside services (files, attachments, print, MQ, users and orgs, parameters, rates) reached from the runner. */
class ServicesTest {

    /** The download zips the panel attachments of the listed bills, logs it and opens the zip; with none it says so. */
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

    /** Attachments copied onto a pushed bill (same files, or fresh copies), and a page's field files saved. */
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
        JSONObject saved = steps.getJSONObject(2).getJSONObject("changes").getJSONObject("bd_attachment").getJSONObject("updated");
        JSONObject field = saved.getJSONObject("31");
        assertEquals("picture bytes", content(field.getString("url")));
        assertEquals(1, field.getIntValue("tempfile"));
        // the page's two temp files are stored, the other page's is not
        assertEquals("[31, 32] scan bytes", saved.keySet() + " " + content(saved.getJSONObject("32").getString("url")));
        assertEquals("IllegalArgumentException: The temporary-file cache has no file nosuchfile",
                steps.getJSONObject(3).getString("error"));
    }

    /** The file-synchronization message goes to its queue with both bills; the print preview prints the bill for the user's template. */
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
     * Org trees of view 15: subordinates; an org under no main (level-2, not frozen) org keeps its own control
     * strategy; a new agreement takes the user's main org.
     */
    @Test
    void orgTreesAndTheUsersOrg() throws IOException {
        JSONArray steps = run("/services/orgs.json");
        assertEquals(Arrays.asList(110L, 111L), steps.getJSONObject(0).getJSONArray("result").toJavaList(Long.class));
        assertFalse(steps.getJSONObject(1).getBooleanValue("result"));
        assertEquals(111, steps.getJSONObject(2).getJSONObject("result").getJSONObject("data").getJSONObject("org").getIntValue("id"));
    }

    /** App parameters for an org over those for every org, and app info. */
    @Test
    void appParametersAndAppInfo() throws IOException {
        JSONArray steps = run("/services/params.json");
        List<Object> results = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            results.add(steps.getJSONObject(i).get("result"));
        }
        assertEquals(Arrays.asList(false, true, 30, 0, "02"), results);
    }

    /**
     * The rate in force today; the agreement picker offers those lasting from the bill's creation on, the type
     * picker the chosen agreement's types; Unit conversions, general and per material; no rate before the first one.
     */
    @Test
    void exchangeRatesAndUnitConversions() throws IOException {
        JSONArray steps = run("/services/rates.json");
        assertEquals("7.2", steps.getJSONObject(0).getJSONObject("result").getJSONObject("data").getString("yem_exrate"));
        JSONArray pickers = steps.getJSONObject(0).getJSONObject("result").getJSONArray("shown");
        assertEquals(Arrays.asList(41L, 43L), longs(pickers.getJSONObject(0).getJSONArray("rows"), "id"));
        assertEquals(Arrays.asList("002", "003"), strings(pickers.getJSONObject(1).getJSONArray("rows"), "number"));
        assertEquals("7.1", steps.getJSONObject(1).getString("result"));
        assertEquals("0", steps.getJSONObject(2).getString("result"));
        assertEquals("1000", steps.getJSONObject(3).getString("result"));
        assertEquals("0.3333333333", steps.getJSONObject(4).getString("result"));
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
