// Stand-in for the host platform: user services (current user, depts, orgs).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.api.HasPermOrgResult;

public class UserServiceHelper {

    /** The user id of the current request context. */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static DynamicObject getCurrentUser(String selectProperties) {
        throw new UnsupportedOperationException("UserServiceHelper.getCurrentUser");
    }

    public static DynamicObjectCollection getCurrentUserDepts(String userName, boolean includeSub) {
        throw new UnsupportedOperationException("UserServiceHelper.getCurrentUserDepts");
    }

    public static HasPermOrgResult getUserChangeAbleOrg(long userId, boolean includeSub) {
        throw new UnsupportedOperationException("UserServiceHelper.getUserChangeAbleOrg");
    }

    public static long getUserMainOrgId(long userId) {
        throw new UnsupportedOperationException("UserServiceHelper.getUserMainOrgId");
    }
}
