// Stand-in for the host platform: a plain field of a business object (base of the text, number, date, ... field properties).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    private boolean mustInput;

    public FieldProp() {
    }

    /** Whether the field must be filled in (set, or script "mustInput"). */
    public boolean isMustInput() {
        return mustInput || kd.bos.host.Fields.mustInput(getParent(), getName());
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
