// Stand-in for the host platform: reading stored records whose fields may be absent (the outside services' data).
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

import java.util.ArrayList;
import java.util.List;

/** Field values of stored records, where a missing field reads as null, and ids compared by their text. */
public final class Records {

    private Records() {
    }

    /** The field's value, or null when the record's type has no such field; a dotted path follows references. */
    public static Object value(DynamicObject record, String field) {
        if (record == null) {
            return null;
        }
        int dot = field.indexOf('.');
        if (dot > 0 && !record.containsProperty(field)) {
            Object head = value(record, field.substring(0, dot));
            return head instanceof DynamicObject ? value((DynamicObject) head, field.substring(dot + 1)) : null;
        }
        return record.containsProperty(field) ? record.get(field) : null;
    }

    /** The field's text (a reference gives its id; a multi-language text its current text), or null. */
    public static String text(DynamicObject record, String field) {
        Object value = value(record, field);
        if (value instanceof DynamicObject) {
            return idText(value);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    /** The id of a value as text: a record's primary key, or the value itself. */
    public static String idText(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    /** Whether two values name the same id (1, 1L, "1" and a record with id 1 do). */
    public static boolean sameId(Object a, Object b) {
        String x = idText(a);
        return x != null && x.equals(idText(b));
    }

    /** The id of a value as a Long, or null when it has none or is not a number. */
    public static Long longId(Object value) {
        String text = idText(value);
        try {
            return text == null || text.isEmpty() ? null : Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Every stored record of the entity whose field names the given id (an empty list when there is no such entity). */
    public static List<DynamicObject> where(String entity, String field, Object id) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : all(entity)) {
            if (sameId(value(record, field), id)) {
                found.add(record);
            }
        }
        return found;
    }

    /** Every stored record of the entity, or none when the store has no such entity. */
    public static List<DynamicObject> all(String entity) {
        try {
            return Store.get().all(entity);
        } catch (IllegalArgumentException e) {
            return new ArrayList<>();
        }
    }

    /** The rows of an entry of the record, or none. */
    public static List<DynamicObject> rows(DynamicObject record, String entry) {
        Object rows = value(record, entry);
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new ArrayList<DynamicObject>();
    }

    /** Whether a base data record is assigned to the org (a bos_assigndata record: entity, dataid, org). */
    public static boolean assigned(String entity, Object dataId, Object orgId) {
        for (DynamicObject assign : where("bos_assigndata", "dataid", dataId)) {
            if (entity.equals(text(assign, "entity")) && sameId(value(assign, "org"), orgId)) {
                return true;
            }
        }
        return false;
    }

    /** The script's "user" ({id, name, org, dept}), or an empty object. */
    public static JSONObject scriptUser() {
        try {
            JSONObject user = Host.get().script.getJSONObject("user");
            return user == null ? new JSONObject() : user;
        } catch (IllegalStateException e) {
            return new JSONObject();
        }
    }

    /** The current user's id. */
    public static long currentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
