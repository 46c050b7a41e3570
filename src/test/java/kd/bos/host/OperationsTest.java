/*
 * Runs operation scripts through the host runner and checks what each step reports: a sales order
 * submit with its validators, a push whose convert plug-in prices fee rows, and a sales order push
 * refused by its settlement check. Each test loads its own script with run, picks steps by index
 * and compares the step's result, its changes per entity, its effects or its error text with fixed
 * values, so no state is shared between tests.
 */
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Operations with their validators, and pushes through convert plug-ins, run from the host runner. */
class OperationsTest {

    /** The sales order submit runs its three validators; only the bill with errors is kept back. */
    @Test
    void salorderSubmitBlocksOnlyTheBillItsValidatorsReject() throws IOException {
        JSONObject step = run("/operations/salorder-submit.json").getJSONObject(0);
        JSONObject result = step.getJSONObject("result");
        // success is false once any bill fails, while successPkIds still lists bills 2 and 3,
        // which went through.
        assertFalse(result.getBooleanValue("success"));
        assertEquals(Arrays.asList(2L, 3L), result.getJSONArray("successPkIds").toJavaList(Long.class));
        // The grey-list notices for bills 1 and 3 are warnings and block neither bill; bill 1 is
        // held back only by its four pricing errors on entry row 1.
        assertEquals(Arrays.asList("1 Warning 该客商 【Acme】 已被列入灰名单，请谨慎操作！",
                "3 Warning 该客商 【Acme】 已被列入灰名单，请谨慎操作！",
                "1 Error 商品信息分录第1行定价周期为空，请填写！", "1 Error 商品信息分录第1行定价日期为空，请填写！",
                "1 Error 商品信息分录第1行追保基准价为零，请填写！", "1 Error 商品信息分录第1行定价合约为空，请填写！"),
                infos(result));
        JSONObject updated = step.getJSONObject("changes").getJSONObject("sm_salorder").getJSONObject("updated");
        assertEquals("B", updated.getJSONObject("2").getString("billstatus"));
        assertEquals("B", updated.getJSONObject("3").getString("billstatus"));
        // A size of 2 shows that bill 1 got no status write at all.
        assertEquals(2, updated.size());
        // The step's effects hold a message raised for SO-3 about its product quantity control,
        // even though SO-3 passed.
        JSONObject message = step.getJSONArray("effects").getJSONObject(0).getJSONObject("what");
        assertEquals("单据编号SO-3存在商品控制且已超出控量标准", message.getString("content"));
    }

    /** afterConvert fills the fee rows' units and quantities from the source and prices them. */
    @Test
    void verifyProcessPushPricesTheFeeRows() throws IOException {
        JSONObject result = run("/operations/verifyprocess-push.json").getJSONObject(0).getJSONObject("result");
        assertTrue(result.getBooleanValue("success"));
        JSONObject target = result.getJSONArray("targets").getJSONObject(0);
        assertEquals(7, target.getIntValue("yem_sourcebillid"));
        List<String> rows = new ArrayList<>();
        for (Object row : target.getJSONArray("yem_wms_logistics_fy")) {
            JSONObject fee = (JSONObject) row;
            // Each fee row is printed as amount/qty unit = price, so its price can be traced back
            // to its inputs.
            rows.add(fee.getString("yem_amount") + "/" + fee.getString("yem_qty") + " " + fee.getJSONObject("yem_unit")
                    .getString("number") + " = " + fee.getString("yem_price"));
        }
        // The price is the amount divided by the quantity to two places: 200/40 gives 5, 100/3
        // gives 33.33 and 10/3 gives 3.33.
        assertEquals(Arrays.asList("200/40 bag = 5", "100/40 bag = 2.5", "90/3 t = 30", "100/3 t = 33.33",
                "30/3 t = 10", "10/3 t = 3.33"), rows);
    }

    /** An order paid before delivery is pushed row by row; an order without that settlement is refused. */
    @Test
    void salorderPushNeedsPaymentBeforeDelivery() throws IOException {
        JSONArray documents = run("/operations/salorder-push.json");
        JSONObject target = documents.getJSONObject(0).getJSONObject("result").getJSONArray("targets").getJSONObject(0);
        assertEquals("SO-1", target.getString("yem_srcbillno"));
        List<String> rows = new ArrayList<>();
        for (Object row : target.getJSONArray("billentry")) {
            JSONObject line = (JSONObject) row;
            // Material, quantity and source entry id per target row show that each of the source
            // rows 101 and 102 became its own row.
            rows.add(line.getJSONObject("material").getString("number") + " " + line.getString("qty") + " from "
                    + line.getString("srcbillentryid"));
        }
        assertEquals(Arrays.asList("M1 5 from 101", "M1 7.5 from 102"), rows);
        // The refused push leaves step 1 without a result; only the exception text is recorded.
        assertNull(documents.getJSONObject(1).get("result"));
        assertEquals("KDBizException: 结算方式不是款到发货，不允许下推发货通知单!!", documents.getJSONObject(1).getString("error"));
    }
}
