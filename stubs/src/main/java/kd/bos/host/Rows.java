// Stand-in for the host platform: the rows of a DataSet for printing (not used up) and as plain data entities.
package kd.bos.host;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A DataSet's rows as maps of alias to value, or as plain DynamicObjects whose properties follow the RowMeta. */
public final class Rows {

    private Rows() {
    }

    /** The unread rows, read from a copy so that the DataSet is not used up. */
    public static List<Map<String, Object>> of(DataSet dataSet) {
        DataSet copy = dataSet.copy();
        Field[] fields = dataSet.getRowMeta().getFields();
        List<Map<String, Object>> rows = new ArrayList<>();
        while (copy.hasNext()) {
            Row row = copy.next();
            Map<String, Object> map = new LinkedHashMap<>();
            for (Field field : fields) {
                map.put(field.getAlias(), row.get(field.getAlias()));
            }
            rows.add(map);
        }
        return rows;
    }

    /**
     * The unread rows (then used up) as plain objects: property j is field j of the RowMeta, named by its alias,
     * so get(j) and get(alias) both read it. Used by ORM.toPlainDynamicObjectCollection.
     */
    public static DynamicObjectCollection plain(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Field field : fields) {
            DynamicSimpleProperty property = new DynamicSimpleProperty();
            property.setName(field.getAlias());
            type.registerSimpleProperty(property);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject object = new DynamicObject(type);
            for (Field field : fields) {
                object.set(field.getAlias(), row.get(field.getAlias()));
            }
            rows.add(object);
        }
        return rows;
    }
}
