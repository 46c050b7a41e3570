// Stand-in for the host platform: the expression language of DataSet select, where, orderBy, joins and executeSql.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Parses expressions such as {@code 1 = 1 and yem_hidedate >= to_date('2024-01-01 00:00:00','yyyy-MM-dd HH:mm:ss')
 * and billno like '%A%'}, {@code billno yem_salebillno}, {@code to_char(d,'yyyy-MM-dd') AS d},
 * {@code case when x is null then '' else x end} and {@code GROUP_CONCAT(x, ',')}; names are field aliases of
 * the row meta (dotted names are plain names). Comparisons with null give null, which a filter treats as false.
 */
final class Expr {

    private Expr() {
    }

    /** A parsed expression, evaluated on one row of the RowMeta it was parsed against. */
    interface Node {
        Object eval(Object[] row);
    }

    /** A field read. */
    static final class Col implements Node {
        final int index;

        Col(int index) {
            this.index = index;
        }

        @Override
        public Object eval(Object[] row) {
            return row[index];
        }
    }

    /** A parsed select or order item: its expression, its alias and (order items) its direction. */
    static final class Item {
        final Node node;
        final String alias;
        final boolean descending;

        Item(Node node, String alias, boolean descending) {
            this.node = node;
            this.alias = alias;
            this.descending = descending;
        }
    }

    /** An aggregate over the rows of a group; {@link #value} is set for the group before the item is evaluated. */
    static final class Agg implements Node {
        final String name;
        final Node arg;
        final String separator;
        final boolean distinct;
        final CustomAggFunction<Object> custom;
        Object value;

        @SuppressWarnings("unchecked")
        Agg(String name, Node arg, String separator, boolean distinct, CustomAggFunction<?> custom) {
            this.name = name;
            this.arg = arg;
            this.separator = separator;
            this.distinct = distinct;
            this.custom = (CustomAggFunction<Object>) custom;
        }

        @Override
        public Object eval(Object[] row) {
            return value;
        }

        Object compute(List<Object[]> rows) {
            List<Object> values = new ArrayList<>();
            Set<Object> seen = new HashSet<>();
            for (Object[] row : rows) {
                Object v = arg == null ? Boolean.TRUE : arg.eval(row);
                if (custom == null && v == null || distinct && !seen.add(key(v))) {
                    continue;
                }
                values.add(v);
            }
            if (custom != null) {
                Object acc = custom.newAggValue();
                for (Object v : values) {
                    acc = custom.addValue(acc, v);
                }
                return custom.getResult(acc);
            }
            switch (name) {
                case "count":
                    return (long) values.size();
                case "group_concat":
                    List<String> texts = new ArrayList<>();
                    values.forEach(v -> texts.add(text(v)));
                    return String.join(separator, texts);
                case "max":
                case "min":
                    Object best = null;
                    for (Object v : values) {
                        int c = best == null ? 0 : compare(v, best);
                        if (best == null || (name.equals("max") ? c > 0 : c < 0)) {
                            best = v;
                        }
                    }
                    return best;
                default:
                    if (values.isEmpty()) {
                        return null;
                    }
                    Object sum = values.get(0);
                    for (int i = 1; i < values.size(); i++) {
                        sum = arithmetic('+', sum, values.get(i));
                    }
                    return name.equals("avg") ? decimal(sum).divide(BigDecimal.valueOf(values.size()), 10, RoundingMode.HALF_UP)
                            .stripTrailingZeros() : sum;
            }
        }
    }

