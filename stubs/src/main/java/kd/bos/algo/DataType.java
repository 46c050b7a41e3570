// Stand-in for the host platform: the value type of a DataSet column or an aggregate result.
package kd.bos.algo;

public class DataType {

    public static final DataType AnyType = new DataType("any");
    public static final DataType IntegerType = new DataType("integer");
    public static final DataType StringType = new DataType("string");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }
}
