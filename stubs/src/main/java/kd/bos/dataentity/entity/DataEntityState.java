// Stand-in for the host platform: the persistence state of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;

    /** Whether the entity was loaded from the database (false for a new entity). */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    /** Internal: set by the host's store on the objects it stores and hands out. */
    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
