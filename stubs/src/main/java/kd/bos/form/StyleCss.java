// Stand-in for the host platform: inline size style of a shown form.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

public class StyleCss {

    private String width;
    private String height;

    public StyleCss() {
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    /** Host use: the size set, as the runner prints it. */
    public JSONObject hostDescribe() {
        JSONObject json = new JSONObject(true);
        if (width != null) {
            json.put("width", width);
        }
        if (height != null) {
            json.put("height", height);
        }
        return json;
    }
}
