package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.persistence.DataObject;

/**
 * Callback methods for table data fetching during upgrade.
 */
public interface UpgradeFetchCriteria {

    /**
     * Determines if the DataObject should be fetched for the specific table.
     *
     * @param tableName name of the table
     * @return true if needs to be fetched, false otherwise
     */
    boolean shouldFetch(String tableName);

    /**
     * Constructs a DataObject for a given table.
     *
     * @param tableName name of the table
     * @return DataObject containing table rows
     * @throws Exception if any error occurs
     */
    DataObject constructTableDO(String tableName) throws Exception;

    /**
     * Persists a DataObject for a given table.
     *
     * @param tableName name of the table
     * @param dataObject DataObject to persist
     * @throws Exception if any error occurs
     */
    void persistTableDO(String tableName, DataObject dataObject) throws Exception;
}
