// Stand-in for the host platform: a query filter (property, compare operator, value) with AND/OR nesting.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * One condition {@code property cp value}, plus the filters joined to it with {@link #and} / {@link #or}.
 * Joining changes this filter in place and returns it; the joins are kept in call order and read left to right.
 * Evaluating a filter against data belongs to the data store (a later part).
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
