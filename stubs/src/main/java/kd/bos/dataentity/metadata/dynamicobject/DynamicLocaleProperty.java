// Stand-in for the host platform: the property holding an entity's per-language rows (one row per language).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicLocaleProperty extends DynamicProperty {

    private DynamicObjectType itemType;

    /** The type of one language row. */
    public IDataEntityType getItemType() {
        return itemType;
    }
}
