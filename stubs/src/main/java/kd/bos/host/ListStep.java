// Stand-in for the host platform: the runner's "list" step, a bill list driven by a user.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.list.plugin.AbstractListPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * {"list": entity, "plugin": cls or [cls..], "selected": [ids], "filterColumns": {field: {"default": v | [v..],
 * "items": [..]}}, "columns": [keys], "params": {..}, "controls": {..}, "actions": [..]}: opens a list of the
 * entity's stored bills with the plug-ins (initialize, registerListener, filterContainerInit, setFilter, the rows,
 * beforeBindData, afterBindData), then acts as a user would:
 * <ul>
 * <li>{"select": [ids]}: ticks these rows (the selection the operations and the plug-ins see);</li>
 * <li>{"rowClick": id}: clicks the row of the bill (listRowClick; the row becomes the focused one);</li>
 * <li>{"itemClick": item, "toolbar": bar}: clicks a toolbar item (on the list's toolbar "toolbarap" by default);</li>
 * <li>{"hyperlink": field, "row": id}: clicks the field's link in the bill's row (billListHyperLinkClick; unless
 * cancelled, the bill opens);</li>
 * <li>{"operate": key, "option": {..}}: runs the operation on the selected rows (beforeDoOperation, the pipeline,
 * afterDoOperation), then the rows are reloaded;</li>
 * <li>any other action of the form step ({"closeChild": ..}, {"confirm": ..}, {"call": ..}, {"click": ..} ...),
 * carried out on the list view.</li>
 * </ul>
 * Prints the rows shown at the end (id and the columns' values), the selection, the focused row, the filter
 * columns, and as the form step does what was shown, the forms opened and the client state the plug-ins set.
 */
public final class ListStep implements Step {

    @Override
    public Object run(JSONObject step, Host host) {
        String entity = step.getString("list");
        ListView view = new ListView(entity);
        Controls.declare(view, step);
        JSONObject params = step.getJSONObject("params");
        for (String key : params == null ? new ArrayList<String>() : params.keySet()) {
            view.getFormShowParameter().setCustomParam(key, FormStep.value(params.get(key)));
        }
        List<AbstractListPlugin> plugins = new ArrayList<>();
        Object named = step.get("plugin");
        for (Object name : named instanceof JSONArray ? (JSONArray) named : new JSONArray().fluentAdd(named)) {
            if (name != null) {
                plugins.add((AbstractListPlugin) Operations.newInstance(name.toString()));
            }
        }
        JSONArray selected = step.getJSONArray("selected");
        try {
            view.open(plugins, step.getJSONObject("filterColumns"), step.getJSONArray("columns"),
                    selected == null ? null : new ArrayList<Object>(selected));
        } catch (RuntimeException e) {
            view.show("exception", HostRunner.message(e));
            return describe(view);
        }
        JSONArray actions = step.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            try {
                act(view, actions.getJSONObject(i));
            } catch (Throwable t) {
                view.show("exception", HostRunner.message(t)).put("action", i + 1);
            }
        }
        return describe(view);
    }

    private static void act(ListView view, JSONObject action) throws Throwable {
        if (action.containsKey("select")) {
            view.select(new ArrayList<Object>(action.getJSONArray("select")));
        } else if (action.containsKey("rowClick")) {
            view.rowClick(action.get("rowClick"));
        } else if (action.containsKey("itemClick")) {
            view.itemClick(action.getString("itemClick"), action.getString("toolbar"));
        } else if (action.containsKey("hyperlink")) {
            view.hyperlink(action.getString("hyperlink"), action.get("row"));
        } else if (action.containsKey("operate")) {
            JSONObject options = action.getJSONObject("option");
            OperateOption option = OperateOption.create();
            for (String key : options == null ? new ArrayList<String>() : options.keySet()) {
                option.setVariableValue(key, options.getString(key));
            }
            view.invokeOperation(action.getString("operate"), option);
        } else {
            FormStep.act(view, action);
        }
    }

    /** The form step's print of the view (without a model's data), with what the list shows. */
    private static JSONObject describe(ListView view) {
        JSONObject json = view.listDescribe();
        JSONObject shown = view.describe();
        shown.remove("data");
        json.putAll(shown);
        return json;
    }
}
