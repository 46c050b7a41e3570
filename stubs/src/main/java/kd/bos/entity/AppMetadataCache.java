// Stand-in for the host platform: look-up of application descriptions, kept as bos_app records (id, number, orgfunc).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Records;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The application with this id or number, or null. */
    public static AppInfo getAppInfo(String appId) {
        for (DynamicObject app : Records.all("bos_app")) {
            if (Records.sameId(app, appId) || appId.equals(Records.text(app, "number"))) {
                return new AppInfo(Records.idText(app), Records.text(app, "orgfunc"));
            }
        }
        return null;
    }
}
