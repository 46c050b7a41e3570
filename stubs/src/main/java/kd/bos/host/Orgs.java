// Stand-in for the host platform: the org trees of the stored orgs (bos_org and bos_adminorg records).
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An org's place in a view comes from its "structure" rows (view: the view's id or number; viewparent: the superior
 * org; isfreeze), or, for an org without such rows, from its "parent" field in every view. A null view means any view
 * (the first structure row). Orgs with "enable" false or "0" are disabled.
 */
public final class Orgs {

    private Orgs() {
    }

    /** The stored orgs by id: bos_org records, then bos_adminorg records not among them. */
    public static Map<Long, DynamicObject> all() {
        Map<Long, DynamicObject> orgs = new LinkedHashMap<>();
        for (String entity : new String[] {"bos_org", "bos_adminorg"}) {
            for (DynamicObject org : Records.all(entity)) {
                Long id = Records.longId(org);
                if (id != null && !orgs.containsKey(id)) {
                    orgs.put(id, org);
                }
            }
        }
        return orgs;
    }

    /** The stored org, or null. */
    public static DynamicObject find(Object id) {
        return all().get(Records.longId(id));
    }

    /** The org's row of the view, or null when the org has structure rows but none of the view. */
    private static DynamicObject row(DynamicObject org, String view) {
        for (DynamicObject row : Records.rows(org, "structure")) {
            Object value = Records.value(row, "view");
            String number = value instanceof DynamicObject ? Records.text((DynamicObject) value, "number") : null;
            if (view == null || Records.sameId(value, view) || view.equals(number)) {
                return row;
            }
        }
        return null;
    }

    /** Whether the org is in the view. */
    public static boolean inView(DynamicObject org, String view) {
        return Records.rows(org, "structure").isEmpty() || row(org, view) != null;
    }

    /** The org's superior in the view, or null at the top. */
    public static Long parent(DynamicObject org, String view) {
        if (Records.rows(org, "structure").isEmpty()) {
            return Records.longId(Records.value(org, "parent"));
        }
        DynamicObject row = row(org, view);
        return row == null ? null : Records.longId(Records.value(row, "viewparent"));
    }

    /** Whether the org is frozen in the view. */
    public static boolean frozen(DynamicObject org, String view) {
        DynamicObject row = row(org, view);
        return row != null && Boolean.TRUE.toString().equals(String.valueOf(Records.value(row, "isfreeze")));
    }

    /** Whether the org is enabled. */
    public static boolean enabled(DynamicObject org) {
        Object enable = Records.value(org, "enable");
        return enable == null || !("false".equals(enable.toString()) || "0".equals(enable.toString()));
    }

    /** The org's superiors in the view, nearest first. */
    public static List<Long> superiors(String view, Long orgId) {
        Map<Long, DynamicObject> orgs = all();
        List<Long> superiors = new ArrayList<>();
        DynamicObject org = orgs.get(orgId);
        Long parent = org == null ? null : parent(org, view);
        while (parent != null && !superiors.contains(parent) && !parent.equals(orgId)) {
            superiors.add(parent);
            org = orgs.get(parent);
            parent = org == null ? null : parent(org, view);
        }
        return superiors;
    }

    /** The orgs below the given ones in the view (all levels), the given ones first when asked. */
    public static List<Long> subordinates(String view, List<Long> orgIds, boolean includeSelf) {
        Map<Long, DynamicObject> orgs = all();
        Set<Long> found = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            if (includeSelf) {
                found.add(orgId);
            }
            List<Long> level = new ArrayList<>();
            level.add(orgId);
            while (!level.isEmpty()) {
                List<Long> next = new ArrayList<>();
                for (Map.Entry<Long, DynamicObject> org : orgs.entrySet()) {
                    Long parent = inView(org.getValue(), view) ? parent(org.getValue(), view) : null;
                    if (parent != null && level.contains(parent) && !org.getKey().equals(orgId) && found.add(org.getKey())) {
                        next.add(org.getKey());
                    }
                }
                level = next;
            }
        }
        return new ArrayList<>(found);
    }
}
