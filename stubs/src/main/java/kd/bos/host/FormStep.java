// Stand-in for the host platform: the runner's "form" step, a form opened with its plug-ins and acted on as a user would.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {"form": formId, "entity": e, "plugin": cls or [..], "id": N, "copy": N, "params": {..}, "status": s,
 * "controls": {..}, "actions": [..]}: opens the form with the given plug-ins and those registered for the form id
 * (a stored bill by id, a copy of one by "copy", else a new one, its fields and entry rows from "initial" as the
 * platform fills them from the metadata), with the custom params as the form receives them
 * (whole numbers as Long, objects and arrays as fastjson values, {"$ref"} as the object's JSON) and "controls" as
 * {@link Controls} reads them (for this form and the forms it shows). Then it carries out the actions in order:
 * set (field, value, row, entry), select (entry, rows), addRow, deleteRow (row or rows), click, itemClick (toolbar),
 * operate (type, entry, option, and "before": call actions made in beforeDoOperation, as a plug-in would), f7 (row), hyperlink / cellClick (row, entry, double), rowClick (row, double),
 * search (text), treeNodeClick (node), upload (files), removeFile (file), confirm (result), closeChild
 * (returnData, as), importEntry ({@link EntryImport}) and call (args with "$view", "$model", "$plugin", "$event", "$data" the model's bill). An action acts on the form, or
 * with "in": formId on the open form of that id that it (or a form it opened) showed. A plug-in's exception in an
 * action is shown as the platform would ("exception") and the next action goes on. Prints what was shown, the
 * forms opened, the client state of the controls and the model's data.
 */
public final class FormStep implements Step {

    @Override
    public Object run(JSONObject step, Host host) {
        String formId = step.getString("form");
        String entity = step.containsKey("entity") ? step.getString("entity") : formId;
        List<String> plugins = host.formPlugins(formId, step.get("plugin"));
        Object id = step.get("id");
        FormShowParameter parameter = id != null ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        if (id != null) {
            ((BillShowParameter) parameter).setPkId(id);
        }
        if (step.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf(step.getString("status")));
        }
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            for (String key : params.keySet()) {
                Object param = params.get(key);
                parameter.setCustomParam(key, param instanceof Integer ? Long.valueOf((Integer) param) : FormView.fastjson(value(param)));
            }
        }
        FormView view = new FormView(formId, entity, parameter, null, plugins);
        view.step = step;
        Controls.declare(view, step);
        try {
            view.open(id, step.get("copy"));
        } catch (RuntimeException e) {
            view.show("exception", HostRunner.message(e));
            return view.describe();
        }
        JSONArray actions = step.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            try {
                act(view, action);
            } catch (Throwable t) {
                view.show("exception", HostRunner.message(t)).put("action", i + 1);
            }
        }
        return view.describe();
    }

    /** Carries out one action on the form (or on the open form "in" names). */
    static void act(FormView root, JSONObject action) throws Throwable {
        FormView view = target(root, action.getString("in"));
        DataModel model = (DataModel) view.getModel();
        int row = action.containsKey("row") ? action.getIntValue("row") : -1;
        String entry = action.getString("entry");
        if (action.containsKey("set")) {
            String field = action.getString("set");
            Object value = value(action.get("value"));
            if (entry != null) {
                focus(view, entry, row < 0 ? model.getEntryCurrentRowIndex(entry) : row);
            }
            if (entry != null && model.getProperty(field) == null) {
                model.setValue(entry, field, value, model.getEntryCurrentRowIndex(entry));
            } else if (row >= 0) {
                model.setValue(field, value, row);
            } else {
                model.setValue(field, value);
            }
        } else if (action.containsKey("select")) {
            JSONArray rows = action.getJSONArray("rows");
            int[] selected = rows == null ? new int[] {row} : rows.toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray();
            view.select(action.getString("select"), selected);
            if (selected.length > 0) {
                model.setEntryCurrentRowIndex(action.getString("select"), selected[0]);
            }
        } else if (action.containsKey("addRow")) {
            view.operate(action.getString("operation") != null ? action.getString("operation") : "newentry", "newentry",
                    null, action.getString("addRow"));
        } else if (action.containsKey("deleteRow")) {
            String key = action.getString("deleteRow");
            JSONArray rows = action.getJSONArray("rows");
            if (rows != null) {
                view.select(key, rows.toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray());
            } else if (row >= 0) {
                focus(view, key, row);
            }
            view.operate(action.getString("operation") != null ? action.getString("operation") : "deleteentry",
                    "deleteentry", null, key);
        } else if (action.containsKey("click")) {
            Control control = control(view, action.getString("click"));
            view.event(control.fireClick());
        } else if (action.containsKey("itemClick")) {
            String bar = action.containsKey("toolbar") ? action.getString("toolbar") : "tbmain";
            Toolbar toolbar = control(view, bar);
            view.event(toolbar.fireItemClick(action.getString("itemClick")));
        } else if (action.containsKey("operate")) {
            String key = action.getString("operate");
            String type = action.containsKey("type") ? action.getString("type") : FormOperation.typeOf(key);
            JSONArray before = action.getJSONArray("before");
            AbstractFormPlugin caller = before == null ? null : new AbstractFormPlugin() {
                @Override
                public void beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs args) {
                    for (int i = 0; i < before.size(); i++) {
                        try {
                            act(view, before.getJSONObject(i));
                        } catch (Throwable t) {
                            throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                        }
                    }
                }
            };
            if (caller != null) {
                view.hostPlugin(caller, true);
            }
            try {
                view.operate(key, type, option(action.getJSONObject("option")), entry);
            } finally {
                if (caller != null) {
                    view.hostPlugin(caller, false);
                }
            }
        } else if (action.containsKey("f7")) {
            String field = action.getString("f7");
            String in = Controls.entryOf(view, field);
            if (in != null && row >= 0) {
                focus(view, in, row);
            }
            BasedataEdit edit = control(view, field);
            BeforeF7SelectEvent event = edit.fireBeforeF7Select(in == null ? -1 : model.getEntryCurrentRowIndex(in));
            view.event(event);
            view.show("f7", null).putAll(Controls.f7(event));
        } else if (action.containsKey("hyperlink")) {
            String field = action.getString("hyperlink");
            EntryGrid grid = control(view, entry != null ? entry : entryOf(view, field));
            view.event(grid.fireHyperLinkClick(field, Math.max(row, 0)));
        } else if (action.containsKey("rowClick")) {
            EntryGrid grid = control(view, action.getString("rowClick"));
            view.event(action.getBooleanValue("double") ? grid.fireRowDoubleClick(row) : grid.fireRowClick(row));
        } else if (action.containsKey("cellClick")) {
            String field = action.getString("cellClick");
            EntryGrid grid = control(view, entry != null ? entry : entryOf(view, field));
            view.event(grid.fireCellClick(row, field, action.getBooleanValue("double")));
        } else if (action.containsKey("search")) {
            Search search = control(view, action.getString("search"));
            view.event(search.fireSearch(action.getString("text")));
        } else if (action.containsKey("treeNodeClick")) {
            TreeView tree = control(view, action.getString("treeNodeClick"));
            view.event(tree.fireTreeNodeClick(action.get("node")));
        } else if (action.containsKey("upload")) {
            AttachmentPanel panel = control(view, action.getString("upload"));
            view.event(panel.fireUpload(files(action.get("files"))));
        } else if (action.containsKey("removeFile")) {
            AttachmentPanel panel = control(view, action.getString("removeFile"));
            view.event(panel.fireRemove(action.getString("file")));
        } else if (action.containsKey("confirm")) {
            String callBackId = action.getString("confirm");
            MessageBoxResult result = MessageBoxResult.valueOf(action.containsKey("result") ? action.getString("result") : "Yes");
            boolean answered = false;
            for (FormView open : root.views()) {
                answered = answered || open.answer(callBackId, result);
            }
            if (!answered) {
                throw new IllegalStateException("confirm: no confirmation " + callBackId + " is open");
            }
        } else if (action.containsKey("closeChild")) {
            closeChild(root, view, action);
        } else if (action.containsKey("importEntry")) {
            EntryImport.run(view, action.getJSONObject("importEntry"));
        } else if (action.containsKey("call")) {
            Map<String, Object> specials = new HashMap<>();
            specials.put("$view", view);
            specials.put("$model", model);
            specials.put("$plugin", view.plugins().isEmpty() ? null : view.plugins().get(0));
            specials.put("$event", view.lastEvent());
            specials.put("$data", model == null ? null : model.getDataEntity());
            String call = action.getString("call");
            Class<?> type = Class.forName(call.substring(0, call.lastIndexOf('.')));
            Object target = type.isInstance(view) ? view : type.isInstance(model) ? model : null;
            for (AbstractFormPlugin plugin : view.plugins()) {
                if (target == null && type.isInstance(plugin)) {
                    target = plugin;
                }
            }
            Object result = CallStep.invoke(call, action.getJSONArray("args"), specials, target);
            JSONObject shown = view.show("call", null).fluentPut("call", call).fluentPut("result", Json.toJson(result));
            if (view.lastEvent() instanceof BeforeF7SelectEvent && action.getJSONArray("args").contains("$event")) {
                shown.put("f7", Controls.f7((BeforeF7SelectEvent) view.lastEvent()));
            }
        } else {
            throw new IllegalArgumentException("unknown form action: " + action.keySet());
        }
    }

    /** The form an action acts on: the step's form, or the last open form of the "in" form id. */
    private static FormView target(FormView root, String formId) {
        if (formId == null) {
            return root;
        }
        List<FormView> views = root.views();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (formId.equals(views.get(i).formId()) && !views.get(i).isClosed()) {
                return views.get(i);
            }
        }
        throw new IllegalArgumentException("in: no open form " + formId);
    }

    /** The entry of a grid field, for the grid's events. */
    private static String entryOf(FormView view, String field) {
        String entry = Controls.entryOf(view, field);
        if (entry == null) {
            throw new IllegalArgumentException(field + " is a field of no entry of " + view.getEntityId() + " (give \"entry\")");
        }
        return entry;
    }

    private static <T extends Control> T control(FormView view, String key) {
        T control = view.control(key);
        if (control == null) {
            throw new IllegalArgumentException("form " + view.formId() + " has no control " + key);
        }
        return control;
    }

    /** The user puts the focus on a row of an entry: it becomes the selected and the current row. */
    private static void focus(FormView view, String entry, int row) {
        view.select(entry, new int[] {row});
        view.getModel().setEntryCurrentRowIndex(entry, row);
    }

    /**
     * {"closeChild": actionId, "returnData": .., "as": ..}: the form shown with that callback action id closes with
     * the data. A list returns its rows picked (ids, or objects with id and billno); otherwise an object comes as a
     * HashMap (a JSONObject with "as": "JSONObject", a DynamicObject row with "as": "row", a Date with "as": "date"),
     * an array of objects as rows (a DynamicObjectCollection), and {"$ref": e, "id": N} as the stored object.
     */
    private static void closeChild(FormView root, FormView view, JSONObject action) {
        String actionId = action.getString("closeChild");
        FormView.Child child = view.child(actionId);
        for (FormView open : root.views()) {
            if (child == null) {
                child = open.child(actionId);
            }
        }
        if (child == null) {
            throw new IllegalStateException("closeChild: no open form shown with callback " + actionId);
        }
        Object raw = action.get("returnData");
        Object data;
        if (child.parameter instanceof ListShowParameter) {
            data = raw == null ? null : picked(((ListShowParameter) child.parameter).getBillFormId(), raw);
        } else if ("JSONObject".equals(action.getString("as"))) {
            data = raw;
        } else if ("date".equals(action.getString("as"))) {
            data = com.alibaba.fastjson.util.TypeUtils.castToDate(raw);
        } else if ("row".equals(action.getString("as"))) {
            data = ((List<?>) returned(new JSONArray().fluentAdd(raw), child.parameter.hostFormId())).get(0);
        } else {
            data = returned(raw, child.parameter.hostFormId());
        }
        if (child.view != null) {
            child.view.returnDataToParent(data);
            child.view.close();
        } else {
            child.owner.closed(child, data);
        }
    }

    /** The rows picked in a list of the entity: by id, with each stored bill's number. */
    private static ListSelectedRowCollection picked(String entity, Object raw) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        JSONArray items = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray(java.util.Collections.singletonList(raw));
        for (Object item : items) {
            Object id = item instanceof JSONObject ? ((JSONObject) item).get("id") : item;
            String billNo = item instanceof JSONObject ? ((JSONObject) item).getString("billno") : null;
            DynamicObject stored = entity == null ? null : Store.get().find(entity, id);
            if (billNo == null && stored != null) {
                billNo = stored.containsProperty("billno") ? stored.getString("billno") : stored.getString("number");
            }
            rows.add(new ListSelectedRow(stored != null ? stored.getPkValue() : id, billNo, rows.size()));
        }
        return rows;
    }

    /** Data a form returns, from its JSON form. */
    private static Object returned(Object raw, String formId) {
        if (raw instanceof JSONObject && !((JSONObject) raw).containsKey("$ref")) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) raw).entrySet()) {
                map.put(e.getKey(), value(e.getValue()));
            }
            return map;
        }
        if (raw instanceof JSONArray && ((JSONArray) raw).stream().allMatch(item -> item instanceof JSONObject)) {
            DynamicObjectType type = new DynamicObjectType(formId == null ? "rows" : formId);
            DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
            for (Object item : (JSONArray) raw) {
                JSONObject json = (JSONObject) item;
                if (json.containsKey("$ref")) {
                    rows.add((DynamicObject) value(json));
                } else {
                    DynamicObject row = rows.addNew();
                    for (Map.Entry<String, Object> e : json.entrySet()) {
                        row.set(e.getKey(), value(e.getValue()));
                    }
                }
            }
            return rows;
        }
        return value(raw);
    }

    /** A script value as code gets it: {"$ref": e, "id": N} is the stored object, arrays of them lists. */
    static Object value(Object raw) {
        if (raw instanceof JSONObject && ((JSONObject) raw).containsKey("$ref")) {
            JSONObject ref = (JSONObject) raw;
            DynamicObject object = Store.get().find(ref.getString("$ref"), ref.get("id"));
            if (object == null) {
                throw new IllegalArgumentException("no stored " + ref);
            }
            return object;
        }
        if (raw instanceof JSONArray && ((JSONArray) raw).stream().anyMatch(item -> item instanceof JSONObject && ((JSONObject) item).containsKey("$ref"))) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) raw) {
                list.add(value(item));
            }
            return list;
        }
        return raw;
    }

    private static OperateOption option(JSONObject json) {
        if (json == null) {
            return null;
        }
        OperateOption option = OperateOption.create();
        for (String key : json.keySet()) {
            option.setVariableValue(key, json.getString(key));
        }
        return option;
    }

    /** Files to upload: {name: content}, or names (empty content). */
    private static Map<String, String> files(Object raw) {
        Map<String, String> files = new LinkedHashMap<>();
        if (raw instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) raw).entrySet()) {
                files.put(e.getKey(), String.valueOf(e.getValue()));
            }
        } else if (raw instanceof JSONArray) {
            for (Object name : (JSONArray) raw) {
                files.put(String.valueOf(name), "");
            }
        }
        return files;
    }
}
