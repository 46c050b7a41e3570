package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.utils.BillSmallFunctionsUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** dt operations, validators and converts, run from the host runner. */
class DtOpsTest {

    private static final String GREY = "该客商 【Acme】 已被列入灰名单，请谨慎操作！";

    /** Rows over the smallest control qty warn, bad payment plans block, yem_csum is set when any row is over. */
    @Test
    void saloutSubmitChecksQuantitiesAndPayments() throws IOException {
        JSONObject step = run("/dt/salout-submit.json").getJSONObject(0);
        assertEquals(Arrays.asList("1 Warning 商品明细第1行的重量超量!", "2 Error 收款百分比超额，请检查",
                "2 Error 收款金额原币与合同总额不相等，请检查", "3 Warning 商品明细第1行的重量超量!"), infos(step.getJSONObject("result")));
        JSONObject updated = updated(step, "sm_salorder");
        assertEquals(Arrays.asList("1", "3"), new ArrayList<>(updated.keySet()));
        assertEquals(true, updated.getJSONObject("1").getBoolean("yem_csum"));
        assertEquals(true, updated.getJSONObject("3").getBoolean("yem_csum"));
    }

    /** grey-listed supplier warns; special-offer gaps and payment plans block; a clean order passes. */
    @Test
    void purorderSubmitChecksSupplierRowsAndPayments() throws IOException {
        JSONObject step = run("/dt/purorder-submit.json").getJSONObject(0);
        assertEquals(Arrays.asList("1 Warning " + GREY, "1 Error 商品信息分录第3行定价周期为空，请填写！",
                "1 Error 商品信息分录第3行定价日期为空，请填写！", "1 Error 商品信息分录第3行追保基准价为零，请填写！",
                "1 Error 商品信息分录第3行定价合约为空，请填写！", "2 Error 收款百分比超额，请检查",
                "2 Error 收款金额原币与合同总额不相等，请检查"), infos(step.getJSONObject("result")));
        assertEquals(Arrays.asList(3L), pks(step.getJSONObject("result")));
    }

    /** The utility's grey-list validator, registered by an op plug-in, warns for the supplier only. */
    @Test
    void partyGreyListWarnsForGreySupplier() throws IOException {
        JSONObject script = json("/dt/purorder-submit.json");
        script.put("plugins", JSON.parseObject("{\"pm_purorderbill\": {\"submit\": [\"" + PartyGreyOp.class.getName() + "\"]}}"));
        JSONObject step = HostRunner.run(script.toJSONString()).getJSONObject(0);
        assertEquals(Arrays.asList("1 Warning " + GREY), infos(step.getJSONObject("result")));
        assertEquals(Arrays.asList(1L, 2L, 3L), pks(step.getJSONObject("result")));
    }

    /** Stock is audited inbound less audited outbound in the notice's warehouse; one message to the creator. */
    @Test
    void delivernoticeWarnsWhenStockIsShort() throws IOException {
        JSONObject step = run("/dt/delivernotice-submit.json").getJSONObject(0);
        List<String> infos = infos(step.getJSONObject("result"));
        Collections.sort(infos);
        assertEquals(Arrays.asList("1 Warning 物料：Copper库存不足！", "1 Warning 物料：Zinc库存不足！"), infos);
        assertEquals(Arrays.asList(1L, 2L), pks(step.getJSONObject("result")));
        JSONArray effects = step.getJSONArray("effects");
        assertEquals(1, effects.size());
        assertEquals("发货通知单:DN-1发货数量超库存数量!", effects.getJSONObject(0).getJSONObject("what").getString("content"));
    }

    /** Outbound rows are compared with their order or contract row; each mismatch warns. */
    @Test
    void saloutWarnsWhenRowsDifferFromCoreBill() throws IOException {
        JSONObject step = run("/dt/salout-core-check.json").getJSONObject(0);
        String warning = " Warning 出库商品信息与合同信息不符，请注意！";
        assertEquals(Arrays.asList("11" + warning, "13" + warning, "13" + warning), infos(step.getJSONObject("result")));
    }

    /** One confirmed route; submit deducts fees from the balance an earlier bill left, unsubmit returns them. */
    @Test
    void logisticsDeductsFeesAndReturnsThem() throws IOException {
        JSONArray steps = run("/dt/logistics-submit.json");
        assertEquals(Arrays.asList("2 Error 运输路线不为空，分录中【确认路线】有且只有一行为是!!!!"), infos(result(steps, 0)));
        assertEquals(Arrays.asList("300/0", "150/0", "50/50"), fees(updated(steps.getJSONObject(0), "yem_wms_logistics")
                .getJSONObject("1").getJSONArray("yem_wms_logistics_fy")));
        assertEquals("0/600", bond(steps.getJSONObject(0)));
        assertEquals("500/100", bond(steps.getJSONObject(1)));
        assertEquals(Arrays.asList("0/0", "0/0", "0/0"), fees(updated(steps.getJSONObject(1), "yem_wms_logistics")
                .getJSONObject("1").getJSONArray("yem_wms_logistics_fy")));
    }

