// Stand-in for the host's persistence API: reads tables into DataObjects and writes their rows, queries and deletes, on the thread's transaction or a pooled connection.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataAccess {
    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private DataAccess() {
    }

    /** Runs the work on the thread's transaction, else on a pooled connection in a transaction of its own. */
    private static <T> T run(Work<T> work) throws DataAccessException {
        try {
            Connection bound = ConnectionPool.bound();
            if (bound != null) {
                return work.run(bound);
            }
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                c.setAutoCommit(false);
                try {
                    T result = work.run(c);
                    c.commit();
                    return result;
                } catch (Exception e) {
                    c.rollback();
                    throw e;
                }
            }
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws java.sql.SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i) instanceof java.io.InputStream) {
                ps.setBinaryStream(i + 1, (java.io.InputStream) params.get(i));
            } else if (params.get(i) instanceof org.json.JSONObject || params.get(i) instanceof org.json.JSONArray) {
                // JSON values are kept as their text.
                ps.setString(i + 1, params.get(i).toString());
            } else {
                ps.setObject(i + 1, params.get(i));
            }
        }
        return ps;
    }

    /** A column value; binary columns are read as a stream, as the host gives BLOB values. */
    private static Object value(ResultSet rs, int i) throws java.sql.SQLException {
        Object v = rs.getObject(i);
        return v instanceof byte[] ? new java.io.ByteArrayInputStream((byte[]) v) : v;
    }

    private static int executeUpdate(Connection c, String sql, List<Object> params) throws java.sql.SQLException {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        }
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static DataObject get(String table, Criteria criteria) throws DataAccessException {
        return select(table, criteria);
    }

    /** The table's rows whose columns equal the ones set on the given row (all rows for null). */
    public static DataObject get(String table, Row row) throws DataAccessException {
        return select(table, row == null ? null : criteria(table, row));
    }

    private static Criteria criteria(String table, Row row) {
        Criteria criteria = null;
        for (String key : row.names.keySet()) {
            Criteria c = new Criteria(new Column(table, row.names.get(key)), row.values.get(key), 0);
            criteria = criteria == null ? c : criteria.and(c);
        }
        return criteria;
    }

    private static DataObject select(String table, Criteria criteria) throws DataAccessException {
        com.adventnet.ds.query.SelectQueryImpl sq = new com.adventnet.ds.query.SelectQueryImpl(new com.adventnet.ds.query.Table(table));
        sq.addSelectColumn(new Column(table, "*"));
        sq.setCriteria(criteria);
        return get(sq);
    }

    /** Runs the query and splits each result row into rows of the selected tables ("*" stands for every column of a table). */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<String> select = new ArrayList<>();
        List<String[]> targets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Column c : query.getSelectColumns()) {
            if ("*".equals(c.getColumnName())) {
                TableDefinition td = DataObject.definition(c.getTableAlias());
                if (td == null) {
                    throw new DataAccessException("no table " + c.getTableAlias());
                }
                for (ColumnDefinition cd : td.getColumnList()) {
                    select.add(c.getTableAlias() + "." + cd.getColumnName());
                    targets.add(new String[] {c.getTableAlias(), cd.getColumnName()});
                }
            } else {
                select.add(c.toSql(params) + (c.getColumnAlias() == null ? "" : " AS " + c.getColumnAlias()));
                targets.add(new String[] {c.getTableAlias(), c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName()});
            }
        }
        String sql = query.toSql(params, select);
        DataObject result = new WritableDataObject();
        result.joins.addAll(query.getJoins());
        return run(c -> {
            Map<String, Set<List<Object>>> seen = new LinkedHashMap<>();
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Row> rows = new LinkedHashMap<>();
                    for (int i = 0; i < targets.size(); i++) {
                        String[] t = targets.get(i);
                        rows.computeIfAbsent(t[0].toLowerCase(), k -> new Row(t[0])).set(t[1], value(rs, i + 1));
                    }
                    for (Row r : rows.values()) {
                        if (r.values.values().stream().allMatch(v -> v == null)
                            || !seen.computeIfAbsent(r.getTableName().toLowerCase(), k -> new HashSet<>()).add(r.key(null, false))) {
                            continue;
                        }
                        r.stored();
                        result.list(r.getTableName()).add(r);
                    }
                }
            }
            return result;
        });
    }

    /** Inserts every row of the object; generated values come back into the rows. */
    public static DataObject add(DataObject dobj) throws DataAccessException {
        return run(c -> {
            for (List<Row> rows : dobj.tables.values()) {
                for (Row r : rows) {
                    insert(c, r, false);
                }
            }
            return dobj;
        });
    }

    public static void add(InsertQueryImpl query) throws DataAccessException {
        run(c -> {
            for (Row r : query.getRows()) {
                insert(c, r, query.ignoresDuplicates());
            }
            return null;
        });
    }

    private static void insert(Connection c, Row row, boolean ignoreDuplicates) throws Exception {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String key : row.names.keySet()) {
            Object v = row.values.get(key);
            v = v instanceof UniqueValueHolder && ((UniqueValueHolder) v).value != null ? ((UniqueValueHolder) v).value : v;
            if (!(v instanceof UniqueValueHolder)) {
                columns.add("\"" + key + "\"");
                params.add(Criteria.bindable(v));
            }
        }
        String sql = "INSERT INTO " + row.getTableName() + (columns.isEmpty() ? " DEFAULT VALUES"
            : " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")")
            + (ignoreDuplicates ? " ON CONFLICT DO NOTHING" : "") + " RETURNING *";
        try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String key = md.getColumnName(i).toLowerCase();
                    row.names.putIfAbsent(key, md.getColumnName(i));
                    Object held = row.values.put(key, value(rs, i));
                    if (held instanceof UniqueValueHolder && ((UniqueValueHolder) held).value == null) {
                        ((UniqueValueHolder) held).value = row.values.get(key);
                    }
                }
            }
        }
        row.stored();
    }

    /** Writes the object's pending deletes, inserts and updates. */
    public static DataObject update(DataObject dobj) throws DataAccessException {
        return run(c -> {
            for (Row r : dobj.deleted) {
                execute(c, "DELETE FROM " + r.getTableName() + " WHERE ", r, new ArrayList<>());
            }
            dobj.deleted.clear();
            for (List<Row> rows : dobj.tables.values()) {
                for (Row r : rows) {
                    if (r.operation == Row.INSERT) {
                        insert(c, r, false);
                    } else if (r.operation == Row.UPDATE) {
                        List<String> sets = new ArrayList<>();
                        List<Object> params = new ArrayList<>();
                        for (String key : r.dirty.isEmpty() ? r.names.keySet() : r.dirty) {
                            sets.add("\"" + key + "\" = ?");
                            params.add(Criteria.bindable(r.values.get(key)));
                        }
                        if (!sets.isEmpty()) {
                            execute(c, "UPDATE " + r.getTableName() + " SET " + String.join(", ", sets) + " WHERE ", r, params);
                        }
                        r.stored();
                    }
                }
            }
            return dobj;
        });
    }

    /** Runs the statement with a WHERE on the row's stored primary key (all stored columns if the table has none). */
    private static void execute(Connection c, String sql, Row row, List<Object> params) throws Exception {
        List<String> pk = DataObject.pk(row.getTableName());
        Map<String, Object> from = row.original != null ? row.original : row.values;
        List<String> where = new ArrayList<>();
        for (String key : pk.isEmpty() ? new ArrayList<>(from.keySet()) : pk) {
            Object v = from.get(key);
            where.add(key + (v == null ? " IS NULL" : " = ?"));
            if (v != null) {
                params.add(Criteria.bindable(v));
            }
        }
        try (PreparedStatement ps = prepare(c, sql + String.join(" AND ", where), params)) {
            ps.executeUpdate();
        }
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSql(params);
        return run(c -> executeUpdate(c, sql, params));
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        return delete(criteria.getTableName(), criteria);
    }

    public static int delete(String table, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + table + (criteria == null ? "" : " WHERE " + criteria.toSql(params));
        return run(c -> executeUpdate(c, sql, params));
    }

    /** Deletes the table's rows whose columns equal the ones set on the given row. */
    public static int delete(String table, Row row) throws DataAccessException {
        return delete(table, criteria(table, row));
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSql(params);
        return run(c -> executeUpdate(c, sql, params));
    }

    /** Fills the row's unset database-generated columns with fresh values from their sequences, inserting nothing. */
    public static void generateValues(Row row) throws DataAccessException {
        TableDefinition td = DataObject.definition(row.getTableName());
        if (td == null) {
            throw new DataAccessException("no table " + row.getTableName());
        }
        run(c -> {
            for (ColumnDefinition cd : td.getColumnList()) {
                if (cd.isGenerated() && row.get(cd.getColumnName()) == null) {
                    try (PreparedStatement ps = c.prepareStatement("SELECT nextval(pg_get_serial_sequence(?, ?))")) {
                        ps.setString(1, row.getTableName().toLowerCase());
                        ps.setString(2, cd.getColumnName());
                        try (ResultSet rs = ps.executeQuery()) {
                            rs.next();
                            row.set(cd.getColumnName(), rs.getLong(1));
                        }
                    }
                }
            }
            return null;
        });
    }
}
