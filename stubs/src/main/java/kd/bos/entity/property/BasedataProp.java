// Stand-in for the host platform: a field referring to one base data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {

    private String baseEntityId;

    public BasedataProp() {
    }

    /** Key of the referenced base data entity, e.g. "bd_material". */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Whether the field must be filled in (script "mustInput"). */
    public boolean isMustInput() {
        return kd.bos.host.Fields.mustInput(getParent(), getName());
    }
}
