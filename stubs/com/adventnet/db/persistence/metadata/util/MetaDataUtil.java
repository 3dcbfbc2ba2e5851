// Stand-in for the host's schema metadata lookup: table definitions read from the database's information_schema (cached).
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MetaDataUtil {
    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();

    private MetaDataUtil() {
    }

    /** The table's definition, or null if the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String table) throws MetaDataException {
        TableDefinition td = CACHE.get(table.toLowerCase());
        if (td != null) {
            return td;
        }
        try {
            Connection c = ConnectionPool.getInstance().getConnection();
            List<ColumnDefinition> columns = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT column_name, data_type, column_default, is_identity FROM information_schema.columns"
                + " WHERE table_schema = current_schema() AND table_name = ? ORDER BY ordinal_position")) {
                ps.setString(1, table.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String def = rs.getString(3);
                        columns.add(new ColumnDefinition(rs.getString(1), type(rs.getString(2)),
                            "YES".equals(rs.getString(4)) || (def != null && def.startsWith("nextval("))));
                    }
                }
            }
            if (columns.isEmpty()) {
                return null;
            }
            List<String> pk = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT a.attname FROM pg_index i JOIN pg_attribute a ON a.attrelid = i.indrelid"
                + " AND a.attnum = ANY(i.indkey) WHERE i.indrelid = to_regclass(?) AND i.indisprimary ORDER BY array_position(i.indkey::int2[], a.attnum)")) {
                ps.setString(1, table.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        pk.add(rs.getString(1));
                    }
                }
            }
            td = new TableDefinition(table, columns, new PrimaryKeyDefinition(pk));
            CACHE.put(table.toLowerCase(), td);
            return td;
        } catch (SQLException e) {
            throw new MetaDataException("cannot read the definition of " + table, e);
        }
    }

    private static String type(String sqlType) {
        switch (sqlType) {
            case "bigint":
                return "BIGINT";
            case "integer":
            case "smallint":
                return "INTEGER";
            case "boolean":
                return "BOOLEAN";
            case "real":
                return "FLOAT";
            case "double precision":
                return "DOUBLE";
            case "numeric":
                return "DECIMAL";
            case "date":
                return "DATE";
            case "bytea":
                return "BLOB";
            case "character varying":
            case "character":
            case "text":
                return "CHAR";
            default:
                return sqlType.startsWith("timestamp") ? "DATETIME" : sqlType.toUpperCase();
        }
    }
}
