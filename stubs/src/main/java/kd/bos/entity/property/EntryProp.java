// Stand-in for the host platform: an entry (detail grid) of an entity; its value is a collection of rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private DynamicObjectType itemType;

    public EntryProp() {
    }

    /** The row type. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** Rows are kept in a table of their own, not in a column. */
    @Override
    public String getAlias() {
        return "";
    }

    /** The row type (same as getItemType). */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