    /** Each fee row finds its agreement through its logistics bill; unknown bills are skipped; a short balance gives what it has. */
    @Test
    void costSettlementDeductsPerRow() throws IOException {
        JSONArray steps = run("/dt/costsettlement-submit.json");
        assertEquals(Arrays.asList("30/0", "0/0", "70/30"), fees(updated(steps.getJSONObject(0), "yem_wms_costsettlement")
                .getJSONObject("1").getJSONArray("yem_materialentry")));
        assertEquals("0/400", bond(steps.getJSONObject(0)));
        assertEquals("100/300", bond(steps.getJSONObject(1)));
    }

    /** Audit marks the source logistics bills settled, unaudit clears it; a missing source is skipped. */
    @Test
    void otherStatementMarksLogisticsSettled() throws IOException {
        JSONArray steps = run("/dt/otherstatement-audit.json");
        JSONObject audited = updated(steps.getJSONObject(0), "yem_wms_logistics");
        assertEquals(Arrays.asList("21", "22"), new ArrayList<>(audited.keySet()));
        assertEquals(true, audited.getJSONObject("22").getBoolean("yem_settlements"));
        assertEquals(false, updated(steps.getJSONObject(1), "yem_wms_logistics").getJSONObject("22").getBoolean("yem_settlements"));
    }

    /** Orders whose quantity the receivables cover are closed, unaudit reopens; the validator adds nothing. */
    @Test
    void finarbillClosesCoveredOrders() throws IOException {
        JSONArray steps = run("/dt/finarbill-audit.json");
        assertEquals(Collections.emptyList(), infos(result(steps, 0)));
        JSONObject changes = steps.getJSONObject(0).getJSONObject("changes");
        assertEquals("{\"1\":{\"closestatus\":\"B\"}}", changes.getJSONObject("sm_salorder").getString("updated"));
        assertEquals("{\"3\":{\"closestatus\":\"B\"}}", changes.getJSONObject("pm_purorderbill").getString("updated"));
        assertEquals("A", updated(steps.getJSONObject(1), "sm_salorder").getJSONObject("1").getString("closestatus"));
    }

    /** Deleting the last bill of a source inbound bill clears its flag; while another remains it stays. */
    @Test
    void busbillDeleteClearsFlagOfLastSource() throws IOException {
        JSONArray steps = run("/dt/busbill-delete.json");
        assertEquals("{\"82\":{\"hasapbusbill\":false}}", steps.getJSONObject(0).getJSONObject("changes")
                .getJSONObject("im_purinbill").getString("updated"));
        assertEquals("{\"81\":{\"hasapbusbill\":false}}", steps.getJSONObject(1).getJSONObject("changes")
                .getJSONObject("im_purinbill").getString("updated"));
    }

    /** Full stock-in marks every source row, back clears it; a source that fails its save stops with the message. */
    @Test
    void allPurInMarksSourceRows() throws IOException {
        JSONArray steps = run("/dt/purin-allpurin.json");
        JSONObject changes = steps.getJSONObject(0).getJSONObject("changes");
        assertEquals(Arrays.asList(true, true), flags(changes.getJSONObject("im_purreceivebill").getJSONObject("updated")
                .getJSONObject("31").getJSONArray("billentry")));
        assertEquals(Arrays.asList(true, true), flags(changes.getJSONObject("yem_is_arrivaldetailbill").getJSONObject("updated")
                .getJSONObject("41").getJSONArray("yem_materialentry")));
        assertEquals(Arrays.asList(false, false), flags(updated(steps.getJSONObject(1), "yem_is_arrivaldetailbill")
                .getJSONObject("41").getJSONArray("yem_materialentry")));
        assertEquals("KDBizException: 采购单据【AD-2】反写失败，请检查。", steps.getJSONObject(2).getString("error").split("\r\n")[0]);
    }

    /** The validators reject only the offending bills; an equal total passes; decimal bounds are compared. */
    @Test
    void validatorsRejectOnlyOffendingBills() throws IOException {
        JSONObject step = run("/dt/procagreem-unaudit.json").getJSONObject(0);
        assertEquals(Arrays.asList("2 Error 该协议已被下游引用，不允许反审核！"), infos(step.getJSONObject("result")));
        assertEquals(Arrays.asList(1L, 3L), pks(step.getJSONObject("result")));
        step = run("/dt/joborderinh-submit.json").getJSONObject(0);
        assertEquals(Arrays.asList("2 Error 变更数量不能小于已验收总数量"), infos(step.getJSONObject("result")));
        assertEquals(Arrays.asList(1L, 3L), pks(step.getJSONObject("result")));
        step = run("/dt/pricestrategy-save.json").getJSONObject(0);
        assertEquals(Arrays.asList("2 Error 价格明细不能重叠，不能交叉", "2 Error 价格明细不能重叠，不能交叉", "3 Error 价格明细不能重叠，不能交叉"),
                infos(step.getJSONObject("result")));
        assertEquals(Arrays.asList(1L), pks(step.getJSONObject("result")));
    }

