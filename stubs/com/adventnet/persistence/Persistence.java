// Stand-in for the host's persistence service object: the same operations as DataAccess, on an instance.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public class Persistence {
    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        return DataAccess.get(table, criteria);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject add(DataObject dobj) throws DataAccessException {
        return DataAccess.add(dobj);
    }
}
