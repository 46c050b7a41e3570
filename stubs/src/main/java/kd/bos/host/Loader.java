// Stand-in for the host platform: fills the run's store from the script's data.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Puts the script's "data" into the store of the run: per entity key, a list of objects. A JSON object is a
 * DynamicObject, an array of objects an entry (rows get ids and seq if absent), an array of {"$ref": entity, "id": N}
 * a multi-select base data field, {"$ref": entity, "id": N} a reference to that stored object, {"zh_CN": .., "en": ..}
 * a multi-language text; decimals are BigDecimal, whole numbers Long (seq int), and "yyyy-MM-dd" and
 * "yyyy-MM-dd HH:mm:ss" texts dates. The entity types are inferred from these values.
 */
public final class Loader {

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static final Pattern LANGUAGE = Pattern.compile("[a-z]{2}(_[A-Z]{2})?");

    private Loader() {
    }

    public static void fill(JSONObject data) {
        Store store = Store.get();
        Fields.register(store);
        seeIds(store, data);
        for (Map.Entry<String, Object> byEntity : data.entrySet()) {
            Object value = byEntity.getValue();
            Object first = value instanceof JSONArray && !((JSONArray) value).isEmpty() ? ((JSONArray) value).get(0) : value;
            if (first instanceof JSONObject && ((JSONObject) first).containsKey("billno")) {
                store.bills.add(byEntity.getKey());
            }
        }
        for (Map.Entry<String, Object> byEntity : data.entrySet()) {
            Object value = byEntity.getValue();
            JSONArray list = value instanceof JSONArray ? (JSONArray) value : new JSONArray().fluentAdd(value);
            for (Object item : list) {
                if (!(item instanceof JSONObject)) {
                    throw new IllegalArgumentException("data of " + byEntity.getKey() + ": not an object: " + item);
                }
                DynamicObject object = new DynamicObject(store.type(byEntity.getKey()));
                fill(store, object, (JSONObject) item);
                if (Store.key(object.getPkValue()) == null || Store.key(object.getPkValue()) == 0L) {
                    object.set("id", store.newId());
                }
                store.put(object);
            }
        }
    }

    /** Keeps the ids the store gives above every id in the data. */
    private static void seeIds(Store store, Object value) {
        if (value instanceof JSONObject) {
            for (Map.Entry<String, Object> field : ((JSONObject) value).entrySet()) {
                if ("id".equals(field.getKey()) && field.getValue() instanceof Number) {
                    store.seen(Store.key(field.getValue()));
                }
                seeIds(store, field.getValue());
            }
        } else if (value instanceof JSONArray) {
            for (Object item : (JSONArray) value) {
                seeIds(store, item);
            }
        }
    }

    /** Fills a new object from script values as the data fills stored ones (a form's "initial" fields and rows). */
    static void fill(DynamicObject object, JSONObject json) {
        fill(Store.get(), object, json);
    }

    private static void fill(Store store, DynamicObject object, JSONObject json) {
        DynamicObjectType type = object.getDynamicObjectType();
        for (Map.Entry<String, Object> field : json.entrySet()) {
            String name = field.getKey();
            Object value = field.getValue();
            DynamicProperty property = type.getProperty(name);
            if (value instanceof JSONArray) {
                fillRows(store, object, name, property, (JSONArray) value);
            } else if (value instanceof JSONObject && ((JSONObject) value).containsKey("$ref")) {
                JSONObject ref = (JSONObject) value;
                String entity = ref.getString("$ref");
                if (!(property instanceof BasedataProp)) {
                    type.registerProperty(Types.named(Types.reference(entity, store.type(entity)), name));
                }
                object.set(name, store.reference(entity, ref.get("id")));
            } else if (value instanceof JSONObject && isLocaleText((JSONObject) value)) {
                if (!(property instanceof MuliLangTextProp)) {
                    type.registerProperty(Types.named(new MuliLangTextProp(), name));
                }
                OrmLocaleValue text = new OrmLocaleValue();
                ((JSONObject) value).forEach((language, words) -> text.put(language, String.valueOf(words)));
                object.set(name, text);
            } else if (value instanceof JSONObject) {
                if (!(property instanceof DynamicComplexProperty)) {
                    DynamicComplexProperty inline = new DynamicComplexProperty();
                    inline.setComplexType(new DynamicObjectType(name));
                    type.registerProperty(Types.named(inline, name));
                    property = inline;
                }
                DynamicObject inline = new DynamicObject(((DynamicComplexProperty) property).getComplexType());
                fill(store, inline, (JSONObject) value);
                object.set(name, inline);
            } else {
                object.set(name, plain(type, name, property, value));
            }
        }
    }

