// Stand-in for the host platform: a property holding a single plain value.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISimpleProperty extends IDataEntityProperty {

    /** Clears this property's value in the given entity. */
    void resetValue(DynamicObject dataEntity);
}
