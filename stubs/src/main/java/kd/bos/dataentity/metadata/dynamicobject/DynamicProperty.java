// Stand-in for the host platform: a property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Cloneable {

    private String name;
    private IDataEntityType parent;

    public DynamicProperty() {
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The column the field is kept in: "f" and its name (entries and multi-select fields have none). */
    @Override
    public String getAlias() {
        return "f" + name;
    }

    @Override
    public LocaleString getDisplayName() {
        return kd.bos.host.Captions.of(parent, name);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** Set when the property is registered with an entity type. */
    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** A shallow copy; the copy keeps the owner until it is registered with another type. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
