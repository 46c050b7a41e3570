// Stand-in for the host platform: per-user settings.
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {

    public static String getSetting(long userId, String key) {
        throw new UnsupportedOperationException("UserConfigServiceHelper.getSetting");
    }
}
