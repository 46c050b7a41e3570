// Stand-in for the host platform: raw SQL access to a routed database.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.host.Databases;

public class DB {

    private DB() {
    }

    /** Runs the SQL as written on the route's database (the run's in-memory one). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Databases.query(route.getRouteKey(), sql);
    }
}
