// Stand-in for the host platform: a field of a bill that bill types can set differently (its key and name).
package kd.bos.entity;

public class BillTypeControlInfo {

    private final String fieldKey;
    private final String fieldName;

    public BillTypeControlInfo(String fieldKey, String fieldName) {
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }
}
