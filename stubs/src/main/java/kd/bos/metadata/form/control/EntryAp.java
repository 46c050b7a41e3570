// Stand-in for the host platform: the designer layout of an entry grid (its columns).
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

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
        throw new UnsupportedOperationException("EntryAp.createControl");
    }

    /** The run-time grid control built from this layout. */
    public Control buildRuntimeControl() {
        throw new UnsupportedOperationException("EntryAp.buildRuntimeControl");
    }
}
