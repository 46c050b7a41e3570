// Stand-in for the host platform: a text field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class TextField extends Field<TextProp> {

    public TextField() {
    }
}
