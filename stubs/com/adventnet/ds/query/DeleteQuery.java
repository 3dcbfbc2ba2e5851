// Stand-in for the host's query API: a DELETE from one table.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {
    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    String toSql(List<Object> params);
}
