// Stand-in for the host platform: the SQL databases by route, one in-memory H2 database per route for a run.
package kd.bos.host;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One in-memory SQL database per DB route for the run; the script's "sql" creates their tables. */
public final class Databases {

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    private Databases() {
    }

    /** Drops the databases of the last run; each route starts empty again. */
    public static synchronized void reset() {
        for (Connection connection : CONNECTIONS.values()) {
            try {
                connection.close();
            } catch (SQLException e) {
                // an in-memory database is gone once closed
            }
        }
        CONNECTIONS.clear();
    }

    /** Runs one statement of the script on the route's database. */
    public static void execute(String route, String sql) {
        try (Statement statement = connection(route).createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw failure(route, e);
        }
    }

    /** Runs a query on the route's database; the columns are named by their labels. */
    public static DataSet query(String route, String sql) {
        try (Statement statement = connection(route).createStatement(); ResultSet result = statement.executeQuery(sql)) {
            ResultSetMetaData meta = result.getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(meta.getColumnLabel(i + 1), DataType.AnyType);
            }
            List<Object[]> rows = new ArrayList<>();
            while (result.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < row.length; i++) {
                    Object value = result.getObject(i + 1);
                    row[i] = value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value;
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(fields), rows);
        } catch (SQLException e) {
            throw failure(route, e);
        }
    }

    private static synchronized Connection connection(String route) throws SQLException {
        Connection connection = CONNECTIONS.get(route);
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:");
            CONNECTIONS.put(route, connection);
        }
        return connection;
    }

    private static IllegalStateException failure(String route, SQLException e) {
        return new IllegalStateException("SQL on route " + route + " failed: " + e.getMessage(), e);
    }
}
