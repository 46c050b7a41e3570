// Stand-in for the host platform: a property holding a single plain value (text, number, date, ...).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    public DynamicSimpleProperty() {
    }

    @Override
    public void resetValue(DynamicObject dataEntity) {
        dataEntity.set(getName(), null);
    }
}
