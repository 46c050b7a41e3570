// Stand-in for the host platform: the runner's "operate" step, an operation on stored bills.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.OperateOption;

/**
 * {"operate": key, "entity": e, "ids": [..], "option": {name: value}}: runs the operation on the stored bills
 * through the pipeline with the plug-ins registered for e and key; returns the OperationResult (success, message,
 * successPkIds, each error and warning with its bill).
 */
public final class OperateStep implements Step {

    @Override
    public Object run(JSONObject step, Host host) {
        JSONArray ids = step.getJSONArray("ids");
        return Operations.toJson(Operations.executeByIds(step.getString("operate"), step.getString("entity"),
                ids == null ? new Object[0] : ids.toArray(), option(step.getJSONObject("option"))));
    }

    static OperateOption option(JSONObject values) {
        OperateOption option = OperateOption.create();
        if (values != null) {
            for (String name : values.keySet()) {
                option.setVariableValue(name, values.getString(name));
            }
        }
        return option;
    }
}
