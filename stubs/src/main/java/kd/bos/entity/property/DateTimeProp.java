// Stand-in for the host platform: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    private int regionType;

    public DateTimeProp() {
    }

    /** How the date-time is shown across time zones. */
    public int getRegionType() {
        return regionType;
    }
}
