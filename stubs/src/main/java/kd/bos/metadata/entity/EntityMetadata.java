// Stand-in for the host platform: the designer metadata of an entity (its fields and other elements).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata() {
    }

    /** The elements, in order; the list is live. */
    public List<EntityItem<?>> getItems() {
        return items;
    }
}
