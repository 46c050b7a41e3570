// Stand-in for the host platform: a date-time field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateTimeField extends Field<DateTimeProp> {

    private int regionType;

    public DateTimeField() {
    }

    /** How the date-time is shown across time zones (as DateTimeProp.getRegionType). */
    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }
}
