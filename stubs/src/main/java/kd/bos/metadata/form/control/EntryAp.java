// Stand-in for the host platform: the designer layout of an entry grid (its columns).
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;

public class EntryAp {

    private String key;
    private boolean showSeq;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public EntryAp() {
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Whether a row-number column is shown. */
    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    /** The columns, in order; the list is live. */
    public List<EntryFieldAp> getItems() {
        return items;
    }

    /** The control description sent to the client. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("type", "entrygrid");
        control.put("showSeq", showSeq);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntryFieldAp item : items) {
            columns.add(item.hostDescribe());
        }
        control.put("columns", columns);
        return control;
    }

    /** The run-time grid control built from this layout: a container of one field edit per column. */
    public Control buildRuntimeControl() {
        Container grid = new Container();
        grid.setKey(key);
        for (EntryFieldAp item : items) {
            FieldEdit edit = item.hostField() instanceof BasedataField ? new BasedataEdit() : new FieldEdit();
            edit.setKey(item.getId());
            grid.getItems().add(edit);
        }
        return grid;
    }
}
