// Stand-in for the host platform: a multi-language text field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.MuliLangTextProp;

public class MuliLangTextField extends Field<MuliLangTextProp> {

    public MuliLangTextField() {
    }
}
