// Stand-in for the host's schema metadata API: a column's name, type (CHAR, INTEGER, BIGINT, BOOLEAN, DATETIME, ...) and whether the database generates its value.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable {
    private final String name;
    private final String dataType;
    private final boolean generated;

    public ColumnDefinition(String name, String dataType, boolean generated) {
        this.name = name;
        this.dataType = dataType;
        this.generated = generated;
    }

    public String getColumnName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public boolean isGenerated() {
        return generated;
    }
}
