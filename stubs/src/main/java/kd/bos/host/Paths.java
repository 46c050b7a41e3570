// Stand-in for the host platform: reading dotted property paths through references and entry rows.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Dotted paths through references and entry rows ("yem_customer.number", "billentry.qty"). */
public final class Paths {

    private Paths() {
    }

    /**
     * Every value the path reaches from the object: one per entry row passed through, none past a null. A path
     * ending on an entry gives its rows, one ending on a multi-select base-data field the selected objects. A
     * property the object's type lacks reaches nothing (types are inferred from the data, so it is unset).
     */
    public static List<Object> values(DynamicObject object, String path) {
        List<Object> out = new ArrayList<>();
        if (object == null || path == null) {
            return out;
        }
        path = path.trim();
        if (path.indexOf('.') > 0 && object.getDynamicObjectType().getProperty(path) != null) {
            out.add(object.get(path));
            return out;
        }
        walk(object, path.split("\\."), 0, out);
        return out;
    }

    /** The first value the path reaches, or null. */
    public static Object first(DynamicObject object, String path) {
        List<Object> values = values(object, path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static void walk(DynamicObject object, String[] segments, int index, List<Object> out) {
        DynamicProperty property = object.getDynamicObjectType().getProperty(segments[index].trim());
        if (property == null) {
            return;
        }
        Object value = object.get(property.getName());
        boolean last = index == segments.length - 1;
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                if (!last) {
                    walk(row, segments, index + 1, out);
                } else if (property instanceof MulBasedataProp && row.containsProperty("fbasedataid")) {
                    out.add(row.get("fbasedataid"));
                } else {
                    out.add(row);
                }
            }
        } else if (last) {
            out.add(value);
        } else if (value instanceof DynamicObject) {
            walk((DynamicObject) value, segments, index + 1, out);
        }
    }

    /**
     * The object once per combination of the rows of the entries (and sub-entries) that the paths pass
     * through, each time as a copy whose entries hold only that row, the way a SQL join of the header with its
     * entries gives one row per entry row. An empty entry leaves the object as it is (an outer join).
     */
    public static List<DynamicObject> joinRows(DynamicObject object, Collection<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            entries.addAll(entryPaths(object.getDynamicObjectType(), path));
        }
        List<DynamicObject> rows = Collections.singletonList(object);
        for (String entry : entries) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject row : rows) {
                next.addAll(narrow(row, entry.split("\\."), 0));
            }
            rows = next;
        }
        return rows;
    }

    /** The prefixes of the path that name entries ("billentry", "billentry.subentry"). */
    private static List<String> entryPaths(DynamicObjectType type, String path) {
        List<String> entries = new ArrayList<>();
        if (path == null || path.indexOf('.') > 0 && type.getProperty(path.trim()) != null) {
            return entries;
        }
        String prefix = "";
        for (String segment : path.trim().split("\\.")) {
            DynamicProperty property = type == null ? null : type.getProperty(segment.trim());
            if (!(property instanceof EntryProp)) {
                break;
            }
            prefix = prefix.isEmpty() ? property.getName() : prefix + "." + property.getName();
            entries.add(prefix);
            type = ((EntryProp) property).getItemType();
        }
        return entries;
    }

    /** Copies of the object, one per row of the entry at segments[index..], each holding only that row. */
    private static List<DynamicObject> narrow(DynamicObject object, String[] segments, int index) {
        DynamicObjectCollection rows = object.getDynamicObjectCollection(segments[index]);
        if (rows == null || rows.isEmpty()) {
            return Collections.singletonList(object);
        }
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject row : rows) {
            List<DynamicObject> variants = index + 1 < segments.length
                    ? narrow(row, segments, index + 1) : Collections.singletonList(row);
            for (DynamicObject variant : variants) {
                copies.add(withSingleRow(object, segments[index], rows, variant));
            }
        }
        return copies;
    }

    private static DynamicObject withSingleRow(DynamicObject object, String entry, DynamicObjectCollection rows,
            DynamicObject row) {
        DynamicObjectType type = object.getDynamicObjectType();
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (!property.getName().equalsIgnoreCase(entry)) {
                copy.set(property.getName(), object.get(property.getName()));
            }
        }
        DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
        one.add(row);
        copy.set(entry, one);
        return copy;
    }
}
