// Stand-in for the host platform: a source of rows that Algo turns into a DataSet.
package kd.bos.algo;

public interface Input {
}
