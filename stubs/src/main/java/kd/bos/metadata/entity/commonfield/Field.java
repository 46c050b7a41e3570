// Stand-in for the host platform: a field in an entity's designer metadata; T is the run-time property it yields.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {

    public Field() {
    }
}
