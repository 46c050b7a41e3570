// Stand-in for the host platform: which plug-in and action id receive a child form's close callback.
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;
    private final String className;
    private final String actionId;

    /** A callback to a plug-in instance (bill, list or form plug-in). */
    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    /** A callback to the plug-in of the parent form with this class name. */
    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    /** Host use: the action id the parent's plug-in receives. */
    public String hostActionId() {
        return actionId;
    }

    /** Host use: the plug-in instance to call back, or null when only its class name was given. */
    public Object hostPlugin() {
        return plugin;
    }

    /** Host use: the class name of the plug-in to call back. */
    public String hostClassName() {
        return className;
    }
}
