// Stand-in for the host platform: per-user settings, kept as bos_usersetting records (user, key, value).
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Records;

public class UserConfigServiceHelper {

    /** The user's setting under the key, or null when there is none. */
    public static String getSetting(long userId, String key) {
        for (DynamicObject setting : Records.where("bos_usersetting", "user", userId)) {
            if (key.equals(Records.text(setting, "key"))) {
                return Records.text(setting, "value");
            }
        }
        return null;
    }
}
