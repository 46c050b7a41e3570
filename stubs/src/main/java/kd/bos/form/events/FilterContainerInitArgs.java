// Stand-in for the host platform: event when a list's filter container is set up, giving access to its filter columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final List<FilterColumn> filterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> filterColumns) {
        super(source);
        this.filterColumns = filterColumns;
    }

    /** The column whose field name is the given one, or null when there is none. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : filterColumns) {
            if (fieldName == null ? column.getFieldName() == null : fieldName.equals(column.getFieldName())) {
                return column;
            }
        }
        return null;
    }
}
