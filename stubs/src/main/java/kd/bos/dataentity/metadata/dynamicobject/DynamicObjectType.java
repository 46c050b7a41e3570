// Stand-in for the host platform: a dynamic entity type (name, ordered properties, primary key "id").
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private static final String PRIMARY_KEY = "id";

    private final String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String dbRouteKey;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** Key of the database route the entities of this type are stored in. */
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property with the given name (ignoring case), or null. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** The simple property named "id", or null when the type has none. */
    @Override
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty property = properties.get(PRIMARY_KEY);
        return property instanceof ISimpleProperty ? (ISimpleProperty) property : null;
    }

    /**
     * Adds a property at run time. A property with the same name (ignoring case) is replaced in place. An entry
     * property makes its row type a child of this type.
     */
    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        if (property instanceof EntryProp) {
            DynamicObjectType itemType = ((EntryProp) property).getItemType();
            if (itemType != null) {
                itemType.parent = this;
            }
        }
        for (int i = 0; i < properties.size(); i++) {
            if (property.getName() != null && property.getName().equalsIgnoreCase(properties.get(i).getName())) {
                properties.set(i, property);
                return;
            }
        }
        properties.add(property);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        registerProperty(property);
    }

    public void registerComplexProperty(DynamicComplexProperty property) {
        registerProperty(property);
    }

    /**
     * A copy with its own property list; the row types of entry properties are copied too, so
     * properties registered on the copy or its entries leave this type unchanged. Referenced
     * (complex) types are shared.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty property : properties) {
            DynamicProperty propertyCopy = (DynamicProperty) property.clone();
            if (propertyCopy instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) propertyCopy;
                if (entryProp.getItemType() != null) {
                    entryProp.setItemType((DynamicObjectType) entryProp.getItemType().clone());
                }
            }
            copy.registerProperty(propertyCopy);
        }
        return copy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
