// Stand-in for the host platform: one column of a DataSet's RowMeta (alias and type).
package kd.bos.algo;

public class Field {

    private final String alias;
    private final DataType dataType;

    public Field(String alias, DataType dataType) {
        this.alias = alias;
        this.dataType = dataType;
    }

    public String getAlias() {
        return alias;
    }

    DataType getDataType() {
        return dataType;
    }
}
