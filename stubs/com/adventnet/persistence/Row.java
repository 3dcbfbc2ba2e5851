// Stand-in for the host's persistence API: one row of a table; columns by name (case-insensitive); tracks its stored values, changed columns and pending operation.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row implements Serializable, Cloneable {
    static final int INSERT = 1;
    static final int UPDATE = 2;
    static final int DELETE = 3;

    private final String table;
    LinkedHashMap<String, String> names = new LinkedHashMap<>();
    HashMap<String, Object> values = new HashMap<>();
    HashMap<String, Object> original;
    HashSet<String> dirty = new HashSet<>();
    int operation;

    public Row(String table) {
        this.table = table;
    }

    public String getTableName() {
        return table;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
    }

    public Integer getInt(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString());
    }

    public void set(String column, Object value) {
        String key = column.toLowerCase();
        names.putIfAbsent(key, column);
        values.put(key, value);
        dirty.add(key);
    }

    public void setAll(Map values) {
        for (Object e : values.entrySet()) {
            set(String.valueOf(((Map.Entry) e).getKey()), ((Map.Entry) e).getValue());
        }
    }

    public Object getOriginalValue(String column) {
        return original == null ? get(column) : original.get(column.toLowerCase());
    }

    /** Marks the column at the 1-based index as changed; a negative index marks every column. */
    public void markAsDirty(int index) {
        if (index < 0) {
            dirty.addAll(names.keySet());
        } else {
            dirty.add(names.keySet().toArray(new String[0])[index - 1]);
        }
    }

    /** The pending operation: 1 insert, 2 update, 3 delete, 0 none. */
    public int getOperationIndex() {
        return operation;
    }

    /** The table's columns (from the database), else the columns set on this row. */
    public List getColumns() {
        TableDefinition td = definition();
        List<String> list = new ArrayList<>();
        if (td == null) {
            list.addAll(names.values());
        } else {
            for (ColumnDefinition c : td.getColumnList()) {
                list.add(names.getOrDefault(c.getColumnName().toLowerCase(), c.getColumnName()));
            }
        }
        return list;
    }

    public String getColumnType(String column) {
        TableDefinition td = definition();
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
        return cd == null ? null : cd.getDataType();
    }

    private TableDefinition definition() {
        try {
            return MetaDataUtil.getTableDefinitionByName(table);
        } catch (Exception e) {
            return null;
        }
    }

    /** Marks the row as matching what is stored. */
    void stored() {
        original = new HashMap<>(values);
        dirty.clear();
        operation = 0;
    }

    /** The values of the given columns (all set columns if null), comparable across number and time types. */
    List<Object> key(List<String> columns, boolean stored) {
        Map<String, Object> from = stored && original != null ? original : values;
        List<Object> key = new ArrayList<>();
        for (String c : columns == null ? new ArrayList<>(names.keySet()) : columns) {
            key.add(normal(from.get(c.toLowerCase())));
        }
        return key;
    }

    static Object normal(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v instanceof Character ? v.toString() : v;
    }

    @Override
    public Row clone() {
        try {
            Row r = (Row) super.clone();
            r.names = new LinkedHashMap<>(names);
            r.values = new HashMap<>(values);
            r.original = original == null ? null : new HashMap<>(original);
            r.dirty = new HashSet<>(dirty);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(table).append('{');
        for (Map.Entry<String, String> e : names.entrySet()) {
            sb.append(e.getValue()).append('=').append(values.get(e.getKey())).append(", ");
        }
        return sb.append('}').toString();
    }
}
