// Stand-in for the host's NCM stored-query utility: NCM is not installed, so no stored query is changed.
package com.adventnet.ncm.api;

import com.adventnet.ds.query.SelectQuery;

public class NCMSelectQueryUtil {
    public static void updateSelectQuery(long queryId, SelectQuery query) {
    }
}
