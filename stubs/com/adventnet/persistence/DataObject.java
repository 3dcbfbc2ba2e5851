// Stand-in for the host's persistence API: rows of several tables, with pending inserts, updates and deletes that DataAccess.update writes.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataObject implements Serializable, Cloneable {
    LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    ArrayList<Row> deleted = new ArrayList<>();
    ArrayList<Join> joins = new ArrayList<>();

    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return deleted.isEmpty();
    }

    public int size(String table) {
        List<Row> rows = tables.get(table.toLowerCase());
        return rows == null || rows.isEmpty() ? -1 : rows.size();
    }

    public List getTableNames() {
        List<String> names = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                names.add(rows.get(0).getTableName());
            }
        }
        return names;
    }

    public boolean containsTable(String table) {
        List<Row> rows = tables.get(table.toLowerCase());
        return rows != null && !rows.isEmpty();
    }

    List<Row> list(String table) {
        return tables.computeIfAbsent(table.toLowerCase(), k -> new ArrayList<>());
    }

    public Iterator getRows(String table) throws DataAccessException {
        return new ArrayList<>(list(table)).iterator();
    }

    public Iterator getRows(String table, Criteria criteria) throws DataAccessException {
        List<Row> found = new ArrayList<>();
        for (Row r : list(table)) {
            if (criteria == null || criteria.matches(r)) {
                found.add(r);
            }
        }
        return found.iterator();
    }

    /** Rows of the table that match the given row: by primary key for the same table, else through the query's join or the shared key columns. */
    public Iterator getRows(String table, Row condition) throws DataAccessException {
        List<Row> found = new ArrayList<>();
        if (condition == null) {
            found.addAll(list(table));
            return found.iterator();
        }
        String[][] link = link(condition.getTableName(), table);
        List<String> from = link[0] == null ? new ArrayList<>(condition.names.keySet()) : List.of(link[0]);
        List<String> to = link[1] == null ? from : List.of(link[1]);
        for (Row r : list(table)) {
            if (r.key(to, false).equals(condition.key(from, false))) {
                found.add(r);
            }
        }
        return found.iterator();
    }

    private String[][] link(String from, String to) throws DataAccessException {
        for (Join j : joins) {
            String[][] l = j.link(from, to);
            if (l != null) {
                return l;
            }
        }
        List<String> fromPk = pk(from);
        List<String> toPk = pk(to);
        if (from.equalsIgnoreCase(to)) {
            String[] key = toPk.isEmpty() ? null : toPk.toArray(new String[0]);
            return new String[][] {key, key};
        }
        Set<String> shared = new LinkedHashSet<>();
        Set<String> all = new LinkedHashSet<>();
        TableDefinition td = definition(to);
        for (String c : td == null ? new ArrayList<String>() : columnNames(td)) {
            if (columnNames(definition(from)).contains(c)) {
                all.add(c);
                if (fromPk.contains(c) || toPk.contains(c)) {
                    shared.add(c);
                }
            }
        }
        String[] key = (shared.isEmpty() ? all : shared).toArray(new String[0]);
        return new String[][] {key, key};
    }

    private static List<String> columnNames(TableDefinition td) {
        List<String> names = new ArrayList<>();
        if (td != null) {
            td.getColumnList().forEach(c -> names.add(c.getColumnName().toLowerCase()));
        }
        return names;
    }

    static TableDefinition definition(String table) throws DataAccessException {
        try {
            return MetaDataUtil.getTableDefinitionByName(table);
        } catch (Exception e) {
            throw new DataAccessException("cannot read the definition of " + table, e);
        }
    }

    static List<String> pk(String table) throws DataAccessException {
        TableDefinition td = definition(table);
        List<String> pk = new ArrayList<>();
        if (td != null) {
            td.getPrimaryKey().getColumnList().forEach(c -> pk.add(c.toLowerCase()));
        }
        return pk;
    }

    public Row getRow(String table) throws DataAccessException {
        List<Row> rows = list(table);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getFirstRow(String table) throws DataAccessException {
        return getRow(table);
    }

    public Object getFirstValue(String table, String column) throws DataAccessException {
        Row r = getRow(table);
        return r == null ? null : r.get(column);
    }

    public Row getRow(String table, Criteria criteria) throws DataAccessException {
        Iterator<Row> it = getRows(table, criteria);
        return it.hasNext() ? it.next() : null;
    }

    public Row getRow(String table, Row condition) throws DataAccessException {
        Iterator<Row> it = getRows(table, condition);
        return it.hasNext() ? it.next() : null;
    }

    public void addRow(Row row) throws DataAccessException {
        // Unset generated columns get a placeholder, so other rows can refer to the value before it exists.
        TableDefinition td = definition(row.getTableName());
        for (com.adventnet.db.persistence.metadata.ColumnDefinition cd : td == null ? new ArrayList<com.adventnet.db.persistence.metadata.ColumnDefinition>() : td.getColumnList()) {
            if (cd.isGenerated() && row.get(cd.getColumnName()) == null) {
                row.set(cd.getColumnName(), new com.adventnet.persistence.internal.UniqueValueHolder());
            }
        }
        row.operation = Row.INSERT;
        list(row.getTableName()).add(row);
    }

    /** Marks the row as changed; a row not held here replaces the held row with the same primary key, or is added as an update. */
    public void updateRow(Row row) throws DataAccessException {
        List<Row> rows = list(row.getTableName());
        if (!rows.contains(row)) {
            Row held = getRow(row.getTableName(), row);
            if (held == null) {
                updateBlindly(row);
                return;
            }
            for (String key : row.names.keySet()) {
                held.set(row.names.get(key), row.values.get(key));
            }
            row = held;
        }
        if (row.operation != Row.INSERT) {
            row.operation = Row.UPDATE;
        }
    }

    /** Adds the row as an update of its set columns, matched on its primary key. */
    public void updateBlindly(Row row) throws DataAccessException {
        row.operation = Row.UPDATE;
        list(row.getTableName()).add(row);
    }

    public void set(String table, String column, Object value) throws DataAccessException {
        Row r = getRow(table);
        r.set(column, value);
        updateRow(r);
    }

    public void deleteRow(Row row) throws DataAccessException {
        List<Row> rows = list(row.getTableName());
        Row held = rows.contains(row) ? row : getRow(row.getTableName(), row);
        if (held != null) {
            rows.remove(held);
            if (held.operation != Row.INSERT) {
                held.operation = Row.DELETE;
                deleted.add(held);
            }
        }
    }

    public void deleteRows(String table, Criteria criteria) throws DataAccessException {
        for (Iterator<Row> it = getRows(table, criteria); it.hasNext();) {
            deleteRow(it.next());
        }
    }

    public void deleteRowsIgnoreFK(String table, Criteria criteria) throws DataAccessException {
        deleteRows(table, criteria);
    }

    public void sortRows(String table, SortColumn[] columns) throws DataAccessException {
        list(table).sort((a, b) -> {
            for (SortColumn s : columns) {
                Object x = a.get(s.getColumn().getColumnName());
                Object y = b.get(s.getColumn().getColumnName());
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Criteria.compare(x, y);
                if (c != 0) {
                    return s.isAscending() ? c : -c;
                }
            }
            return 0;
        });
    }

    /** Adds the other object's rows (and pending deletes) to this one. */
    public void append(DataObject other) throws DataAccessException {
        for (List<Row> rows : other.tables.values()) {
            for (Row r : rows) {
                list(r.getTableName()).add(r);
            }
        }
        deleted.addAll(other.deleted);
        joins.addAll(other.joins);
    }

    /** Adds the other object's rows, replacing held rows with the same primary key. */
    public void merge(DataObject other) throws DataAccessException {
        for (List<Row> rows : other.tables.values()) {
            for (Row r : rows) {
                List<Row> mine = list(r.getTableName());
                List<String> pk = pk(r.getTableName());
                mine.removeIf(m -> m.key(pk.isEmpty() ? null : pk, false).equals(r.key(pk.isEmpty() ? null : pk, false)));
                mine.add(r);
            }
        }
    }

    /** The changes that turn this object's rows into the other's: new rows as inserts, changed rows as updates, missing rows as deletes (rows matched on primary key). */
    public DataObject diff(DataObject other) throws DataAccessException {
        DataObject result = new WritableDataObject();
        Set<String> names = new LinkedHashSet<>(tables.keySet());
        names.addAll(other.tables.keySet());
        for (String table : names) {
            List<String> pk = pk(table);
            Map<List<Object>, Row> mine = new LinkedHashMap<>();
            for (Row r : tables.getOrDefault(table, Collections.emptyList())) {
                mine.put(r.key(pk.isEmpty() ? null : pk, false), r);
            }
            for (Row theirs : other.tables.getOrDefault(table, Collections.emptyList())) {
                Row held = mine.remove(theirs.key(pk.isEmpty() ? null : pk, false));
                if (held == null) {
                    Row r = theirs.clone();
                    r.original = null;
                    r.dirty.addAll(r.names.keySet());
                    result.addRow(r);
                    continue;
                }
                Row r = held.clone();
                for (String key : theirs.names.keySet()) {
                    if (!java.util.Objects.equals(Row.normal(r.values.get(key)), Row.normal(theirs.values.get(key)))) {
                        r.set(theirs.names.get(key), theirs.values.get(key));
                    }
                }
                if (!r.dirty.isEmpty()) {
                    r.operation = Row.UPDATE;
                    result.list(table).add(r);
                }
            }
            for (Row gone : mine.values()) {
                Row r = gone.clone();
                r.operation = Row.DELETE;
                result.deleted.add(r);
            }
        }
        return result;
    }

    @Override
    public Object clone() {
        DataObject d = new WritableDataObject();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> copy = new ArrayList<>();
            e.getValue().forEach(r -> copy.add(r.clone()));
            d.tables.put(e.getKey(), copy);
        }
        deleted.forEach(r -> d.deleted.add(r.clone()));
        d.joins.addAll(joins);
        return d;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DataObject");
        for (List<Row> rows : tables.values()) {
            rows.forEach(r -> sb.append("\n  ").append(r.getOperationIndex() == 0 ? "" : "[op " + r.getOperationIndex() + "] ").append(r));
        }
        deleted.forEach(r -> sb.append("\n  [deleted] ").append(r));
        return sb.toString();
    }
}
