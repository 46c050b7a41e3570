// Stand-in for the host platform: org structure services over the stored orgs (see kd.bos.host.Orgs).
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrgUnitServiceHelper {

    /** The orgs below the given ones in the view, at every level; the given ones too when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return Orgs.subordinates(viewNumber, orgIds, includeSelf);
    }

    /** The orgs at a level of the view (1 is the top), leaving out disabled and frozen ones unless asked to keep them. */
    public static List<Long> getOrgByLevel(String viewNumber, int level, boolean includeDisabled, boolean includeFreeze) {
        List<Long> found = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> org : Orgs.all().entrySet()) {
            DynamicObject record = org.getValue();
            if (Orgs.inView(record, viewNumber) && Orgs.superiors(viewNumber, org.getKey()).size() + 1 == level
                    && (includeDisabled || Orgs.enabled(record)) && (includeFreeze || !Orgs.frozen(record, viewNumber))) {
                found.add(org.getKey());
            }
        }
        return found;
    }

    /** Whether parentOrgId is above orgId (at any level) in the view. */
    public static boolean isParentOrg(String viewNumber, Long parentOrgId, long orgId) {
        return Orgs.superiors(viewNumber, orgId).contains(parentOrgId);
    }
}
