// Stand-in for the host's query API: a SELECT over a table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    List<Column> getSelectColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    void setGroupByClause(GroupByClause groupBy);

    /** The SQL text with '?' for each value added to params; the select list is the given one (null: the query's own columns). */
    String toSql(List<Object> params, List<String> selectList);

    String toSql(List<Object> params);
}
