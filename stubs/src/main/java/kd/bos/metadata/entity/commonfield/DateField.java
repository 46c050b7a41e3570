// Stand-in for the host platform: a date field in designer metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateProp;

public class DateField extends Field<DateProp> {

    public DateField() {
    }
}
