// Stand-in for the host platform: the rows of a DataSet for printing (placeholder until the DataSet part lands).
package kd.bos.host;

import kd.bos.algo.DataSet;

import java.util.List;
import java.util.Map;

/** A DataSet's rows as maps of alias to value, read without using up the DataSet. */
public final class Rows {

    private Rows() {
    }

    public static List<Map<String, Object>> of(DataSet dataSet) {
        throw new UnsupportedOperationException("Rows.of");
    }
}
