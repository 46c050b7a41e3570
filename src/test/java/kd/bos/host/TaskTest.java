/*
 * Runs the scheduled margin scripts through the shared Scripts helpers and checks what each step
 * produced: the updated records per entity, found by step index and keyed by id, and the "effects"
 * list of messages. Export contracts, import contracts, purchase orders and sales orders each get
 * one test.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import static kd.bos.host.Scripts.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The scheduled call-margin tasks, run by the host runner. */
class TaskTest {

    @Test
    void exportContractShortOfBondGetsTheShortfallAndAMessage() {
        JSONArray documents = run("/task/salecontract-margin.json");
        // Only one export contract may be updated; its shortfall of 35 is stored in yem_over_bond.
        JSONObject updated = changes(documents, 0, "yem_es_salecontract", "updated");
        assertEquals(1, updated.size());
        assertDecimal("35", updated.getJSONObject("1").get("yem_over_bond"));
        JSONArray effects = documents.getJSONObject(0).getJSONArray("effects");
        assertEquals(1, effects.size());
        // The single message must name the contract number EC-1 in its content.
        assertTrue(effects.getJSONObject(0).getJSONObject("what").getString("content").contains("EC-1合同保证金不足,本次"));
    }

    @Test
    void importContractShortfallOrSurplusIsStoredWithoutMessages() {
        JSONArray documents = run("/task/impcontract-margin.json");
        // A shortfall goes to yem_over_bond (contract 1, 80) while a surplus is stored as a
        // negative yem_over_bondamt (contract 2, -40).
        JSONObject updated = changes(documents, 0, "yem_is_impcontract", "updated");
        assertDecimal("80", updated.getJSONObject("1").get("yem_over_bond"));
        assertDecimal("-40", updated.getJSONObject("2").get("yem_over_bondamt"));
        // Import contracts produce no messages, even with a shortfall.
        assertEquals(0, documents.getJSONObject(0).getJSONArray("effects").size());
    }

    @Test
    void purchaseOrderMarginUsesGuideOrContractClosingPrices() {
        JSONArray documents = run("/task/purorder-margin.json");
        assertDecimal("230", changes(documents, 0, "pm_purorderbill", "updated").getJSONObject("1").get("yem_over_bond"));
        // The second step must update order 2 alone, with 20.
        JSONObject second = changes(documents, 1, "pm_purorderbill", "updated");
        assertEquals(1, second.size());
        assertDecimal("20", second.getJSONObject("2").get("yem_over_bond"));
    }

    @Test
    void salesOrdersShortOfBondAreUpdatedAndTheirPeopleTold() {
        JSONArray documents = run("/task/salorder-margin.json");
        JSONObject updated = changes(documents, 0, "sm_salorder", "updated");
        assertEquals(2, updated.size());
        assertDecimal("120", updated.getJSONObject("1").get("yem_over_bond"));
        assertDecimal("40", updated.getJSONObject("2").get("yem_over_bond"));
        // The order of the recipients matters: id 2 comes before id 1.
        JSONArray to = documents.getJSONObject(0).getJSONArray("effects").getJSONObject(0).getJSONObject("what").getJSONArray("to");
        assertEquals(2L, to.getJSONObject(0).get("id"));
        assertEquals(1L, to.getJSONObject(1).get("id"));
        // SO-2 has no operator: only its creator is told
        to = documents.getJSONObject(0).getJSONArray("effects").getJSONObject(1).getJSONObject("what").getJSONArray("to");
        assertEquals(1, to.size());
        assertEquals(1L, to.getJSONObject(0).get("id"));
    }
}
