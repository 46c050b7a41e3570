// Stand-in for the host platform: org structure services.
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgUnitServiceHelper {

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.getAllSubordinateOrgs");
    }

    public static List<Long> getOrgByLevel(String viewNumber, int level, boolean includeDisabled, boolean includeFreeze) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.getOrgByLevel");
    }

    public static boolean isParentOrg(String viewNumber, Long parentOrgId, long orgId) {
        throw new UnsupportedOperationException("OrgUnitServiceHelper.isParentOrg");
    }
}
