// Stand-in for the host platform: a table of rows (RowMeta plus values) with a query algebra.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        throw new UnsupportedOperationException("DataSet.hasNext");
    }

    public Row next() {
        throw new UnsupportedOperationException("DataSet.next");
    }

    public DataSet copy() {
        throw new UnsupportedOperationException("DataSet.copy");
    }

    public DataSet distinct() {
        throw new UnsupportedOperationException("DataSet.distinct");
    }

    public DataSet executeSql(String sql) {
        throw new UnsupportedOperationException("DataSet.executeSql");
    }

    public DataSet select(String... fields) {
        throw new UnsupportedOperationException("DataSet.select");
    }

    public DataSet where(String expression) {
        throw new UnsupportedOperationException("DataSet.where");
    }

    public DataSet orderBy(String[] fields) {
        throw new UnsupportedOperationException("DataSet.orderBy");
    }

    public JoinDataSet join(DataSet other) {
        throw new UnsupportedOperationException("DataSet.join");
    }

    public JoinDataSet leftJoin(DataSet other) {
        throw new UnsupportedOperationException("DataSet.leftJoin");
    }

    public void print(boolean keep) {
        throw new UnsupportedOperationException("DataSet.print");
    }
}
