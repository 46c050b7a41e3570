// Stand-in for the host platform: deleting stored data entities that match filters.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes every stored object of the entity that meets all filters, without the delete operation; the count. */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject object : Store.get().load(entityName, filters, null)) {
            if (Store.get().delete(entityName, object.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
