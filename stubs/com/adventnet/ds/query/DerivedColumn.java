// Stand-in for the host's query API: a sub query used as a criteria value (IN (SELECT ...)).
package com.adventnet.ds.query;

import java.util.List;

public class DerivedColumn extends Column {
    private final SelectQuery query;

    public DerivedColumn(String alias, SelectQuery query) {
        super(null, alias);
        this.query = query;
    }

    @Override
    public String toSql(List<Object> params) {
        return query.toSql(params);
    }
}