    /** An entry (array of objects) or a multi-select base data field (array of references). */
    private static void fillRows(Store store, DynamicObject object, String name, DynamicProperty property, JSONArray items) {
        DynamicObjectType type = object.getDynamicObjectType();
        if (!items.isEmpty() && !(items.get(0) instanceof JSONObject)) {
            throw new IllegalArgumentException(name + ": an array in the data holds entry rows or references");
        }
        JSONObject first = items.isEmpty() ? null : items.getJSONObject(0);
        if (first != null && first.containsKey("$ref") || property instanceof MulBasedataProp) {
            if (!(property instanceof MulBasedataProp)) {
                String entity = first.getString("$ref");
                type.registerProperty(Types.named(Types.mulBasedata(entity,
                        Types.mulBasedataRowType(name, entity, store.type(entity))), name));
            }
            DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
            String entity = ((MulBasedataProp) type.getProperty(name)).getBaseEntityId();
            for (int i = 0; i < items.size(); i++) {
                JSONObject ref = items.getJSONObject(i);
                DynamicObject row = rows.addNew();
                row.set(Types.MUL_REF, store.reference(ref.getString("$ref") != null ? ref.getString("$ref") : entity, ref.get("id")));
                row.set(Types.MUL_REF + "_id", Store.key(ref.get("id")));
            }
            return;
        }
        if (!(property instanceof EntryProp)) {
            type.registerProperty(Types.named(Types.entry(Types.newEntryType(name, type)), name));
        }
        DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
        for (int i = 0; i < items.size(); i++) {
            DynamicObject row = rows.addNew();
            fill(store, row, items.getJSONObject(i));
            if (Store.key(row.getPkValue()) == null || Store.key(row.getPkValue()) == 0L) {
                row.set("id", store.newId());
            }
            if (row.getInt("seq") == 0) {
                row.set("seq", i + 1);
            }
        }
    }

    /** A plain value as the property's kind wants it, registering or refining the property as the value shows. */
    private static Object plain(DynamicObjectType type, String name, DynamicProperty property, Object value) {
        if (value instanceof String && DATE.matcher((String) value).matches()) {
            value = date((String) value);
        } else if (value instanceof Number && !(value instanceof BigDecimal)) {
            value = "seq".equals(name) ? (Object) ((Number) value).intValue() : (Object) ((Number) value).longValue();
        }
        if (property == null || property.getClass() == FieldProp.class) {
            return value;
        }
        if (value instanceof Number && property instanceof IntegerProp) {
            return ((Number) value).intValue();
        }
        if (value instanceof Number && property instanceof DecimalProp) {
            return Types.decimal((Number) value);
        }
        if (value instanceof BigDecimal && property instanceof LongProp && !"id".equals(name)) {
            type.registerProperty(Types.named(new DecimalProp(), property.getName()));
        }
        return value;
    }

    private static boolean isLocaleText(JSONObject value) {
        if (value.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            if (!LANGUAGE.matcher(entry.getKey()).matches() || entry.getValue() instanceof JSONObject) {
                return false;
            }
        }
        return true;
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
