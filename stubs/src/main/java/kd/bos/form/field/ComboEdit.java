// Stand-in for the host platform: a drop-down field edit control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboEdit extends FieldEdit {

    public IDataEntityProperty getProperty() {
        return hostProperty();
    }

    /** Sends the drop-down items to the client (null clears them). */
    public void setComboItems(List<ComboItem> comboItems) {
        List<Object> shown = null;
        if (comboItems != null) {
            shown = new ArrayList<>();
            for (ComboItem item : comboItems) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("value", item.getValue());
                json.put("caption", item.hostCaption());
                shown.add(json);
            }
        }
        record("comboItems", shown);
    }
}
