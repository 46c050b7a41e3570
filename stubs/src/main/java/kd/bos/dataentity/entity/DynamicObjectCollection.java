// Stand-in for the host platform: a list of data entity rows (entry rows, multi-select values, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType itemType;
    /** The entity owning these rows, or null. */
    Object parent;

    /** An empty collection with no row type. */
    public DynamicObjectCollection() {
    }

    /** An empty collection of rows of the given type, owned by the given entity (may be null). */
    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    /** The row type. */
    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public int getRowCount() {
        return size();
    }

    /** Appends and returns a new empty row of the collection's row type. */
    public DynamicObject addNew() {
        if (itemType == null) {
            throw new IllegalStateException("DynamicObjectCollection.addNew: the collection has no row type");
        }
        DynamicObject row = new DynamicObject(itemType);
        row.parent = parent;
        add(row);
        return row;
    }
}
