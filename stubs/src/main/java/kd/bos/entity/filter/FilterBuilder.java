// Stand-in for the host platform: turns a filter-grid condition into query filters for an entity.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Fills the list returned by {@link #getQFilters()} from the condition. */
    public void buildFilter() {
        throw new UnsupportedOperationException("FilterBuilder.buildFilter");
    }

    /** The filters made by {@link #buildFilter()}. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
