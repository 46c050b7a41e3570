// Stand-in for the host platform: one row of a DataSet, its values in RowMeta column order.
package kd.bos.algo;

public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String alias) {
        int index = rowMeta.indexOf(alias);
        if (index < 0) {
            throw new IllegalArgumentException("Row has no field " + alias);
        }
        return values[index];
    }

    public Long getLong(String alias) {
        Object value = get(alias);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }
}
