// Stand-in for the host platform: turns a filter-grid condition into query filters for an entity.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final List<QFilter> qFilters = new ArrayList<>();
    /** The condition's rows as tokens: "(", ")", "AND", "OR" and QFilters; read by the parse below. */
    private List<Object> tokens;
    private int next;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /**
     * Fills the list returned by {@link #getQFilters()} with one filter for the condition's rows: AND binds
     * before OR, brackets group, and a field of an entry gets its entry's key in front.
     */
    public void buildFilter() {
        qFilters.clear();
        tokens = new ArrayList<>();
        List<FilterCondition.FilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (FilterCondition.FilterRow row : rows) {
            if (!tokens.isEmpty()) {
                tokens.add("or".equalsIgnoreCase(row.getLogic().trim()) ? "OR" : "AND");
            }
            for (char c : row.getLeftBracket().toCharArray()) {
                if (c == '(') {
                    tokens.add("(");
                }
            }
            tokens.add(toQFilter(row));
            for (char c : row.getRightBracket().toCharArray()) {
                if (c == ')') {
                    tokens.add(")");
                }
            }
        }
        next = 0;
        if (!tokens.isEmpty()) {
            qFilters.add(or());
        }
    }

    /** The filters made by {@link #buildFilter()}. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private QFilter or() {
        QFilter filter = and();
        while ("OR".equals(peek())) {
            next++;
            filter = filter.or(and());
        }
        return filter;
    }

    private QFilter and() {
        QFilter filter = group();
        while ("AND".equals(peek())) {
            next++;
            filter = filter.and(group());
        }
        return filter;
    }

    private QFilter group() {
        Object token = tokens.get(next++);
        if ("(".equals(token)) {
            QFilter filter = or();
            if (")".equals(peek())) {
                next++;
            }
            return filter;
        }
        if (token instanceof QFilter) {
            return (QFilter) token;
        }
        throw new IllegalArgumentException("filter condition: unexpected \"" + token + "\"");
    }

    /** Brackets still open before the token at this index. */
    private int depthAt(int index) {
        int depth = 0;
        for (int i = 0; i < index; i++) {
            depth += "(".equals(tokens.get(i)) ? 1 : ")".equals(tokens.get(i)) ? -1 : 0;
        }
        return depth;
    }

    private Object peek() {
        while (next < tokens.size() && ")".equals(tokens.get(next)) && depthAt(next) <= 0) {
            next++; // a bracket closed that was never opened
        }
        return next < tokens.size() ? tokens.get(next) : null;
    }

    private QFilter toQFilter(FilterCondition.FilterRow row) {
        String compare = row.getCompareType() == null ? "" : row.getCompareType().trim();
        String op = compare.replaceAll("\\s+", " ").toLowerCase();
        List<Object> values = row.getValue();
        Object value = op.equals("in") || op.equals("not in") ? values : values.isEmpty() ? null : values.get(0);
        return new QFilter(path(row.getFieldName()), compare, value);
    }

    /** The field's path from the header: an entry field gets its entry's key (and its parent entry's) in front. */
    private String path(String fieldName) {
        if (fieldName == null || fieldName.trim().isEmpty()) {
            throw new IllegalArgumentException("filter condition: a row has no field");
        }
        String name = fieldName.trim();
        IDataEntityProperty property = name.contains(".") || entityType == null ? null : entityType.findProperty(name);
        if (property == null || property.getParent() == entityType) {
            return name;
        }
        String entry = entryPath(entityType, property.getParent());
        return entry == null ? name : entry + "." + name;
    }

    private static String entryPath(DynamicObjectType type, IDataEntityType entry) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType() != null) {
                DynamicObjectType itemType = ((EntryProp) property).getItemType();
                if (itemType == entry) {
                    return property.getName();
                }
                String inner = entryPath(itemType, entry);
                if (inner != null) {
                    return property.getName() + "." + inner;
                }
            }
        }
        return null;
    }
}
