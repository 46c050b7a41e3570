// Stand-in for the host platform: a basic-data field edit control with its F7 selection listeners.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Controls;
import kd.bos.list.ListShowParameter;

/**
 * A base data field. Opening its selection list (F7) first gives each F7 listener the list's show parameter, in
 * which they set the list's filters; the list then shows the base data those filters let through.
 */
public class BasedataEdit extends FieldEdit {

    private String entryKey;

    public BasedataEdit() {
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listen(listener);
    }

    /** Opens the field's selection list, as a click on its button does (on the entry's current row). */
    public void click() {
        IFormView view = hostView();
        String entry = entryKey != null ? entryKey : Controls.entryOf(view, getKey());
        int row = entry == null ? -1 : view.getModel().getEntryCurrentRowIndex(entry);
        BeforeF7SelectEvent event = fireBeforeF7Select(row);
        view.showForm(event.getFormShowParameter());
    }

    /**
     * Internal (host): the selection list is about to open for a row (-1 for a header field). Builds its show
     * parameter (the base entity's lookup list, multi-select for a multi-select field) and gives it to each F7
     * listener; returns the event with the filters they set.
     */
    public BeforeF7SelectEvent fireBeforeF7Select(int row) {
        IDataEntityProperty property = hostProperty();
        ListShowParameter show = new ListShowParameter();
        show.setFormId("bos_listf7");
        show.setBillFormId(Controls.baseEntity(property));
        show.setLookUp(true);
        show.setMultiSelect(this instanceof MulBasedataEdit);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, row, show);
        for (BeforeF7SelectListener listener : listeners(BeforeF7SelectListener.class)) {
            listener.beforeF7Select(event);
        }
        return event;
    }
}
