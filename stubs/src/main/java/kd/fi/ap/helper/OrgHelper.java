// Stand-in for the host platform: organisation helper of the payables area.
package kd.fi.ap.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Records;

public class OrgHelper {

    private OrgHelper() {
    }

    /** The id of the company org pattern: the stored bos_org_pattern numbered "Orgform02"; null when none is stored. */
    public static Long getOrgPattern() {
        for (DynamicObject pattern : Records.all("bos_org_pattern")) {
            if ("Orgform02".equals(Records.text(pattern, "number"))) {
                return Records.longId(pattern);
            }
        }
        return null;
    }
}
