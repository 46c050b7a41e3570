// Stand-in for the host platform: the key of an application parameter (app, org).
package kd.bos.entity.param;

public class AppParam {

    private String appId;
    private long orgId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** (host) The app id. */
    public String appId() {
        return appId;
    }

    /** (host) The org id. */
    public long orgId() {
        return orgId;
    }
}
