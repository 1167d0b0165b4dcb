// Stand-in for the host platform's SQL access: the given SQL runs on H2 in memory, one database per route.
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Runs SQL on H2 in-memory databases, one per route key, each opened on first use and filled from
 * that route's DDL resources. Every public method is synchronized on the class, so one thread at a
 * time uses the shared connection map. Query rows are read fully into a DataSet keyed by
 * upper-cased column labels, SQL errors come back as IllegalStateException, and dropAll shuts
 * every database down so the next use rebuilds it.
 */
public class DB {

    private static final Map<String, Connection> OPEN = new HashMap<>();

    /** Runs a query and gives its rows; {@code algoKey} only names the query. */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    /** Runs an insert, update, delete or DDL statement; gives the count of rows it changed. */
    public static synchronized int execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized boolean exitsTable(DBRoute route, String tableName) {
        DataSet ds = queryDataSet("exitsTable", route,
                "select count(*) n from information_schema.tables where upper(table_name) = ?", tableName.toUpperCase());
        return ds.next().getLong("N") > 0;
    }

    /** Drops every route's database; the next statement on a route opens it afresh from its DDL. */
    public static synchronized void dropAll() {
        for (Connection c : OPEN.values()) {
            try (Statement st = c.createStatement()) {
                st.execute("SHUTDOWN");
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        OPEN.clear();
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection(route.getRouteKey()).prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /**
     * Opens the route's database on first use and creates its tables from the DDL resources
     * {@code ddl/<route>.sql} (the app's own tables) and {@code ddl/stubs/<route>.sql} (other modules' tables).
     */
    private static Connection connection(String route) throws SQLException {
        Connection c = OPEN.get(route);
        if (c == null) {
            c = DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1", "sa", "");
            try (Statement st = c.createStatement()) {
                for (String resource : new String[]{"ddl/" + route + ".sql", "ddl/stubs/" + route + ".sql"}) {
                    for (String ddl : read(resource)) {
                        st.execute(ddl);
                    }
                }
            }
            OPEN.put(route, c);
        }
        return c;
    }

    private static List<String> read(String resource) {
        List<String> statements = new ArrayList<>();
        try {
            Enumeration<URL> urls = DB.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    for (String s : new String(out.toByteArray(), StandardCharsets.UTF_8).split(";")) {
                        if (!s.replaceAll("--[^\n]*", "").trim().isEmpty()) {
                            statements.add(s);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return statements;
    }
}
