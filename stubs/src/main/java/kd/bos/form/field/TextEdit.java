// Stand-in for the host platform: a text field edit control with its button-click listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    private final List<ClickListener> buttonClickListeners = new ArrayList<>();

    public void addButtonClickListener(ClickListener listener) {
        buttonClickListeners.add(listener);
    }
}
