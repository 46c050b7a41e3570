// Stand-in for the host platform: the view of a bill list (its rows, filter columns, selection and list plug-ins).
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A list of an entity's stored bills. Its rows are the bills its show parameter's filters and its filter columns'
 * starting values let through, in id order; the user (the list step) selects rows, clicks them, their hyperlinks
 * and the toolbar items, and runs operations on the selected rows.
 */
public class ListView extends FormView implements IListView {

    /** The key of the list's grid control. */
    static final String BILL_LIST = "billlistap";

    private final String entity;
    private final List<AbstractListPlugin> plugins = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();
    private final List<ListSelectedRow> shown = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();
    private Object focus;

    public ListView(String entity) {
        super("bos_list", entity, parameter(entity), null, new ArrayList<String>());
        this.entity = entity;
    }

    private static ListShowParameter parameter(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        return parameter;
    }

    /**
     * Opens the list as the platform does: the plug-ins' initialize and registerListener, filterContainerInit with
     * the filter columns, setFilter, the rows, then beforeBindData and afterBindData.
     */
    void open(List<AbstractListPlugin> listPlugins, JSONObject filters, JSONArray columnKeys, List<Object> selection) {
        plugins.addAll(listPlugins);
        for (AbstractListPlugin plugin : plugins) {
            plugin.setView(this);
        }
        if (columnKeys != null) {
            columns.addAll(columnKeys.toJavaList(String.class));
        } else {
            columns.addAll(defaultColumns());
        }
        for (String field : filters == null ? new ArrayList<String>() : filters.keySet()) {
            filterColumns.add(filterColumn(field, filters.get(field)));
        }
        select(selection);
        for (AbstractListPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractListPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, filterColumns);
        event(init);
        for (AbstractListPlugin plugin : plugins) {
            plugin.filterContainerInit(init);
        }
        SetFilterEvent setFilter = new SetFilterEvent(this);
        for (AbstractListPlugin plugin : plugins) {
            plugin.setFilter(setFilter);
        }
        refresh();
        for (AbstractListPlugin plugin : plugins) {
            plugin.beforeBindData(new EventObject(this));
        }
        for (AbstractListPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(this));
        }
    }

    /** Reloads the rows: the stored bills the filters let through, in id order. */
    void refresh() {
        shown.clear();
        List<QFilter> filters = getFormShowParameter().getListFilterParameter().hostFilters();
        for (DynamicObject bill : Store.get().load(entity, filters.toArray(new QFilter[0]), null)) {
            if (passes(bill)) {
                Object billNo = bill.containsProperty("billno") ? bill.get("billno") : null;
                shown.add(new ListSelectedRow(bill.getPkValue(), billNo == null ? null : billNo.toString(), shown.size()));
            }
        }
    }

    /** Selects the rows of these bills (the user ticks them). */
    void select(List<Object> ids) {
        selected.clear();
        if (ids != null) {
            selected.addAll(ids);
        }
    }

    /** A click on the row of a bill: it becomes the focused row; the plug-ins get listRowClick. */
    ListRowClickEvent rowClick(Object id) {
        focus = rowOf(id).getPrimaryKeyValue();
        ListRowClickEvent event = new ListRowClickEvent(control(BILL_LIST), rowOf(id), getSelectedRows());
        event(event);
        for (AbstractListPlugin plugin : plugins) {
            plugin.listRowClick(event);
        }
        return event;
    }

    /**
     * A click on a toolbar item: the list's own toolbar passes it to every plug-in, and to the listeners registered
     * on the bar or the item. Each gets beforeItemClick; unless one cancelled, each gets itemClick.
     */
    EventObject itemClick(String itemKey, String toolbarKey) {
        Set<ItemClickListener> listeners = new LinkedHashSet<>(plugins);
        for (String key : new String[] {toolbarKey == null ? "toolbarap" : toolbarKey, itemKey}) {
            for (Object listener : listeners(key)) {
                if (listener instanceof ItemClickListener) {
                    listeners.add((ItemClickListener) listener);
                }
            }
        }
        EventObject event = Toolbar.fireItemClick(control(toolbarKey == null ? "toolbarap" : toolbarKey), itemKey, listeners);
        event(event);
        return event;
    }

    /**
     * A click on a field's hyperlink in the row of a bill: the row becomes the focused one and the plug-ins get
     * billListHyperLinkClick; unless one cancelled, the bill opens in a new tab.
     */
    HyperLinkClickArgs hyperlink(String field, Object id) {
        focus = rowOf(id).getPrimaryKeyValue();
        HyperLinkClickArgs args = new HyperLinkClickArgs(control(BILL_LIST), field);
        event(args);
        for (AbstractListPlugin plugin : plugins) {
            plugin.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entity);
            bill.setPkId(focus);
            bill.setStatus(OperationStatus.VIEW);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(bill);
        }
        return args;
    }

    /** The list's plug-ins. */
    @Override
    public List<AbstractFormPlugin> plugins() {
        return new ArrayList<AbstractFormPlugin>(plugins);
    }

    /** The rows shown, in order. */
    public List<ListSelectedRow> shownRows() {
        return new ArrayList<>(shown);
    }

    /** The keys of the columns shown. */
    public List<String> columns() {
        return new ArrayList<>(columns);
    }

    /** What the list shows: its rows (id and the columns' values), selection, focus and filter columns. */
    JSONObject listDescribe() {
        JSONObject json = new JSONObject(true);
        JSONArray rows = new JSONArray();
        for (ListSelectedRow row : shown) {
            DynamicObject bill = Store.get().find(entity, row.getPrimaryKeyValue());
            JSONObject shownRow = new JSONObject(true);
            shownRow.put("id", Json.toJson(row.getPrimaryKeyValue()));
            for (String column : columns) {
                List<Object> values = bill == null ? new ArrayList<>() : Paths.values(bill, column);
                shownRow.put(column, values.isEmpty() ? null : Json.toJson(values.get(0)));
            }
            rows.add(shownRow);
        }
        json.put("rows", rows);
        json.put("selected", Json.toJson(selected));
        json.put("focus", Json.toJson(focus));
        if (!filterColumns.isEmpty()) {
            JSONObject shownColumns = new JSONObject(true);
            for (FilterColumn column : filterColumns) {
                JSONObject shownColumn = new JSONObject(true);
                if (column instanceof CommonFilterColumn) {
                    JSONArray items = new JSONArray();
                    for (ComboItem item : ((CommonFilterColumn) column).getComboItems()) {
                        items.add(item.getValue());
                    }
                    shownColumn.put("items", items);
                }
                shownColumn.put("defaults", Json.toJson(column.hostDefaults()));
                shownColumns.put(column.getFieldName(), shownColumn);
            }
            json.put("filterColumns", shownColumns);
        }
        return json;
    }

    @Override
    public String getBillFormId() {
        return entity;
    }

    @Override
    public Object getFocusRowPkId() {
        return focus;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : selected) {
            rows.add(rowOf(id));
        }
        return rows;
    }

    @Override
    public String getEntityId() {
        return entity;
    }

    @Override
    public ListShowParameter getFormShowParameter() {
        return (ListShowParameter) super.getFormShowParameter();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs an operation on the selected bills: the plug-ins' beforeDoOperation (which may cancel it), the operation
     * pipeline, afterDoOperation, then the rows are reloaded. A cancelled operation gives null.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperation operation = new FormOperation(operateKey, FormOperation.typeOf(operateKey), option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operation);
        event(before);
        for (AbstractListPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            show("operation", null).fluentPut("key", operateKey).put("cancelled", true);
            return null;
        }
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            ids.add(row.getPrimaryKeyValue());
        }
        OperationResult result = Operations.executeByIds(operateKey, entity, ids.toArray(), option);
        show("operation", null).fluentPut("key", operateKey).putAll(Operations.toJson(result));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operation, operateKey, result);
        event(after);
        for (AbstractListPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        refresh();
        return result;
    }

    /** The row shown for a bill (a bill the list does not show gives a row of its own, as code may name one). */
    private ListSelectedRow rowOf(Object id) {
        for (ListSelectedRow row : shown) {
            if (Records.idText(row.getPrimaryKeyValue()).equals(Records.idText(id))) {
                return row;
            }
        }
        DynamicObject bill = Store.get().find(entity, id);
        if (bill == null) {
            throw new IllegalArgumentException("list of " + entity + ": no stored bill with id " + id);
        }
        return new ListSelectedRow(bill.getPkValue());
    }

    /** Whether a bill meets the filter columns' starting values (a column without one lets every bill through). */
    private boolean passes(DynamicObject bill) {
        for (FilterColumn column : filterColumns) {
            List<Object> wanted = column.hostDefaults();
            if (wanted.isEmpty()) {
                continue;
            }
            boolean found = false;
            for (Object value : Paths.values(bill, column.getFieldName())) {
                for (Object one : wanted) {
                    found |= Records.idText(value).equals(Records.idText(one));
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * A filter column of the script: {field: {"default": v | [v..], "items": [v..]}} (or just the default). A column
     * with items offers them (a common filter column); without, it offers the values the stored bills have.
     */
    private FilterColumn filterColumn(String field, Object spec) {
        JSONObject json = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        Object defaults = spec instanceof JSONObject ? json.get("default") : spec;
        CommonFilterColumn column = new CommonFilterColumn(field);
        Map<String, String> items = new LinkedHashMap<>();
        if (json.containsKey("items")) {
            for (Object item : json.getJSONArray("items")) {
                items.put(Records.idText(item), Records.idText(item));
            }
        } else {
            String captionPath = field.endsWith(".id") ? field.substring(0, field.length() - 3) + ".name" : field;
            for (DynamicObject bill : Store.get().all(entity)) {
                List<Object> values = Paths.values(bill, field);
                List<Object> captions = Paths.values(bill, captionPath);
                for (int i = 0; i < values.size(); i++) {
                    Object caption = i < captions.size() ? captions.get(i) : values.get(i);
                    items.put(Records.idText(values.get(i)), caption == null ? null : caption.toString());
                }
            }
        }
        for (Map.Entry<String, String> item : items.entrySet()) {
            column.getComboItems().add(new ComboItem(item.getKey(), item.getValue()));
        }
        if (defaults instanceof JSONArray) {
            column.setDefaultValues(((JSONArray) defaults).toArray());
        } else if (defaults != null) {
            column.setDefaultValue(Records.idText(defaults));
        }
        return column;
    }

    /** The header fields of the entity, base data by name (entries and the id left out). */
    private List<String> defaultColumns() {
        List<String> keys = new ArrayList<>();
        for (IDataEntityProperty property : Store.get().type(entity).getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || property instanceof EntryProp || property instanceof MulBasedataProp) {
                continue;
            }
            keys.add(property instanceof BasedataProp ? name + ".name" : name);
        }
        return keys;
    }
}
