// Stand-in for the host platform: service look-up of the entity type of a business object by its key.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        throw new UnsupportedOperationException("MetadataServiceHelper.getDataEntityType");
    }
}
