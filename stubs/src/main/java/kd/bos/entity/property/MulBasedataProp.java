// Stand-in for the host platform: a field referring to several base data entities; its value is a collection of rows.
package kd.bos.entity.property;

/** Its row type holds the reference and its id. */
public class MulBasedataProp extends RowsProp {

    private String baseEntityId;

    public MulBasedataProp() {
    }

    /** Key of the referenced base data entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Whether the field must be filled in (script "mustInput"). */
    public boolean isMustInput() {
        return kd.bos.host.Fields.mustInput(getParent(), getName());
    }
}
