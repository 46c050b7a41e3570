// Stand-in for the host platform: a query filter (property, compare operator, value) with AND/OR nesting.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.host.Paths;

/**
 * One condition {@code property cp value}, plus the filters joined to it with {@link #and} / {@link #or}.
 * Joining changes this filter in place and returns it; the joins are kept in call order and read left to right.
 * The host evaluates filters on a data entity with {@link #testAll(DynamicObject, QFilter[])}.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Nest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Nest("OR", filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /**
     * Internal (host): whether the data entity meets all the filters (null ones are skipped) with the filters
     * joined to them. A condition on an entry field holds when some row meets it; all conditions are met by the
     * same entry rows, as one SQL WHERE on the header joined with its entries would.
     */
    public static boolean testAll(DynamicObject object, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        List<String> paths = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter != null) {
                filter.collectPaths(paths);
            }
        }
        for (DynamicObject row : Paths.joinRows(object, paths)) {
            boolean all = true;
            for (QFilter filter : filters) {
                if (filter != null && !filter.evaluate(row)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private void collectPaths(List<String> paths) {
        paths.add(property);
        for (Nest nest : nests) {
            if (nest.filter != null) {
                nest.filter.collectPaths(paths);
            }
        }
    }

    /** This condition, then the joined filters left to right; entries hold a single row here. */
    private boolean evaluate(DynamicObject row) {
        boolean result = holds(row);
        for (Nest nest : nests) {
            if (nest.filter != null) {
                result = "AND".equals(nest.op) ? result && nest.filter.evaluate(row) : result || nest.filter.evaluate(row);
            }
        }
        return result;
    }

    private boolean holds(DynamicObject row) {
        String op = cp == null ? "" : cp.trim().replaceAll("\\s+", " ").toLowerCase();
        List<Object> found = Paths.values(row, property);
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        for (Object v : found) {
            if (holds(op, plain(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean holds(String op, Object v) {
        Integer c;
        switch (op) {
            case "=":
                c = compare(v, plain(value));
                return c != null && c == 0;
            case "!=":
            case "<>":
                c = compare(v, plain(value));
                return c != null && c != 0;
            case ">":
                c = compare(v, plain(value));
                return c != null && c > 0;
            case ">=":
                c = compare(v, plain(value));
                return c != null && c >= 0;
            case "<":
                c = compare(v, plain(value));
                return c != null && c < 0;
            case "<=":
                c = compare(v, plain(value));
                return c != null && c <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            case "ftlike":
                return value != null && text(v).toLowerCase().contains(text(plain(value)).toLowerCase());
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("QFilter: unknown compare operator \"" + cp + "\" on " + property);
        }
    }

    private boolean in(Object v) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                items.add(Array.get(value, i));
            }
        } else if (value != null) {
            items.add(value);
        }
        for (Object item : items) {
            Integer c = compare(v, plain(item));
            if (c != null && c == 0) {
                return true;
            }
        }
        return false;
    }

    /** SQL LIKE: '%' any text, '_' one character; an unset value is empty text. */
    private boolean like(Object v) {
        StringBuilder regex = new StringBuilder();
        for (char ch : text(plain(value)).toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text(v)).matches();
    }

    private static String text(Object v) {
        return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    /** A value as compared: references by id, texts in the current language, every number as a BigDecimal. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /**
     * Compares two plain values: booleans, dates, numbers (a numeric text too) by value, else as texts. An unset
     * value counts as the empty value of the other's kind (0, "", false), as a database column's default; null
     * when the two cannot be compared.
     */
    private static Integer compare(Object a, Object b) {
        if (a == null && b == null) {
            return 0;
        }
        if (a == null || b == null) {
            Object blank = blank(a == null ? b : a);
            if (blank == null) {
                return null;
            }
            a = a == null ? blank : a;
            b = b == null ? blank : b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x == null || y == null ? null : Boolean.compare(x, y);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            return x == null || y == null ? null : Long.compare(x.getTime(), y.getTime());
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return text(a).compareTo(text(b));
    }

    private static Object blank(Object other) {
        if (other instanceof BigDecimal) {
            return BigDecimal.ZERO;
        }
        if (other instanceof String) {
            return "";
        }
        return other instanceof Boolean ? Boolean.FALSE : null;
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        String t = text(v).trim();
        if ("true".equalsIgnoreCase(t) || "1".equals(t)) {
            return true;
        }
        return "false".equalsIgnoreCase(t) || "0".equals(t) || t.isEmpty() ? false : null;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return v instanceof String ? new BigDecimal(((String) v).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String) {
            String t = ((String) v).trim();
            for (String format : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
                try {
                    SimpleDateFormat parser = new SimpleDateFormat(format);
                    parser.setLenient(false);
                    return parser.parse(t);
                } catch (ParseException e) {
                    // try the next format
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!isNullTest(cp)) {
            sb.append(' ');
            appendValue(sb, value);
        }
        String text = sb.toString();
        for (Nest nest : nests) {
            text = (nests.size() > 1 || !nest.filter.nests.isEmpty() ? "(" + text + ")" : text)
                    + " " + nest.op + " " + wrap(nest.filter);
        }
        return text;
    }

    private static String wrap(QFilter filter) {
        if (filter == null) {
            return "null";
        }
        String s = filter.toString();
        return filter.nests.isEmpty() ? s : "(" + s + ")";
    }

    private static boolean isNullTest(String cp) {
        return cp != null && cp.trim().toLowerCase().startsWith("is ");
    }

    private static void appendValue(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof CharSequence || v instanceof Character) {
            sb.append('\'').append(v).append('\'');
        } else if (v instanceof Collection) {
            appendList(sb, ((Collection<?>) v).iterator());
        } else if (v.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0, n = Array.getLength(v); i < n; i++) {
                items.add(Array.get(v, i));
            }
            appendList(sb, items.iterator());
        } else {
            sb.append(v);
        }
    }

    private static void appendList(StringBuilder sb, Iterator<?> it) {
        sb.append('(');
        boolean first = true;
        while (it.hasNext()) {
            if (!first) {
                sb.append(", ");
            }
            appendValue(sb, it.next());
            first = false;
        }
        sb.append(')');
    }

    /** A filter joined to this one, with the joining operator ("AND" or "OR"). */
    private static final class Nest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }
    }
}
