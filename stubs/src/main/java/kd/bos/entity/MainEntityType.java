// Stand-in for the host platform: the main entity type of a business object, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private boolean dbIgnore;

    public MainEntityType(String name) {
        super(name);
    }

    /** A copy whose entries can get new properties without changing this type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** This type and all its entries and sub-entries, keyed by name, header first. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    private static void collectEntities(EntityType entity, Map<String, EntityType> entities) {
        entities.put(entity.getName(), entity);
        for (IDataEntityProperty property : entity.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                if (itemType instanceof EntityType) {
                    collectEntities((EntityType) itemType, entities);
                }
            }
        }
    }

    /**
     * A property of the header or of any entry, by name (the header first, then the entries in
     * order), or by "entry.property"; null when none.
     */
    public IDataEntityProperty findProperty(String name) {
        Map<String, EntityType> entities = getAllEntities();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            EntityType entity = entities.get(name.substring(0, dot));
            if (entity != null) {
                return entity.getProperties().get(name.substring(dot + 1));
            }
        }
        for (EntityType entity : entities.values()) {
            IDataEntityProperty property = entity.getProperties().get(name);
            if (property != null) {
                return property;
            }
        }
        return null;
    }

    /** Whether the type is kept out of the database (e.g. a form built at run time). */
    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }
}
