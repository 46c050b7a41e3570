// Stand-in for the host platform: flat-row queries on the run's store (select paths, filters, order by).
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A query as QueryServiceHelper and ORM.queryDataSet run it: "path", "path alias" or "path as alias" fields
 * separated by commas; one row per stored object, or per entry row when a selected path passes through an
 * entry (header values repeated); filters met on that row; sorted by "field [asc|desc], ...".
 */
public final class Queries {

    /** Column names: the alias, else the path as written. */
    public final List<String> columns = new ArrayList<>();
    /** Row values in column order: references by id, multi-language texts in the current language. */
    public final List<Object[]> rows = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();

    private Queries() {
    }

    public static Queries run(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Queries query = new Queries();
        for (String field : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            if (words.length > 3 || words.length == 3 && !"as".equalsIgnoreCase(words[1])) {
                throw new IllegalArgumentException("cannot read select field \"" + field.trim() + "\"");
            }
            query.paths.add(words[0]);
            query.columns.add(words[words.length - 1]);
        }
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : Store.get().all(entity)) {
            for (DynamicObject row : Paths.joinRows(object, query.paths)) {
                if (QFilter.testAll(row, filters)) {
                    found.add(row);
                }
            }
        }
        found.sort(query.order(orderBy));
        for (DynamicObject row : found) {
            Object[] values = new Object[query.paths.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = plain(Paths.first(row, query.paths.get(i)));
            }
            query.rows.add(values);
        }
        return query;
    }

    /** Whether a stored object of the entity meets the filters. */
    public static boolean exists(String entity, QFilter[] filters) {
        for (DynamicObject object : Store.get().all(entity)) {
            if (QFilter.testAll(object, filters)) {
                return true;
            }
        }
        return false;
    }

    private Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            List<String> words = Arrays.asList(item.trim().split("\\s+"));
            if (words.get(0).isEmpty()) {
                continue;
            }
            int column = indexOfIgnoreCase(columns, words.get(0));
            String path = column >= 0 ? paths.get(column) : words.get(0);
            boolean desc = words.size() > 1 && "desc".equalsIgnoreCase(words.get(1));
            Comparator<DynamicObject> key = (a, b) -> compare(plain(Paths.first(a, path)), plain(Paths.first(b, path)));
            order = order.thenComparing(desc ? key.reversed() : key);
        }
        return order;
    }

    private static int indexOfIgnoreCase(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Nulls first, numbers by value, dates by time, otherwise texts. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }
}