    /** Audit links or creates lot numbers of version-1 orders; delete removes only the bill's own. */
    @Test
    void ordersKeepTheirLotNumbers() throws IOException {
        JSONArray steps = run("/dt/order-lotnumber.json");
        JSONObject lots = steps.getJSONObject(0).getJSONObject("changes").getJSONObject("bos_assistantdata_detail");
        assertEquals("HT-1", lots.getJSONObject("updated").getJSONObject("61").getString("yem_contractno"));
        JSONObject created = lots.getJSONObject("created");
        assertEquals(1, created.size());
        JSONObject lot = created.getJSONObject(created.keySet().iterator().next());
        assertEquals("SO-2 HT-2 Lotnumber", lot.getString("name") + " " + lot.getString("yem_contractno") + " "
                + lot.getJSONObject("group").getString("number"));
        JSONObject orders = updated(steps.getJSONObject(0), "sm_salorder");
        assertEquals(61L, orders.getJSONObject("1").getLongValue("yem_assistantdata"));
        assertEquals(lot.getLongValue("id"), orders.getJSONObject("2").getLongValue("yem_assistantdata"));
        assertNull(orders.getJSONObject("3").get("yem_assistantdata"));
        assertEquals("[62]", steps.getJSONObject(1).getJSONObject("changes").getJSONObject("bos_assistantdata_detail").getString("deleted"));
        assertEquals("[63]", steps.getJSONObject(2).getJSONObject("changes").getJSONObject("bos_assistantdata_detail").getString("deleted"));
    }

    /** Orders with the double-signed contract are pushed; one without it stops the whole push. */
    @Test
    void purorderPushNeedsDoubleSignedContract() throws IOException {
        JSONArray steps = run("/dt/purorder-push.json");
        JSONArray targets = steps.getJSONObject(0).getJSONObject("result").getJSONArray("targets");
        assertEquals("PO-1 2, PO-2 1", targets.getJSONObject(0).getString("yem_srcbillno") + " "
                + targets.getJSONObject(0).getJSONArray("billentry").size() + ", " + targets.getJSONObject(1).getString("yem_srcbillno")
                + " " + targets.getJSONObject(1).getJSONArray("billentry").size());
        assertEquals("KDBizException: 附件栏必须有附件类型=“合同双签”的合同才允许下推!!", steps.getJSONObject(1).getString("error"));
    }

    /** Positive wire-weight and pound-difference totals each add a row of their material, copied from row 0. */
    @Test
    void verifyProcessPushAddsWireAndPoundRows() throws IOException {
        JSONArray targets = run("/dt/verifyprocess-store.json").getJSONObject(0).getJSONObject("result").getJSONArray("targets");
        List<String> added = new ArrayList<>();
        for (Object target : targets) {
            JSONArray rows = ((JSONObject) target).getJSONArray("billentry");
            JSONObject row = rows.getJSONObject(rows.size() - 1);
            added.add(rows.size() + " " + row.getJSONObject("material").getString("number") + " " + row.getString("qty") + " "
                    + row.getString("baseqty") + " " + row.getJSONObject("unit").getString("number") + " "
                    + row.getJSONObject("warehouse").getString("number"));
        }
        assertEquals(Arrays.asList("3 bs 4 4 kg W1", "3 bc 0.5 0.5 kg W1"), added);
    }

    /** Registers the grey-list validator of BillSmallFunctionsUtils for the supplier, which no project plug-in does. */
    static class PartyGreyOp extends AbstractOperationServicePlugIn {
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            BillSmallFunctionsUtils.flagCustomerGrey(e, "yem_supplier", "bd_supplier");
        }
    }

    /** The agreement's balance / accumulated deductions after the step. */
    private static String bond(JSONObject step) {
        JSONObject bargain = updated(step, "yem_logisticsbargain").getJSONObject("31");
        return bargain.getBigDecimal("yem_kdkallamt_bond").stripTrailingZeros().toPlainString() + "/"
                + bargain.getBigDecimal("yem_ydkallamt_bond").stripTrailingZeros().toPlainString();
    }

    /** Each fee row's deducted / undeducted amount. */
    private static List<String> fees(JSONArray rows) {
        return column(rows, fee -> fee.getBigDecimal("yem_deductionamt").stripTrailingZeros().toPlainString() + "/"
                + fee.getBigDecimal("yem_undeductionamt").stripTrailingZeros().toPlainString());
    }

    private static List<Boolean> flags(JSONArray rows) {
        return column(rows, row -> row.getBoolean("yem_instockend"));
    }
}
