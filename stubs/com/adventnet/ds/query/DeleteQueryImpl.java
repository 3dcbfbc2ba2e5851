// Stand-in for the host's query API: a DELETE from one table, its criteria may name joined tables.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery, Serializable {
    private final String table;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String table) {
        this.table = table;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public String toSql(List<Object> params) {
        String where = criteria == null ? "" : " WHERE " + criteria.toSql(params);
        if (joins.isEmpty()) {
            return "DELETE FROM " + table + where;
        }
        StringBuilder sub = new StringBuilder("SELECT " + table + ".ctid FROM " + table);
        SelectQueryImpl.appendJoins(sub, table, joins);
        return "DELETE FROM " + table + " WHERE ctid IN (" + sub + where + ")";
    }
}
