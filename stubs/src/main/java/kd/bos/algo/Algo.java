// Stand-in for the host platform: entry point that builds DataSets from inputs, keyed by a caller name.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.CollectionInput;

public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    /** The rows of the inputs one after the other, laid out as the first input's RowMeta. */
    public DataSet createDataSet(Input... inputs) {
        RowMeta rowMeta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            CollectionInput collection = (CollectionInput) input;
            rowMeta = rowMeta == null ? collection.getRowMeta() : rowMeta;
            if (collection.getRowMeta().getFieldCount() != rowMeta.getFieldCount()) {
                throw new IllegalArgumentException("Algo.createDataSet(" + algoKey + "): inputs have different fields");
            }
            rows.addAll(collection.getRows());
        }
        if (rowMeta == null) {
            throw new IllegalArgumentException("Algo.createDataSet(" + algoKey + "): no input");
        }
        return new DataSet(rowMeta, rows);
    }
}
