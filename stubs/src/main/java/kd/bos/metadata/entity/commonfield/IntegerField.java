// Stand-in for the host platform: an integer field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.IntegerProp;

public class IntegerField extends Field<IntegerProp> {

    public IntegerField() {
    }
}
