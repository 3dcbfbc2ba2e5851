/*
 * Finds this probe's per-day statsdata tables and records each one's time window in
 * dynamictableNames. Starting from today, it steps back one day at a time for up to tableLimit
 * days. It stops at the first day whose table does not exist, so only an unbroken run of recent
 * days is collected.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;

import org.w3c.dom.Element;

public class StatsDataDynamicDeviceTable extends DynamicDeviceTable{
	
	public StatsDataDynamicDeviceTable(Element tableElement) throws Exception {
		super(tableElement);
	}

	@Override
	protected void loadDynamicTables() throws Exception {

		// Central servers load nothing, leaving dynamictableNames unchanged.
		if(NmsUtil.isCentral) {
			return;
		}

		ResultSet rs = null;
		for (int i = 0; i < tableLimit; i++) {
			try (Connection conn = RelationalAPI.getInstance().getConnection()) {
				LocalDate currentDate = LocalDate.now().minusDays(i);
				int month = currentDate.getMonthValue();
				int day = currentDate.getDayOfMonth();
				int year = currentDate.getYear();
				// Month and day are appended without zero padding, so only tables named in that
				// same unpadded form are found.
				String currentTableName = "statsdata" + month + "_" + day + "_" + year + "_"+ NOCServerCommAPI.getInstance().getProbeID();
				DatabaseMetaData metaData = conn.getMetaData();
				rs = metaData.getTables(null, null, currentTableName, new String[]{"TABLE"});
				if (!rs.next()) {
					// The first missing day ends the scan, so any older tables beyond a gap are
					// not loaded.
					break;
				}
				if(dynamictableNames == null) {
					dynamictableNames = new HashMap<>();
				}
				HashMap map = new HashMap();
				// The window runs from local midnight of that day to local midnight of the next,
				// in epoch milliseconds, in the system time zone.
				map.put("TableStartTime",currentDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
				map.put("TableEndTime", currentDate.plusDays(1).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
				dynamictableNames.put(currentTableName,map);
			}
			catch (Exception ex) {
				throw ex;
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		}

	}
}
