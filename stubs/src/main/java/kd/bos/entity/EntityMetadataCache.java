// Stand-in for the host platform: look-up of the entity type of a business object by its key.
package kd.bos.entity;

import kd.bos.host.Store;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** The entity's type as the run's store knows it (inferred from the data, empty for an unknown entity). */
    public static MainEntityType getDataEntityType(String entityName) {
        return Store.get().type(entityName);
    }
}
