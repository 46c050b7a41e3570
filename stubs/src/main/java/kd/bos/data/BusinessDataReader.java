// Stand-in for the host platform: fills referenced (base data) objects of loaded data entities.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Store;

public class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** Puts loaded copies of the stored objects in place of the references the data entities hold. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object dataEntity : dataEntities) {
            if (dataEntity instanceof DynamicObject) {
                Store.get().fillReferences((DynamicObject) dataEntity);
            }
        }
    }
}
