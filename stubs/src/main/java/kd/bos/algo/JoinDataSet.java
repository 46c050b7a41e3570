// Stand-in for the host platform: a join of two DataSets being described, turned into a DataSet by finish().
package kd.bos.algo;

public class JoinDataSet {

    public JoinDataSet on(String leftField, String rightField) {
        throw new UnsupportedOperationException("JoinDataSet.on");
    }

    public JoinDataSet select(String[] fields) {
        throw new UnsupportedOperationException("JoinDataSet.select");
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        throw new UnsupportedOperationException("JoinDataSet.select");
    }

    public DataSet finish() {
        throw new UnsupportedOperationException("JoinDataSet.finish");
    }
}
