// Stand-in for the host platform: the SQL databases by route (placeholder until the query layer lands).
package kd.bos.host;

/** One in-memory SQL database per DB route for the run; the script's "sql" creates their tables. */
public final class Databases {

    private Databases() {
    }

    /** Runs one statement of the script on the route's database. */
    public static void execute(String route, String sql) {
        throw new UnsupportedOperationException("Databases.execute");
    }
}
