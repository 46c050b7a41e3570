// Stand-in for the host platform: a text field edit control with its button-click listeners.
package kd.bos.form.field;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    /** Listeners of the field's button, kept apart from the listeners of the field itself. */
    private final java.util.List<ClickListener> buttonClickListeners = new java.util.ArrayList<>();

    public void addButtonClickListener(ClickListener listener) {
        buttonClickListeners.add(listener);
    }

    /** Internal (host): a click on the field reaches its click listeners, then the listeners of its button. */
    @Override
    public BeforeClickEvent fireClick() {
        return fireClick(buttonClickListeners, super.fireClick());
    }
}
