// Stand-in for the host platform: an entry (detail grid) of an entity; its value is a collection of rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends RowsProp {

    public EntryProp() {
    }

    /** The row type (same as getItemType). */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
