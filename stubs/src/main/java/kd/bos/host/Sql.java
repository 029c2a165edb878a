// Host stand-in: the SQL database: in-memory H2, the tables a statement names copied in from the store (table = entity alias, column f + property, fid = pk), changed values copied back.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class Sql {
    /** Runs the statement once per row of parameters; the rows each run changed. */
    public static int[] executeBatch(String routeKey, String sql, List<Object[]> params) {
        synchronized (Store.class) {
            // The statement runs in H2's dialect, not the platform database's. With no close
            // delay, the in-memory database ends with this connection, so each call starts with no
            // tables.
            try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + routeKey)) {
                Map<String, Map<Object, Object[]>> before = new LinkedHashMap<>();
                Map<String, Map<String, Class<?>>> columns = new HashMap<>();
                for (Map.Entry<String, Map<Object, Map<String, Object>>> table : Store.tables().entrySet()) {
                    if (Pattern.compile("\\b" + Pattern.quote(table.getKey()) + "\\b", Pattern.CASE_INSENSITIVE).matcher(sql).find()) {
                        columns.put(table.getKey(), copyIn(conn, table.getKey(), table.getValue().values()));
                        before.put(table.getKey(), read(conn, table.getKey(), columns.get(table.getKey())));
                    }
                }
                int[] counts;
                try (PreparedStatement statement = conn.prepareStatement(sql)) {
                    for (Object[] row : params) {
                        for (int i = 0; i < row.length; i++) {
                            statement.setObject(i + 1, row[i]);
                        }
                        statement.addBatch();
                    }
                    counts = statement.executeBatch();
                }
                for (String table : before.keySet()) {
                    copyBack(table, columns.get(table), before.get(table), read(conn, table, columns.get(table)));
                }
                return counts;
            } catch (SQLException e) {
                throw new IllegalStateException("sql failed: " + sql, e);
            }
        }
    }

    /** Creates the table with a column per plain property (typed by its values) and inserts the stored rows. */
    private static Map<String, Class<?>> copyIn(Connection conn, String table, Iterable<Map<String, Object>> rows) throws SQLException {
        Map<String, Class<?>> columns = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            row.forEach((property, value) -> {
                Class<?> type = javaType(value);
                if (type != null) {
                    columns.merge(property, type, (a, b) -> a == b ? a : String.class);
                }
            });
        }
        List<String> defs = new ArrayList<>();
        columns.forEach((property, type) -> defs.add("f" + property + " " + sqlType(type)));
        try (Statement statement = conn.createStatement()) {
            statement.execute("create table " + table + " (" + String.join(", ", defs) + ")");
        }
        List<String> names = new ArrayList<>(columns.keySet());
        String marks = String.join(", ", Collections.nCopies(names.size(), "?"));
        try (PreparedStatement insert = conn.prepareStatement("insert into " + table + " values (" + marks + ")")) {
            for (Map<String, Object> row : rows) {
                for (int i = 0; i < names.size(); i++) {
                    Object value = row.get(names.get(i));
                    insert.setObject(i + 1, javaType(value) == null ? null : value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
                }
                insert.addBatch();
            }
            insert.executeBatch();
        }
        return columns;
    }

    /** The table's rows by fid, each the values of its columns in order. */
    private static Map<Object, Object[]> read(Connection conn, String table, Map<String, Class<?>> columns) throws SQLException {
        Map<Object, Object[]> rows = new LinkedHashMap<>();
        List<String> names = new ArrayList<>(columns.keySet());
        try (Statement statement = conn.createStatement(); ResultSet rs = statement.executeQuery("select * from " + table)) {
            while (rs.next()) {
                Object[] values = new Object[names.size()];
                for (int i = 0; i < names.size(); i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.put(Store.pk(rs.getObject("fid")), values);
            }
        }
        return rows;
    }

    private static void copyBack(String table, Map<String, Class<?>> columns, Map<Object, Object[]> before, Map<Object, Object[]> after) {
        List<String> names = new ArrayList<>(columns.keySet());
        Map<Object, Map<String, Object>> stored = Store.tables().get(table);
        // Only changed values of rows that were there before are copied back. Rows the statement
        // inserts or deletes never reach the store, unlike a real database.
        for (Map.Entry<Object, Object[]> row : after.entrySet()) {
            Object[] old = before.get(row.getKey());
            for (int i = 0; i < names.size(); i++) {
                Object value = row.getValue()[i];
                if (old != null && !Objects.equals(old[i], value)) {
                    stored.get(row.getKey()).put(names.get(i), value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
                }
            }
        }
    }

    /** The type of a plain value; null for a reference, an entry or nothing. */
    private static Class<?> javaType(Object value) {
        if (value instanceof Integer || value instanceof Long) {
            return Long.class;
        }
        if (value instanceof String || value instanceof BigDecimal || value instanceof Boolean || value instanceof Date) {
            return value instanceof Date ? Date.class : value.getClass();
        }
        return null;
    }

    private static String sqlType(Class<?> type) {
        if (type == Long.class) {
            return "bigint";
        }
        if (type == BigDecimal.class) {
            return "decfloat";
        }
        if (type == Boolean.class) {
            return "boolean";
        }
        return type == Date.class ? "timestamp" : "varchar";
    }
}
