// Stand-in for the host's dynamic-table definition: a name and its columns.
package com.me.itom.ndm.conf.dda.model;

import java.util.List;

public class DTTableDetails {
    private final String tableName;
    private final List<Object> columns;

    public DTTableDetails(String tableName, List<Object> columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    public String getTableName() {
        return tableName;
    }

    public List<Object> getColumns() {
        return columns;
    }
}
