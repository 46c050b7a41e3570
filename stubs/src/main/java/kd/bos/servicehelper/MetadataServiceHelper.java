// Stand-in for the host platform: service look-up of the entity type of a business object by its key.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    /** The entity's type as the run's store knows it. */
    public static MainEntityType getDataEntityType(String entityName) {
        return Store.get().type(entityName);
    }
}
