// Stand-in for the host platform: flat-row queries and existence checks on stored data.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.host.Queries;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.get().find(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Queries.exists(entityName, filters);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /**
     * Flat rows of the selected fields, named by their alias or dotted path; one row per entry row when an
     * entry field is selected.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        Queries query = Queries.run(entityName, selectFields, filters, orderBy);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String column : query.columns) {
            DynamicSimpleProperty property = new DynamicSimpleProperty();
            property.setName(column);
            type.registerSimpleProperty(property);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : query.rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.set(query.columns.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }
}
