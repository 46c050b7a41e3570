// Stand-in for the host platform: base class of the edit controls bound to a field.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.host.Controls;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        record("mustInput", mustInput);
    }

    /** Internal (host): the field's property in the view's entity (header or entry), or null when unknown. */
    public IDataEntityProperty hostProperty() {
        return Controls.property(hostView(), getKey());
    }
}
