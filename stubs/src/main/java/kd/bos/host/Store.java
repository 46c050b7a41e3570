// Stand-in for the host platform: the in-memory store of one run (the database of business objects).
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The run's stored objects by entity key and id; what is handed out are copies, as loading from a database gives.
 * A stored object holds its references (base data, bills) as the referenced entity and id only; a loaded copy holds
 * loaded copies of the referenced objects, {@link #DEPTH} levels deep, so that paths like "parent.parent.id" work.
 */
public final class Store {

    /** How many levels of references a loaded copy carries. */
    static final int DEPTH = 3;
    /** Ids the store gives start above this, and above every id in the data. */
    private static final long FIRST_ID = 100000L;

    private static Store current;

    private final Map<String, MainEntityType> types = new HashMap<>();
    /** The entities the script's data shows to be bills (they have a billno): their types are bill types. */
    final Set<String> bills = new HashSet<>();
    private final Map<String, TreeMap<Long, DynamicObject>> objects = new HashMap<>();
    /** Per entity and id, the object as printed before its first change since {@link #changes()} (null: it was new). */
    private final Map<String, Map<Long, JSONObject>> touched = new LinkedHashMap<>();
    private final Map<String, Integer> numbers = new HashMap<>();
    private long lastId = FIRST_ID;

    /** Starts an empty store for a new run. */
    public static void reset() {
        current = new Store();
    }

    /** The store of the run in progress. */
    public static Store get() {
        if (current == null) {
            reset();
        }
        return current;
    }

    /** The entity's type, inferred from the stored data and grown as code sets fields; empty (an id) if unknown. */
    public MainEntityType type(String entity) {
        MainEntityType type = types.get(entity);
        if (type == null) {
            type = bills.contains(entity) ? new BillEntityType(entity) : new MainEntityType(entity);
            type.setDisplayName(new LocaleString(entity));
            type.registerProperty(Types.named(new LongProp(), "id"));
            type.setDBRouteKey(route(entity));
            types.put(entity, type);
        }
        return type;
    }

    /** The DB route of an entity as the script's "routes" ({route: [entities]}) gives it; null when none names it. */
    private static String route(String entity) {
        JSONObject routes;
        try {
            routes = Host.get().script.getJSONObject("routes");
        } catch (IllegalStateException noRun) {
            return null;
        }
        for (String route : routes == null ? new java.util.HashSet<String>() : routes.keySet()) {
            if (routes.getJSONArray(route).contains(entity)) {
                return route;
            }
        }
        return null;
    }

    /** Loaded copies of every stored object of the entity, in id order. */
    public List<DynamicObject> all(String entity) {
        return load(entity, null, null);
    }

    /** Loaded copies of the stored objects that meet every filter (null filters are skipped), in id order or as ordered. */
    public List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : stored(entity).values()) {
            DynamicObject copy = loaded(stored, DEPTH);
            if (QFilter.testAll(copy, filters)) {
                found.add(copy);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(order(orderBy));
        }
        return found;
    }

    /** A loaded copy of the stored object, or null (also for an id that is not a number). */
    public DynamicObject find(String entity, Object id) {
        if (id instanceof String && !((String) id).trim().matches("-?\\d+")) {
            return null;
        }
        DynamicObject stored = stored(entity).get(key(id));
        return stored == null ? null : loaded(stored, DEPTH);
    }

    /**
     * Stores a copy of the object (and its entry rows), under the entity its type names. New objects and new entry
     * rows get ids, and new rows their seq, in the object given; references are kept as references.
     */
    public void save(DynamicObject object) {
        String entity = object.getDataEntityType().getName();
        assignIds(object);
        DynamicObject stored = new DynamicObject(type(entity));
        copy(object, stored, -1);
        stored.getDataEntityState().setFromDatabase(true);
        Long id = key(object.getPkValue());
        touch(entity, id);
        stored(entity).put(id, stored);
        object.getDataEntityState().setFromDatabase(true);
    }

    /** Removes a stored object; false when there was none. */
    public boolean delete(String entity, Object id) {
        Long key = key(id);
        if (!stored(entity).containsKey(key)) {
            return false;
        }
        touch(entity, key);
        stored(entity).remove(key);
        return true;
    }

    /** A new object of the entity, shaped as its stored objects (entries present, numbers 0). */
    public DynamicObject newObject(String entity) {
        DynamicObject object = new DynamicObject(type(entity));
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            object.get(property.getName());
        }
        return object;
    }

    /** A new id for an object or an entry row. */
    public long newId() {
        return ++lastId;
    }

    /**
     * What changed since the last call, and forgets it: per entity, "created" and "updated" objects by id (all
     * fields of a created one, the changed fields of an updated one) and the "deleted" ids.
     */
    public JSONObject changes() {
        JSONObject changes = new JSONObject(true);
        for (Map.Entry<String, Map<Long, JSONObject>> byEntity : touched.entrySet()) {
            String entity = byEntity.getKey();
            for (Map.Entry<Long, JSONObject> change : byEntity.getValue().entrySet()) {
                JSONObject before = change.getValue();
                DynamicObject now = stored(entity).get(change.getKey());
                JSONObject after = now == null ? null : printed(now);
                JSONObject forEntity = (JSONObject) changes.computeIfAbsent(entity, k -> new JSONObject(true));
                if (before == null && after != null) {
                    group(forEntity, "created").put(String.valueOf(change.getKey()), after);
                } else if (before != null && after == null) {
                    ((JSONArray) forEntity.computeIfAbsent("deleted", k -> new JSONArray())).add(change.getKey());
                } else if (before != null) {
                    JSONObject diff = new JSONObject(true);
                    for (String field : after.keySet()) {
                        if (!String.valueOf(before.get(field)).equals(String.valueOf(after.get(field)))) {
                            diff.put(field, after.get(field));
                        }
                    }
                    if (!diff.isEmpty()) {
                        group(forEntity, "updated").put(String.valueOf(change.getKey()), diff);
                    }
                }
                if (forEntity.isEmpty()) {
                    changes.remove(entity);
                }
            }
        }
        touched.clear();
        return changes;
    }

    /** Copies of the referenced stored objects in place of the references in the object and its entry rows. */
    public void fillReferences(DynamicObject object) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (property instanceof BasedataProp && value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                String entity = refEntity((BasedataProp) property, ref);
                DynamicObject stored = stored(entity).get(key(ref.getPkValue()));
                if (stored != null) {
                    object.set(property.getName(), loaded(stored, DEPTH - 1));
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    fillReferences(row);
                }
            }
        }
    }

    /** The next number of the entity's numbering: a prefix from the entity key and a counter, skipping numbers in use. */
    public String nextNumber(String entity) {
        String prefix = entity.substring(entity.lastIndexOf('_') + 1).toUpperCase();
        while (true) {
            int next = numbers.merge(entity, 1, Integer::sum);
            String number = String.format("%s-%06d", prefix, next);
            boolean used = false;
            for (DynamicObject stored : stored(entity).values()) {
                used |= number.equals(stored.get("billno")) || number.equals(stored.get("number"));
            }
            if (!used) {
                return number;
            }
        }
    }

    /** What is stored now, for {@link #restore}: stored objects are replaced on save, never changed in place. */
    Object snapshot() {
        Map<String, TreeMap<Long, DynamicObject>> copy = new HashMap<>();
        objects.forEach((entity, byId) -> copy.put(entity, new TreeMap<>(byId)));
        return copy;
    }

    /** Puts back what was stored at the snapshot (a rolled-back transaction). */
    @SuppressWarnings("unchecked")
    void restore(Object snapshot) {
        objects.clear();
        objects.putAll((Map<String, TreeMap<Long, DynamicObject>>) snapshot);
    }

    /** Puts an object as stored, untracked (the script's data). */
    void put(DynamicObject stored) {
        stored.getDataEntityState().setFromDatabase(true);
        stored(stored.getDataEntityType().getName()).put(key(stored.getPkValue()), stored);
    }

    /** A reference as stored: an object of the entity holding only its id. */
    DynamicObject reference(String entity, Object id) {
        DynamicObject ref = new DynamicObject(type(entity));
        ref.set("id", key(id));
        return ref;
    }

    /** Ids the store gives from now on are above this one. */
    void seen(long id) {
        lastId = Math.max(lastId, id);
    }

    /** An id as the store keys it: a number, a numeric text or an object's primary key; null for none. */
    static Long key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null || id instanceof String && ((String) id).trim().isEmpty()) {
            return null;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return Long.valueOf(id.toString().trim());
    }

    private TreeMap<Long, DynamicObject> stored(String entity) {
        return objects.computeIfAbsent(entity, k -> new TreeMap<>());
    }

    private void touch(String entity, Long id) {
        Map<Long, JSONObject> byId = touched.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        if (!byId.containsKey(id)) {
            DynamicObject before = stored(entity).get(id);
            byId.put(id, before == null ? null : printed(before));
        }
    }

    private JSONObject printed(DynamicObject stored) {
        return (JSONObject) Json.toJson(loaded(stored, 1));
    }

    private static JSONObject group(JSONObject forEntity, String kind) {
        return (JSONObject) forEntity.computeIfAbsent(kind, k -> new JSONObject(true));
    }

    private DynamicObject loaded(DynamicObject stored, int depth) {
        DynamicObject copy = new DynamicObject(stored.getDynamicObjectType());
        copy(stored, copy, depth);
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    /** New objects and entry rows get ids, new entry rows their place as seq. */
    private void assignIds(DynamicObject object) {
        Long id = key(object.getPkValue());
        if (id == null || id == 0L) {
            object.set("id", newId());
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    assignIds(row);
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    /**
     * Copies the values of one object into another, entry rows as new rows; a reference is kept as the referenced
     * entity and id when storing (depth -1), or becomes a loaded copy of the stored object (depth levels deep).
     */
    private void copy(DynamicObject from, DynamicObject to, int depth) {
        DynamicObjectType toType = to.getDynamicObjectType();
        for (IDataEntityProperty property : from.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = from.get(name);
            DynamicProperty target = toType.getProperty(name);
            if (target == null && value == null) {
                continue;
            }
            target = target == null ? Types.grow(toType, name, value) : Types.refine(toType, target, value);
            if (value instanceof DynamicObjectCollection) {
                Object rows = to.get(name);
                if (!(rows instanceof DynamicObjectCollection)) {
                    rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), to);
                    to.set(name, rows);
                }
                DynamicObjectCollection toRows = (DynamicObjectCollection) rows;
                toRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject toRow;
                    if (toRows.getDynamicObjectType() == null) {
                        toRow = new DynamicObject(row.getDynamicObjectType());
                        toRows.add(toRow);
                    } else {
                        toRow = toRows.addNew();
                    }
                    copy(row, toRow, depth);
                }
            } else if (value instanceof DynamicObject && target instanceof BasedataProp) {
                to.set(name, referenced((BasedataProp) target, (DynamicObject) value, depth));
            } else if (value instanceof DynamicObject) {
                DynamicObject inline = new DynamicObject(((DynamicObject) value).getDynamicObjectType());
                copy((DynamicObject) value, inline, depth);
                to.set(name, inline);
            } else {
                to.set(name, copyValue(value));
            }
        }
    }

    private DynamicObject referenced(BasedataProp property, DynamicObject ref, int depth) {
        String entity = refEntity(property, ref);
        Long id = key(ref.getPkValue());
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject stored = depth > 0 ? stored(entity).get(id) : null;
        return stored != null ? loaded(stored, depth - 1) : reference(entity, id);
    }

    private static String refEntity(BasedataProp property, DynamicObject ref) {
        String entity = property.getBaseEntityId();
        return entity != null ? entity : ref.getDynamicObjectType().getName();
    }

    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof ILocaleString) {
            LocaleString text = value instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
            text.putAll((ILocaleString) value);
            return text;
        }
        return value;
    }

    /** Order of an order-by text such as "createtime desc, billno"; nulls first, then ascending. */
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> one = Comparator.comparing(o -> Paths.first(o, field),
                    Comparator.nullsFirst(Store::compareValues));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        return order;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return Comparator.nullsFirst(Store::compareValues).compare(key(a), key(b));
        }
        if (a instanceof Number && b instanceof Number) {
            return Types.decimal((Number) a).compareTo(Types.decimal((Number) b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

}
