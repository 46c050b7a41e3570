// Stand-in for the host platform: the in-memory store of one run (placeholder until the data layer lands).
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

import java.util.List;

/** The run's stored objects by entity key; what is handed out are copies, as loading from a database gives. */
public final class Store {

    /** The store of the run in progress. */
    public static Store get() {
        throw new UnsupportedOperationException("Store.get");
    }

    /** Starts the store of a new run, empty. */
    public static void reset() {
        throw new UnsupportedOperationException("Store.reset");
    }

    /** The store changes since the last call, as printable JSON (created, updated, deleted by entity and id). */
    public Object changes() {
        throw new UnsupportedOperationException("Store.changes");
    }

    /** The entity's type, inferred from the stored data and grown as code sets fields. */
    public MainEntityType type(String entity) {
        throw new UnsupportedOperationException("Store.type");
    }

    /** Loaded copies of every stored object of the entity, in id order. */
    public List<DynamicObject> all(String entity) {
        throw new UnsupportedOperationException("Store.all");
    }

    /** A loaded copy of the stored object, or null. */
    public DynamicObject find(String entity, Object id) {
        throw new UnsupportedOperationException("Store.find");
    }

    /** Stores the object (and its entry rows), giving ids to new ones. */
    public void save(DynamicObject object) {
        throw new UnsupportedOperationException("Store.save");
    }

    /** Removes a stored object; false when there was none. */
    public boolean delete(String entity, Object id) {
        throw new UnsupportedOperationException("Store.delete");
    }

    /** A new object of the entity, shaped as its stored objects (entries present, decimals 0). */
    public DynamicObject newObject(String entity) {
        throw new UnsupportedOperationException("Store.newObject");
    }

    /** A new id for an object or an entry row. */
    public long newId() {
        throw new UnsupportedOperationException("Store.newId");
    }
}
