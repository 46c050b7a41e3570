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
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Contract amounts, bond rolls and credit (UC-05 .. UC-09, UC-31) run from the host runner. */
class UtilsAmountJobsTest {

    /** UC-05: deductions of arrivals, in-bills, out notices and out bills by kind; a customer's balance; margin call stub. */
    @Test
    void deductionsAndCustomerBalance() throws IOException {
        JSONArray steps = run("/utils/deduct.json");
        List<String> got = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            got.add(String.valueOf(value(steps, i)));
        }
        // arrivals not in A; approved in-bills not charged off with a positive row; approved out notices of the contract
        assertEquals(Arrays.asList("0", "30", "300", "13", "70", "3", "480", "0"), got);
    }

    /** UC-06: bond rolls over the bills of import, export, purchase and sales contracts, oldest first, and the contract summaries. */
    @Test
    void bondRollsSplitEachBillAndSumUpTheContract() throws IOException {
        JSONArray steps = run("/utils/bond.json");
        assertEquals("400/320/80 480/380/100", rolled(steps, 0, "yem_is_importarrival", "11", "12"));
        assertEquals("900 880 20 200 700 20", fields(changes(steps, 0, "yem_is_impcontract", "updated").getJSONObject("1"),
                "yem_amt_bond", "yem_ydkallamt_bond", "yem_kdkallamt_bond", "yem_amt_bondbail", "yem_amt_bondfinal", "yem_refundamt"));
        assertEquals("200/200/null 100/100/null", rolled(steps, 1, "yem_es_exportpresent", "21", "22"));
        assertEquals("300 300", fields(changes(steps, 1, "yem_es_salecontract", "updated").getJSONObject("2"), "yem_amt_bond", "yem_ydkallamt_bond"));
        assertEquals("300/300/null 200/200/null", rolled(steps, 2, "im_purinbill", "31", "32"));
        assertEquals("0", fields(changes(steps, 2, "im_purinbill", "updated").getJSONObject("33"), "yem_thisbail"));
        assertEquals("600 500 100 100", fields(changes(steps, 2, "pm_purorderbill", "updated").getJSONObject("3"),
                "yem_amt_bond", "yem_ydkallamt_bond", "yem_kdkallamt_bond", "yem_refundamt"));
        assertEquals("500/500/null 400/100/300", rolled(steps, 3, "im_saloutbill", "41", "42"));
        assertEquals("900 900 300 600", fields(changes(steps, 3, "sm_salorder", "updated").getJSONObject("4"),
                "yem_amt_bond", "yem_ydkallamt_bond", "yem_amt_bondbail", "yem_amt_bondfinal"));
        assertTrue(steps.getJSONObject(4).getJSONObject("changes").isEmpty());
        // full roll of an export contract: below the amount less the plan's bond amount (800) only the final pool rolls, then the bond
        assertEquals("700/700/null 200/null/200", rolled(steps, 5, "yem_es_exportpresent", "23", "24"));
        // no bond deduction (type C) on a sales contract: the bill takes the final pool alone
        assertEquals("200/200/null", rolled(steps, 6, "im_saloutbill", "43"));
    }

    /** UC-07: available credit of the org (converted, per party limit), per quota type, of peers and subordinates, and used amounts. */
    @Test
    void creditAvailableAndUsedAmounts() throws IOException {
        JSONArray steps = run("/utils/credit.json");
        assertEquals("100 20 0", value(steps, 0) + " " + value(steps, 1) + " " + value(steps, 2));
        JSONObject quotas = (JSONObject) value(steps, 3);
        assertEquals("63:40 64:5", fields(quotas.getJSONObject("A"), "bill_id") + ":" + fields(quotas.getJSONObject("A"), "amount") + " "
                + fields(quotas.getJSONObject("B"), "bill_id") + ":" + fields(quotas.getJSONObject("B"), "amount"));
        assertEquals(Arrays.asList("62:80"), pairs(steps, 4, "bill_id", "amount"));
        assertEquals(Arrays.asList("61:100", "63:40"), pairs(steps, 5, "bill_id", "amount"));
        assertEquals(Arrays.asList("62:20"), pairs(steps, 6, "bill_id", "amount"));
        assertEquals(Arrays.asList("61:50", "63:10"), pairs(steps, 7, "bill_id", "amount"));
        // the org's file of the quota type asked, not its other file
        assertEquals("5", String.valueOf(value(steps, 23)));
    }

    /**
     * UC-08: validation against the org's and its superiors' credit, occupying (current org first, then superiors) and
     * releasing (superiors by what the contract occupied there, then the current org), the contract's extra occupation
     * and release, and a file's used amounts recomputed from the bills (a bill without quota type changes nothing).
     */
    @Test
    void creditOccupyReleaseAndRecompute() throws IOException {
        JSONArray steps = run("/utils/credit.json");
        assertEquals("true false 140 150", value(steps, 9) + " " + value(steps, 10) + " " + value(steps, 11) + " " + value(steps, 12));
        assertEquals(Arrays.asList("63:40", "61:60"), pairs(steps, 13, "credit_file_id", "used_amount"));
        assertEquals("50 110", partyUsed(steps, 13, "63") + " " + partyUsed(steps, 13, "61"));
        assertEquals(Arrays.asList("61:40", "63:30"), pairs(steps, 14, "credit_file_id", "used_amount"));
        assertEquals("20 70", partyUsed(steps, 14, "63") + " " + partyUsed(steps, 14, "61"));
        assertEquals("[]", value(steps, 15).toString());
        assertEquals("150 100 400", value(steps, 16) + " " + value(steps, 17) + " " + value(steps, 18));
        JSONObject file = changes(steps, 19, "yem_cs_credit_file", "updated").getJSONObject("61");
        assertEquals("80 420 80 0", fields(file, "yem_used_amount_s", "yem_available_amount_s") + " "
                + fields(file.getJSONArray("yem_cscf_cs_entry").getJSONObject(0), "yem_cs_used_amount") + " "
                + fields(file.getJSONArray("yem_cscf_cs_entry").getJSONObject(1), "yem_cs_used_amount"));
        assertTrue(steps.getJSONObject(20).getJSONObject("changes").isEmpty());
    }

    /**
     * UC-09: credit table rows appended (or a new table made) with their seq; credit files merged from an application
     * (refused: the old files stay).
     */
    @Test
    void creditTableAndMergedFiles() throws IOException {
        JSONArray steps = run("/utils/credit.json");
        JSONArray rows = changes(steps, 21, "yem_creditinfortable", "updated").getJSONObject("70").getJSONArray("yem_entry");
        assertEquals("2 A 25 25 ST-1 63", fields(rows.getJSONObject(1), "seq", "yem_occupyorrelease", "yem_totaloccupyquota", "yem_creditamt", "yem_bill", "yem_fileid"));
        JSONObject table = only(changes(steps, 22, "yem_creditinfortable", "created"));
        assertEquals("SO-8 bd_customer K2 1 B", fields(table, "yem_contractno", "yem_tradertype") + " " + table.getJSONObject("yem_tradername").getString("number")
                + " " + fields(table.getJSONArray("yem_entry").getJSONObject(0), "seq", "yem_occupyorrelease"));
        steps = run("/utils/merge.json");
        assertEquals("true", fields(changes(steps, 0, "yem_cs_credit_file", "updated").getJSONObject("60"), "yem_isvoided"));
        List<String> files = new ArrayList<>();
        for (Object created : changes(steps, 0, "yem_cs_credit_file", "created").values()) {
            JSONObject f = (JSONObject) created;
            List<String> parties = new ArrayList<>();
            for (Object row : f.getJSONArray("yem_cscf_cs_entry")) {
                JSONObject r = (JSONObject) row;
                parties.add(r.getJSONObject("yem_cs_value").getString("number") + ":" + r.getString("yem_cs_used_amount"));
            }
            files.add(fields(f, "billstatus", "yem_releaserepeal", "yem_amount_s") + " " + parties);
        }
        assertEquals(Arrays.asList("C true 500 [C2:20]", "C false 500 [C1:30, C3:0]"), files);
        assertEquals("KDBizException: 授信总额小于已用授信，请检查。", steps.getJSONObject(1).getString("error"));
        assertTrue(steps.getJSONObject(1).getJSONObject("changes").isEmpty());
    }

    /** UC-31: delivered against received, advance, L/C and credit of the current and superior orgs. */
    @Test
    void deliveryIsVerifiedAgainstSourceContractsAndCredit() throws IOException {
        JSONObject verified = (JSONObject) value(run("/utils/credit.json"), 8);
        assertEquals("1280 250 1100 true", fields(verified, "amt", "deliveramt", "creditAmt", "flag1"));
    }

    private static String rolled(JSONArray steps, int step, String entity, String... ids) {
        List<String> got = new ArrayList<>();
        for (String id : ids) {
            JSONObject bill = changes(steps, step, entity, "updated").getJSONObject(id);
            got.add(bill.getString("yem_bcdkallamt_bond") + "/" + bill.getString("yem_thisfinalamt") + "/" + bill.getString("yem_thisbail"));
        }
        return String.join(" ", got);
    }

    /** "key:field" of each map the step returned. */
    private static List<String> pairs(JSONArray steps, int step, String key, String field) {
        return column((JSONArray) value(steps, step), map -> map.getString(key) + ":" + map.getString(field));
    }

    /** The used amount of party K1 on a credit file the step changed. */
    private static String partyUsed(JSONArray steps, int step, String file) {
        for (Object row : changes(steps, step, "yem_cs_credit_file", "updated").getJSONObject(file).getJSONArray("yem_cscf_cs_entry")) {
            if ("K1".equals(((JSONObject) row).getJSONObject("yem_cs_value").getString("number"))) {
                return ((JSONObject) row).getString("yem_cs_used_amount");
            }
        }
        return null;
    }
}
