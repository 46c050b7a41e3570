// Stand-in for the host platform: base data services (assignment, control strategy, exchange rates, unit conversion).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orgs;
import kd.bos.host.Records;
import kd.bos.host.Store;

/**
 * Over stored records: bos_assigndata (entity, dataid, org, createorg) for base data assigned to orgs,
 * bos_ctrlstrategy (entity, org, ctrlstrategy), bd_exrate (exratetable, sourcecurrency, targetcurrency, rate,
 * effectdate, expirydate) and bd_muconv (material, srcunit, desunit, numerator, denominator).
 */
public class BaseDataServiceHelper {

    /**
     * Assigns each base data record to each org on behalf of createOrgId; returns the failures by data id and org
     * (a record or org that is not stored), none when all went well.
     */
    public static Map<Long, Map<Long, String>> batchAssignWithDetail(String entityNumber, long createOrgId, List<Long> dataIds, List<Long> orgIds) {
        Map<Long, Map<Long, String>> failures = new LinkedHashMap<>();
        Store store = Store.get();
        for (Long dataId : dataIds) {
            for (Long orgId : new LinkedHashSet<>(orgIds)) {
                String error = store.find(entityNumber, dataId) == null ? "No " + entityNumber + " " + dataId
                        : Orgs.find(orgId) == null ? "No org " + orgId : null;
                if (error != null) {
                    failures.computeIfAbsent(dataId, id -> new LinkedHashMap<>()).put(orgId, error);
                } else if (!Records.assigned(entityNumber, dataId, orgId)) {
                    DynamicObject assign = store.newObject("bos_assigndata");
                    assign.set("id", store.newId());
                    assign.set("entity", entityNumber);
                    assign.set("dataid", dataId);
                    assign.set("org", orgId);
                    assign.set("createorg", createOrgId);
                    store.save(assign);
                }
            }
        }
        return failures;
    }

    /** The control strategy of the base data entity for the org (a record for every org when the org has none), or null. */
    public static String getBdCtrlStrgy(String entityNumber, String orgId) {
        String general = null;
        for (DynamicObject strategy : Records.all("bos_ctrlstrategy")) {
            if (entityNumber.equals(Records.text(strategy, "entity"))) {
                Object org = Records.value(strategy, "org");
                if (Records.sameId(org, orgId)) {
                    return Records.text(strategy, "ctrlstrategy");
                }
                if (org == null && general == null) {
                    general = Records.text(strategy, "ctrlstrategy");
                }
            }
        }
        return general;
    }

    /** The rate of the table from source to target currency in force on the date (the latest effective), or null. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        DynamicObject found = null;
        for (DynamicObject rate : Records.where("bd_exrate", "exratetable", exRateTableId)) {
            Date effect = (Date) Records.value(rate, "effectdate");
            Date expiry = (Date) Records.value(rate, "expirydate");
            if (Records.sameId(Records.value(rate, "sourcecurrency"), sourceCurrencyId)
                    && Records.sameId(Records.value(rate, "targetcurrency"), targetCurrencyId)
                    && (effect == null || !effect.after(date)) && (expiry == null || !expiry.before(date))
                    && (found == null || later(effect, (Date) Records.value(found, "effectdate")))) {
                found = rate;
            }
        }
        return found == null ? null : found.getBigDecimal("rate");
    }

    private static boolean later(Date date, Date than) {
        return date != null && (than == null || date.after(than));
    }

    /** The conversion of the material from one unit to another (one for any material when it has none), or null. */
    public static DynamicObject getMUConv(Long materialId, Long sourceUnitId, Long targetUnitId) {
        DynamicObject general = null;
        for (DynamicObject conv : Records.where("bd_muconv", "srcunit", sourceUnitId)) {
            if (Records.sameId(Records.value(conv, "desunit"), targetUnitId)) {
                Object material = Records.value(conv, "material");
                if (Records.sameId(material, materialId)) {
                    return conv;
                }
                if (material == null && general == null) {
                    general = conv;
                }
            }
        }
        return general;
    }
}
