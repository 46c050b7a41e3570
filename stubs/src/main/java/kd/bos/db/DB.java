// Stand-in for the host platform: raw SQL access to a routed database.
package kd.bos.db;

import kd.bos.algo.DataSet;

public class DB {

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        throw new UnsupportedOperationException("DB.queryDataSet");
    }
}
