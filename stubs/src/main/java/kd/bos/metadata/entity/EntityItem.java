// Stand-in for the host platform: an element of an entity's designer metadata; T is the run-time property it yields.
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private String id;
    private String key;

    public EntityItem() {
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The field key, e.g. "billno". */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
