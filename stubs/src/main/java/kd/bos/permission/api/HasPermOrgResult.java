// Stand-in for the host platform: the orgs a user has permission on.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {

    private final List<Long> hasPermOrgs;

    /** (host) A result with these orgs. */
    public HasPermOrgResult(List<Long> hasPermOrgs) {
        this.hasPermOrgs = new ArrayList<Long>(hasPermOrgs);
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
