// Stand-in for the host platform: a drop-down field edit control.
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboEdit extends FieldEdit {

    public IDataEntityProperty getProperty() {
        throw new UnsupportedOperationException("ComboEdit.getProperty");
    }

    public void setComboItems(List<ComboItem> comboItems) {
        throw new UnsupportedOperationException("ComboEdit.setComboItems");
    }
}
