// Stand-in for the host platform: makes the control objects of a form view by key.
package kd.bos.host;

/*
 * Internal methods the form and list steps call to act on controls, as a user would (all return the event given to
 * the listeners, so it can be the step's "$event"):
 *   Control.fireClick()                                -> BeforeClickEvent   (beforeClick + click; TextEdit: also its button listeners)
 *   Toolbar.fireItemClick(itemKey)                     -> BeforeItemClickEvent if cancelled, else ItemClickEvent (listeners of the bar and of the item key)
 *   BasedataEdit.fireBeforeF7Select(row)               -> BeforeF7SelectEvent (row -1 for a header field); describe it with Controls.f7(event)
 *   BasedataEdit.click()                               (platform member: fires the F7 event, then view.showForm of its list)
 *   EntryGrid.fireRowClick(row), fireRowDoubleClick(row) -> RowClickEvent     (select the row and make it current first)
 *   EntryGrid.fireCellClick(row, fieldKey, doubleClick) -> CellClickEvent
 *   EntryGrid.fireHyperLinkClick(fieldName, row)       -> HyperLinkClickEvent
 *   Search.fireSearch(text)                            -> SearchEnterEvent
 *   TreeView.fireTreeNodeClick(nodeId)                 -> TreeNodeEvent
 *   AttachmentPanel.fireUpload(Map<name, content>)     -> UploadEvent (beforeUpload, upload, shown on the panel, afterUpload)
 *   AttachmentPanel.fireRemove(uidOrName)              -> BeforeAttachmentRemoveEvent (then remove / afterRemove unless cancelled)
 * Controls register their listeners with FormView.listen(key, l) (while they have no view, on themselves) and
 * record what they show with FormView.record(key, what, value): text, url, mustInput, comboItems, nodes, focusNode,
 * focusCell, searchKey, hidePanel.<side>, collapse.<panel>, customProperties, entityNumber, filterCondition,
 * attachments, addedControls; grid cell styles as "field[row]" (FormView.recordCellStyles), row colours as
 * "entry[row]" backColor.
 * Call Controls.declare(view, step) when a view opens, before the plug-ins' events, so the step's "controls" apply.
 */

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * The factory of a view's controls. A key gets the control type its callers cast it to, decided in this order:
 * <ol>
 * <li>the step's "controls": {key: "Label"} (any control class name below), {key: "none"} for a control the form
 * lacks (getControl gives null), or {key: {"type": "DateRangeEdit", "start": k1, "end": k2}} /
 * {key: {"type": "Container", "items": [keys]}};</li>
 * <li>the entity's metadata: an entry or sub-entry is an EntryGrid; a field of the header or an entry by its property:
 * multi-select base data MulBasedataEdit, a reference to a bill (an entity with billno) RefBillEdit, other base data BasedataEdit,
 * combo ComboEdit, text LargeTextEdit when the entity has its "_tag" field, else TextEdit, any other FieldEdit;
 * a key whose "_startdate" and "_enddate" fields exist is a DateRangeEdit;</li>
 * <li>the project's key names (the "yem_" prefix aside): billlist BillList; toolbar, tb.., bar.., baritem and the
 * operation keys (save, submit ...) Toolbar; btn.., ..bt, button Button; label, and the card labels
 * (co|gys|payer)(name|tin|bank ...) Label; attachmentpanel AttachmentPanel; filtergrid FilterGrid; search Search;
 * treeview TreeView; tabpage TabPage; split SplitContainer; image Image; cardentry CardEntry; other ..entry..
 * EntryGrid; flex, panel and other ..ap layout keys Container;</li>
 * <li>otherwise a list view takes the key for an item of its toolbar (Toolbar), and a form has no such control
 * (null).</li>
 * </ol>
 */
public final class Controls {

    private static final Map<String, Supplier<Control>> KINDS = new LinkedHashMap<>();
    private static final Set<String> OPERATION_KEYS = new HashSet<>(Arrays.asList("save", "submit", "unsubmit",
            "audit", "unaudit", "delete", "new", "copy", "refresh", "close", "print", "push", "track", "modify", "view"));
    private static final Pattern CARD_LABEL = Pattern.compile(
            "(co|gys|payer)(name|tin|bank|acct|linkman|tel|addr|email|vx|qq|fax)");
    /** The "controls" of the step that opened each view. */
    private static final Map<FormView, JSONObject> DECLARED = new WeakHashMap<>();

