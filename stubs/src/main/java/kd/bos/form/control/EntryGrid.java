// Stand-in for the host platform: the grid control of an entry, with its row, cell and hyperlink listeners.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.FormView;

/**
 * The grid of an entry. The rows the user selected are kept on the host view (the step selects them, and a row or
 * cell click selects its row); the focused row is the model's current row of the entry.
 */
public class EntryGrid extends AbstractGrid {

    public void addRowClickListener(RowClickEventListener listener) {
        listen(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        listen(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen(listener);
    }

    public void focusCell(int row, String fieldKey) {
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("row", row);
        cell.put("fieldKey", fieldKey);
        record("focusCell", cell);
    }

    public EntryGridState getEntryState() {
        return new EntryGridState(focusRow(), getSelectRows());
    }

    /** The selected rows; with none selected, the focused row (when the entry has one). */
    public int[] getSelectRows() {
        IFormView view = hostView();
        int[] rows = view instanceof FormView ? ((FormView) view).selectedRows(getKey()) : new int[0];
        if (rows.length == 0) {
            int focus = focusRow();
            return focus >= 0 ? new int[] {focus} : rows;
        }
        return rows;
    }

    /** Colours the rows (shown by the step as the state of each "entry[row]"). */
    public void setRowBackcolor(String color, int[] rows) {
        IFormView view = hostView();
        for (int row : rows) {
            if (view instanceof FormView) {
                ((FormView) view).record(getKey() + "[" + row + "]", "backColor", color);
            }
        }
    }

    /** Internal (host): a click on a row: the row becomes the selected and current one; row-click listeners get it. */
    public RowClickEvent fireRowClick(int row) {
        focus(row);
        RowClickEvent event = new RowClickEvent(this, row);
        for (RowClickEventListener listener : listeners(RowClickEventListener.class)) {
            listener.entryRowClick(event);
        }
        return event;
    }

    /** Internal (host): a double click on a row (selecting it first). */
    public RowClickEvent fireRowDoubleClick(int row) {
        focus(row);
        RowClickEvent event = new RowClickEvent(this, row);
        for (RowClickEventListener listener : listeners(RowClickEventListener.class)) {
            listener.entryRowDoubleClick(event);
        }
        return event;
    }

    /** Internal (host): a click, or a double click, on a cell (selecting its row first). */
    public CellClickEvent fireCellClick(int row, String fieldKey, boolean doubleClick) {
        focus(row);
        CellClickEvent event = new CellClickEvent(this, fieldKey);
        for (CellClickListener listener : listeners(CellClickListener.class)) {
            if (doubleClick) {
                listener.cellDoubleClick(event);
            } else {
                listener.cellClick(event);
            }
        }
        return event;
    }

    /** Internal (host): a click on the hyperlink of a cell. */
    public HyperLinkClickEvent fireHyperLinkClick(String fieldName, int row) {
        focus(row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener listener : listeners(HyperLinkClickListener.class)) {
            listener.hyperLinkClick(event);
        }
        return event;
    }

    private void focus(int row) {
        IFormView view = hostView();
        if (view instanceof FormView) {
            ((FormView) view).select(getKey(), new int[] {row});
            view.getModel().setEntryCurrentRowIndex(getKey(), row);
        }
    }

    private int focusRow() {
        IFormView view = hostView();
        return view instanceof FormView ? view.getModel().getEntryCurrentRowIndex(getKey()) : -1;
    }

    /** The state of an entry grid on the client: the focused row and the selected rows. */
    public static class EntryGridState {

        private final int focusRow;
        private final int[] selectedRows;

        public EntryGridState(int focusRow, int[] selectedRows) {
            this.focusRow = focusRow;
            this.selectedRows = selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
