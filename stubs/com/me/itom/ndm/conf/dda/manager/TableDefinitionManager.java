// Stand-in for the host's dynamic-table manager: the schema here defines no dynamic tables.
package com.me.itom.ndm.conf.dda.manager;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.WritableDataObject;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.dda.model.DTTableDetails;

import java.util.ArrayList;
import java.util.List;

public class TableDefinitionManager {
    public com.adventnet.persistence.DataObject getDTTableDetailsDO() throws DataAccessException {
        return new WritableDataObject();
    }

    public com.adventnet.persistence.DataObject getDTColumnDetailsDO() throws DataAccessException {
        return new WritableDataObject();
    }

    public List<DTTableDetails> parseSchema(String json) throws ConfException {
        return new ArrayList<>();
    }

    public void createTable(String tableName, List<Object> columns) throws ConfException {
        throw new ConfException("No dynamic table can be created: " + tableName);
    }
}
