// Stand-in for the host platform: the data model of an open form, over the bill's (or form's) data entity.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.AbstractFormPlugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The model of a form: head fields on the data entity, entry fields on the rows of its entries (a sub-entry's rows
 * under the current row of its parent entry). A field is found by name in the header first, then in the entries.
 * setValue converts the value to the field's kind (an id loads the referenced base data), and, outside
 * beginInit/endInit, fires beforePropertyChanged and propertyChanged to every plug-in of the form when the value
 * changes.
 */
public class DataModel implements IDataModel {

    private final FormView view;
    private MainEntityType type;
    private DynamicObject data;
    private int init;
    private boolean dataChanged;
    private final Map<String, Integer> current = new HashMap<>();
    /** The entry last worked on, for fields that no entry has yet. */
    private String lastEntry;

    DataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    /** Puts the data entity the form shows (a loaded or new one). */
    void load(DynamicObject data) {
        this.data = data;
        if (data.getDataEntityType() instanceof MainEntityType) {
            type = (MainEntityType) data.getDataEntityType();
        }
        current.clear();
        dataChanged = false;
    }

    boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry flag is ignored in this stub, which keeps every entry row in memory and
     * returns the same entity either way; on the platform, true asks for the data package with all
     * of its entry rows loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        Place place = place(name);
        return place == null ? null : place.property;
    }

    @Override
    public Object getValue(String name) {
        Place place = place(name);
        if (place == null || place.entries.isEmpty()) {
            return data.get(name);
        }
        String entry = place.entry();
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : rows(place.entries).get(row).get(name);
    }

    @Override
    public Object getValue(String name, int row) {
        Place place = place(name);
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                entries.add(p.getName());
            }
        }
        if ("id".equals(name) && entries.size() == 1) {
            // the id of a row: the primary key of the header is no field of the form
            return rows(entries).get(row).get(name);
        }
        if (place == null || place.entries.isEmpty()) {
            return data.get(name);
        }
        return rows(place.entries).get(row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        Place place = place(name);
        if (place == null || place.entries.isEmpty()) {
            set(data, name, value, 0);
            return;
        }
        int row = getEntryCurrentRowIndex(place.entry());
        if (row < 0) {
            throw new IllegalStateException("setValue " + name + ": entry " + place.entry() + " has no current row");
        }
        set(rows(place.entries).get(row), name, value, row);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        Place place = place(name);
        if (place != null && place.entries.isEmpty()) {
            set(data, name, value, 0);
            return;
        }
        List<String> entries = place != null ? place.entries : entryFor(name, row);
        if (entries.isEmpty()) {
            set(data, name, value, 0);
        } else {
            set(rows(entries).get(row), name, value, row);
        }
    }

    /** Sets a field of the given entry's row (the form step does, for a field the entry does not have yet). */
    void setValue(String entry, String name, Object value, int row) {
        set(rows(path(entry)).get(row), name, value, row);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        List<String> path = path(entryKey);
        DynamicObjectCollection rows = rows(path);
        int[] indexes = new int[rowCount];
        RowDataEntity[] added = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = rows.addNew();
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                row.get(property.getName());
            }
            FormView.defaults(row);
            row.set("seq", rows.size());
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        current.put(entryKey, indexes[rowCount - 1]);
        lastEntry = entryKey;
        dataChanged = true;
        AfterAddRowEventArgs event = new AfterAddRowEventArgs(this, entryProp(path), added);
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.afterAddRow(event);
        }
        return indexes;
    }

    /** The platform's copyentryrow: a new last row with the values of each of these rows, then afterAddRow. */
    void copyEntryRows(String entryKey, int[] sources) {
        List<String> path = path(entryKey);
        DynamicObjectCollection rows = rows(path);
        RowDataEntity[] added = new RowDataEntity[sources.length];
        for (int i = 0; i < sources.length; i++) {
            DynamicObject source = rows.get(sources[i]);
            DynamicObject row = rows.addNew();
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                String name = property.getName();
                if (!(property instanceof EntryProp) && !"id".equals(name) && !"seq".equals(name)) {
                    row.set(name, source.get(name));
                }
            }
            row.set("seq", rows.size());
            added[i] = new RowDataEntity(rows.size() - 1, row);
        }
        current.put(entryKey, rows.size() - 1);
        dataChanged = true;
        AfterAddRowEventArgs event = new AfterAddRowEventArgs(this, entryProp(path), added);
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.afterAddRow(event);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(path(entryKey)).clear();
        current.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        List<String> path = path(entryKey);
        DynamicObjectCollection rows = rows(path);
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
        Integer focus = current.get(entryKey);
        if (focus != null && focus >= row) {
            current.put(entryKey, Math.min(Math.max(focus - 1, 0), rows.size() - 1));
        }
        dataChanged = true;
        AfterDeleteRowEventArgs event = new AfterDeleteRowEventArgs(this, entryProp(path));
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.afterDeleteRow(event);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(path(entryKey));
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return rows(path(entryKey)).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rows(path(entryKey)).size();
        Integer row = current.get(entryKey);
        if (size == 0) {
            return -1;
        }
        return row == null ? 0 : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        current.put(entryKey, row);
        lastEntry = entryKey;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(path(entryKey)).size();
    }

    // ---- the value of a field, converted to the field's kind, and the change events ----

    private void set(DynamicObject target, String name, Object value, int row) {
        DynamicProperty property = target.getDataEntityType().getProperty(name);
        if (property == null) {
            target.set(name, null);
            property = target.getDataEntityType().getProperty(name);
        }
        Object old = target.get(name);
        Object converted = convert(property, value, target);
        if (same(old, converted)) {
            return;
        }
        dataChanged = true;
        if (init > 0) {
            target.set(name, converted);
            return;
        }
        PropertyChangedArgs before = new PropertyChangedArgs(this, property,
                new ChangeData[] {new ChangeData(row, old, converted)});
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.beforePropertyChanged(before);
        }
        target.set(name, converted);
        PropertyChangedArgs after = new PropertyChangedArgs(this, target.getDataEntityType().getProperty(name),
                new ChangeData[] {new ChangeData(row, old, target.get(name))});
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.propertyChanged(after);
        }
    }

    /** A value as the field keeps it: references loaded by id, numbers, dates and check boxes converted. */
    static Object convert(DynamicProperty property, Object value, DynamicObject target) {
        if (property instanceof BasedataProp) {
            if (value instanceof DynamicObject || value == null) {
                return value;
            }
            String entity = ((BasedataProp) property).getBaseEntityId();
            Long id;
            try {
                id = Store.key(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("setValue " + property.getName() + ": " + value + " is not an id of " + entity);
            }
            return id == null || id == 0 ? null : Store.get().find(entity, id);
        }
        if (property instanceof MulBasedataProp) {
            return mulBasedata((MulBasedataProp) property, value, target);
        }
        if (property instanceof IntegerProp) {
            return value == null || value instanceof Integer ? value : decimal(value).intValue();
        }
        if (property instanceof DecimalProp) {
            return decimal(value);
        }
        if (property instanceof LongProp) {
            return value == null || value instanceof Long ? value : decimal(value).longValue();
        }
        if (property instanceof BooleanProp) {
            return value instanceof String ? "true".equalsIgnoreCase((String) value) || "1".equals(value)
                    : value == null ? Boolean.FALSE : value;
        }
        if (property instanceof DateTimeProp && value instanceof String) {
            return ((String) value).isEmpty() ? null : JSON.parseObject('"' + value.toString() + '"', Date.class);
        }
        if (property instanceof MuliLangTextProp && value instanceof String) {
            // A text given to a multi-language field is its text in the current language; the others stay.
            LocaleString text = new LocaleString();
            Object old = target.get(property.getName());
            if (old instanceof ILocaleString) {
                text.putAll((ILocaleString) old);
            }
            text.putAll(new LocaleString((String) value));
            return text;
        }
        if (property != null && property.getClass() == TextProp.class && (value instanceof Number || value instanceof Boolean)) {
            return value.toString();
        }
        return value;
    }

    private static BigDecimal decimal(Object value) {
        if (value == null || value instanceof String && ((String) value).trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    /** Multi-select base data from a collection, an array or a list of ids or objects. */
    private static Object mulBasedata(MulBasedataProp property, Object value, DynamicObject target) {
        if (value == null || value instanceof DynamicObjectCollection) {
            return value;
        }
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value.getClass().isArray() ? java.util.Arrays.asList((Object[]) value) : Collections.singletonList(value);
        DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), target);
        for (Object item : items) {
            DynamicObject ref = item instanceof DynamicObject ? (DynamicObject) item
                    : Store.get().find(property.getBaseEntityId(), item);
            if (ref != null) {
                DynamicObject row = rows.addNew();
                row.set(Types.MUL_REF, ref);
                row.set(Types.MUL_REF + "_id", Store.key(ref.getPkValue()));
            }
        }
        return rows;
    }

    private static boolean same(Object old, Object value) {
        if (old instanceof BigDecimal && value instanceof BigDecimal) {
            return ((BigDecimal) old).compareTo((BigDecimal) value) == 0;
        }
        if (old instanceof DynamicObject && value instanceof DynamicObject) {
            Object a = ((DynamicObject) old).getPkValue();
            return a != null && Objects.equals(Store.key(a), Store.key(((DynamicObject) value).getPkValue()));
        }
        if (old instanceof ILocaleString && value instanceof String) {
            return value.equals(((ILocaleString) old).getLocaleValue());
        }
        return Objects.equals(old, value);
    }

    // ---- where fields and entries are ----

    /** A field's property and the entries (outermost first) that hold it; empty for a header field. */
    private static final class Place {
        final DynamicProperty property;
        final List<String> entries;

        Place(DynamicProperty property, List<String> entries) {
            this.property = property;
            this.entries = entries;
        }

        String entry() {
            return entries.get(entries.size() - 1);
        }
    }

    private Place place(String name) {
        return find(data == null ? type : data.getDataEntityType(), name, new ArrayList<String>());
    }

    private static Place find(DynamicObjectType in, String name, List<String> entries) {
        DynamicProperty property = in.getProperty(name);
        if (property != null) {
            return new Place(property, entries);
        }
        for (IDataEntityProperty p : in.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() != null) {
                List<String> deeper = new ArrayList<>(entries);
                deeper.add(p.getName());
                Place place = find(((EntryProp) p).getItemType(), name, deeper);
                if (place != null) {
                    return place;
                }
            }
        }
        return null;
    }

    /** The path of an entry (its parent entries, then itself); a new entry of the header when there is none yet. */
    private List<String> path(String entryKey) {
        Place place = place(entryKey);
        if (place == null || !(place.property instanceof EntryProp)) {
            data.getDataEntityType().registerProperty(Types.named(Types.entry(Types.newEntryType(entryKey)), entryKey));
            return Collections.singletonList(entryKey);
        }
        List<String> path = new ArrayList<>(place.entries);
        path.add(place.property.getName());
        return path;
    }

    /**
     * The entry for a field no entry has yet (types are inferred from data): of the entries that have the row, the
     * one last worked on, or the only one.
     */
    private List<String> entryFor(String name, int row) {
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && row < data.getDynamicObjectCollection(p.getName()).size()) {
                entries.add(p.getName());
            }
        }
        if (lastEntry != null && entries.contains(lastEntry)) {
            return path(lastEntry);
        }
        if (entries.size() != 1) {
            throw new IllegalArgumentException("setValue " + name + " on row " + row + ": no entry of " + type.getName()
                    + " has this field yet (give it in the script's data)");
        }
        return entries;
    }

    /** The rows of the entry at the end of the path, a sub-entry's under the current row of its parent. */
    private DynamicObjectCollection rows(List<String> path) {
        DynamicObject owner = data;
        for (int i = 0; i < path.size() - 1; i++) {
            int row = getEntryCurrentRowIndex(path.get(i));
            if (row < 0) {
                throw new IllegalStateException("entry " + path.get(i) + " has no current row");
            }
            owner = owner.getDynamicObjectCollection(path.get(i)).get(row);
        }
        return owner.getDynamicObjectCollection(path.get(path.size() - 1));
    }

    private EntryProp entryProp(List<String> path) {
        DynamicObjectType in = data.getDataEntityType();
        EntryProp prop = null;
        for (String entry : path) {
            prop = (EntryProp) in.getProperty(entry);
            in = prop.getItemType();
        }
        return prop;
    }
}
