// Stand-in for the host platform: one column of a list's filter container, with its default value(s).
package kd.bos.filter;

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
}