    static {
        KINDS.put("Control", Control::new);
        KINDS.put("Label", Label::new);
        KINDS.put("Button", Button::new);
        KINDS.put("Image", Image::new);
        KINDS.put("Search", Search::new);
        KINDS.put("Toolbar", Toolbar::new);
        KINDS.put("TreeView", TreeView::new);
        KINDS.put("AttachmentPanel", AttachmentPanel::new);
        KINDS.put("FilterGrid", FilterGrid::new);
        KINDS.put("Container", Container::new);
        KINDS.put("TabPage", TabPage::new);
        KINDS.put("SplitContainer", SplitContainer::new);
        KINDS.put("AbstractGrid", AbstractGrid::new);
        KINDS.put("EntryGrid", EntryGrid::new);
        KINDS.put("CardEntry", CardEntry::new);
        KINDS.put("BillList", BillList::new);
        KINDS.put("FieldEdit", FieldEdit::new);
        KINDS.put("TextEdit", TextEdit::new);
        KINDS.put("LargeTextEdit", LargeTextEdit::new);
        KINDS.put("ComboEdit", ComboEdit::new);
        KINDS.put("DateRangeEdit", DateRangeEdit::new);
        KINDS.put("BasedataEdit", BasedataEdit::new);
        KINDS.put("MulBasedataEdit", MulBasedataEdit::new);
        KINDS.put("RefBillEdit", RefBillEdit::new);
    }

    private Controls() {
    }

    /** Keeps the step's "controls" for the view it opened. */
    public static void declare(FormView view, JSONObject step) {
        JSONObject controls = step == null ? null : step.getJSONObject("controls");
        DECLARED.put(view, controls == null ? new JSONObject() : controls);
    }

    /** The control of a key on the view, or null when the form has none (see the class comment). */
    public static Control create(String key, FormView view) {
        JSONObject declared = DECLARED.get(view);
        Object spec = declared == null ? null : declared.get(key);
        String kind;
        if (declared != null && declared.containsKey(key)) {
            kind = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : (String) spec;
            if (kind == null || "none".equals(kind)) {
                return null;
            }
        } else {
            kind = fromMetadata(view, key);
            if (kind == null) {
                kind = fromName(key);
            }
            if (kind == null && view instanceof ListView) {
                kind = "Toolbar";
            }
            if (kind == null) {
                return null;
            }
        }
        Supplier<Control> maker = KINDS.get(kind);
        if (maker == null) {
            throw new IllegalArgumentException("controls: " + key + ": unknown control type " + kind + ", one of " + KINDS.keySet());
        }
        Control control = maker.get();
        control.setKey(key);
        control.setView(view);
        IDataEntityProperty text = "ComboEdit".equals(kind) ? property(view, key) : null;
        if (text instanceof DynamicProperty && Types.isPlainText((DynamicProperty) text)) {
            // A field declared a drop-down whose values came as plain text is a combo field of its entity.
            ((DynamicObjectType) text.getParent()).registerProperty(Types.named(new ComboProp(), key));
        }
        if (spec instanceof JSONObject) {
            JSONObject json = (JSONObject) spec;
            if (control instanceof DateRangeEdit && json.containsKey("start")) {
                ((DateRangeEdit) control).hostBind(json.getString("start"), json.getString("end"));
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; items != null && control instanceof Container && i < items.size(); i++) {
                Control item = view.control(items.getString(i));
                if (item != null) {
                    ((Container) control).getItems().add(item);
                }
            }
        }
        return control;
    }

