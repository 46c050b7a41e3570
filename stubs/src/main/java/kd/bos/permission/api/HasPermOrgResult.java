// Stand-in for the host platform: the orgs a user has permission on.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {

    private final List<Long> hasPermOrgs = new ArrayList<Long>();

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
