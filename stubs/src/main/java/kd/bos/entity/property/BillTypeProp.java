// Stand-in for the host platform: a bill-type field (refers to a bill type).
package kd.bos.entity.property;

public class BillTypeProp extends BasedataProp {

    public BillTypeProp() {
    }
}
