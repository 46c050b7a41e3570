// Stand-in for the host platform: loading and creating stored business data entities.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Loads from the run's store: loaded copies with their references filled, whole (the select list is not applied).
 * Filters must all hold; a load by primary key gives null when nothing is stored under it.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(Object[] pkArray, MainEntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject object = Store.get().find(type.getName(), pk);
            if (object != null) {
                found.add(object);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return Store.get().load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /**
     * This stub keeps no cache: every call loads afresh from the run's store, so later saves show
     * up at once, unlike the platform's cached loads, which can give back earlier copies.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject object : Store.get().load(entityName, filters, null)) {
            byPk.put(object.getPkValue(), object);
        }
        return byPk;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get().find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get().find(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(entityName, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.get().find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return first(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return first(entityName, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return Store.get().newObject(entityName);
    }

    /** The first match in id order, or null. */
    private static DynamicObject first(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Store.get().load(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }
}