    /** The property of a field (header first, then the entries) of the view's entity, or null. */
    public static IDataEntityProperty property(IFormView view, String key) {
        DynamicObjectType type = entityType(view);
        if (type == null || key == null) {
            return null;
        }
        DynamicProperty property = type.getProperty(key);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty entry : type.getProperties()) {
            if (entry instanceof EntryProp && ((EntryProp) entry).getItemType() != null
                    && ((EntryProp) entry).getItemType().getProperty(key) != null) {
                return ((EntryProp) entry).getItemType().getProperty(key);
            }
        }
        return null;
    }

    /** The entry a field of the view's entity belongs to, or null for a header field (or an unknown one). */
    public static String entryOf(IFormView view, String key) {
        DynamicObjectType type = entityType(view);
        if (type == null || type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty entry : type.getProperties()) {
            if (entry instanceof EntryProp && ((EntryProp) entry).getItemType() != null
                    && ((EntryProp) entry).getItemType().getProperty(key) != null) {
                return entry.getName();
            }
        }
        return null;
    }

    /** The base entity a base data property refers to, or null. */
    public static String baseEntity(IDataEntityProperty property) {
        if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getBaseEntityId();
        }
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
    }

    /**
     * What an F7 event came to: the field and row, the list form opened with its parameters and filters, and the
     * base data it lists (id, number, name of each stored object of the base entity the filters let through).
     */
    public static JSONObject f7(BeforeF7SelectEvent event) {
        JSONObject json = new JSONObject(true);
        json.put("field", event.getProperty() == null ? ((Control) event.getSource()).getKey() : event.getProperty().getName());
        json.put("row", event.getRow());
        json.putAll(event.getFormShowParameter().hostDescribe());
        List<QFilter> filters = new ArrayList<>();
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().hostFilters());
        }
        if (!event.getCustomQFilters().isEmpty()) {
            JSONArray custom = new JSONArray();
            for (QFilter filter : event.getCustomQFilters()) {
                custom.add(String.valueOf(filter));
            }
            json.put("customFilters", custom);
            filters.addAll(event.getCustomQFilters());
        }
        String entity = event.getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) event.getFormShowParameter()).getBillFormId() : null;
        if (entity != null) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : Store.get().load(entity, filters.toArray(new QFilter[0]), null)) {
                JSONObject shown = new JSONObject(true);
                for (String field : new String[] {"id", "number", "name", "billno"}) {
                    if (row.containsProperty(field) && row.get(field) != null) {
                        shown.put(field, Json.toJson(row.get(field)));
                    }
                }
                rows.add(shown);
            }
            json.put("rows", rows);
        }
        return json;
    }

    /** The entity type of a view: a list's bill, or a form's model. */
    private static DynamicObjectType entityType(IFormView view) {
        if (view instanceof ListView) {
            return Store.get().type(((ListView) view).getBillFormId());
        }
        return view == null || view.getModel() == null ? null : view.getModel().getDataEntityType();
    }

    private static String fromMetadata(FormView view, String key) {
        DynamicObjectType type = entityType(view);
        if (type == null) {
            return null;
        }
        IDataEntityProperty property = property(view, key);
        if (property instanceof EntryProp) {
            return "EntryGrid";
        }
        if (property instanceof MulBasedataProp) {
            return "MulBasedataEdit";
        }
        if (property instanceof BasedataProp) {
            String base = ((BasedataProp) property).getBaseEntityId();
            return base != null && Store.get().type(base).getProperty("billno") != null ? "RefBillEdit" : "BasedataEdit";
        }
        if (property instanceof ComboProp) {
            return "ComboEdit";
        }
        if (property instanceof TextProp || property != null && property.getClass() == FieldProp.class) {
            return property(view, key + "_tag") != null ? "LargeTextEdit" : "TextEdit";
        }
        if (property != null) {
            return "FieldEdit";
        }
        if (property(view, key + "_startdate") != null && property(view, key + "_enddate") != null) {
            return "DateRangeEdit";
        }
        return null;
    }

    /** The control type the project's key names stand for, or null. */
    private static String fromName(String key) {
        String name = key.toLowerCase();
        if (name.startsWith("yem_")) {
            name = name.substring(4);
        }
        if (name.contains("billlist")) {
            return "BillList";
        }
        if (name.contains("toolbar") || name.contains("baritem") || name.startsWith("tb") || name.startsWith("bar")
                || OPERATION_KEYS.contains(name)) {
            return "Toolbar";
        }
        if (name.startsWith("btn") || name.endsWith("bt") || name.contains("button")) {
            return "Button";
        }
        if (name.contains("label") || CARD_LABEL.matcher(name).matches()) {
            return "Label";
        }
        if (name.contains("attachmentpanel")) {
            return "AttachmentPanel";
        }
        if (name.contains("filtergrid")) {
            return "FilterGrid";
        }
        if (name.contains("search")) {
            return "Search";
        }
        if (name.contains("treeview")) {
            return "TreeView";
        }
        if (name.contains("tabpage")) {
            return "TabPage";
        }
        if (name.contains("split")) {
            return "SplitContainer";
        }
        if (name.contains("image")) {
            return "Image";
        }
        if (name.contains("cardentry")) {
            return "CardEntry";
        }
        if (name.contains("entry")) {
            return "EntryGrid";
        }
        if (name.contains("flex") || name.contains("panel") || name.endsWith("ap")) {
            return "Container";
        }
        return null;
    }
}
