// Stand-in for the host platform: access to stored designer metadata.
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;

/** The metadata of an entity is read from its type: its id is its number. */
public final class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of the object with this number (key). */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /**
     * The run-time metadata with this id (an EntityMetadata for MetaCategory.Entity): a field per header field, and
     * a date-range field named X for each pair X_startdate and X_enddate.
     */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        EntityMetadata meta = new EntityMetadata();
        DynamicObjectType type = Store.get().type(id);
        for (IDataEntityProperty property : type.getProperties()) {
            String key = property.getName();
            EntityItem<?> item;
            if (key.endsWith("_startdate") && type.getProperty(key.replaceAll("_startdate$", "_enddate")) != null) {
                String range = key.substring(0, key.length() - "_startdate".length());
                DateRangeField field = new DateRangeField();
                field.hostRange(key, range + "_enddate");
                item = field;
                key = range;
            } else {
                item = new Field<Object>();
            }
            item.setKey(key);
            item.setId(key);
            meta.getItems().add(item);
        }
        return meta;
    }
}
