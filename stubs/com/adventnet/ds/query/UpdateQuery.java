// Stand-in for the host's query API: an UPDATE of one table.
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {
    String getTableName();

    void setUpdateColumn(String column, Object value);

    void setCriteria(Criteria criteria);

    String toSql(List<Object> params);
}
