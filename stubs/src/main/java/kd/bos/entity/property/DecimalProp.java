// Stand-in for the host platform: a decimal field (base of the amount, price and integer fields).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
    }
}
