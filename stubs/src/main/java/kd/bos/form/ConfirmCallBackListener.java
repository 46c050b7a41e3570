// Stand-in for the host platform: which plug-in and callback id receive a confirm box's answer.
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    /** Host use: the id the answer is given for. */
    public String hostCallBackId() {
        return callBackId;
    }

    /** Host use: the plug-in that receives the answer. */
    public Object hostPlugin() {
        return plugin;
    }
}
