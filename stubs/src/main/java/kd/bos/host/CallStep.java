// Stand-in for the host platform: the runner's "call" step, a public call of the project's code.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * {"call": "pkg.Class.method", "args": [..]}: calls a public method, static or on a new instance, with the
 * arguments converted to its parameter types ({"$ref": entity, "id": N} is the stored object, [field, cp, value] a
 * QFilter, an array of objects a DataSet or rows, an entity key its type, a whole number for an Object an id (Long));
 * returns its result. "new": [..] gives constructor arguments; "pkg.Class.method(MainEntityType,String[])" names one
 * overload by the simple names of its parameter types.
 */
public final class CallStep implements Step {

    @Override
    public Object run(JSONObject step, Host host) throws Throwable {
        String call = step.getString("call");
        Object target = null;
        if (step.containsKey("new")) {
            target = construct(Class.forName(call.substring(0, call.lastIndexOf('.'))), step.getJSONArray("new"));
        }
        return invoke(call, step.getJSONArray("args"), null, target);
    }

    /** {"new": [..]}: the instance a non-static method is called on, made with these constructor arguments. */
    private static Object construct(Class<?> type, JSONArray args) throws Throwable {
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() == args.size()) {
                try {
                    return constructor.newInstance(convert(args, constructor.getParameterTypes(),
                            constructor.getGenericParameterTypes(), null));
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + " constructor with " + args.size() + " arguments");
    }

