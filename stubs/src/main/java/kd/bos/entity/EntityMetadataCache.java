// Stand-in for the host platform: look-up of the entity type of a business object by its key.
package kd.bos.entity;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        throw new UnsupportedOperationException("EntityMetadataCache.getDataEntityType");
    }
}
