// Stand-in for the host platform: the runner's "convert" step, a push through convert plug-ins.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;

import java.util.ArrayList;
import java.util.List;

/**
 * {"convert": cls or [cls..], "source": e1, "target": e2, "ids": [..], "rule": id, "map": {targetField: sourcePath},
 * "autoSave": false}: pushes the stored source bills through the plug-ins with the step's map (without one, the
 * map of the script's rule for e1 and e2); returns whether it succeeded, the target bills made and their links.
 */
public final class ConvertStep implements Step {

    @Override
    public Object run(JSONObject step, Host host) {
        String source = step.getString("source");
        String target = step.getString("target");
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        args.setRuleId(step.getString("rule"));
        args.setAutoSave(step.getBooleanValue("autoSave"));
        List<ListSelectedRow> rows = new ArrayList<>();
        JSONArray ids = step.getJSONArray("ids");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            rows.add(new ListSelectedRow(ids.get(i)));
        }
        args.setSelectedRows(rows);

        JSONObject rule = new JSONObject(true);
        rule.put("plugins", step.get("convert"));
        JSONObject scriptRule = Conversions.rule(source, target, step.getString("rule"));
        rule.put("map", step.containsKey("map") || scriptRule == null ? step.get("map") : scriptRule.get("map"));
        ConvertOperationResult result = Conversions.push(args, rule);

        List<DynamicObject> targets = result.loadTargetDataObjects((objects, type) -> { }, null);
        JSONObject json = new JSONObject(true);
        json.put("success", result.isSuccess());
        json.put("message", result.getMessage());
        json.put("targets", Json.toJson(targets));
        json.put("links", Conversions.linksTo(targets));
        return json;
    }
}
