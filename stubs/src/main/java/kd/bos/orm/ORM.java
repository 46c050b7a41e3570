// Stand-in for the host platform: the object store (ids, new entities, inserts, DataSet queries).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Queries;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** A new id from the run's store. */
    public long genLongId(String entityName) {
        return Store.get().newId();
    }

    public long genLongId(DynamicObjectType type) {
        return Store.get().newId();
    }

    /** Stores the object; its primary key. */
    public Object insert(DynamicObject dataEntity) {
        Store.get().save(dataEntity);
        return dataEntity.getPkValue();
    }

    public DynamicObject newDynamicObject(String entityName) {
        // "entity.entry[.subentry]" is a new row of that entry, when the entity has it.
        String[] path = entityName.split("\\.");
        DynamicObjectType type = Store.get().type(path[0]);
        for (int i = 1; i < path.length && type != null; i++) {
            Object entry = type.getProperties().containsKey(path[i]) ? type.getProperty(path[i]) : null;
            type = entry instanceof kd.bos.entity.property.EntryProp ? ((kd.bos.entity.property.EntryProp) entry).getItemType() : null;
        }
        return path.length == 1 || type == null ? Store.get().newObject(entityName) : new DynamicObject(type);
    }

    /** The query's flat rows (as QueryServiceHelper.query gives them) as a DataSet, columns named by alias or path. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        Queries query = Queries.run(entityName, selectFields, filters, null);
        Field[] fields = new Field[query.columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(query.columns.get(i), DataType.AnyType);
        }
        return new DataSet(new RowMeta(fields), query.rows);
    }

    /** The DataSet's unread rows (then used up) as plain objects, property j being field j (named by its alias). */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return kd.bos.host.Rows.plain(dataSet);
    }
}
