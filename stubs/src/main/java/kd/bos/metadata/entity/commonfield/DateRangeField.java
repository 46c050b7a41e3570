// Stand-in for the host platform: a date-range field in designer metadata (a pair of start and end date fields).
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateRangeField extends Field<DateTimeProp> {

    private String startDateFieldKey;
    private String endDateFieldKey;

    public DateRangeField() {
    }

    /** Key of the field holding the start date. */
    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    /** Key of the field holding the end date. */
    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    /** Host use: the keys of the start and end date fields. */
    public void hostRange(String startDateFieldKey, String endDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }
}
