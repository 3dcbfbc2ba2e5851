// Stand-in for the host's storage layer under topology, polling and faults: plain rows of the instance database, columns matched to property names case-insensitively.
package com.adventnet.nms.store;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class HostStore {
    private static final Map<String, Map<String, String>> COLUMNS = new ConcurrentHashMap<>();

    private HostStore() {
    }

    public static Connection connect() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }

    /** Column name (upper case) to SQL type of a table; empty when the table does not exist. */
    public static Map<String, String> columns(String table) throws SQLException {
        Map<String, String> cols = COLUMNS.get(table.toLowerCase());
        if (cols == null) {
            cols = new LinkedHashMap<>();
            try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(
                "select column_name, data_type from information_schema.columns where table_schema = current_schema() and table_name = ? order by ordinal_position")) {
                ps.setString(1, table.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        cols.put(rs.getString(1).toUpperCase(), rs.getString(2));
                    }
                }
            }
            if (!cols.isEmpty()) {
                COLUMNS.put(table.toLowerCase(), cols);
            }
        }
        return cols;
    }

    /** The property values that name columns of the table, typed for those columns. */
    private static Map<String, Object> values(String table, Properties props) throws SQLException {
        Map<String, String> cols = columns(table);
        Map<String, Object> vals = new LinkedHashMap<>();
        for (String key : props.stringPropertyNames()) {
            String type = cols.get(key.toUpperCase());
            if (type != null) {
                vals.put(key.toUpperCase(), typed(type, props.getProperty(key)));
            }
        }
        return vals;
    }

    private static Object typed(String type, String v) {
        if (type.contains("char") || type.equals("text")) {
            return v;
        }
        if (v == null || v.trim().isEmpty() || v.equalsIgnoreCase("null")) {
            return null;
        }
        switch (type) {
            case "integer":
            case "smallint":
                return Integer.valueOf(v.trim());
            case "bigint":
                return Long.valueOf(v.trim());
            case "boolean":
                return Boolean.valueOf(v.trim());
            case "numeric":
            case "double precision":
            case "real":
                return Double.valueOf(v.trim());
            default:
                return v;
        }
    }

    /** Rows whose columns equal the given properties (those naming no column are ignored), keyed by column name. */
    public static List<Properties> select(String table, Properties where) throws SQLException {
        Map<String, Object> w = values(table, where);
        StringBuilder sql = new StringBuilder("select * from " + table);
        String sep = " where ";
        for (String col : w.keySet()) {
            sql.append(sep).append(col).append(" = ?");
            sep = " and ";
        }
        List<Properties> rows = new ArrayList<>();
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql.toString())) {
            bind(ps, w.values(), 1);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Properties row = new Properties();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        if (v != null) {
                            row.setProperty(md.getColumnName(i).toUpperCase(), String.valueOf(v));
                        }
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Updates the row of the key column's value with the properties naming columns; inserts it when there is none (or no key, for generated keys). */
    public static void save(String table, String keyColumn, Properties props) throws SQLException {
        Map<String, Object> vals = values(table, props);
        Object key = vals.remove(keyColumn.toUpperCase());
        try (Connection c = connect()) {
            int n = 0;
            if (key != null && !vals.isEmpty()) {
                StringBuilder sql = new StringBuilder("update " + table + " set ");
                sql.append(String.join(" = ?, ", vals.keySet())).append(" = ? where ").append(keyColumn).append(" = ?");
                try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                    ps.setObject(bind(ps, vals.values(), 1), key);
                    n = ps.executeUpdate();
                }
            } else if (key != null) {
                n = select(table, props).size();
            }
            if (n == 0) {
                if (key != null) {
                    vals.put(keyColumn.toUpperCase(), key);
                }
                String marks = String.join(", ", Collections.nCopies(vals.size(), "?"));
                try (PreparedStatement ps = c.prepareStatement("insert into " + table + " (" + String.join(", ", vals.keySet()) + ") values (" + marks + ")")) {
                    bind(ps, vals.values(), 1);
                    ps.executeUpdate();
                }
            }
        }
    }

    /** Deletes the rows whose columns equal the given properties; answers the count. */
    public static int delete(String table, Properties where) throws SQLException {
        Map<String, Object> w = values(table, where);
        if (w.isEmpty()) {
            return 0;
        }
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("delete from " + table + " where " + String.join(" = ? and ", w.keySet()) + " = ?")) {
            bind(ps, w.values(), 1);
            return ps.executeUpdate();
        }
    }

    private static int bind(PreparedStatement ps, Iterable<Object> vals, int i) throws SQLException {
        for (Object v : vals) {
            ps.setObject(i++, v);
        }
        return i;
    }
}
