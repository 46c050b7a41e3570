// Stand-in for the host platform: the one open-form view of the host (model, controls, client state, child forms).
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An open form: its plug-ins (made by class name and attached with setView), its model, its controls and what it
 * shows the user. Opening fires the platform's events in order (loadCustomControlMetas, getEntityType, initialize,
 * registerListener, createNewData/afterCreateNewData or afterLoadData, beforeBindData, afterBindData). Forms it
 * shows are opened with the plug-ins registered for their form id (script "forms"), or only recorded when none is;
 * when one closes, the plug-in named by its CloseCallBack gets closedCallBack with the data it returned. Messages,
 * notifications, confirmations, operations and forms opened go to the log of the outermost form, printed by the
 * form step with the client state of the controls and the model's data.
 */
public class FormView extends BillView implements IClientViewProxy {

    private final String formId;
    private final String entityId;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final FormView root;
    private final List<String> pluginNames;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private DataModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    /** Client-side state set on controls: key -> what -> value. */
    final Map<String, JSONObject> client = new LinkedHashMap<>();
    /** Listeners registered on controls: control key -> listeners in registration order. */
    private final Map<String, List<Object>> listeners = new LinkedHashMap<>();
    /** Selected rows of entry grids, as the user (the form step) selected them: entry key -> rows. */
    private final Map<String, int[]> selection = new HashMap<>();
    /** Confirmations asked and not yet answered, by callback id. */
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    /** Forms this one showed, in order. */
    private final List<Child> children = new ArrayList<>();
    /** What the forms showed, in order (kept by the outermost form). */
    private final List<JSONObject> shown = new ArrayList<>();
    private Object lastEvent;
    /** The step that opened the outermost form; its "controls" apply to the forms it shows too. */
    JSONObject step;
    private boolean closed;
    private Object returnData;

    public FormView(String formId, String entityId, FormShowParameter parameter, FormView parent, List<String> pluginNames) {
        this.formId = formId;
        this.entityId = entityId;
        this.parameter = parameter;
        this.parent = parent;
        this.root = parent == null ? this : parent.root;
        this.pluginNames = new ArrayList<>(pluginNames);
    }

    /** A view whose subclass keeps its own plug-ins and show parameter (the list view). */
    FormView() {
        this(null, null, new FormShowParameter(), null, new ArrayList<String>());
    }

    /** Makes the plug-ins and fires the opening events on a stored object (pkId) or a new one (pkId null). */
    public void open(Object pkId) {
        open(pkId, null);
    }

