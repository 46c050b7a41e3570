// Stand-in for the host platform: one row selected in a list (primary key, bill no, row key, sub-entry).
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private Object primaryKeyValue;
    private String billNo;
    private int rowKey;
    private String subEntryEntityKey;
    private Object subEntryPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** Internal (host): a row of a list as shown, with its bill number and its index in the list. */
    public ListSelectedRow(Object primaryKeyValue, String billNo, int rowKey) {
        this(primaryKeyValue);
        this.billNo = billNo;
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setSubEntryEntityKey(String subEntryEntityKey) {
        this.subEntryEntityKey = subEntryEntityKey;
    }

    public void setSubEntryPrimaryKeyValue(Object subEntryPrimaryKeyValue) {
        this.subEntryPrimaryKeyValue = subEntryPrimaryKeyValue;
    }
}
