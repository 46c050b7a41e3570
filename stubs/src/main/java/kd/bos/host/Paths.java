// Stand-in for the host platform: reading dotted property paths (placeholder until the query layer lands).
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.List;

/** Dotted paths through references and entry rows ("yem_customer.number", "billentry.qty"). */
public final class Paths {

    private Paths() {
    }

    /** Every value the path reaches from the object: one per entry row passed through, none past a null. */
    public static List<Object> values(DynamicObject object, String path) {
        throw new UnsupportedOperationException("Paths.values");
    }
}
