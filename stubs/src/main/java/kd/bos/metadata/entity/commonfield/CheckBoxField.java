// Stand-in for the host platform: a check-box field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.BooleanProp;

public class CheckBoxField extends Field<BooleanProp> {

    public CheckBoxField() {
    }
}
