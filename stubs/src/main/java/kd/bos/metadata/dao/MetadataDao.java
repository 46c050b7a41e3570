// Stand-in for the host platform: access to stored designer metadata.
package kd.bos.metadata.dao;

public final class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of the object with this number (key). */
    public static String getIdByNumber(String number, MetaCategory category) {
        throw new UnsupportedOperationException("MetadataDao.getIdByNumber");
    }

    /** The run-time metadata with this id (an EntityMetadata for MetaCategory.Entity). */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("MetadataDao.readRuntimeMeta");
    }
}
