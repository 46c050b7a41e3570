// Stand-in for the host platform: the object store (ids, new entities, inserts, DataSet queries).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        throw new UnsupportedOperationException("ORM.genLongId");
    }

    public long genLongId(DynamicObjectType type) {
        throw new UnsupportedOperationException("ORM.genLongId");
    }

    public Object insert(DynamicObject dataEntity) {
        throw new UnsupportedOperationException("ORM.insert");
    }

    public DynamicObject newDynamicObject(String entityName) {
        throw new UnsupportedOperationException("ORM.newDynamicObject");
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("ORM.queryDataSet");
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        throw new UnsupportedOperationException("ORM.toPlainDynamicObjectCollection");
    }
}
