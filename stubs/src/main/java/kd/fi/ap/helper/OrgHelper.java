// Stand-in for the host platform: organisation helper of the payables area.
package kd.fi.ap.helper;

public class OrgHelper {

    private OrgHelper() {
    }

    /** The id of the organisation pattern used for new organisations. */
    public static Long getOrgPattern() {
        throw new UnsupportedOperationException("OrgHelper.getOrgPattern");
    }
}
