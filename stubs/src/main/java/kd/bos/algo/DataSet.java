// Stand-in for the host platform: a table of rows (RowMeta plus values) with a query algebra.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Query helpers make one with new DataSet(RowMeta, List<Object[]>) (values: texts, numbers, dates, booleans, ids of
 * references). Like the platform's, a DataSet is read once: next() and every transformation use up its unread rows;
 * copy() gives a second reading, getRowMeta() and print() leave it as it is.
 */
public class DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("DataSet.next: no more rows");
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    /** Releases the rows: nothing is left to read. */
    public void close() {
        rows.clear();
        cursor = 0;
    }

    /** A DataSet of the unread rows; this one is not used up. */
    public DataSet copy() {
        List<Object[]> copies = new ArrayList<>();
        for (Object[] row : rows.subList(cursor, rows.size())) {
            copies.add(row.clone());
        }
        return new DataSet(rowMeta, copies);
    }

    /** Fields or expressions, each with an optional alias ("billno yem_no", "to_char(d,'yyyy') AS y"). */
    public DataSet select(String... fields) {
        List<Expr.Item> items = Expr.items(String.join(",", fields), rowMeta::indexOf, rowMeta.aliases(), null);
        return project(rowMeta, items, take());
    }

    /** The rows for which the expression is true. */
    public DataSet where(String expression) {
        Expr.Node condition = Expr.expression(expression, rowMeta::indexOf, rowMeta.aliases());
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : take()) {
            if (Expr.truth(condition.eval(row))) {
                kept.add(row);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    /** Sorted by "field [asc|desc]" items, nulls first when ascending. */
    public DataSet orderBy(String[] fields) {
        List<Expr.Item> items = Expr.orderItems(String.join(",", fields), rowMeta::indexOf, rowMeta.aliases());
        Comparator<Object[]> order = (a, b) -> 0;
        for (Expr.Item item : items) {
            Comparator<Object[]> one = (a, b) -> {
                Object x = item.node.eval(a);
                Object y = item.node.eval(b);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return Expr.compare(x, y);
            };
            order = order.thenComparing(item.descending ? one.reversed() : one);
        }
        List<Object[]> sorted = take();
        sorted.sort(order);
        return new DataSet(rowMeta, sorted);
    }

    /** The rows without repeats, in first-seen order. */
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : take()) {
            if (seen.add(key(row))) {
                kept.add(row);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    /** This DataSet's rows followed by the other's; both must have the same number of fields. */
    public DataSet union(DataSet other) {
        if (other.rowMeta.getFieldCount() != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("DataSet.union: " + Arrays.toString(rowMeta.aliases()) + " and "
                    + Arrays.toString(other.rowMeta.aliases()) + " differ in their fields");
        }
        List<Object[]> all = take();
        all.addAll(other.take());
        return new DataSet(rowMeta, all);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other);
    }

    /** Groups by the fields; the aggregates are added on the returned builder. */
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /**
     * SQL over this DataSet: "select items [from name] [where c] [group by ..] [having c] [order by ..]"; items may
     * use sum, count, max, min, avg and GROUP_CONCAT(x, 'sep'). Groups come out in first-seen order.
     */
    public DataSet executeSql(String sql) {
        Expr.Query query = Expr.query(sql, rowMeta::indexOf, rowMeta.aliases());
        List<Object[]> source = take();
        if (query.where != null) {
            source.removeIf(row -> !Expr.truth(query.where.eval(row)));
        }
        List<Object[]> out = new ArrayList<>();
        if (query.groupBy.isEmpty() && query.aggs.isEmpty()) {
            for (Object[] row : source) {
                out.add(evaluate(query.items, row));
            }
        } else {
            for (List<Object[]> group : groups(source, query.groupBy)) {
                for (Expr.Agg agg : query.aggs) {
                    agg.value = agg.compute(group);
                }
                Object[] first = group.isEmpty() ? new Object[rowMeta.getFieldCount()] : group.get(0);
                if (query.having == null || Expr.truth(query.having.eval(first))) {
                    out.add(evaluate(query.items, first));
                }
            }
        }
        DataSet result = new DataSet(meta(rowMeta, query.items), out);
        return query.orderBy == null ? result : result.orderBy(new String[] {query.orderBy});
    }

    /** Writes the unread rows to the log (standard error) without using them up. */
    public void print(boolean showTitle) {
        StringBuilder text = new StringBuilder();
        if (showTitle) {
            text.append(String.join("\t", rowMeta.aliases())).append('\n');
        }
        for (Object[] row : rows.subList(cursor, rows.size())) {
            for (int i = 0; i < row.length; i++) {
                text.append(i == 0 ? "" : "\t").append(row[i] == null ? "" : Expr.text(row[i]));
            }
            text.append('\n');
        }
        System.err.print(text);
    }

    /** The unread rows, which are then used up. */
    List<Object[]> take() {
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return rest;
    }

    static List<Object> key(Object[] row) {
        List<Object> key = new ArrayList<>();
        for (Object value : row) {
            key.add(Expr.key(value));
        }
        return key;
    }

    /** The rows grouped by the key expressions in first-seen order; without keys, all rows are one group. */
    static List<List<Object[]>> groups(List<Object[]> rows, List<? extends Expr.Node> keys) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            groups.put(new ArrayList<>(), rows);
        }
        for (Object[] row : keys.isEmpty() ? new ArrayList<Object[]>() : rows) {
            List<Object> key = new ArrayList<>();
            for (Expr.Node node : keys) {
                key.add(Expr.key(node.eval(row)));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return new ArrayList<>(groups.values());
    }

    static Object[] evaluate(List<Expr.Item> items, Object[] row) {
        Object[] out = new Object[items.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = items.get(i).node.eval(row);
        }
        return out;
    }

    /** The layout of select items: a plain field keeps its type. */
    static RowMeta meta(RowMeta source, List<Expr.Item> items) {
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            Expr.Item item = items.get(i);
            DataType type = item.node instanceof Expr.Col ? source.getFields()[((Expr.Col) item.node).index].getDataType()
                    : DataType.AnyType;
            fields[i] = new Field(item.alias, type);
        }
        return new RowMeta(fields);
    }

    static DataSet project(RowMeta source, List<Expr.Item> items, List<Object[]> rows) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            out.add(evaluate(items, row));
        }
        return new DataSet(meta(source, items), out);
    }
}
