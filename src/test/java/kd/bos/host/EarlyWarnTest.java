/*
 * Runs each early-warning script under /earlywarn through the host runner and checks what its
 * steps return. Most tests read the rows array of a step's result and compare its billno column,
 * in order, with the expected bills. Some also read the step's changes, where the data source
 * writes yem_datenum back onto bills it reads, including bills it does not list. The two local
 * helpers wrap the static Scripts helpers: result picks one step of a run, and billnos reads that
 * step's bill numbers.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The early-warning data sources, run by the host runner. */
class EarlyWarnTest {

    /**
     * Prefixes the script name with /earlywarn/ and returns the result object of the given
     * zero-based step, using the Scripts overload that takes the run's array.
     */
    private static JSONObject result(String script, int step) {
        return Scripts.result(run("/earlywarn/" + script), step);
    }

    private static List<Object> billnos(String script, int step) {
        return column(result(script, step).getJSONArray("rows"), "billno");
    }

    @Test
    void receiptsPastTheirClearanceDeadlineWithNothingInStockAreListed() {
        JSONArray documents = run("/earlywarn/receipts.json");
        JSONObject row = documents.getJSONObject(0).getJSONObject("result").getJSONArray("rows").getJSONObject(0);
        assertEquals("R-1", row.get("billno"));
        assertTrue(row.getIntValue("yem_datenum") > 0);
        assertEquals(1, documents.getJSONObject(0).getJSONObject("result").getJSONArray("rows").size());
        JSONObject updated = documents.getJSONObject(0).getJSONObject("changes").getJSONObject("im_purreceivebill").getJSONObject("updated");
        // Three receipt bills are updated while only R-1 is listed, so yem_datenum is written for
        // unlisted bills too; bill 2 gets a negative value.
        assertEquals(3, updated.size());
        assertTrue(updated.getJSONObject("2").getIntValue("yem_datenum") < 0);
    }

    @Test
    void outboundBillsWithoutTheSignedAttachmentAfterSevenDaysAreListed() {
        assertEquals(Arrays.asList("OUT-1"), billnos("outbound.json", 0));
    }

    @Test
    void purchaseOrdersWithoutTheDoubleSignedContractAfterThreeDaysAreListed() {
        assertEquals(Arrays.asList("PO-1"), billnos("orders.json", 0));
    }

    @Test
    void salesOrdersShippedWithoutAnAuditedReceivableAreListed() {
        assertEquals(Arrays.asList("SO-1", "SO-5"), billnos("salorders.json", 0));
    }

    @Test
    void inboundBillsOfBothOrganizationsComeOutTogether() {
        assertEquals(Arrays.asList("PIN-1", "PIN-2"), billnos("inbound.json", 0));
        // With no matching bills the result has no rows key at all, not an empty array.
        assertNull(result("inbound-none.json", 0).get("rows"));
    }

    @Test
    void paidOrdersOfTypesCAndHWithoutInboundAreListed() {
        assertEquals(Arrays.asList("PO-C1", "PO-H2"), billnos("paidorders.json", 0));
    }

    @Test
    void arrivalsPastTheirDeadlineWithNoDecisionAreListedForTradeProperty001() {
        JSONArray documents = run("/earlywarn/arrivals.json");
        assertEquals(Arrays.asList("AD-1"), column(documents.getJSONObject(0).getJSONObject("result").getJSONArray("rows"), "billno"));
        // Bill 4 is not listed, yet yem_datenum of -1 is written back onto it.
        assertEquals(-1, documents.getJSONObject(0).getJSONObject("changes").getJSONObject("yem_is_arrivaldetailbill")
                .getJSONObject("updated").getJSONObject("4").getIntValue("yem_datenum"));
    }

    @Test
    void arrivalsPastTheirDeadlineWithNoDecisionAreListedForTradeProperty003() {
        // Step 1 of the same script covers trade property 003, so each step yields its own list.
        assertEquals(Arrays.asList("AD-3"), billnos("arrivals.json", 1));
    }

    @Test
    void importContractsPaidLongAgoWithoutInboundOrReceivableAreListed() {
        assertEquals(Arrays.asList("IC-1", "IC-2"), billnos("impcontracts.json", 0));
    }
}
