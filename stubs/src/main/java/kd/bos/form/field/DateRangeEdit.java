// Stand-in for the host platform: a date range edit control bound to a start and an end field.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {

    public String getStartDateFieldKey() {
        throw new UnsupportedOperationException("DateRangeEdit.getStartDateFieldKey");
    }

    public String getEndDateFieldKey() {
        throw new UnsupportedOperationException("DateRangeEdit.getEndDateFieldKey");
    }
}
