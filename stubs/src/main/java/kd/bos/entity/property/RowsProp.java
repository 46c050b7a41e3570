// Stand-in for the host platform: what entries and multi-select fields share, a row type and no column of their own.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

abstract class RowsProp extends DynamicProperty {

    private DynamicObjectType itemType;

    /** The type of one row of the value. */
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
}
