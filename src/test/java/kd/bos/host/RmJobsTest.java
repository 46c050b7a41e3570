/*
 * Runs rm scripts through the host runner and checks reason dialogs, credit and membership forms,
 * merchant forms and lists, warehouse pushes, credit audits, merchant audits and the merchant
 * submit validator. Each test takes steps by index and reads their result, their changes per
 * entity through updated, or their error text. Several tests first edit the script, swapping an
 * access type, dropping a change record, naming another audit operation or replacing an id, and
 * then run it with HostRunner.run, so one fixture covers several paths. The strategyAndGroup
 * helper reduces a created record to its control strategy and group name.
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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** rm jobs (merchants, credit, blacklist, warehouses), each run from the host runner. */
class RmJobsTest {

    /** The black-list reason dialog starts from the bill's reason, returns it on OK; an empty or unset OK only tips; cancel returns nothing. */
    @Test
    void blackListDialogReturnsThePrefilledReason() throws IOException {
        // Step 0 confirms the black-list dialog, step 1 is the grey-list dialog, and step 2
        // confirms twice without a usable reason and then cancels.
        JSONArray steps = run("/rm/reason-dialogs.json");
        // OK returns the reason the dialog was opened with, unchanged.
        assertEquals("fraud", result(steps, 0).getJSONObject("returnData").getString("yem_largetextfield"));
        // Both failed confirmations only show the tip.
        assertEquals(Arrays.asList("请填写列入原因", "请填写列入原因"), shown(result(steps, 2), "tip"));
        assertTrue(result(steps, 2).getBooleanValue("closed"));
        // The cancel closes the dialog without returnData, so the parent gets nothing.
        assertNull(result(steps, 2).get("returnData"));
    }

    /** OK with an empty grey-list reason only shows the tip; a reason then goes back to the parent. */
    @Test
    void greyListDialogAsksForAReason() throws IOException {
        JSONObject dialog = result(run("/rm/reason-dialogs.json"), 1);
        JSONArray shown = dialog.getJSONArray("shown");
        assertEquals("请填写列入原因", shown.getJSONObject(0).getString("text"));
        // The kinds in order, tip then close, show that the empty OK only tipped and the later OK
        // closed the dialog.
        assertEquals(Arrays.asList("tip", "close"), strings(shown, "kind"));
        // The reason typed after the tip is the one that goes back to the parent.
        assertEquals("late twice", dialog.getJSONObject("returnData").getString("yem_largetextfield"));
    }

    /** Every trader row with a merchant application of that name is refilled; the others keep their values. */
    @Test
    void creditApplyFillsTraderRowsFromTheirApplications() throws IOException {
        JSONArray rows = result(run("/rm/creditapply-traders.json"), 0).getJSONObject("data")
                .getJSONArray("yem_traderinfor");
        // Row 0 is a trader whose name matches an application, so its fields are overwritten from
        // that application.
        JSONObject acme = rows.getJSONObject(0);
        assertEquals("Li", acme.getString("yem_legalperson"));
        // compareTo ignores scale, so a stored 500.50 still matches 500.5.
        assertEquals(0, acme.getBigDecimal("yem_registcapital").compareTo(new java.math.BigDecimal("500.5")));
        // Each major shareholder comes back as its own item ending in a comma.
        assertEquals(Arrays.asList("Beta,", "Gamma,"), acme.getJSONArray("yem_majorshare").toJavaList(String.class));
        assertEquals("Qian", acme.getString("yem_procurementname"));
        assertEquals("Zhao", acme.getString("yem_financialname"));
        assertEquals("Trade", acme.getString("yem_cusnature"));
        assertEquals(120, acme.getIntValue("yem_employeesnum"));
        // Row 3 takes its legal person from its application but keeps its own nature value, and
        // rows 1 and 2 keep the values checked here.
        JSONObject beta = rows.getJSONObject(3);
        assertEquals("Sun", beta.getString("yem_legalperson"));
        assertEquals("keep", beta.getString("yem_cusnature"));
        assertEquals("keep", rows.getJSONObject(1).getString("yem_cusnature"));
        assertEquals("untouched", rows.getJSONObject(2).getString("yem_legalperson"));
    }