    private static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList("sum", "count", "max", "min", "avg", "group_concat"));
    private static final Set<String> FUNCTIONS = new HashSet<>(Arrays.asList("to_date", "to_char", "concat", "coalesce",
            "ifnull", "isnull", "nvl", "abs", "round", "substr", "substring"));
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("from", "where", "group", "order", "having",
            "by", "asc", "desc", "and", "or", "not", "like", "in", "is", "between", "as", "on", "when", "then", "else",
            "end", "union", "limit"));

    // ---- values -------------------------------------------------------------------------------------------

    /** A value as it takes part in comparisons: a referenced object by its id, a number as a BigDecimal. */
    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    /** A key for grouping, distinct and hashing: equal values (5 and 5.00, a date and its time) give equal keys. */
    static Object key(Object v) {
        v = plain(v);
        if (v instanceof Number) {
            BigDecimal d = decimal(v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    static boolean truth(Object v) {
        return Boolean.TRUE.equals(v) || v instanceof Number && decimal(v).signum() != 0;
    }

    static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    static String text(Object v) {
        v = plain(v);
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    /** Orders two non-null values: numbers by value, dates by time (a text against a date is read as a date). */
    static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Number && b instanceof Number) {
            return decimal(a).compareTo(decimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(date(a).getTime(), date(b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(flag(a), flag(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return decimal(a).compareTo(decimal(b));
            } catch (NumberFormatException e) {
                return text(a).compareTo(text(b));
            }
        }
        return text(a).compareTo(text(b));
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        String s = text(v).trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    static Object arithmetic(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        a = plain(a);
        b = plain(b);
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return text(a) + text(b);
        }
        boolean integral = !(a instanceof BigDecimal || b instanceof BigDecimal || a instanceof Double || b instanceof Double
                || a instanceof Float || b instanceof Float) && a instanceof Number && b instanceof Number;
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        switch (op) {
            case '+':
                return integral ? (Object) (x.longValue() + y.longValue()) : x.add(y);
            case '-':
                return integral ? (Object) (x.longValue() - y.longValue()) : x.subtract(y);
            case '*':
                return integral ? (Object) (x.longValue() * y.longValue()) : x.multiply(y);
            case '%':
                return integral ? (Object) (x.longValue() % y.longValue()) : x.remainder(y);
            default:
                if (y.signum() == 0) {
                    return null;
                }
                return integral && x.remainder(y).signum() == 0 ? (Object) (x.longValue() / y.longValue())
                        : x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    private static Boolean and(Object a, Object b) {
        if (Boolean.FALSE.equals(bool(a)) || Boolean.FALSE.equals(bool(b))) {
            return false;
        }
        return a == null || b == null ? null : true;
    }

    private static Boolean or(Object a, Object b) {
        if (truth(a) || truth(b)) {
            return true;
        }
        return a == null || b == null ? null : false;
    }

    private static boolean flag(Object v) {
        return truth(v) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    private static Boolean bool(Object v) {
        return v == null ? null : truth(v);
    }

    private static boolean like(Object value, Object pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : text(pattern).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text(value)).matches();
    }

    private static Object call(String name, List<Object> args) {
        Object a = args.isEmpty() ? null : args.get(0);
        switch (name) {
            case "to_date":
                if (a == null || a instanceof Date) {
                    return a;
                }
                try {
                    return new SimpleDateFormat(text(args.get(1))).parse(text(a));
                } catch (ParseException e) {
                    throw new IllegalArgumentException("to_date: " + a + " does not match " + args.get(1));
                }
            case "to_char":
                if (a == null) {
                    return null;
                }
                return a instanceof Date && args.size() > 1 ? new SimpleDateFormat(text(args.get(1))).format((Date) a) : text(a);
            case "concat":
                StringBuilder joined = new StringBuilder();
                args.forEach(v -> joined.append(v == null ? "" : text(v)));
                return joined.toString();
            case "coalesce":
            case "ifnull":
            case "isnull":
            case "nvl":
                return args.stream().filter(v -> v != null).findFirst().orElse(null);
            case "abs":
                return a == null ? null : decimal(a).abs();
            case "round":
                return a == null ? null : decimal(a).setScale(args.size() > 1 ? decimal(args.get(1)).intValue() : 0, RoundingMode.HALF_UP);
            case "substr":
            case "substring":
                if (a == null) {
                    return null;
                }
                String s = text(a);
                int from = Math.min(s.length(), Math.max(0, decimal(args.get(1)).intValue() - 1));
                int to = args.size() > 2 ? Math.min(s.length(), from + decimal(args.get(2)).intValue()) : s.length();
                return s.substring(from, to);
            default:
                throw new IllegalArgumentException("unknown function " + name);
        }
    }

    // ---- parsing ------------------------------------------------------------------------------------------

    /** Parses a list of select items ("a", "b alias", "expr AS alias") against a resolver of field names. */
    static List<Item> items(String text, ToIntFunction<String> resolver, String[] aliases, List<Agg> aggs) {
        Parser p = new Parser(text, resolver, aliases, aggs);
        List<Item> items = p.itemList(false);
        p.expectEnd();
        return items;
    }

    /** Parses a list of order items ("a", "a asc", "b desc"). */
    static List<Item> orderItems(String text, ToIntFunction<String> resolver, String[] aliases) {
        Parser p = new Parser(text, resolver, aliases, null);
        List<Item> items = p.itemList(true);
        p.expectEnd();
        return items;
    }

    /** Parses one expression. */
    static Node expression(String text, ToIntFunction<String> resolver, String[] aliases) {
        Parser p = new Parser(text, resolver, aliases, null);
        Node node = p.expr();
        p.expectEnd();
        return node;
    }

    /** The parts of "select items [from t] [where c] [group by e, ..] [having c] [order by o, ..]". */
    static final class Query {
        List<Item> items;
        Node where;
        List<Node> groupBy = new ArrayList<>();
        Node having;
        String orderBy;
        final List<Agg> aggs = new ArrayList<>();
    }

    static Query query(String sql, ToIntFunction<String> resolver, String[] aliases) {
        Query q = new Query();
        Parser p = new Parser(sql, resolver, aliases, q.aggs);
        p.expectWord("select");
        q.items = p.itemList(false);
        if (p.word("from")) {
            p.next();
        }
        List<Agg> aggs = p.aggs;
        p.aggs = null;
        if (p.word("where")) {
            q.where = p.expr();
        }
        if (p.word("group")) {
            p.expectWord("by");
            do {
                q.groupBy.add(p.expr());
            } while (p.symbol(","));
        }
        p.aggs = aggs;
        if (p.word("having")) {
            q.having = p.expr();
        }
        if (p.word("order")) {
            p.expectWord("by");
            q.orderBy = p.rest();
        }
        p.expectEnd();
        return q;
    }

    private static final class Tok {
        final char kind; // i = identifier, n = number, s = string, o = symbol, e = end
        final String text;
        final int start;
        final int end;

        Tok(char kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    private static final class Parser {
        private final String source;
        private final List<Tok> toks = new ArrayList<>();
        private final ToIntFunction<String> resolver;
        private final String[] aliases;
        private List<Agg> aggs;
        private int pos;

        Parser(String source, ToIntFunction<String> resolver, String[] aliases, List<Agg> aggs) {
            this.source = source;
            this.resolver = resolver;
            this.aliases = aliases;
            this.aggs = aggs;
            lex();
        }

        private void lex() {
            int i = 0;
            int n = source.length();
            while (i < n) {
                char c = source.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder s = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw error("unclosed string", start);
                        }
                        if (source.charAt(i) == '\'') {
                            if (i + 1 < n && source.charAt(i + 1) == '\'') {
                                s.append('\'');
                                i += 2;
                                continue;
                            }
                            i++;
                            break;
                        }
                        s.append(source.charAt(i++));
                    }
                    toks.add(new Tok('s', s.toString(), start, i));
                } else if (Character.isDigit(c)) {
                    while (i < n && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '.')) {
                        i++;
                    }
                    toks.add(new Tok('n', source.substring(start, i), start, i));
                } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '"' || c == '`') {
                    if (c == '"' || c == '`') {
                        int close = source.indexOf(c, i + 1);
                        if (close < 0) {
                            throw error("unclosed name", start);
                        }
                        toks.add(new Tok('q', source.substring(i + 1, close), start, close + 1));
                        i = close + 1;
                        continue;
                    }
                    while (i < n && (Character.isLetterOrDigit(source.charAt(i)) || "_$.".indexOf(source.charAt(i)) >= 0)) {
                        i++;
                    }
                    toks.add(new Tok('i', source.substring(start, i), start, i));
                } else {
                    String two = i + 1 < n ? source.substring(i, i + 2) : "";
                    String op = Arrays.asList("<=", ">=", "<>", "!=", "==", "||").contains(two) ? two : String.valueOf(c);
                    if (op.length() == 1 && "()=<>+-*/%,".indexOf(c) < 0) {
                        throw error("unexpected '" + c + "'", start);
                    }
                    i += op.length();
                    toks.add(new Tok('o', op, start, i));
                }
            }
            toks.add(new Tok('e', "", n, n));
        }

        private IllegalArgumentException error(String what, int at) {
            return new IllegalArgumentException("DataSet expression: " + what + " at " + at + " in: " + source);
        }

        private Tok peek() {
            return toks.get(pos);
        }

        private Tok next() {
            return toks.get(pos++);
        }

        boolean word(String w) {
            if (peek().kind == 'i' && peek().text.equalsIgnoreCase(w)) {
                pos++;
                return true;
            }
            return false;
        }

        private boolean peekWord(String w) {
            return peek().kind == 'i' && peek().text.equalsIgnoreCase(w);
        }

        boolean symbol(String s) {
            if (peek().kind == 'o' && peek().text.equals(s)) {
                pos++;
                return true;
            }
            return false;
        }

        void expectWord(String w) {
            if (!word(w)) {
                throw error("expected " + w, peek().start);
            }
        }

        private void expect(String s) {
            if (!symbol(s)) {
                throw error("expected '" + s + "'", peek().start);
            }
        }

        void expectEnd() {
            if (peek().kind != 'e') {
                throw error("unexpected '" + peek().text + "'", peek().start);
            }
        }

        String rest() {
            String text = source.substring(peek().start);
            pos = toks.size() - 1;
            return text;
        }

        List<Item> itemList(boolean order) {
            List<Item> items = new ArrayList<>();
            do {
                int start = peek().start;
                Node node = expr();
                String text = source.substring(start, toks.get(pos - 1).end).trim();
                boolean descending = false;
                String alias;
                if (order) {
                    descending = word("desc");
                    if (!descending) {
                        word("asc");
                    }
                    alias = text;
                } else if (word("as") || (peek().kind == 'i' || peek().kind == 'q') && !RESERVED.contains(peek().text.toLowerCase())) {
                    alias = next().text;
                } else {
                    alias = node instanceof Col ? aliases[((Col) node).index] : text;
                }
                items.add(new Item(node, alias, descending));
            } while (symbol(","));
            return items;
        }

        Node expr() {
            Node left = and();
            while (word("or")) {
                Node a = left;
                Node b = and();
                left = row -> Expr.or(a.eval(row), b.eval(row));
            }
            return left;
        }

        private Node and() {
            Node left = not();
            while (word("and")) {
                Node a = left;
                Node b = not();
                left = row -> Expr.and(a.eval(row), b.eval(row));
            }
            return left;
        }

        private Node not() {
            if (word("not")) {
                Node a = not();
                return row -> {
                    Boolean v = bool(a.eval(row));
                    return v == null ? null : !v;
                };
            }
            return comparison();
        }

        private Node comparison() {
            Node a = additive();
            Tok t = peek();
            if (t.kind == 'o' && Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(t.text)) {
                pos++;
                Node b = additive();
                String op = t.text;
                return row -> {
                    Object x = a.eval(row);
                    Object y = b.eval(row);
                    if (x == null || y == null) {
                        return null;
                    }
                    int c = compare(x, y);
                    switch (op) {
                        case "=":
                        case "==":
                            return c == 0;
                        case "<":
                            return c < 0;
                        case "<=":
                            return c <= 0;
                        case ">":
                            return c > 0;
                        case ">=":
                            return c >= 0;
                        default:
                            return c != 0;
                    }
                };
            }
            if (word("is")) {
                boolean negate = word("not");
                expectWord("null");
                return row -> (a.eval(row) == null) != negate;
            }
            boolean negate = peekWord("not") && pos + 1 < toks.size() && toks.get(pos + 1).kind == 'i'
                    && Arrays.asList("like", "in", "between").contains(toks.get(pos + 1).text.toLowerCase());
            if (negate) {
                pos++;
            }
            if (word("like")) {
                Node b = additive();
                return row -> {
                    Object x = a.eval(row);
                    Object y = b.eval(row);
                    return x == null || y == null ? null : like(x, y) != negate;
                };
            }
            if (word("in")) {
                expect("(");
                List<Node> list = new ArrayList<>();
                do {
                    list.add(expr());
                } while (symbol(","));
                expect(")");
                return row -> {
                    Object x = a.eval(row);
                    if (x == null) {
                        return null;
                    }
                    for (Node item : list) {
                        Object y = item.eval(row);
                        if (y != null && compare(x, y) == 0) {
                            return !negate;
                        }
                    }
                    return negate;
                };
            }
            if (word("between")) {
                Node low = additive();
                expectWord("and");
                Node high = additive();
                return row -> {
                    Object x = a.eval(row);
                    Object l = low.eval(row);
                    Object h = high.eval(row);
                    return x == null || l == null || h == null ? null : (compare(x, l) >= 0 && compare(x, h) <= 0) != negate;
                };
            }
            return a;
        }

        private Node additive() {
            Node left = multiplicative();
            while (peek().kind == 'o' && ("+-".contains(peek().text) || peek().text.equals("||"))) {
                String op = next().text;
                Node a = left;
                Node b = multiplicative();
                left = op.equals("||") ? row -> call("concat", Arrays.asList(a.eval(row), b.eval(row)))
                        : row -> arithmetic(op.charAt(0), a.eval(row), b.eval(row));
            }
            return left;
        }

        private Node multiplicative() {
            Node left = unary();
            while (peek().kind == 'o' && "*/%".contains(peek().text)) {
                char op = next().text.charAt(0);
                Node a = left;
                Node b = unary();
                left = row -> arithmetic(op, a.eval(row), b.eval(row));
            }
            return left;
        }

        private Node unary() {
            if (symbol("-")) {
                Node a = unary();
                return row -> arithmetic('-', 0L, a.eval(row));
            }
            return primary();
        }

        private Node primary() {
            Tok t = next();
            switch (t.kind) {
                case 'n':
                    Object number = t.text.contains(".") ? new BigDecimal(t.text) : (Object) Long.valueOf(t.text);
                    return row -> number;
                case 's':
                    return row -> t.text;
                case 'q':
                    return column(t);
                case 'o':
                    if (t.text.equals("(")) {
                        Node inner = expr();
                        expect(")");
                        return inner;
                    }
                    throw error("unexpected '" + t.text + "'", t.start);
                case 'i':
                    String lower = t.text.toLowerCase();
                    if (lower.equals("null") || lower.equals("true") || lower.equals("false")) {
                        Object v = lower.equals("null") ? null : Boolean.valueOf(lower);
                        return row -> v;
                    }
                    if (lower.equals("case")) {
                        return caseExpr();
                    }
                    if (peek().kind == 'o' && peek().text.equals("(")) {
                        pos++;
                        return function(lower, t.start);
                    }
                    return column(t);
                default:
                    throw error("unexpected end", t.start);
            }
        }

        private Node column(Tok t) {
            int index = resolver.applyAsInt(t.text);
            if (index < 0) {
                throw new IllegalArgumentException("DataSet has no field " + t.text + " (fields: "
                        + String.join(", ", aliases) + ") in: " + source);
            }
            return new Col(index);
        }

        private Node caseExpr() {
            Node subject = peekWord("when") ? null : expr();
            List<Node> conditions = new ArrayList<>();
            List<Node> results = new ArrayList<>();
            while (word("when")) {
                Node when = expr();
                expectWord("then");
                conditions.add(subject == null ? when : row -> {
                    Object x = subject.eval(row);
                    Object y = when.eval(row);
                    return x != null && y != null && compare(x, y) == 0;
                });
                results.add(expr());
            }
            Node otherwise = word("else") ? expr() : row -> null;
            expectWord("end");
            return row -> {
                for (int i = 0; i < conditions.size(); i++) {
                    if (truth(conditions.get(i).eval(row))) {
                        return results.get(i).eval(row);
                    }
                }
                return otherwise.eval(row);
            };
        }

        private Node function(String name, int at) {
            if (AGGREGATES.contains(name)) {
                if (aggs == null) {
                    throw error("aggregate " + name + " is not allowed here", at);
                }
                boolean distinct = word("distinct");
                Node arg = symbol("*") ? null : expr();
                String separator = ",";
                if (symbol(",")) {
                    Tok sep = next();
                    separator = sep.text;
                }
                expect(")");
                Agg agg = new Agg(name, arg, separator, distinct, null);
                aggs.add(agg);
                return agg;
            }
            if (!FUNCTIONS.contains(name)) {
                throw error("unknown function " + name, at);
            }
            List<Node> args = new ArrayList<>();
            if (!symbol(")")) {
                do {
                    args.add(expr());
                } while (symbol(","));
                expect(")");
            }
            return row -> {
                List<Object> values = new ArrayList<>();
                args.forEach(a -> values.add(a.eval(row)));
                return call(name, values);
            };
        }
    }
}
