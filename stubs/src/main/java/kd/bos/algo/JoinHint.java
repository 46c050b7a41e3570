// Stand-in for the host platform: options for a DataSet join.
package kd.bos.algo;

public class JoinHint {

    private boolean nullAsZero;

    public JoinHint() {
    }

    public void setNullAsZero(boolean nullAsZero) {
        this.nullAsZero = nullAsZero;
    }

    /** Internal (host): how the runner prints the hint. */
    @Override
    public String toString() {
        return "JoinHint(nullAsZero=" + nullAsZero + ")";
    }
}
