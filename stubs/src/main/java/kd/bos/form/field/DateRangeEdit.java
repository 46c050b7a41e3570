// Stand-in for the host platform: a date range edit control bound to a start and an end field.
package kd.bos.form.field;

/** A date range; its fields are the key with "_startdate" and "_enddate" unless the host binds others. */
public class DateRangeEdit extends FieldEdit {

    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey != null ? startDateFieldKey : getKey() + "_startdate";
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey != null ? endDateFieldKey : getKey() + "_enddate";
    }

    /** Internal (host): the start and end fields (the script's "controls" may name them). */
    public void hostBind(String startKey, String endKey) {
        this.startDateFieldKey = startKey;
        this.endDateFieldKey = endKey;
    }
}
