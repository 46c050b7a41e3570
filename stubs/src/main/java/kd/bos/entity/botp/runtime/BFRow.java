// Stand-in for the host platform: one row of a business-flow link record.
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final String entity;
    private final Object billId;
    private final String entryKey;
    private final Object rowId;

    /** Internal, made by the host's link tracker: the source bill and row a target row was made from. */
    public BFRow(String entity, Object billId, String entryKey, Object rowId) {
        this.entity = entity;
        this.billId = billId;
        this.entryKey = entryKey;
        this.rowId = rowId;
    }

    @Override
    public String toString() {
        return entity + "/" + billId + (entryKey == null ? "" : "/" + entryKey + "/" + rowId);
    }
}
