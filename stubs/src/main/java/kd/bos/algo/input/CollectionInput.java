// Stand-in for the host platform: an Input that serves rows held in a collection.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    /** Internal: read by Algo.createDataSet. */
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** Internal: read by Algo.createDataSet. */
    public List<Object[]> getRows() {
        return rows;
    }
}
