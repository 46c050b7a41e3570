// Stand-in for the host platform: a decimal field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DecimalProp;

public class DecimalField extends Field<DecimalProp> {

    private int scale;

    public DecimalField() {
    }

    /** Number of decimal places shown. */
    public void setScale(int scale) {
        this.scale = scale;
    }
}
