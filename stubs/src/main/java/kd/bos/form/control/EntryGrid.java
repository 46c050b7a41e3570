// Stand-in for the host platform: the grid control of an entry, with its row, cell and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public void focusCell(int row, String fieldKey) {
        throw new UnsupportedOperationException("EntryGrid.focusCell");
    }

    public EntryGridState getEntryState() {
        throw new UnsupportedOperationException("EntryGrid.getEntryState");
    }

    public int[] getSelectRows() {
        throw new UnsupportedOperationException("EntryGrid.getSelectRows");
    }

    public void setRowBackcolor(String color, int[] rows) {
        throw new UnsupportedOperationException("EntryGrid.setRowBackcolor");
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
