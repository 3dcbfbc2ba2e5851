/*
 * Static helpers over three tables. The mapper table records which regions each configuration type
 * and UID was pushed to. The CentralizedConfiguration table holds per-module sync and
 * probe-modified flags keyed by configuration name. A rotating audit table gets its current name
 * from CCDynamicTableHandler. Mapper writes batch one row per region into a single DataObject, and
 * updateCCMEntries reads the existing mapping first so only new regions are added. Most methods
 * log DataAccess failures and return an empty, false or null result instead of throwing; the
 * audit-entry writers instead let the final add fail to the caller.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CCDBUtil
{
	public static final String DTS_CONFIG_ID = "DOWN_TIME_SCHEDULE";
	public static final String DTS_ALARM_SUPPRESSION = "DOWN_TIME_SCHEDULE_ALARMSUPPRESSION";

	/**
	 * Writes one mapper row per region in a single add; an empty regionids array builds no rows
	 * and skips the database call. Errors inside the loop or the add are logged, not thrown.
	 */
	protected static void addCCMEntry(String configurationType, String[] regionids, String configurationuid) throws DataAccessException
	{
		DataObject dataObject = DataAccess.constructDataObject();
		try
		{
			for (String regionid : regionids)
			{
				Row row = new Row("CENTRALIZEDCONFIGMAPPER");

				row.set("CONFIGURATIONTYPE", configurationType);
				row.set("REGIONID", regionid);
				row.set("CONFIGURATIONUID", configurationuid);

				dataObject.addRow(row);
			}

			if (!dataObject.isEmpty())
			{
				DataAccess.add(dataObject);
			}
		}
		catch (Exception e)
		{
			OpManagerLogger.DISTERR.fail("Error while adding CCM entry: " + e.getMessage(), e);
		}
	}

	/**
	 * Adds mapper rows only for regions not yet mapped to this type and UID, and returns those new
	 * regions. For example, with r1 mapped and {r1, r2} requested, one row for r2 is written and
	 * [r2] is returned. When the UID is in the skip set, nothing is read or written and an
	 * immutable empty list comes back.
	 */
	public static List updateCCMEntries(String configurationType, String[] regionid, String configurationuid)
	{
		if (CCMConstants.MAPPER_SKIP_MODULES.contains(configurationuid))
		{
			return Collections.emptyList();
		}

		List<String> mappedprobes = getCCMProbeDetails(configurationType, configurationuid);
		List<String> selectedprobes = new ArrayList<String>();

		try
		{
			for (String regionId : regionid)
			{
				if (!mappedprobes.contains(regionId))
				{
					selectedprobes.add(regionId);
				}
			}

			// A failed add is only logged inside addCCMEntry, so the returned list still names
			// these regions even when no rows were stored.
			CCDBUtil.addCCMEntry(configurationType, selectedprobes.toArray(new String[0]), configurationuid);
		}
		catch (Exception e)
		{
			OpManagerLogger.DISTERR.fail("Error while updating CCM entries: " + e.getMessage(), e);
		}

		return selectedprobes;
	}

	/**
	 * Issues one delete per region, each with criteria on the type, that region and the UID
	 * together; an exception stops the loop, and deletes already done stay done.
	 */
	public static void removeCCMEntry(String configurationType, String[] regionid, String configurationuid)
	{
		try
		{
			Criteria criteria = null;

			for (String regionId : regionid)
			{
				criteria = new Criteria(new Column("CENTRALIZEDCONFIGMAPPER", "CONFIGURATIONTYPE"), configurationType, 0);
				criteria = criteria.and(new Criteria(new Column("CENTRALIZEDCONFIGMAPPER", "REGIONID"), regionId, 0));
				criteria = criteria.and(new Criteria(new Column("CENTRALIZEDCONFIGMAPPER", "CONFIGURATIONUID"), configurationuid, 0));

				DataAccess.delete(criteria);
			}
		}
		catch (Exception e)
		{
			OpManagerLogger.DISTERR.fail("Error while removing CCM entry: " + e.getMessage(), e);
		}
	}

	public static void addAuditEntry(String configType, String operationType, String[] regionid, String configuid, String userName, String status, String remarks) throws DataAccessException
	{
		// Stamps the entry with the current time in epoch milliseconds, stored as a decimal
		// string.
		addAuditEntry(configType, operationType, regionid, configuid, userName, status, remarks, String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Returns the region IDs mapped to the type and UID. With no rows the result is
	 * Collections.emptyList, which cannot be modified; on a lookup failure it is the empty
	 * ArrayList created above.
	 */
	public static List<String> getCCMProbeDetails(String configurationType, String configurationuid)
	{
		List<String> probeMappedList = new ArrayList<String>();
		try
		{
			Criteria criteria = new Criteria(new Column("CENTRALIZEDCONFIGMAPPER", "CONFIGURATIONTYPE"), configurationType, 0);

			criteria = criteria.and(new Criteria(new Column("CENTRALIZEDCONFIGMAPPER", "CONFIGURATIONUID"), configurationuid, 0));

			DataObject dataObject = DataAccess.get("CENTRALIZEDCONFIGMAPPER", criteria);

			if (dataObject.isEmpty())
			{
				return Collections.emptyList();
			}

			Iterator<Row> iter = dataObject.getRows("CENTRALIZEDCONFIGMAPPER");

			while (iter.hasNext())
			{
				Row centralizedMapperRow = iter.next();

				probeMappedList.add((String)centralizedMapperRow.get("REGIONID"));
			}
		}
		catch (DataAccessException e)
		{
			OpManagerLogger.DISTERR.fail("Error while fetching CCM selectedProbe details: " + e.getMessage(), e);
		}
		return probeMappedList;
	}

	/**
	 * Rows go to whichever audit table the dynamic handler reports as current at call time, with
	 * one row per region sharing the same time, status and remarks. Row-building errors are only
	 * logged, but the add runs outside the try, so a database failure reaches the caller. An empty
	 * regionid array reaches the add with no rows.
	 */
	public static void addAuditEntry(String configType, String operationType, String[] regionid, String configuid, String userName, String status, String remarks, String auditTime) throws DataAccessException
	{
		String tableName = CCDynamicTableHandler.getInstance().getCurrentCCAuditTable();

		DataObject dataObject = DataAccess.constructDataObject();
		try
		{
			for (String regionId : regionid)
			{
				Row row = new Row(tableName);

				row.set("CONFIGURATIONTYPE", configType);
				row.set("ACTION", operationType);
				row.set("REGIONID", regionId);
				row.set("STATUS", status);
				row.set("CONFIGURATIONUID", configuid);
				row.set("REMARKS", remarks);
				row.set("USERNAME", userName);
				row.set("AUDITTIME", auditTime);

				dataObject.addRow(row);
			}
		}
		catch (Exception e)
		{
			OpManagerLogger.DISTERR.fail("Error while adding audit entry: " + e.getMessage(), e);
		}

		DataAccess.add(dataObject);
	}

	/**
	 * True when at least one mapper row has the given type and UID; false when none does or the
	 * lookup fails.
	 */
	protected static boolean isCCMEntryExists(String configuration, String uniqueIdentity)
	{
		boolean isExists = false;

		try
		{
			Criteria criteria = new Criteria(new Column("CENTRALIZEDCONFIGMAPPER", "CONFIGURATIONTYPE"), configuration, 0);
			criteria = criteria.and(new Criteria(new Column("CENTRALIZEDCONFIGMAPPER", "CONFIGURATIONUID"), uniqueIdentity, 0));

			DataObject dataObject = DataAccess.get("CENTRALIZEDCONFIGMAPPER", criteria);

			if (!dataObject.isEmpty())
			{
				isExists = true;
			}
		}
		catch (DataAccessException e)
		{
			OpManagerLogger.DISTERR.fail("Error while checking CCM entry existence: " + e.getMessage(), e);
		}
		return isExists;
	}

	/**
	 * The outer key is the module, and the inner map goes from configuration name to the sync
	 * flag. Each module is read once and its rows are found in memory by name, so names without a
	 * row are skipped; each module is then written with one update. Turning sync on also sets
	 * HIDEBANNER to true, while turning it off leaves that flag as it was. A failure stops the
	 * remaining modules, and updates already made are kept.
	 */
	protected static void updateCentralizedConfigSyncStatus(Map<String, Map<String, Boolean>> configToSync)
	{
		try
		{
			for (Map.Entry<String, Map<String, Boolean>> entry : configToSync.entrySet())
			{
				String configuration = entry.getKey();
				Map<String, Boolean> uniqueIdentityToSyncMap = entry.getValue();

				Criteria criteria = new Criteria(new Column("CentralizedConfiguration", "MODULE"), configuration, 0);
				DataObject dataObject = DataAccess.get("CentralizedConfiguration", criteria);

				for (Map.Entry<String, Boolean> uniqueIdentityToSync : uniqueIdentityToSyncMap.entrySet())
				{
					String uniqueIdentityName = uniqueIdentityToSync.getKey();
					Boolean isSyncEnabled = uniqueIdentityToSync.getValue();

					criteria = new Criteria(new Column("CentralizedConfiguration", "CONFIGURATIONNAME"), uniqueIdentityName, 0);
					Row rowEntry = dataObject.getRow("CentralizedConfiguration", criteria);

					if(rowEntry != null) {
						rowEntry.set("ISSYNCENABLED", isSyncEnabled);
						if(isSyncEnabled)
						{
							rowEntry.set("HIDEBANNER",true);
						}
						dataObject.updateRow(rowEntry);
					}

				}

				DataAccess.update(dataObject);
			}
		}
		catch (DataAccessException e)
		{
			OpManagerLogger.DISTERR.fail("Error while updating Centralized Config Sync Status: " + e.getMessage(), e);
		}
	}


	/**
	 * Sets ISPROBEMODIFIED on the first row found for the module and configuration name; when no
	 * row exists nothing is written.
	 */
	protected static void updateProbeSpecificModifiedStatus(String configuration, String uniqueIdentity, Boolean modifiedAt)
	{
		try
		{
			Criteria criteria = new Criteria(new Column("CentralizedConfiguration", "MODULE"), configuration, 0);
			criteria = criteria.and(new Criteria(new Column("CentralizedConfiguration", "CONFIGURATIONNAME"), uniqueIdentity, 0));

			DataObject dataObject = DataAccess.get("CentralizedConfiguration", criteria);

			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getRow("CentralizedConfiguration");
				row.set("ISPROBEMODIFIED", modifiedAt);
				dataObject.updateRow(row);
				DataAccess.update(dataObject);
			}
		}catch (DataAccessException e){
			OpManagerLogger.DISTERR.fail("Error while updating Probe Modified Status: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null when there is no row or when a lookup fails. Every row of the module is read,
	 * keyed by its configuration name.
	 */
	protected static Map<String, Boolean> getSettingsSyncStatus(String configuration)
	{
		Map<String, Boolean> uniqueIdentitySyncMap = null;
		try
		{
			Criteria criteria = new Criteria(new Column("CentralizedConfiguration", "MODULE"), configuration, 0);
			DataObject dataObject = DataAccess.get("CentralizedConfiguration", criteria);

			if (!dataObject.isEmpty())
			{
				uniqueIdentitySyncMap = new HashMap<String, Boolean>();
				Iterator<Row> iter = dataObject.getRows("CentralizedConfiguration");
				while (iter.hasNext())
				{
					Row row = iter.next();
					// A repeated configuration name keeps the flag of the last row iterated.
					uniqueIdentitySyncMap.put((String) row.get("CONFIGURATIONNAME"), (Boolean) row.get("ISSYNCENABLED"));
				}
			}
		}catch (DataAccessException e)
		{
			OpManagerLogger.DISTERR.fail("Error while fetching Settings Sync Status: " + e.getMessage(), e);
		}
		return uniqueIdentitySyncMap;
	}

	/**
	 * Same lookup as getCCMProbeDetails, but the empty result is a new ArrayList the caller may
	 * modify.
	 */
	protected static List<String> getMappedRegionDetails(String configurationType, String configurationuid)
	{
		List<String> regionList = new ArrayList<String>();
		try
		{
			Criteria criteria = new Criteria(new Column("CENTRALIZEDCONFIGMAPPER", "CONFIGURATIONTYPE"), configurationType, 0);

			criteria = criteria.and(new Criteria(new Column("CENTRALIZEDCONFIGMAPPER", "CONFIGURATIONUID"), configurationuid, 0));

			DataObject dataObject = DataAccess.get("CENTRALIZEDCONFIGMAPPER", criteria);

			if (dataObject.isEmpty())
			{
				return new ArrayList<>();
			}

			Iterator<Row> iter = dataObject.getRows("CENTRALIZEDCONFIGMAPPER");

			while (iter.hasNext())
			{
				Row centralizedMapperRow = iter.next();

				regionList.add((String)centralizedMapperRow.get("REGIONID"));
			}
		}
		catch (DataAccessException e)
		{
			OpManagerLogger.DISTERR.fail("Error while fetching Mapped Region details: " + e.getMessage(), e);
		}
		return regionList;
	}
}
