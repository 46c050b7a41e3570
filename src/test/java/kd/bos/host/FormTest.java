package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.math.BigDecimal;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Form plug-ins opened from the host runner on a stored bill and acted on as a user would. */
class FormTest {

    /** Choosing the clause of row 2 numbers it 三 and fills its texts; the writes in init mode fire nothing. */
    @Test
    void contractTermsNumberANewClauseInChineseNumerals() throws IOException {
        JSONObject result = run("/form/contract-terms.json").getJSONObject(0).getJSONObject("result");
        assertEquals(0, result.getJSONArray("shown").size());
        JSONArray clauses = result.getJSONObject("data").getJSONArray("yem_clauseimport");
        assertEquals("二、质量", clauses.getJSONObject(0).getString("yem_termtype"));
        JSONObject clause = clauses.getJSONObject(1);
        assertEquals("三、付款", clause.getString("yem_termtype"));
        assertEquals("三、付款Payment", clause.getString("yem_clausenameeng"));
        assertEquals("买方应在收货后【付款天数】日内付款。", clause.getString("yem_updateafter_tag"));
        JSONObject hollow = result.getJSONObject("data").getJSONArray("yem_dynamicfield").getJSONObject(0);
        assertEquals("付款天数", hollow.getString("yem_fieldkey"));
        assertEquals(601, hollow.getJSONObject("yem_fieldtype").getIntValue("id"));
        JSONObject controls = result.getJSONObject("controls");
        assertEquals(true, controls.getJSONObject("yem_contentvalue[0]").getBoolean("enable"));
        assertFalse(controls.containsKey("yem_termtype[1]"), "yem_change handler ran inside beginInit/endInit");
    }

    /**
     * Bind copies the source order's passed-down policy rows; typing a quantity recomputes the amount (total qty x
     * price) and stores the bill; a combo other than 1 stores the entry emptied, 1 rebuilds and stores it.
     */
    @Test
    void saleRemedyCopiesAndRecomputesItsPolicyRows() throws IOException {
        JSONArray steps = run("/form/saleremedy-qty.json");
        JSONArray policies = steps.getJSONObject(0).getJSONObject("result").getJSONObject("data").getJSONArray("yem_catchpolicentry");
        assertEquals(1, policies.size());
        assertEquals("1.5 11.25", plainFields(policies.getJSONObject(0), "yem_prices", "yem_chaseamt"));
        JSONObject stored = updated(steps.getJSONObject(0), "sm_salorder").getJSONObject("1");
        assertEquals("1.5 11.25", plainFields(stored.getJSONArray("yem_catchpolicentry").getJSONObject(0), "yem_prices", "yem_chaseamt"));
        assertEquals(0, updated(steps.getJSONObject(1), "sm_salorder").getJSONObject("1").getJSONArray("yem_catchpolicentry").size());
        JSONArray rebuilt = updated(steps.getJSONObject(2), "sm_salorder").getJSONObject("1").getJSONArray("yem_catchpolicentry");
        assertEquals("1 1.5 11.25", rebuilt.size() + " " + plainFields(rebuilt.getJSONObject(0), "yem_prices", "yem_chaseamt"));
    }

    /** The backfill dialog picks an order from its lookup and returns it; the policy fills its rows. */
    @Test
    void catchupPolicyTakesTheOrderItsBackfillDialogReturns() throws IOException {
        JSONObject result = run("/form/catchup-backfill.json").getJSONObject(0).getJSONObject("result");
        JSONObject dialog = result.getJSONArray("opened").getJSONObject(0);
        assertEquals("yem_backfillpurchase", dialog.getString("formId"));
        assertEquals(true, dialog.getJSONObject("params").getBoolean("judgMent"));
        JSONObject lookup = dialog.getJSONArray("opened").getJSONObject(0);
        assertEquals("pm_purorderbill", lookup.getString("billFormId"));
        assertTrue(lookup.getBooleanValue("lookUp"));
        assertTrue(dialog.getBooleanValue("closed"));
        assertEquals("PO-2", dialog.getJSONObject("returnData").getString("yem_procure"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("PO-2", data.getString("yem_procure"));
        assertEquals("S001", data.getJSONObject("yem_supplier").getString("number"));
        JSONArray rows = data.getJSONArray("yem_cm_catchpolicy_cg");
        assertEquals(2, rows.size());
        assertEquals("M002", rows.getJSONObject(1).getJSONObject("yem_productname").getString("number"));
        assertEquals(0, new BigDecimal("4.25").compareTo(rows.getJSONObject(1).getBigDecimal("yem_weight")));
        // An order number no purchase order has passes no judgMent: the dialog acts as for an empty number.
        String unknown = text("/form/catchup-backfill.json").replace("\"yem_procure\": \"\"", "\"yem_procure\": \"PO-9\"");
        assertEquals("PO-2", HostRunner.run(unknown).getJSONObject(0).getJSONObject("result").getJSONObject("data").getString("yem_procure"));
    }
}
