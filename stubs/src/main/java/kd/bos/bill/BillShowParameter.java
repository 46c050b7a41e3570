// Stand-in for the host platform: what to show as a bill form (adds the bill's primary key).
package kd.bos.bill;

import com.alibaba.fastjson.JSONObject;
import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public BillShowParameter() {
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** Host use: the primary key of the bill to open, or null for a new one. */
    public Object hostPkId() {
        return pkId;
    }

    @Override
    public JSONObject hostDescribe() {
        JSONObject json = super.hostDescribe();
        json.put("pkId", kd.bos.host.Json.toJson(pkId));
        return json;
    }
}
