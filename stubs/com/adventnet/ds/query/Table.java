// Stand-in for the host's query API: a table in a query, with an optional alias.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable {
    private final String name;
    private final String alias;

    public Table(String name) {
        this(name, name);
    }

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias == null ? name : alias;
    }

    public static Table getTable(String name) {
        return new Table(name);
    }

    public String getTableAlias() {
        return alias;
    }

    String toSql() {
        return alias.equalsIgnoreCase(name) ? name : name + " " + alias;
    }
}
