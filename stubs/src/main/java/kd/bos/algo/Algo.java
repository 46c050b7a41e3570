// Stand-in for the host platform: entry point that builds DataSets from inputs, keyed by a caller name.
package kd.bos.algo;

public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSet createDataSet(Input... inputs) {
        throw new UnsupportedOperationException("Algo.createDataSet");
    }
}
