// Stand-in for the host platform: look-up of application descriptions.
package kd.bos.entity;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The application with this id or number, or null. */
    public static AppInfo getAppInfo(String appId) {
        throw new UnsupportedOperationException("AppMetadataCache.getAppInfo");
    }
}
