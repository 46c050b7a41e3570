// Stand-in for the host platform: the description of a business application.
package kd.bos.entity;

public class AppInfo {

    private final String id;
    private final String orgFunc;

    public AppInfo(String id, String orgFunc) {
        this.id = id;
        this.orgFunc = orgFunc;
    }

    public String getId() {
        return id;
    }

    /** The organization function (view) the application's data is divided by. */
    public String getOrgFunc() {
        return orgFunc;
    }
}
