// Stand-in for the host platform: names for the compare-operator strings of a query filter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_than = ">";

    private QCP() {
    }
}
