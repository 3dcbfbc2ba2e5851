// Stand-in for the host's schema metadata API: a table's primary key columns.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.List;

public class PrimaryKeyDefinition implements Serializable {
    private final List<String> columns;

    public PrimaryKeyDefinition(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getColumnList() {
        return columns;
    }
}
