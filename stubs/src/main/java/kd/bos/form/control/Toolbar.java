// Stand-in for the host platform: a toolbar control with its item-click listeners.
package kd.bos.form.control;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.FormView;

/** A toolbar; the host also gives one for a bar item's key, so listeners can be registered on either. */
public class Toolbar extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        listen(listener);
    }

    /**
     * Internal (host): a click on an item of this bar. The item-click listeners of the bar and of the item each get
     * beforeItemClick; when none cancelled, each gets itemClick. A bill's main toolbar ("tbmain") reaches its bill
     * plug-ins without their registering. Returns the item-click event, or the before event
     * that was cancelled.
     */
    public EventObject fireItemClick(String itemKey) {
        Set<ItemClickListener> listeners = new LinkedHashSet<>(listeners(ItemClickListener.class));
        if (hostView() instanceof FormView && !itemKey.equals(getKey())) {
            for (Object listener : ((FormView) hostView()).listeners(itemKey)) {
                if (listener instanceof ItemClickListener) {
                    listeners.add((ItemClickListener) listener);
                }
            }
            for (Object plugin : "tbmain".equals(getKey()) ? ((FormView) hostView()).plugins() : new java.util.ArrayList<>()) {
                if (plugin instanceof kd.bos.bill.AbstractBillPlugIn) {
                    listeners.add((ItemClickListener) plugin);
                }
            }
        }
        return fireItemClick(this, itemKey, listeners);
    }

    /**
     * Internal (host): an item click from a bar (of a form or a list) on these listeners: each gets beforeItemClick;
     * unless one cancelled, each gets itemClick. Returns the item-click event, or the before event that was cancelled.
     */
    public static EventObject fireItemClick(Control source, String itemKey, Set<ItemClickListener> listeners) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
            if (before.isCancel()) {
                return before;
            }
        }
        ItemClickEvent event = new ItemClickEvent(source, itemKey);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(event);
        }
        return event;
    }
}
