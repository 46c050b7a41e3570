// Stand-in for the host platform: base class of every control on a form, holding its key, its view and its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.FormView;

/**
 * A control of an open form. Listeners added to it are registered on its host view under the control's key (on the
 * control itself while it has no host view), and what it shows the user is recorded on the host view, so the form
 * and list steps fire the one and print the other.
 */
public class Control {

    private String key;
    private IFormView view;
    private final List<Object> ownListeners = new ArrayList<>();

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
        if (view instanceof FormView && key != null) {
            for (Object listener : ownListeners) {
                ((FormView) view).listen(key, listener);
            }
            ownListeners.clear();
        }
    }

    /** Internal (host): the view the control belongs to, or null. */
    public IFormView hostView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        listen(listener);
    }

    /**
     * Internal (host): a click on the control. Each click listener gets beforeClick, then click unless it cancelled;
     * returns the last before-click event.
     */
    public BeforeClickEvent fireClick() {
        return fireClick(listeners(ClickListener.class), new BeforeClickEvent(this));
    }

    /** Internal (host): each of these click listeners gets beforeClick, then click unless it cancelled. */
    protected BeforeClickEvent fireClick(Iterable<ClickListener> listeners, BeforeClickEvent before) {
        for (ClickListener listener : listeners) {
            before = new BeforeClickEvent(this);
            listener.beforeClick(before);
            if (!before.isCancel()) {
                listener.click(new EventObject(this));
            }
        }
        return before;
    }

    /** Registers a listener of this control (on the host view under the key, or here while there is none). */
    protected void listen(Object listener) {
        if (view instanceof FormView && key != null) {
            ((FormView) view).listen(key, listener);
        } else {
            ownListeners.add(listener);
        }
    }

    /** The listeners of this control of a kind, in the order they were added. */
    protected <L> List<L> listeners(Class<L> kind) {
        List<Object> all = new ArrayList<>(ownListeners);
        if (view instanceof FormView && key != null) {
            all.addAll(((FormView) view).listeners(key));
        }
        List<L> found = new ArrayList<>();
        for (Object listener : all) {
            if (kind.isInstance(listener)) {
                found.add(kind.cast(listener));
            }
        }
        return found;
    }

    /** Records what the control shows the user on its host view (printed by the step); nothing without one. */
    protected void record(String what, Object value) {
        if (view instanceof FormView) {
            ((FormView) view).record(key, what, value);
        }
    }
}
