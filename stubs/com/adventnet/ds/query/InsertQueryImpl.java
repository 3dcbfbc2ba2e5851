// Stand-in for the host's query API: a batch INSERT of rows into one table, optionally skipping rows whose primary key exists.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public class InsertQueryImpl {
    public enum Condition {
        ON_DUPLICATE_PK_IGNORE
    }

    private final Condition condition;
    private final List<Row> rows;

    public InsertQueryImpl(String table, int size, Condition condition) {
        this.condition = condition;
        this.rows = new ArrayList<>(size);
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    public List<Row> getRows() {
        return rows;
    }

    public boolean ignoresDuplicates() {
        return condition == Condition.ON_DUPLICATE_PK_IGNORE;
    }
}
