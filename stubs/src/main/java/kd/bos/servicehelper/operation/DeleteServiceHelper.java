// Stand-in for the host platform: deleting stored data entities that match filters.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("DeleteServiceHelper.delete");
    }
}
