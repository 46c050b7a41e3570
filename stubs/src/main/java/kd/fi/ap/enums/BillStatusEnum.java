// Stand-in for the host platform: bill status of payable bills, with the value stored in "billstatus".
package kd.fi.ap.enums;

public enum BillStatusEnum {
    SAVE("A");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
