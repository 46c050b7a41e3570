// Stand-in for the host platform: base class of the edit controls bound to a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        throw new UnsupportedOperationException("FieldEdit.setMustInput");
    }
}
