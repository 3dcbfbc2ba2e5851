// Stand-in for the host's query API: a column of a table ("*" for all), optionally counted and aliased.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Column implements Serializable {
    private final String table;
    private final String name;
    private String function;
    private String alias;

    public Column(String table, String name) {
        this.table = table;
        this.name = name;
    }

    public static Column getColumn(String table, String name) {
        return new Column(table, name);
    }

    public String getTableAlias() {
        return table;
    }

    public String getColumnName() {
        return name;
    }

    public String getColumnAlias() {
        return alias;
    }

    public void setColumnAlias(String alias) {
        this.alias = alias;
    }

    public Column count() {
        Column c = new Column(table, name);
        c.function = "COUNT";
        return c;
    }

    /** The column expression, with values of a sub query added to params. */
    public String toSql(java.util.List<Object> params) {
        String expr = table == null ? name : table + "." + name;
        // The host answers a count as an Integer (its callers cast it so); PostgreSQL's is a bigint.
        return function == null ? expr : "COUNT".equals(function) ? "CAST(COUNT(" + expr + ") AS INTEGER)" : function + "(" + expr + ")";
    }
}
