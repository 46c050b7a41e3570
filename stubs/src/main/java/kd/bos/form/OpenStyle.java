// Stand-in for the host platform: how a shown form is opened (show type, target, style, cache id).
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

public class OpenStyle {

    private ShowType showType;
    private String targetKey;
    private StyleCss inlineStyleCss;
    private String cacheId;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    /** Host use: the show type, target and size as the runner prints them (the cache id is a page id, left out). */
    public JSONObject hostDescribe() {
        JSONObject json = new JSONObject(true);
        if (showType != null) {
            json.put("showType", showType.name());
        }
        if (targetKey != null) {
            json.put("targetKey", targetKey);
        }
        if (inlineStyleCss != null && !inlineStyleCss.hostDescribe().isEmpty()) {
            json.put("style", inlineStyleCss.hostDescribe());
        }
        return json;
    }
}
