// Stand-in for the host platform: the run-time configuration of a form.
package kd.bos.form;

public class FormConfig {

    private final String appId;

    public FormConfig(String appId) {
        this.appId = appId;
    }

    /** Id of the application the form belongs to. */
    public String getAppId() {
        return appId;
    }
}