    /** A gives bd_customer, B/C bd_supplier, empty clears; any other type leaves the name type alone. */
    @Test
    void clientTypeSetsTheMerchantNameType() throws IOException {
        JSONArray rows = result(run("/rm/membership-client-type.json"), 0).getJSONObject("data")
                .getJSONArray("yem_relatedcompany");
        // The first row's A gives bd_customer, the second row gets bd_supplier, the third row's
        // empty type clears the field to null, and the fourth keeps its bd_customer because its
        // type is none of these.
        assertEquals(Arrays.asList("bd_customer", "bd_supplier", null, "bd_customer"), column(rows, "yem_merchnametype"));
    }

    /** Grey listing through the dialog, removing the black listing; every close saves, a cancel changes nothing. */
    @Test
    void merchantFormListsAndUnlistsAndSaves() throws IOException {
        JSONObject step = run("/rm/merchant-form.json").getJSONObject(0);
        // Step 0 grey-lists bill 41 through the reason dialog and removes its black listing, and
        // the saved bill shows both.
        JSONObject bill = updated(step, "yem_cm_merchantapply").getJSONObject("41");
        assertEquals(true, bill.getBoolean("yem_grey"));
        assertEquals("late", bill.getString("yem_greyreson"));
        assertEquals(false, bill.getBoolean("yem_blacklistcusorsup"));
        // Removing the black listing empties the reason as well as the flag.
        assertEquals("", bill.getString("yem_bleakreson"));
        JSONArray opened = step.getJSONObject("result").getJSONArray("opened");
        // Each dialog opens with the bill's current reason as its parameter: fraud for black, late
        // for grey.
        assertEquals("fraud", opened.getJSONObject(0).getJSONObject("params").getString("yem_bleakreson"));
        assertEquals("late", opened.getJSONObject(1).getJSONObject("params").getString("yem_greyreson"));
        // Three operation entries are shown, one for each close that saved the bill.
        assertEquals(Arrays.asList("operation", "operation", "operation"), strings(step.getJSONObject("result").getJSONArray("shown"), "kind"));
    }

