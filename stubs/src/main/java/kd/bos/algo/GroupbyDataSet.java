// Stand-in for the host platform: a grouping of a DataSet being described, turned into a DataSet by finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** One row per distinct value of the group fields (first-seen order): the group fields, then each aggregate. */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<Expr.Agg> aggs = new ArrayList<>();
    private final List<Field> aggFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias, null, DataType.AnyType);
    }

    public GroupbyDataSet count(String alias) {
        return add("count", null, alias, null, DataType.IntegerType);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add("max", field, alias, null, DataType.AnyType);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add("min", field, alias, null, DataType.AnyType);
    }

    /** A custom aggregate (newAggValue, addValue for each row's value of the field, getResult) named alias. */
    public GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias) {
        return add(function.getName(), field, alias, function, function.getDataType());
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<Expr.Col> keys = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        for (String name : groupFields) {
            keys.add(new Expr.Col(index(meta, name)));
            fields.add(meta.getFields()[index(meta, name)]);
        }
        fields.addAll(aggFields);
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : DataSet.groups(source.take(), keys)) {
            if (group.isEmpty()) {
                continue;
            }
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < keys.size(); i++) {
                row[i] = keys.get(i).eval(group.get(0));
            }
            for (int i = 0; i < aggs.size(); i++) {
                row[keys.size() + i] = aggs.get(i).compute(group);
            }
            out.add(row);
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    private GroupbyDataSet add(String name, String field, String alias, CustomAggFunction<?> function, DataType type) {
        Expr.Node arg = field == null ? null : new Expr.Col(index(source.getRowMeta(), field));
        aggs.add(new Expr.Agg(name, arg, ",", false, function));
        aggFields.add(new Field(alias, type));
        return this;
    }

    private static int index(RowMeta meta, String name) {
        int index = meta.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("DataSet.groupBy: no field " + name + " in " + String.join(", ", meta.aliases()));
        }
        return index;
    }
}
