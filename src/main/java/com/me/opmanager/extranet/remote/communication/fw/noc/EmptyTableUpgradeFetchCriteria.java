/*
 * Decides whether an upgrade fetches a table from Central, fetching only when the local table has
 * no rows. shouldFetch checks that emptiness, constructTableDO reads the local table with the same
 * null-row query, and persistTableDO adds a received non-empty object to the database.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class EmptyTableUpgradeFetchCriteria implements UpgradeFetchCriteria{

	@Override
	public boolean shouldFetch(String tableName) {
		try {
			DataObject localDO = DataAccess.get(tableName, (Row)null);
			// Any lookup failure is logged and treated as "do not fetch", so an unreadable table
			// is never overwritten.
			return localDO.isEmpty();
		} catch(Exception e){
			OpManagerLogger.DISTERR.fail("EmptyTableUpgradeFetchCriteria :: Error checking emptiness of "
					+ tableName
					+ "; will not fetch.", e);
			return false;
		}
	}

	@Override
	public DataObject constructTableDO(String tableName) throws Exception {
		// Uses the same whole-table query as shouldFetch.
		return DataAccess.get(tableName, (Row) null);
	}

	@Override
	public void persistTableDO(String tableName, DataObject tableDO) throws Exception {
		// Only non-empty data objects are added to the database
		if(tableDO != null && !tableDO.isEmpty()) {
			DataAccess.add(tableDO);
			OpManagerLogger.DISTOUT.log("EmptyTableUpgradeFetchCriteria :: Persisted table "
					+ tableName
					+ " from Central.",
					1);
		}
		
	}

}