    /** A new merchant's use orgs (less its default org), the org's sub-orgs (kept when the org is cleared), classifications by client type, names without spaces. */
    @Test
    void merchantFormDefaultsAndFollowsItsFields() throws IOException {
        JSONArray steps = run("/rm/merchant-form.json");
        JSONObject created = result(steps, 1);
        // Step 1 creates a new merchant; the empty exception list shows that filling its defaults
        // raised nothing.
        assertEquals(Arrays.asList(), shown(created, "exception"));
        JSONObject data = created.getJSONObject("data");
        assertEquals(Arrays.asList(101L, 102L), longs(data.getJSONArray("yem_useorgs"), "fbasedataid_id"));
        assertEquals(Arrays.asList(101L), longs(data.getJSONArray("yem_useorgsd"), "fbasedataid_id")); // the user's org 100 dropped
        // Both name fields hold the name with its spaces removed, while the English name keeps its
        // own value.
        assertEquals("AcmeCo", data.getString("yem_merchantstname"));
        assertEquals("AcmeCo", data.getString("yem_merchantstnames"));
        assertEquals("Acme", data.getString("yem_merchantstnames_en"));
        assertTrue(data.getBooleanValue("yem_checks"));
        // The supplier classification is marked required for the new merchant's client type.
        assertTrue(created.getJSONObject("controls").getJSONObject("yem_classifysupplier").getBooleanValue("mustInput"));
        // Step 2 loads a stored merchant: the image control gets its URL, the customer
        // classification is hidden, and only the third contact is the default.
        JSONObject loaded = result(steps, 2);
        assertEquals("/isv/yem/globalimgs/images/A1.png", loaded.getJSONObject("controls").getJSONObject("yem_imagejzt").getString("url"));
        assertFalse(loaded.getJSONObject("controls").getJSONObject("yem_classifycustomer").getBooleanValue("visible"));
        JSONArray persons = loaded.getJSONObject("data").getJSONArray("yem_personinfor");
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(persons.getJSONObject(0).getBoolean("yem_isdefault_linkman"),
                persons.getJSONObject(1).getBoolean("yem_isdefault_linkman"), persons.getJSONObject(2).getBoolean("yem_isdefault_linkman")));
    }

    /** Un-listing clears flag and reason; black listing takes the dialog's reason; another list view has no row yet. */
    @Test
    void merchantListUnlistsAndBlackLists() throws IOException {
        JSONArray steps = run("/rm/merchant-list-unlist.json");
        // Step 0 unlists two merchants: bill 1 loses its grey reason and bill 2 its black flag.
        assertEquals("", updated(steps.getJSONObject(0), "yem_cm_merchantapply").getJSONObject("1").getString("yem_greyreson"));
        assertEquals(false, updated(steps.getJSONObject(0), "yem_cm_merchantapply").getJSONObject("2").getBoolean("yem_blacklistcusorsup"));
        // Shown messages 0 and 2 report each removal by merchant name.
        JSONArray shown = result(steps, 0).getJSONArray("shown");
        assertEquals("客商Acme已从灰名单移除", shown.getJSONObject(0).getString("text"));
        assertEquals("客商Bolt已从黑名单移除", shown.getJSONObject(2).getString("text"));
        JSONObject black = steps.getJSONObject(1);
        // Step 1 black-lists bill 1 with the reason the dialog returned.
        assertEquals("bounced cheque", updated(black, "yem_cm_merchantapply").getJSONObject("1").getString("yem_bleakreson"));
        assertEquals("客商Acme已列入黑名单", black.getJSONObject("result").getJSONArray("shown").getJSONObject(0).getString("text"));
        // Only bill 1 is written by the black listing.
        assertEquals(1, black.getJSONObject("changes").getJSONObject("yem_cm_merchantapply").getJSONObject("updated").size());
        // Step 2 runs on a list view with no row selected: it only tips and writes nothing, as the
        // empty changes object shows.
        assertEquals(Arrays.asList("请先选择一行"), shown(result(steps, 2), "tip"));
        assertEquals("{}", steps.getJSONObject(2).getJSONObject("changes").toJSONString());
    }

    /** Each pushed warehouse is bound to the supplier named like its merchant, or to none. */
    @Test
    void warehousePushBindsTheMerchantsSupplier() throws IOException {
        JSONArray targets = result(run("/rm/merchant-to-warehouse.json"), 0).getJSONArray("targets");
        // The first pushed warehouse is bound to supplier 21, named like its merchant; the second
        // finds no such supplier and gets no key.
        assertEquals(21L, targets.getJSONObject(0).getJSONObject("yem_logisticssupplie").getLongValue("id"));
        assertNull(targets.getJSONObject(1).get("yem_logisticssupplie"));
    }

    /** The old archive is voided; the new one carries used amounts; a dropped trader gets a release archive. */
    @Test
    void creditAuditMergesArchives() throws IOException {
        JSONArray steps = run("/rm/creditapp-audit.json");
        JSONObject files = steps.getJSONObject(0).getJSONObject("changes").getJSONObject("yem_cs_credit_file");
        // Archive 60 is voided, while 61 gets no write at all.
        assertEquals(true, files.getJSONObject("updated").getJSONObject("60").getBoolean("yem_isvoided"));
        assertFalse(files.getJSONObject("updated").containsKey("61"));
        JSONObject release = null;
        JSONObject merged = null;
        // Every created archive is audited with status C; the release flag tells the release
        // archive apart from the merged one.
        for (Object file : files.getJSONObject("created").values()) {
            JSONObject archive = (JSONObject) file;
            assertEquals("C", archive.getString("billstatus"));
            if (archive.getBooleanValue("yem_releaserepeal")) {
                release = archive;
            } else {
                merged = archive;
            }
        }
        // The merged archive points at credit application 51 and carries the 30 already used,
        // leaving 470 available.
        assertEquals(51L, merged.getLongValue("yem_creditappid"));
        assertEquals(0, merged.getBigDecimal("yem_used_amount_s").compareTo(new java.math.BigDecimal(30)));
        assertEquals(0, merged.getBigDecimal("yem_available_amount_s").compareTo(new java.math.BigDecimal(470)));
        JSONArray traders = merged.getJSONArray("yem_cscf_cs_entry");
        // Used amounts are kept per trader: 30 on the first and 0 on the second.
        assertEquals(30, traders.getJSONObject(0).getIntValue("yem_cs_used_amount"));
        assertEquals(0, traders.getJSONObject(1).getIntValue("yem_cs_used_amount"));
        // The merged archive keeps one cycle entry row.
        assertEquals(1, merged.getJSONArray("yem_cycleentryfile").size());
        // Trader 12, dropped from the application, moves to the release archive with the 20 it had
        // used.
        JSONObject dropped = release.getJSONArray("yem_cscf_cs_entry").getJSONObject(0);
        assertEquals(12L, dropped.getJSONObject("yem_cs_value").getLongValue("id"));
        assertEquals(20, dropped.getIntValue("yem_cs_used_amount"));
        // In step 1 the total is below the used credit, so the audit throws and writes nothing, as
        // the empty changes show.
        assertEquals("KDBizException: 授信总额小于已用授信，请检查。", steps.getJSONObject(1).getString("error"));
        assertEquals("{}", steps.getJSONObject(1).getJSONObject("changes").toJSONString());
    }

    /** The write time is stamped when the access type becomes B: on a first version, or on the master. */
    @Test
    void merchantAuditStampsTheWriteTime() throws IOException {
        // The script is read as text so that a variant can be made from it below.
        String script = text("/rm/merchantapply-audit.json");
        JSONArray steps = HostRunner.run(script);
        // Step 0 audits a version whose access type is A, so no write time is stamped.
        assertFalse(updated(steps.getJSONObject(0), "yem_cm_merchantapply").getJSONObject("41").containsKey("yem_writetime"));
        // Step 1 stamps the write time on master 41.
        assertNotNull(updated(steps.getJSONObject(1), "yem_cm_merchantapply").getJSONObject("41").getDate("yem_writetime"));
        // replaceFirst turns only the first access type in the script into B, and then step 0
        // stamps the time as well.
        JSONArray first = HostRunner.run(script.replaceFirst("\"yem_accesstype\": \"A\"", "\"yem_accesstype\": \"B\""));
        assertNotNull(updated(first.getJSONObject(0), "yem_cm_merchantapply").getJSONObject("41").getDate("yem_writetime"));
    }

    /** First version: a new classified customer, the supplier merged (its other entries kept), the free warehouse taken, addresses, groups. */
    @Test
    void merchantApplyAuditMakesCustomersSuppliersAndWarehouses() throws IOException {
        JSONArray steps = run("/rm/merchantapply-audit.json");
        JSONObject first = steps.getJSONObject(0);
        // The customer made by step 0 has control strategy 2, classification group 15 and its
        // second contact assigned to org 100.
        JSONObject customer = (JSONObject) first.getJSONObject("changes").getJSONObject("bd_customer").getJSONObject("created").values().iterator().next();
        assertEquals("2", customer.getString("ctrlstrategy"));
        assertEquals(15L, customer.getJSONArray("entry_groupstandard").getJSONObject(0).getLongValue("groupid"));
        assertEquals(100L, customer.getJSONArray("entry_linkman").getJSONObject(1).getLongValue("yem_linkmanorg"));
        // Supplier 20 already exists and is merged: it gets the contact and a default bank row.
        JSONObject supplier = updated(first, "bd_supplier").getJSONObject("20");
        assertEquals("Li", supplier.getJSONArray("entry_linkman").getJSONObject(0).getString("contactperson"));
        assertEquals(true, supplier.getJSONArray("entry_bank").getJSONObject(0).getBoolean("isdefault_bank"));
        // With no strategy or classification key in the update, the supplier keeps its own values,
        // group 17 among them.
        assertFalse(supplier.containsKey("ctrlstrategy"));
        assertFalse(supplier.containsKey("entry_groupstandard"), "the supplier's classification row (group 17) stays");
        JSONObject warehouses = first.getJSONObject("changes").getJSONObject("bd_warehouse").getJSONObject("updated");
        // Warehouse 30 is taken for the merchant, while 31 is left unchanged in this step.
        assertEquals("Acme", warehouses.getJSONObject("30").getString("yem_merchants"));
        assertFalse(warehouses.containsKey("31"));
        // The new address links both supplier 20 and the customer just created.
        JSONObject address = (JSONObject) first.getJSONObject("changes").getJSONObject("bd_address").getJSONObject("created").values().iterator().next();
        assertEquals(20L, address.getJSONObject("supplier").getLongValue("id"));
        assertEquals(customer.getLongValue("id"), address.getJSONObject("customer").getLongValue("id"));
        assertEquals("Dock 9", updated(first, "yem_cm_merchantapply").getJSONObject("41").getJSONObject("yem_invoiceaddress").getString("name"));
        assertEquals(2, first.getJSONObject("changes").getJSONObject("bos_assigndata").getJSONObject("created").size());
        // Membership 50's second related company row gets bd_customer as its name type.
        assertEquals("bd_customer", updated(first, "yem_membership").getJSONObject("50").getJSONArray("yem_relatedcompany").getJSONObject(1).getString("yem_merchnametype"));
        // a later version: the unlinked rows take the same-named warehouse, or push one through MerchantToWarehouse
        JSONObject later = steps.getJSONObject(1).getJSONObject("changes").getJSONObject("bd_warehouse");
        // Step 1 audits a later version: warehouse 31 takes the new name Acme Corp, and another
        // warehouse is pushed and bound to supplier 20.
        assertEquals("Acme Corp", later.getJSONObject("updated").getJSONObject("31").getString("yem_merchants"));
        JSONObject pushed = (JSONObject) later.getJSONObject("created").values().iterator().next();
        assertEquals(20L, pushed.getJSONObject("yem_logisticssupplie").getLongValue("id"));
        // no record under the previous version's name: new ones in the group named by the merchant type
        JSONObject created = steps.getJSONObject(1).getJSONObject("changes");
        // Customer and supplier are both new here: the customer has strategy 2 and the supplier
        // none, both sit in group Trader, and the customer's group number is CT.
        assertEquals("2 Trader, Trader", strategyAndGroup(created, "bd_customer") + ", " + strategyAndGroup(created, "bd_supplier"));
        assertEquals("CT", only(created.getJSONObject("bd_customer").getJSONObject("created")).getJSONObject("group").getString("number"));
    }

    /** A first change audited before version 1 is kept stamps the master and finds the records by its own name. */
    @Test
    void firstChangeAuditWithoutAnEarlierVersion() {
        JSONObject script = json("/rm/merchantapply-audit.json");
        // Removing the first change record leaves step 1 with no earlier version to compare
        // against.
        script.getJSONObject("data").getJSONArray("yem_cm_merchantapplychg").remove(0);
        JSONArray steps = HostRunner.run(script.toJSONString());
        value(steps, 1);
        // Even so, step 1 stamps the write time on master 41.
        assertNotNull(updated(steps.getJSONObject(1), "yem_cm_merchantapply").getJSONObject("41").getDate("yem_writetime"));
    }

    /** The older audit op: classified customer, the supplier keeps its strategy and classification and gets its contacts back. */
    @Test
    void olderMerchantAuditKeepsContactsAndStrategy() throws IOException {
        // Naming MerchantAuditOp instead runs the older audit on the same data.
        String script = text("/rm/merchantapply-audit.json").replace("MerchantApplyAuditOp", "MerchantAuditOp");
        JSONArray steps = HostRunner.run(script);
        JSONObject first = steps.getJSONObject(0);
        JSONObject customer = (JSONObject) first.getJSONObject("changes").getJSONObject("bd_customer").getJSONObject("created").values().iterator().next();
        assertEquals(15L, customer.getJSONArray("entry_groupstandard").getJSONObject(0).getLongValue("groupid"));
        JSONObject supplier = updated(first, "bd_supplier").getJSONObject("20");
        assertFalse(supplier.containsKey("ctrlstrategy"));
        assertFalse(supplier.containsKey("entry_groupstandard"), "the supplier's classification row (group 17) stays");
        // Here the supplier ends with two contacts and keeps its bank account.
        assertEquals(2, supplier.getJSONArray("entry_linkman").size());
        assertEquals("6222-1", supplier.getJSONArray("entry_bank").getJSONObject(0).getString("bankaccount"));
        JSONObject assigned = first.getJSONObject("changes").getJSONObject("bos_assigndata").getJSONObject("created");
        List<Long> orgs = new ArrayList<>();
        for (Object row : assigned.values()) {
            orgs.add(((JSONObject) row).getLong("org"));
        }
        // Assignments are made for org 102 and then org 100, in the order they were created.
        assertEquals(Arrays.asList(102L, 100L), orgs);
        JSONObject later = steps.getJSONObject(1).getJSONObject("changes");
        // The later version creates one warehouse.
        assertEquals(1, later.getJSONObject("bd_warehouse").getJSONObject("created").size());
        assertEquals("2 Trader, Trader", strategyAndGroup(later, "bd_customer") + ", " + strategyAndGroup(later, "bd_supplier"));
        assertEquals("CT", only(later.getJSONObject("bd_customer").getJSONObject("created")).getJSONObject("group").getString("number"));
        // With the quoted id replaced by 1, step 0 fails with the bd_customer push error instead
        // of giving a result.
        String noRule = script.replace("\"1863751609578692608\"", "\"1\"");
        assertEquals("KDBizException: bd_customer下推失败", HostRunner.run(noRule).getJSONObject(0).getString("error"));
    }

    /** Submit needs a default contact and bank row and no blacklisted name or legal person. */
    @Test
    void merchantValidatorRejectsBlacklistedAndIncompleteApplications() throws IOException {
        JSONObject result = result(run("/rm/merchant-validator.json"), 0);
        // Only bill 41 passes the validator.
        assertEquals(Arrays.asList(41L), result.getJSONArray("successPkIds").toJavaList(Long.class));
        List<String> messages = new ArrayList<>();
        // Each info is joined into billno plus message, so every failure can be matched to its
        // bill.
        for (int i = 0; i < result.getJSONArray("infos").size(); i++) {
            JSONObject info = result.getJSONArray("infos").getJSONObject(i);
            messages.add(info.getString("billno") + " " + info.getString("message"));
        }
        // MA-2 lacks only a default bank row and MA-3 lacks both defaults; both are blacklisted,
        // and each bill's messages come in the order contact, bank, blacklist.
        assertEquals(Arrays.asList("MA-2 银行信息分录必须有一行勾选默认", "MA-2 当前客商属于黑名单客户或关联黑名单客商，不允许准入!",
                "MA-3 联系人信息分录必须有一行勾选默认", "MA-3 银行信息分录必须有一行勾选默认",
                "MA-3 当前客商属于黑名单客户或关联黑名单客商，不允许准入!"), messages);
    }

    /** The control strategy and group of the one record of the entity the step made. */
    private static String strategyAndGroup(JSONObject changes, String entity) {
        // Takes the first created record of the entity; the tests call this only where the step
        // made one.
        JSONObject made = (JSONObject) changes.getJSONObject(entity).getJSONObject("created").values().iterator().next();
        // trim removes the space left when ctrlstrategy is empty, so a record without a strategy
        // compares as its group name alone.
        return (made.getString("ctrlstrategy") + " " + made.getJSONObject("group").getString("name")).trim();
    }
}
