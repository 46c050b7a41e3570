// Stand-in for the host platform: a base data field in designer metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataProp> {

    private boolean viewDetail;

    public BasedataField() {
    }

    /** Whether the referenced base data can be opened from the field. */
    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }
}
