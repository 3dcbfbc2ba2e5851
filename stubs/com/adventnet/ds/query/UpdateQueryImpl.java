// Stand-in for the host's query API: an UPDATE of one table (columns to set and a criteria); Serializable so it can be sent to a peer.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery, Serializable {
    private final String table;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String table) {
        this.table = table;
    }

    public String getTableName() {
        return table;
    }

    public void setUpdateColumn(String column, Object value) {
        values.put(column, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String toSql(List<Object> params) {
        List<String> sets = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            sets.add(e.getKey() + " = ?");
            params.add(Criteria.bindable(e.getValue()));
        }
        return "UPDATE " + table + " SET " + String.join(", ", sets) + (criteria == null ? "" : " WHERE " + criteria.toSql(params));
    }
}
