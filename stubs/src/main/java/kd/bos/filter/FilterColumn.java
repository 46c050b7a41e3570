// Stand-in for the host platform: one column of a list's filter container, with its default value(s).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A filter column: the field it filters on and the value(s) it starts with (which filter the list at once). */
public class FilterColumn {

    private final String fieldName;
    private String defaultValue;
    private Object[] defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setDefaultValues(Object[] defaultValues) {
        this.defaultValues = defaultValues;
    }

    /** Internal (host): the values the column starts with (the several values, else the one), none when unset. */
    public List<Object> hostDefaults() {
        if (defaultValues != null && defaultValues.length > 0) {
            return new ArrayList<>(Arrays.asList(defaultValues));
        }
        List<Object> one = new ArrayList<>();
        if (defaultValue != null && !defaultValue.isEmpty()) {
            one.add(defaultValue);
        }
        return one;
    }
}