    /**
     * The same; with copyId (and no pkId) the new bill is a copy of that stored one (no ids, no number, draft
     * status) and the plug-ins get afterCopyData instead of afterCreateNewData.
     */
    public void open(Object pkId, Object copyId) {
        for (String name : pluginNames) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Operations.newInstance(name);
            plugin.setView(this);
            plugins.add(plugin);
        }
        if (parameter.getStatus() == null) {
            parameter.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.loadCustomControlMetas(metas);
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, Store.get().type(entityId));
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.getEntityType(typeArgs);
        }
        MainEntityType type = typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : typeArgs.getOriginalEntityType();
        model = new DataModel(this, type);
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.registerListener(e);
        }
        if (pkId != null) {
            DynamicObject data = Store.get().find(entityId, pkId);
            if (data == null) {
                throw new IllegalArgumentException("no stored " + entityId + " with id " + pkId);
            }
            model.load(data);
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.afterLoadData(e);
            }
        } else if (copyId != null) {
            DynamicObject data = Store.get().find(entityId, copyId);
            if (data == null) {
                throw new IllegalArgumentException("no stored " + entityId + " with id " + copyId + " to copy");
            }
            asCopy(data);
            model.load(data);
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.afterCopyData(e);
            }
        } else {
            BizDataEventArgs newData = new BizDataEventArgs(this);
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.createNewData(newData);
            }
            DynamicObject data = newData.getDataEntity();
            if (data == null) {
                data = type == Store.get().type(entityId) ? Store.get().newObject(entityId) : new DynamicObject(type);
                if (parent == null && step != null && step.getJSONObject("initial") != null) {
                    Loader.fill(data, step.getJSONObject("initial"));
                    Store.get().fillReferences(data);
                }
                defaults(data);
            }
            model.load(data);
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.afterCreateNewData(e);
            }
        }
        bind();
    }

    /** Binds the data again: beforeBindData and afterBindData (also after an entry import). */
    void bind() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.beforeBindData(e);
        }
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.afterBindData(e);
        }
    }

    /** A loaded bill made a new copy: its and its rows' ids cleared, no bill number, draft status. */
    private static void asCopy(DynamicObject data) {
        data.set("id", 0L);
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            if (property instanceof kd.bos.entity.property.EntryProp) {
                for (DynamicObject row : data.getDynamicObjectCollection(property.getName())) {
                    asCopy(row);
                }
            }
        }
        for (String field : new String[] {"billno", "billstatus"}) {
            if (data.containsProperty(field)) {
                data.set(field, "billno".equals(field) ? "" : "A");
            }
        }
    }

    /**
     * A new bill's (or entry row's) defaults: empty texts, the draft status when the entity keeps one (billstatus,
     * or status for base data), and a bill's main org field (an `org` reference) the current user's org.
     */
    static void defaults(DynamicObject data) {
        if (data.getDataEntityType() instanceof MainEntityType) {
            Operations.draft(data);
        }
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            boolean text = property instanceof TextProp && !(property instanceof MuliLangTextProp) || property instanceof ComboProp;
            if (text && data.get(property.getName()) == null) {
                data.set(property.getName(), "");
            }
            if ("org".equals(property.getName()) && property instanceof BasedataProp && data.getDataEntityType() instanceof MainEntityType
                    && data.get("org") == null) {
                data.set("org", Store.get().find("bos_org", RequestContext.get().getOrgId()));
            }
        }
    }

    /** The form's plug-ins, in order. */
    public List<? extends AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    /** Adds (or, with add false, removes) a plug-in of the runner's own for the events of one action. */
    void hostPlugin(AbstractFormPlugin plugin, boolean add) {
        if (add) {
            plugins.add(plugin);
        } else {
            plugins.remove(plugin);
        }
    }

    public String formId() {
        return formId;
    }

    /** Whether the form was closed. */
    public boolean isClosed() {
        return closed;
    }

    /** The event most recently given to the plug-ins (the form step's "$event"). */
    public Object lastEvent() {
        return root.lastEvent;
    }

    /** Notes the event being given to the plug-ins. */
    public void event(Object event) {
        root.lastEvent = event;
    }

    // ---- hooks for the controls and the steps ----

    /**
     * Registers a listener on a control (click, item click, F7, row click, cell click, hyperlink, search, tree
     * node, upload ...). Controls call this from their add...Listener methods; the form and list steps fire the
     * listeners of a control key that implement the event's listener interface.
     */
    public void listen(String controlKey, Object listener) {
        listeners.computeIfAbsent(controlKey, k -> new ArrayList<>()).add(listener);
    }

    /** The listeners registered on a control, in order (empty when none). */
    public List<Object> listeners(String controlKey) {
        List<Object> list = listeners.get(controlKey);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The rows of an entry grid the user selected (empty when none). */
    public int[] selectedRows(String entryKey) {
        int[] rows = selection.get(entryKey);
        return rows == null ? new int[0] : rows.clone();
    }

    /** Selects rows of an entry grid (the form step does, as a user would). */
    public void select(String entryKey, int[] rows) {
        selection.put(entryKey, rows.clone());
    }

    /** Records client-side state a control sets (text, visible, enable, mustInput, styles, items ...). */
    public void record(String controlKey, String what, Object value) {
        JSONObject state = client.get(controlKey);
        if (state == null) {
            state = new JSONObject(true);
            client.put(controlKey, state);
        }
        state.put(what, printable(value));
    }

    /** Records cell styles (objects or maps with row, fieldKey, foreColor, backColor) as the state of "field[row]". */
    public void recordCellStyles(String gridKey, List<?> styles) {
        for (Object style : styles) {
            JSONObject json = (JSONObject) printable(style);
            recordColors(json.getString("fieldKey") + "[" + json.getIntValue("row") + "]", json);
        }
    }

    /** Records row styles (maps with rows, backColor, foreColor) as the state of "entry[row]". */
    public void recordRowStyles(String gridKey, List<?> styles) {
        for (Object style : styles) {
            JSONObject json = (JSONObject) printable(style);
            JSONArray rows = json.getJSONArray("rows");
            for (int i = 0; rows != null && i < rows.size(); i++) {
                recordColors(gridKey + "[" + rows.getIntValue(i) + "]", json);
            }
        }
    }

    /** The style's back and fore colours, those it sets, as the state of the control key. */
    private void recordColors(String controlKey, JSONObject style) {
        for (String what : new String[] {"backColor", "foreColor"}) {
            if (style.get(what) != null) {
                record(controlKey, what, style.get(what));
            }
        }
    }

    /** The control of the key: one a plug-in gives in onGetControl, or one made by {@link Controls#create}. */
    @SuppressWarnings("unchecked")
    public <T extends Control> T control(String key) {
        Control control = controls.get(key);
        if (!controls.containsKey(key)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (AbstractFormPlugin plugin : plugins()) {
                plugin.onGetControl(args);
            }
            control = args.getControl() != null ? args.getControl() : Controls.create(key, this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** Logs something shown to the user (kind: message, tip, error, success, confirm, url, operation ...). */
    public JSONObject show(String kind, String text) {
        JSONObject entry = new JSONObject(true);
        if (parent != null) {
            entry.put("form", formId);
        }
        entry.put("kind", kind);
        if (text != null) {
            entry.put("text", text);
        }
        root.shown.add(entry);
        return entry;
    }

    // ---- IFormView ----

    @Override
    public <T extends Control> T getControl(String key) {
        return control(key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass.isInstance(this)) {
            return (T) this;
        }
        throw new IllegalArgumentException("no service " + serviceClass.getName() + " on a form view");
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return operate(operateKey, FormOperation.typeOf(operateKey), option, null);
    }

    /**
     * Runs a form operation as the platform does: beforeDoOperation (a plug-in may cancel), the operation's work
     * (entry rows, refresh, close, or the op pipeline on the model's data entity), afterDoOperation.
     */
    public OperationResult operate(String key, String type, OperateOption option, String entryKey) {
        FormOperation operation = new FormOperation(key, type, option);
        if (entryKey != null) {
            operation.getParameter().setVariableValue("entryId", entryKey);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operation);
        event(before);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            show("operation", null).fluentPut("key", key).put("cancelled", true);
            result.setSuccess(false);
            return result;
        }
        switch (type) {
            case "newentry":
            case "insertentry":
                model.createNewEntryRow(entryKey);
                break;
            case "copyentryrow":
                model.copyEntryRows(entryKey, rowsToActOn(entryKey));
                break;
            case "deleteentry":
                int[] rows = rowsToActOn(entryKey);
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.deleteEntryRow(entryKey, rows[i]);
                }
                selection.remove(entryKey);
                break;
            case "refresh":
                Object id = model.getDataEntity().getPkValue();
                DynamicObject stored = id == null ? null : Store.get().find(entityId, id);
                if (stored != null) {
                    model.load(stored);
                    EventObject e = new EventObject(this);
                    for (AbstractFormPlugin plugin : plugins()) {
                        plugin.afterLoadData(e);
                    }
                    bind();
                }
                break;
            case "close":
                close();
                break;
            default:
                result = Operations.executeFromForm(key, entityId, model.getDataEntity(), option);
                JSONObject printed = Operations.toJson(result);
                JSONObject entry = show("operation", null).fluentPut("key", key);
                entry.putAll(printed);
                if (result.isSuccess() && "save".equals(type)) {
                    parameter.setStatus(OperationStatus.EDIT);
                    model.setDataChanged(false);
                }
                break;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operation, key, result);
        event(after);
        for (AbstractFormPlugin plugin : plugins()) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The selected rows of an entry, or its current row when none is selected. */
    private int[] rowsToActOn(String entryKey) {
        int[] rows = selectedRows(entryKey);
        if (rows.length == 0 && model.getEntryCurrentRowIndex(entryKey) >= 0) {
            rows = new int[] {model.getEntryCurrentRowIndex(entryKey)};
        }
        java.util.Arrays.sort(rows);
        return rows;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            record(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            record(key, "enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            record(key + "[" + row + "]", "enable", enable);
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        record(key, "refreshed", true);
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        record(key, "metadata", config);
    }

    /**
     * Shows a form: its custom parameters are passed on as fastjson values (as the platform serialises them); it is
     * recorded, and opened with the plug-ins registered for its form id when there are any (lists are only recorded).
     */
    @Override
    public void showForm(FormShowParameter shown) {
        shown.hostOpenedFrom(formId, getPageId());
        Map<String, Object> params = shown.getCustomParams();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            entry.setValue(fastjson(entry.getValue()));
        }
        String childForm = shown.hostFormId();
        List<String> names = childForm == null || shown instanceof ListShowParameter
                ? new ArrayList<String>() : Host.get().formPlugins(childForm);
        Child child = new Child(this, shown, names.isEmpty() ? null : new FormView(childForm, childForm, shown, this, names));
        children.add(child);
        if (child.view != null) {
            Controls.declare(child.view, root.step);
            child.view.open(shown instanceof BillShowParameter ? ((BillShowParameter) shown).hostPkId() : null);
        }
    }

    /** A value as a form receives it in its custom parameters: maps, lists and data entities as fastjson values. */
    static Object fastjson(Object value) {
        if (value instanceof DynamicObject) {
            return Json.toJson(value);
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(e.getKey()), fastjson(e.getValue()));
            }
            return json;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            JSONArray json = new JSONArray();
            for (Object item : value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value)) {
                json.add(fastjson(item));
            }
            return json;
        }
        return value;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Closes the form; a form another one showed calls back that one's plug-in with the data it returned. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (parent == null) {
            show("close", null);
            returnData = printable(returnData); // as returned: code may change its objects after closing
            return;
        }
        for (Child child : parent.children) {
            if (child.view == this) {
                parent.closed(child, returnData);
            }
        }
    }

    /** A shown form closed with this data: its record is updated and its CloseCallBack called. */
    void closed(Child child, Object data) {
        child.closed = true;
        child.returnData = data;
        CloseCallBack callBack = child.parameter.hostCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.hostActionId(), data);
        event(event);
        for (AbstractFormPlugin plugin : plugins()) {
            if (plugin == callBack.hostPlugin() || callBack.hostPlugin() == null && plugin.getClass().getName().equals(callBack.hostClassName())) {
                plugin.closedCallBack(event);
            }
        }
        if (callBack.hostPlugin() instanceof AbstractFormPlugin && !plugins().contains(callBack.hostPlugin())) {
            ((AbstractFormPlugin) callBack.hostPlugin()).closedCallBack(event);
        }
    }

    /** The open form this one showed last with this callback action id, or null. */
    Child child(String actionId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Child child = children.get(i);
            CloseCallBack callBack = child.parameter.hostCloseCallBack();
            if (!child.closed && callBack != null && actionId.equals(callBack.hostActionId())) {
                return child;
            }
        }
        return null;
    }

    /** This form and the forms it showed that are open with plug-ins, deepest last. */
    List<FormView> views() {
        List<FormView> views = new ArrayList<>();
        views.add(this);
        for (Child child : children) {
            if (child.view != null) {
                views.addAll(child.view.views());
            }
        }
        return views;
    }

    /** Answers a confirmation asked with this callback id: the plug-in gets confirmCallBack with the result. */
    boolean answer(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        if (listener == null) {
            return false;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, result);
        event(event);
        ((AbstractFormPlugin) listener.hostPlugin()).confirmCallBack(event);
        return true;
    }

    @Override
    public void openUrl(String url) {
        show("url", url);
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirms.put(callBack.hostCallBackId(), callBack);
        show("confirm", message).fluentPut("options", options == null ? null : options.name())
                .put("callback", callBack.hostCallBackId());
    }

    // ---- printing ----

    /** What the form step prints of this form: what was shown, forms opened, control state and the model's data. */
    JSONObject describe() {
        JSONObject json = new JSONObject(true);
        if (parent == null) {
            json.put("shown", new JSONArray(new ArrayList<Object>(shown)));
        }
        JSONArray opened = new JSONArray();
        for (Child child : children) {
            opened.add(child.describe());
        }
        json.put("opened", opened);
        json.put("controls", new JSONObject(new LinkedHashMap<String, Object>(client)));
        json.put("data", Json.toJson(model == null ? null : model.getDataEntity()));
        if (closed) {
            json.put("closed", true);
            json.put("returnData", printable(returnData));
        }
        return json;
    }

    /** A value as printed: platform values by {@link Json#toJson}, other objects by their fields. */
    static Object printable(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Enum || value instanceof java.util.Date || value instanceof DynamicObject
                || value instanceof kd.bos.dataentity.entity.ILocaleString) {
            return Json.toJson(value);
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(e.getKey()), printable(e.getValue()));
            }
            return json;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            Object items = value instanceof Collection ? ((Collection<?>) value).toArray() : value;
            JSONArray json = new JSONArray();
            for (int i = 0; i < java.lang.reflect.Array.getLength(items); i++) {
                json.add(printable(java.lang.reflect.Array.get(items, i)));
            }
            return json;
        }
        JSONObject json = new JSONObject(true);
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object fieldValue = field.get(value);
                    if (fieldValue != null && !(fieldValue instanceof IFormView)) {
                        json.put(field.getName(), printable(fieldValue));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return json;
    }

    /** A form this one showed: its show parameter, its view when opened with plug-ins, and how it closed. */
    static final class Child {
        final FormView owner;
        final FormShowParameter parameter;
        final FormView view;
        boolean closed;
        Object returnData;

        Child(FormView owner, FormShowParameter parameter, FormView view) {
            this.owner = owner;
            this.parameter = parameter;
            this.view = view;
        }

        JSONObject describe() {
            JSONObject json = parameter.hostDescribe();
            if (view != null) {
                json.put("plugins", new JSONArray(new ArrayList<Object>(view.pluginNames)));
                JSONObject state = view.describe();
                state.remove("closed");
                state.remove("returnData");
                json.putAll(state);
            }
            json.put("closed", closed);
            if (closed) {
                json.put("returnData", printable(returnData));
            }
            return json;
        }
    }
}
