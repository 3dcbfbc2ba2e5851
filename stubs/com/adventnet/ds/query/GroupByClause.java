// Stand-in for the host's query API: a GROUP BY column list.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public class GroupByClause implements Serializable {
    final List<Column> columns;

    public GroupByClause(List<Column> columns) {
        this.columns = columns;
    }
}
