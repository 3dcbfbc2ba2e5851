// Stand-in for the host's schema metadata API: a table's columns and primary key, as read from the database.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.List;

public class TableDefinition implements Serializable {
    private final List<ColumnDefinition> columns;
    private final PrimaryKeyDefinition primaryKey;

    public TableDefinition(String name, List<ColumnDefinition> columns, PrimaryKeyDefinition primaryKey) {
        this.columns = columns;
        this.primaryKey = primaryKey;
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public ColumnDefinition getColumnDefinitionByName(String column) {
        for (ColumnDefinition c : columns) {
            if (c.getColumnName().equalsIgnoreCase(column)) {
                return c;
            }
        }
        return null;
    }
}
