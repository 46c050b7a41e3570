package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Modules es and is: operations with their validators and the converts, run from the host runner. */
class EsIsJobsTest {

    private static final String OUT_LIMIT = "变更数量不能大于上游《储运托单》数量*溢短率 且 不能小于已退税数量!";

    /** Deleting a declaration or clearance removes all its rows, adjacent ones too, from its source. */
    @Test
    void deleteRemovesEveryCustomsRowOfTheBillFromItsSource() throws IOException {
        JSONArray steps = run("/es/delete-source-rows.json");
        JSONObject first = steps.getJSONObject(0).getJSONObject("changes");
        assertEquals(Arrays.asList(1L, 2L), first.getJSONObject("yem_es_declaredoc").getJSONArray("deleted").toJavaList(Long.class));
        // DD-2 names no storage-transport source, so its row 53 stays.
        assertEquals(Collections.singletonList(53L), rowIds(first, "yem_es_storagetrans", "5", "yem_custdecinfor"));
        assertEquals(Collections.singletonList(63L), rowIds(steps.getJSONObject(1).getJSONObject("changes"),
                "yem_is_arrivaldetailbill", "6", "yem_custdecinfor"));
    }

    /** Each declaration row lies between its refunded quantity and its order row x (1 + rate); the limit passes. */
    @Test
    void declarationRowsStayWithinTheOrderQuantity() throws IOException {
        JSONObject result = result(run("/es/declaredoc-submit.json"), 0);
        assertEquals(Collections.singletonList(1L), pks(result));
        assertEquals(Arrays.asList("2 Error 商品分录第1" + OUT_LIMIT, "2 Error 商品分录第2" + OUT_LIMIT), infos(result));
    }

    /**
     * Rows above the outbound row x (1 + rate) are refused; a row from another source or without its outbound
     * bill is skipped, and the bill after it is still checked.
     */
    @Test
    void exportPresentRowsStayUnderTheOutboundQuantity() throws IOException {
        JSONObject result = result(run("/es/exportpresentinh-submit.json"), 0);
        assertEquals(Arrays.asList(1L, 3L), pks(result));
        String over = "变更数量不能大于《销售出库》数量*溢短率+数量 !";
        assertEquals(Arrays.asList("2 Error 商品分录第1" + over, "2 Error 商品分录第2" + over, "4 Error 商品分录第1" + over), infos(result));
    }

    /** Audit links version-1 contracts to new or found lot details; delete removes only its own. */
    @Test
    void contractAuditAndDeleteKeepTheLotDetails() throws IOException {
        JSONArray steps = run("/es/salecontract-audit-delete.json");
        JSONObject audit = steps.getJSONObject(0).getJSONObject("changes");
        JSONObject contracts = audit.getJSONObject("yem_es_salecontract").getJSONObject("updated");
        JSONObject created = audit.getJSONObject("bos_assistantdata_detail").getJSONObject("created");
        assertEquals(1, created.size());
        String newId = created.keySet().iterator().next();
        JSONObject detail = created.getJSONObject(newId);
        assertEquals(Arrays.asList("SC-1", "SC-1", "K1", "yem_es_salecontract", "Lotnumber", "C"), Arrays.asList(detail.getString("name"),
                detail.getString("yem_contract"), detail.getString("yem_contractno"), detail.getString("yem_batchtype"),
                detail.getJSONObject("group").getString("number"), detail.getString("status")));
        assertEquals(newId, contracts.getJSONObject("1").getString("yem_assistantdata"));
        assertEquals(91, contracts.getJSONObject("2").getIntValue("yem_assistantdata"));
        assertEquals("K2", audit.getJSONObject("bos_assistantdata_detail").getJSONObject("updated").getJSONObject("91").getString("yem_contractno"));
        assertFalse(contracts.getJSONObject("3").containsKey("yem_assistantdata"), "a version-2 contract gets no lot detail");
        // Deleting SC-5 (version 2) must not delete anything; SC-4 removes its own detail only.
        assertEquals(Collections.singletonList(92L), steps.getJSONObject(1).getJSONObject("changes")
                .getJSONObject("bos_assistantdata_detail").getJSONArray("deleted").toJavaList(Long.class));
    }

    /** grey-listed customer warns; each missing pricing item, an over-100% plan and a sum gap are errors. */
    @Test
    void exportContractSubmitChecksPricingAndPaymentPlan() throws IOException {
        JSONObject result = result(run("/es/salecontract-submit.json"), 0);
        assertEquals(Collections.singletonList(1L), pks(result));
        List<String> expected = new ArrayList<>(Collections.singletonList("1 Warning 该客商 【Acme】 已被列入灰名单，请谨慎操作！"));
        expected.addAll(pricingErrors(2, 1));
        expected.addAll(Arrays.asList("2 Error 收款百分比超额，请检查", "2 Error 收款金额原币与合同总额不相等，请检查"));
        assertEquals(expected, infos(result));
    }

    /** Order rows lie between the shipped quantity and the contract row x (1 + rate), both ends included. */
    @Test
    void storageOrderRowsStayWithinTheContractQuantity() throws IOException {
        JSONObject result = result(run("/es/storagetrans-submit.json"), 0);
        assertEquals(Collections.singletonList(1L), pks(result));
        String message = "变更数量不能大于《出口合同》数量*溢短率 且 不能小于已出库数量!";
        assertEquals(Arrays.asList("2 Error 商品分录第1" + message, "2 Error 商品分录第2" + message), infos(result));
    }

