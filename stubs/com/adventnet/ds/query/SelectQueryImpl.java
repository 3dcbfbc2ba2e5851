// Stand-in for the host's query API: a SELECT with columns, joins, criteria, grouping, sorting and a range.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery, Serializable {
    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sorts = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupBy;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public List<Column> getSelectColumns() {
        return columns;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sorts.add(sortColumn);
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void setGroupByClause(GroupByClause groupBy) {
        this.groupBy = groupBy;
    }

    public String toSql(List<Object> params) {
        return toSql(params, null);
    }

    public String toSql(List<Object> params, List<String> selectList) {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (selectList == null) {
            selectList = new ArrayList<>();
            for (Column c : columns) {
                String expr = c.toSql(params);
                selectList.add(c.getColumnAlias() == null ? expr : expr + " AS " + c.getColumnAlias());
            }
        }
        sb.append(selectList.isEmpty() ? "*" : String.join(", ", selectList)).append(" FROM ").append(table.toSql());
        appendJoins(sb, table.getTableAlias(), joins);
        if (criteria != null) {
            sb.append(" WHERE ").append(criteria.toSql(params));
        }
        if (groupBy != null) {
            List<String> list = new ArrayList<>();
            for (Column c : groupBy.columns) {
                list.add(c.toSql(params));
            }
            sb.append(" GROUP BY ").append(String.join(", ", list));
        }
        if (!sorts.isEmpty()) {
            List<String> list = new ArrayList<>();
            for (SortColumn s : sorts) {
                list.add(s.getColumn().toSql(params) + (s.isAscending() ? " ASC" : " DESC"));
            }
            sb.append(" ORDER BY ").append(String.join(", ", list));
        }
        if (range != null) {
            sb.append(" LIMIT ").append(range.count).append(" OFFSET ").append(Math.max(0, range.start - 1));
        }
        return sb.toString();
    }

    /** Appends the joins in an order where each one links a table already in the FROM clause. */
    static void appendJoins(StringBuilder sb, String base, List<Join> joins) {
        List<String> present = new ArrayList<>();
        present.add(base.toLowerCase());
        List<Join> pending = new ArrayList<>(joins);
        while (!pending.isEmpty()) {
            Join next = null;
            for (Join j : pending) {
                if (present.contains(j.table1.toLowerCase()) || present.contains(j.table2.toLowerCase())) {
                    next = j;
                    break;
                }
            }
            if (next == null) {
                next = pending.get(0);
            }
            pending.remove(next);
            String joined = present.contains(next.table1.toLowerCase()) ? next.table1 : next.table2;
            sb.append(next.toSql(joined));
            present.add(next.table1.toLowerCase());
            present.add(next.table2.toLowerCase());
        }
    }
}
