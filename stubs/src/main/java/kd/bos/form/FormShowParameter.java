// Stand-in for the host platform: what to show as a form (form id, status, custom params, callback, open style).
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private OperationStatus status;
    private CloseCallBack closeCallBack;
    private boolean sendToClient;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    public FormShowParameter() {
    }

    /** Host use: the form id to open. */
    public String hostFormId() {
        return formId;
    }

    /** Host use: the callback to run when the opened form closes, or null. */
    public CloseCallBack hostCloseCallBack() {
        return closeCallBack;
    }

    /** Host use: records the form that opens this one. */
    public void hostOpenedFrom(String parentFormId, String parentPageId) {
        this.parentFormId = parentFormId;
        if (this.parentPageId == null) {
            this.parentPageId = parentPageId;
        }
    }

    /** Host use: what the runner prints of a form being shown (page ids left out, as they change from run to run). */
    public JSONObject hostDescribe() {
        JSONObject json = new JSONObject(true);
        json.put("formId", formId);
        if (caption != null) {
            json.put("caption", caption);
        }
        if (status != null) {
            json.put("status", status.name());
        }
        json.putAll(openStyle.hostDescribe());
        if (closeCallBack != null) {
            json.put("callback", closeCallBack.hostActionId());
        }
        if (!customParams.isEmpty()) {
            json.put("params", kd.bos.host.Json.toJson(new java.util.TreeMap<>(customParams)));
        }
        return json;
    }

    /** Host use: how the runner prints a parameter a call returns. */
    @Override
    public String toString() {
        return hostDescribe().toJSONString();
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The page id of the form to show; created on first use. */
    public String getPageId() {
        if (pageId == null) {
            pageId = UUID.randomUUID().toString().replace("-", "");
        }
        return pageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** The live map of custom parameters. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Adds all given entries to the custom parameters. */
    public void setCustomParams(Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }
}