    /** Each bill needs its own attachment type id in the tag; none or another id is refused. */
    @Test
    void transferAndOutboundSubmitNeedTheirAttachmentType() throws IOException {
        JSONArray steps = run("/es/attachment-tag-submit.json");
        String message = " Error 附件类型中必须含有“箱单、发票” 才允许提交单据";
        JSONObject transfer = steps.getJSONObject(0).getJSONObject("result");
        assertEquals(Collections.singletonList(1L), pks(transfer));
        assertEquals(Arrays.asList("2" + message, "3" + message), infos(transfer));
        JSONObject outbound = steps.getJSONObject(1).getJSONObject("result");
        assertEquals(Collections.singletonList(4L), pks(outbound));
        assertEquals(Collections.singletonList("5" + message), infos(outbound));
    }

    /** The push names every failing payment row by its own row number, across contracts, in one message. */
    @Test
    void contractPushChecksBondAndLetterOfCreditPerRow() throws IOException {
        JSONArray steps = run("/es/salecontract-push.json");
        JSONObject pushed = steps.getJSONObject(0).getJSONObject("result");
        assertTrue(pushed.getBooleanValue("success"));
        assertEquals("SC-1", pushed.getJSONArray("targets").getJSONObject(0).getString("yem_salebillno"));
        assertNull(steps.getJSONObject(1).get("result"));
        assertEquals("KDBizException: 付款方式分录第2行不满足 已收保证金总额>=收款金额原币;\r\n"
                + "付款方式分录第3行不满足 已收保证金总额>=收款金额原币;\r\n付款方式分录第3行不满足 关联信用证金额>=收款金额原币;",
                steps.getJSONObject(1).getString("error"));
    }

    /** A contract is pushed with a double-signed attachment; one without any tag is refused. */
    @Test
    void contractPushNeedsTheDoubleSignedAttachment() throws IOException {
        String refused = "KDBizException: 附件栏必须有附件类型=“合同双签”的合同才允许下推!!";
        JSONArray es = run("/es/salecontract-push.json");
        assertTrue(es.getJSONObject(2).getJSONObject("result").getBooleanValue("success"));
        assertEquals(refused, es.getJSONObject(3).getString("error"));
        JSONArray is = run("/is/impcontract-ops.json");
        assertEquals(2, is.getJSONObject(3).getJSONObject("result").getJSONArray("targets").size());
        assertEquals(refused, is.getJSONObject(4).getString("error"));
    }

    /** Arrival rows within the contract range, clearance rows up to the arrival row x (1 + rate). */
    @Test
    void arrivalAndClearanceRowsStayWithinTheirSources() throws IOException {
        JSONArray steps = run("/is/arrival-clearance-submit.json");
        JSONObject arrival = steps.getJSONObject(0).getJSONObject("result");
        assertEquals(Collections.singletonList(1L), pks(arrival));
        String message = "变更数量不能大于《进口合同》数量*溢短装 且 不能小于已入库数量!";
        assertEquals(Arrays.asList("2 Error 商品分录第1" + message, "2 Error 商品分录第2" + message), infos(arrival));
        JSONObject clearance = steps.getJSONObject(1).getJSONObject("result");
        assertEquals(Collections.singletonList(3L), pks(clearance));
        assertEquals(Arrays.asList("4 Error 商品分录第1行，变更数量不能大于《进口收货单》数量*溢短装",
                "4 Error 商品分录第2行，变更数量不能大于《进口收货单》数量*溢短装"), infos(clearance));
    }

    /** Import contract audit links lot details, delete drops its own, submit checks pricing. */
    @Test
    void importContractAuditDeleteAndSubmit() throws IOException {
        JSONArray steps = run("/is/impcontract-ops.json");
        JSONObject audit = steps.getJSONObject(0).getJSONObject("changes");
        JSONObject created = audit.getJSONObject("bos_assistantdata_detail").getJSONObject("created");
        List<String> details = new ArrayList<>();
        for (Object detail : created.values()) {
            JSONObject json = (JSONObject) detail;
            details.add(json.getString("yem_contract") + " " + json.getString("yem_contractno") + " " + json.getString("yem_batchtype"));
        }
        assertEquals(Arrays.asList("IC-1 K1 yem_is_impcontract", "IC-2 K2 yem_is_impcontract"), details);
        JSONObject contracts = audit.getJSONObject("yem_is_impcontract").getJSONObject("updated");
        assertFalse(contracts.getJSONObject("3").containsKey("yem_assistantdata"), "no contract number, no lot detail");
        assertEquals(Collections.singletonList(92L), steps.getJSONObject(1).getJSONObject("changes")
                .getJSONObject("bos_assistantdata_detail").getJSONArray("deleted").toJavaList(Long.class));
        JSONObject submit = steps.getJSONObject(2).getJSONObject("result");
        assertEquals(Collections.singletonList(6L), pks(submit));
        assertEquals(pricingErrors(7, 2), infos(submit));
    }

    /** The four messages of a special-offer row with no pricing data. */
    private static List<String> pricingErrors(int bill, int row) {
        List<String> errors = new ArrayList<>();
        for (String item : new String[] {"定价周期为空", "定价日期为空", "追保基准价为零", "定价合约为空"}) {
            errors.add(bill + " Error 商品信息分录第" + row + "行" + item + "，请填写！");
        }
        return errors;
    }

    private static List<Long> rowIds(JSONObject changes, String entity, String id, String entry) {
        return longs(changes.getJSONObject(entity).getJSONObject("updated").getJSONObject(id).getJSONArray(entry), "id");
    }
}
