// Stand-in for the host platform: what to show as a bill form (adds the bill's primary key).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public BillShowParameter() {
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
