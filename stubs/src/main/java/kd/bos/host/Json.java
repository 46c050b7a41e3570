// Stand-in for the host platform: how the host runner prints platform values.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/** Platform values as printable JSON: objects with their fields and entry rows, references by id, number and name. */
public final class Json {

    private Json() {
    }

    public static Object toJson(Object value) {
        return toJson(value, 0);
    }

    private static Object toJson(Object value, int depth) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Integer || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        if (value instanceof DynamicObject) {
            return object((DynamicObject) value, depth);
        }
        if (value instanceof DataSet) {
            return toJson(Rows.of((DataSet) value), depth);
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(e.getKey()), toJson(e.getValue(), depth));
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) value) {
                json.add(toJson(item, depth));
            }
            return json;
        }
        if (value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                json.add(toJson(Array.get(value, i), depth));
            }
            return json;
        }
        if (value instanceof Number || value instanceof Enum) {
            return value instanceof Enum ? value.toString() : value;
        }
        return value.toString();
    }

    /** A top-level object or entry row with all fields; a referenced object (depth > 0) by id, number and name. */
    private static JSONObject object(DynamicObject object, int depth) {
        JSONObject json = new JSONObject(true);
        if (depth > 0) {
            for (String key : new String[] {"id", "number", "name", "billno"}) {
                if (object.getDataEntityType().getProperties().containsKey(key) && object.get(key) != null) {
                    json.put(key, toJson(object.get(key), depth));
                }
            }
            return json;
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            boolean entry = value instanceof DynamicObjectCollection;
            json.put(property.getName(), toJson(value, entry ? depth : depth + 1));
        }
        return json;
    }
}
