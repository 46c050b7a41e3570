// Stand-in for the host platform: user services over bos_user records and the script's user (id, name, org, dept).
package kd.bos.servicehelper.user;

import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Orgs;
import kd.bos.host.Records;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A user's departments are the "dpt" of the rows of the bos_user record's "entryentity" (the main job first). */
public class UserServiceHelper {

    /** The user id of the current request context. */
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user's bos_user record, or, when none is stored, a user with the script's id and name. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        DynamicObject user = Store.get().find("bos_user", getCurrentUserId());
        if (user == null) {
            user = Store.get().newObject("bos_user");
            user.set("id", getCurrentUserId());
            user.set("name", RequestContext.get().getUserName());
        }
        return user;
    }

    /** The departments of the users with this name, with the departments below them when includeSub. */
    public static DynamicObjectCollection getCurrentUserDepts(String userName, boolean includeSub) {
        List<Long> deptIds = new ArrayList<>();
        for (DynamicObject user : Records.all("bos_user")) {
            if (userName != null && userName.equals(Records.text(user, "name"))) {
                deptIds.addAll(depts(user));
            }
        }
        if (includeSub) {
            deptIds = Orgs.subordinates(null, deptIds, true);
        }
        DynamicObjectCollection depts = new DynamicObjectCollection();
        for (Long id : new LinkedHashSet<>(deptIds)) {
            DynamicObject dept = Orgs.find(id);
            if (dept != null) {
                depts.add(dept);
            }
        }
        return depts;
    }

    /**
     * The orgs the user may switch to: for the current user the script's org (and "orgs", if given), and the user's
     * departments; with includeSub the orgs below them as well.
     */
    public static HasPermOrgResult getUserChangeAbleOrg(long userId, boolean includeSub) {
        List<Long> orgIds = new ArrayList<>();
        if (userId == getCurrentUserId()) {
            JSONObject user = Records.scriptUser();
            if (user.get("org") != null) {
                orgIds.add(user.getLong("org"));
            }
            if (user.getJSONArray("orgs") != null) {
                orgIds.addAll(user.getJSONArray("orgs").toJavaList(Long.class));
            }
        }
        orgIds.addAll(depts(Store.get().find("bos_user", userId)));
        Set<Long> orgs = new LinkedHashSet<>(includeSub ? Orgs.subordinates(null, orgIds, true) : orgIds);
        return new HasPermOrgResult(new ArrayList<>(orgs));
    }

    /**
     * The user's main department: for the current user the script's "dept", else the main job's department of the
     * bos_user record, else (current user) the script's org; 0 when there is none.
     */
    public static long getUserMainOrgId(long userId) {
        JSONObject script = userId == getCurrentUserId() ? Records.scriptUser() : new JSONObject();
        if (script.get("dept") != null) {
            return script.getLongValue("dept");
        }
        List<Long> depts = depts(Store.get().find("bos_user", userId));
        if (!depts.isEmpty()) {
            return depts.get(0);
        }
        return script.get("org") != null ? script.getLongValue("org") : 0L;
    }

    /** The user's departments, the main job's (ispartjob not set) first. */
    private static List<Long> depts(DynamicObject user) {
        List<Long> main = new ArrayList<>();
        List<Long> parts = new ArrayList<>();
        for (DynamicObject row : Records.rows(user, "entryentity")) {
            Long dept = Records.longId(Records.value(row, "dpt"));
            if (dept != null) {
                (Boolean.TRUE.toString().equals(String.valueOf(Records.value(row, "ispartjob"))) ? parts : main).add(dept);
            }
        }
        main.addAll(parts);
        return main;
    }
}
