/*
 * Adds OS and DB type to probe records and filters on them. getProbeDbTypeMap reads
 * EEUpgradeDetails once into a PROBEID to DBTYPE map. enrichAndFilter copies each probe map with
 * string keys, adds OSTYPE from ISWINDOWS and DBTYPE from that map, then applies case-insensitive
 * filters.
 */
package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Enriches the probe list with the probe OS and DB type (derived from the upgrade
 * details table), and applies the OS / DB filters.
 */
public final class ConfigPushProbeUtil {

	public static final String OS_WINDOWS = "Windows";
	public static final String OS_LINUX = "Linux";

	public static final String KEY_OSTYPE = "OSTYPE";
	public static final String KEY_DBTYPE = "DBTYPE";

	private ConfigPushProbeUtil() {
		// utility
	}

	/** PROBEID -> DBTYPE from EEUpgradeDetails. */
	public static Map<String, String> getProbeDbTypeMap() {
		Map<String, String> map = new HashMap<String, String>();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("EEUpgradeDetails"));
			sq.addSelectColumn(Column.getColumn("EEUpgradeDetails", "PROBEID"));
			sq.addSelectColumn(Column.getColumn("EEUpgradeDetails", "DBTYPE"));
			sq.addSelectColumn(Column.getColumn("EEUpgradeDetails", "SERVERMODE"));
			DataObject dobj = DataAccess.get(sq);
			if (dobj == null || dobj.isEmpty()) {
				return map;
			}
			Iterator<Row> rows = dobj.getRows("EEUpgradeDetails");
			while (rows.hasNext()) {
				Row r = rows.next();
				// A null PROBEID becomes the key "null", and enrichAndFilter looks ids up in the
				// same String.valueOf form.
				String probeId = String.valueOf((Object) r.get("PROBEID"));
				String dbType = (String) r.get("DBTYPE");
				String mode = (String) r.get("SERVERMODE");
				// Prefer PRIMARY rows if duplicates exist.
				if (map.containsKey(probeId) && !"PRIMARY".equalsIgnoreCase(mode)) {
					continue;
				}
				map.put(probeId, dbType);
			}
		} catch (Exception e) {
			// On failure, whatever was collected before the exception is returned.
			OpManagerLogger.DISTERR.fail("ConfigPushProbeUtil :: getProbeDbTypeMap failed", e);
		}
		return map;
	}

	/**
	 * Enrich each probe map with {@code OSTYPE} and {@code DBTYPE}, then apply the
	 * requested filters. A {@code null} or blank filter = no filtering.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> enrichAndFilter(List<?> probeList, String osType, String dbType) {
		// If the query fails, the map is empty, every DBTYPE becomes "" and any DB filter drops
		// all probes.
		Map<String, String> dbMap = getProbeDbTypeMap();
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();

		boolean filterOs = osType != null && !osType.trim().isEmpty();
		boolean filterDb = dbType != null && !dbType.trim().isEmpty();

		for (Object o : probeList) {
			HashMap<?, ?> p = (HashMap<?, ?>) o;
			Map<String, Object> m = new HashMap<String, Object>();
			for (Map.Entry<?, ?> e : p.entrySet()) {
				m.put(String.valueOf(e.getKey()), e.getValue());
			}

			// Only a Boolean TRUE counts as Windows; null or any other value gives Linux.
			boolean isWin = Boolean.TRUE.equals(p.get("ISWINDOWS"));
			String os = isWin ? OS_WINDOWS : OS_LINUX;
			m.put(KEY_OSTYPE, os);

			String probeId = String.valueOf(p.get("PROBEID"));
			String dbt = dbMap.get(probeId);
			m.put(KEY_DBTYPE, dbt == null ? "" : dbt);

			// Filters compare case-insensitively after trimming the filter, so "linux " keeps
			// Linux probes.
			if (filterOs && !os.equalsIgnoreCase(osType.trim())) {
				continue;
			}
			// A probe with no DB type has dbt null, so equalsIgnoreCase is false and a DB filter
			// drops it.
			if (filterDb && !dbType.trim().equalsIgnoreCase(dbt)) {
				continue;
			}
			out.add(m);
		}
		OpManagerLogger.DISTOUT.log("ConfigPushProbeUtil :: enrichAndFilter returned " + out.size()
				+ " probe(s) [osType=" + osType + ", dbType=" + dbType + "]", 4);
		return out;
	}
}
