// Stand-in for the host platform: a basic-data field edit control with its F7 selection listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private String entryKey;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit() {
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void click() {
        throw new UnsupportedOperationException("BasedataEdit.click");
    }
}
