// Stand-in for the host platform: a field referring to several base data entities; its value is a collection of rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private String baseEntityId;
    private DynamicObjectType itemType;
    private boolean mustInput;

    public MulBasedataProp() {
    }

    /** Key of the referenced base data entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Type of one row of the value (holding the reference and its id). */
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

    /** Whether the field must be filled in. */
    public boolean isMustInput() {
        return mustInput;
    }
}