    /**
     * Calls "pkg.Class.method" with the arguments; {@code specials} answers string arguments such as "$view"
     * (form steps pass theirs); {@code target} is the instance for non-static methods, or null for a new one.
     */
    public static Object invoke(String call, JSONArray args, Map<String, Object> specials, Object target) throws Throwable {
        int paren = call.indexOf('(');
        String signature = paren < 0 ? null : call.substring(paren);
        int dot = call.lastIndexOf('.', paren < 0 ? call.length() : paren);
        Class<?> type = Class.forName(call.substring(0, dot));
        String name = call.substring(dot + 1, paren < 0 ? call.length() : paren);
        int count = args == null ? 0 : args.size();
        Throwable mismatch = null;
        java.util.List<Method> candidates = new java.util.ArrayList<>();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count
                    && (signature == null || signature.equals(signature(method.getParameterTypes())))) {
                candidates.add(method);
            }
        }
        candidates.sort(java.util.Comparator.comparingInt(method -> -fit(args, method.getParameterTypes())));
        for (Method method : candidates) {
            Object[] values;
            try {
                values = convert(args, method.getParameterTypes(), method.getGenericParameterTypes(), specials);
            } catch (RuntimeException e) {
                mismatch = e;
                continue;
            }
            Object self = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                self = target != null ? target : newInstance(type);
            }
            try {
                return method.invoke(self, values);
            } catch (IllegalArgumentException e) {
                mismatch = e;
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw mismatch != null ? mismatch : new NoSuchMethodException(call + " with " + count + " arguments");
    }

    /** The simple names of parameter types, as "(MainEntityType,String[])". */
    private static String signature(Class<?>[] types) {
        java.util.StringJoiner names = new java.util.StringJoiner(",", "(", ")");
        for (Class<?> type : types) {
            names.add(type.getSimpleName());
        }
        return names.toString();
    }

    /** Rows given as JSON objects, as a DataSet whose fields are the first row's keys. */
    private static kd.bos.algo.DataSet dataSet(JSONArray rows) {
        java.util.List<String> names = new java.util.ArrayList<>(rows.isEmpty() ? java.util.Collections.emptySet()
                : rows.getJSONObject(0).keySet());
        kd.bos.algo.Field[] fields = new kd.bos.algo.Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new kd.bos.algo.Field(names.get(i), kd.bos.algo.DataType.AnyType);
        }
        java.util.List<Object[]> values = new java.util.ArrayList<>();
        for (int r = 0; r < rows.size(); r++) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                row[i] = rows.getJSONObject(r).get(names.get(i));
            }
            values.add(row);
        }
        return new kd.bos.algo.DataSet(new kd.bos.algo.RowMeta(fields), values);
    }

    /** Rows given as JSON: {"$ref"} items are the stored objects, other objects new rows with their fields. */
    private static kd.bos.dataentity.entity.DynamicObjectCollection rows(JSONArray items, Map<String, Object> specials) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("rows"), null);
        for (Object item : items) {
            if (item instanceof JSONObject && !((JSONObject) item).containsKey("$ref")) {
                DynamicObject row = rows.addNew();
                for (Map.Entry<String, Object> e : ((JSONObject) item).entrySet()) {
                    row.set(e.getKey(), FormStep.value(e.getValue()));
                }
            } else {
                rows.add((DynamicObject) convert(item, DynamicObject.class, DynamicObject.class, specials));
            }
        }
        return rows;
    }

    /** How many arguments are of the kind the parameter takes as they stand; overloads are tried best first. */
    private static int fit(JSONArray args, Class<?>[] types) {
        int fit = 0;
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            boolean ref = arg instanceof JSONObject && ((JSONObject) arg).containsKey("$ref");
            if (arg == null || ref && types[i].isAssignableFrom(DynamicObject.class)
                    || arg instanceof String && types[i] == String.class
                    || arg instanceof Number && (types[i].isPrimitive() || Number.class.isAssignableFrom(types[i]))
                    || arg instanceof Boolean && (types[i] == boolean.class || types[i] == Boolean.class)
                    || arg instanceof JSONArray && (types[i].isArray() || Collection.class.isAssignableFrom(types[i]))) {
                fit++;
            }
        }
        return fit;
    }

    private static Object newInstance(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object[] convert(JSONArray args, Class<?>[] types, Type[] generic, Map<String, Object> specials) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args.get(i), types[i], generic[i], specials);
        }
        return values;
    }

    /** One argument as the parameter type wants it. */
    static Object convert(Object arg, Class<?> type, Type generic, Map<String, Object> specials) {
        if (arg instanceof String && specials != null && specials.containsKey(arg)) {
            return specials.get(arg);
        }
        if (arg == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("null for " + type);
            }
            return null;
        }
        if (arg instanceof JSONObject && ((JSONObject) arg).containsKey("$ref")) {
            JSONObject ref = (JSONObject) arg;
            DynamicObject object = Store.get().find(ref.getString("$ref"), ref.get("id"));
            if (object == null) {
                throw new IllegalArgumentException("no stored " + ref);
            }
            if (type.isAssignableFrom(DynamicObject.class)) {
                return object;
            }
            throw new IllegalArgumentException("a stored object for " + type);
        }
        if (type.isArray() && arg instanceof JSONArray) {
            JSONArray items = (JSONArray) arg;
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, convert(items.get(i), type.getComponentType(), type.getComponentType(), specials));
            }
            return array;
        }
        if (type == kd.bos.orm.query.QFilter.class && arg instanceof JSONArray && ((JSONArray) arg).size() == 3) {
            JSONArray filter = (JSONArray) arg;
            return new kd.bos.orm.query.QFilter(filter.getString(0), filter.getString(1), FormStep.value(filter.get(2)));
        }
        if (type == kd.bos.dataentity.entity.DynamicObjectCollection.class && arg instanceof JSONArray) {
            return rows((JSONArray) arg, specials);
        }
        if (Collection.class.isAssignableFrom(type) && arg instanceof JSONArray
                && ((JSONArray) arg).stream().anyMatch(item -> item instanceof JSONObject && ((JSONObject) item).containsKey("$ref"))) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (Object item : (JSONArray) arg) {
                list.add(convert(item, Object.class, Object.class, specials));
            }
            return list;
        }
        if (type == kd.bos.algo.DataSet.class && arg instanceof JSONArray) {
            return dataSet((JSONArray) arg);
        }
        if (type == Date.class && arg instanceof String) {
            return JSON.parseObject('"' + arg.toString() + '"', Date.class);
        }
        if (type == Object.class && arg instanceof Integer) {
            return ((Integer) arg).longValue();
        }
        if (arg instanceof String && type != Object.class && kd.bos.dataentity.metadata.IDataEntityType.class.isAssignableFrom(type)) {
            return Store.get().type((String) arg);
        }
        if ((type == Object.class || type == BigDecimal.class) && arg instanceof Number && !(arg instanceof Integer)) {
            return type == BigDecimal.class || arg instanceof BigDecimal ? new BigDecimal(arg.toString()) : arg;
        }
        if (type == Object.class || type.isInstance(arg) && !(arg instanceof Collection || arg instanceof Map)) {
            return arg;
        }
        if (type == String.class && !(arg instanceof JSONObject || arg instanceof JSONArray)) {
            return arg.toString();
        }
        return JSON.parseObject(JSON.toJSONString(arg), generic);
    }
}
