/*
 * Builds, compares and applies interface data for the sync between Central and a Probe. getData
 * reads one row per interface from the database into a map from interface name to a list of
 * fields, filtered by probe on Central. compareData sets Central's map against the Probe's and
 * returns three name lists keyed by operation code. performAction pushes or deletes interfaces,
 * depending on which side it runs on, and addDataInReport writes the same lists into a spreadsheet
 * sheet. The one-sided checks in compareData read the static device lists that the two setters
 * replace.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class InterfaceSyncHandler implements SyncHandler {
	/**
	 * Positions of each field in an interface's value list. getData adds the fields in this order
	 * and compareData reads PARENTNODE by its index, so changing one index shifts every field that
	 * follows.
	 */
	private static final int INTERFACE_STATUS = 0; // No I18N
	private static final int PARENTNODE = 1; // No I18N
	private static final int IFINDEX = 2; // No I18N
	private static final int PHYSMEDIA = 3; // No I18N
	private static final int PHYSADDR = 4; // No I18N
	private static final int IFDESCR = 5; // No I18N
	private static final int IFNAME = 6; // No I18N
	private static final int IFALIAS = 7; // No I18N
	private static final int IFADMINSTATUS = 8; // No I18N
	private static final int IFOPERSTATUS = 9; // No I18N
	private static final int STATE = 10; // No I18N
	/**
	 * Operation codes used as the keys of the map that compareData returns and that performAction
	 * and addDataInReport read.
	 */
	public static final int DELETE_INTERFACE_IN_CENTRAL = 0;
	public static final int SEND_INTERFACE_TO_CENTRAL = 1;
	public static final int PERFORM_INTERFACE_STATUS_UPDATE = 2;
	/**
	 * One column title per operation code, in code order: code 0 lists interfaces that only
	 * Central has, and code 1 lists those that only the Probe has.
	 */
	private static final String[] REPORT_HEADERS = { "Interfaces missing in Probe", "Interfaces missing in Central", "Interfaces mismatched" };

	/**
	 * Parent device names shared by all instances. An interface that exists on only one side is
	 * removed from that side's list when its parent appears in the matching list here.
	 */
	private static List centralDevices = new ArrayList();
	private static List probeDevices = new ArrayList();

	public final String module = "Interfaces";

	@Override
	public String getModule() {
		return module;
	}

	public static void setCentralDevices(List centralDeviceList) {
		centralDevices = centralDeviceList;
	}

	public static void setProbeDevices(List probeDeviceList) {
		probeDevices = probeDeviceList;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.me.opmanager.itomee.fw.sync.SyncHandler#getData(long)
	 */
	@Override
	public Map getData(long probeID) throws Exception {
		Map interfaceMap = new HashMap();
		String query = "select distinct ManagedObject.NAME, ManagedObject.MOID, ManagedObject.DISPLAYNAME, " // No I18N
				+ " ManagedObject.STATUS, IpAddress.PARENTNODE , SnmpInterface.IFINDEX,SnmpInterface.PHYSMEDIA ,SnmpInterface.PHYSADDR ,SnmpInterface.IFDESCR ,SnmpInterface.IFNAME,SnmpInterface.IFALIAS,SnmpInterface.IFADMINSTATUS ,SnmpInterface.IFOPERSTATUS , ManagedObject.STATE " // No
																																																				// I18N
				+ "from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME left join OpManagerObject oo on IpAddress.PARENTNODE=oo.NAME";// No
																																														// I18N

		if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
			// On Central the rows are limited to the given probe. A Probe reads all of its rows
			// and ignores probeID.
			query = query + " Where ManagedObject.PROBEID = ?";// No I18N
		}

		ResultSet rs = null;
		try {
			PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
			if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
				ps.setLong(1, probeID);
			}
			rs = NmsUtil.relapi.executeQuery(ps);
			while (rs.next()) {
				List interfaceList = new ArrayList();
				interfaceList.add(INTERFACE_STATUS, rs.getString("STATUS"));
				interfaceList.add(PARENTNODE, rs.getString("PARENTNODE"));
				interfaceList.add(IFINDEX, rs.getString("IFINDEX"));
				interfaceList.add(PHYSMEDIA, rs.getString("PHYSMEDIA"));
				interfaceList.add(PHYSADDR, rs.getString("PHYSADDR"));
				interfaceList.add(IFDESCR, rs.getString("IFDESCR"));
				interfaceList.add(IFNAME, rs.getString("IFNAME"));
				interfaceList.add(IFALIAS, rs.getString("IFALIAS"));
				interfaceList.add(IFADMINSTATUS, rs.getString("IFADMINSTATUS"));
				interfaceList.add(IFOPERSTATUS, rs.getString("IFOPERSTATUS"));
				interfaceList.add(STATE, rs.getString("STATE"));
				// The map is keyed by interface NAME, so a later row with the same name replaces
				// the earlier list.
				interfaceMap.put(rs.getString("NAME"), interfaceList);
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error occurred : ", e);
			// The error is logged and then rethrown so the caller sees it. The finally block still
			// closes the ResultSet and ignores any error from closing it.
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
		}
		return interfaceMap;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.me.opmanager.itomee.fw.sync.SyncHandler#compareData(java.util.Map, java.util.Map)
	 */
	@Override
	public Map compareData(Map<String, List> centralData, Map<String, List> probeData) {
		// Both lists start with every key from their side, and entries are removed as they are
		// matched or covered. Example: the Probe has {a, b} and Central has {a, c}; a has equal
		// fields, b's parent is in probeDevices, and c's parent is not in centralDevices. That
		// gives delete [c], send [], mismatch [].
		List probeInterfaces = new ArrayList(probeData.keySet());
		List centralInterfaces = new ArrayList(centralData.keySet());
		List mismatchInterfaces = new ArrayList();
		Map<String, List> allData = new HashMap(centralData);
		allData.putAll(probeData);
		for (Map.Entry<String, List> entry : allData.entrySet()) {
			String interfaceName = entry.getKey();
			if (probeData.containsKey(interfaceName) && centralData.containsKey(interfaceName)) {
				centralInterfaces.remove(interfaceName);
				probeInterfaces.remove(interfaceName);
				List probeInterfaceDetails = probeData.get(interfaceName);
				List centralInterfaceDetails = centralData.get(interfaceName);
				// Fields are compared up to the length of the Probe's list, and Objects.equals
				// treats two nulls as equal. The first field that differs adds the interface once
				// and ends the loop.
				for (int index = 0; index < probeInterfaceDetails.size(); index++) {
					String probeCurrData = (String) probeInterfaceDetails.get(index);
					String centralCurrData = (String) centralInterfaceDetails.get(index);
					if (!Objects.equals(probeCurrData, centralCurrData)) {
						mismatchInterfaces.add(interfaceName);
						break;
					}
				}
			} else if (probeData.containsKey(interfaceName) && !centralData.containsKey(interfaceName)) {
				List probeInterfaceDetails = probeData.get(interfaceName);
				String parentNode = (String) probeInterfaceDetails.get(PARENTNODE);
				if (probeDevices.contains(parentNode)) {
					probeInterfaces.remove(interfaceName);
				}
			} else if (!probeData.containsKey(interfaceName) && centralData.containsKey(interfaceName)) {
				List centralInterfaceDetails = centralData.get(interfaceName);
				String parentNode = (String) centralInterfaceDetails.get(PARENTNODE);
				if (centralDevices.contains(parentNode)) {
					centralInterfaces.remove(interfaceName);
				}
			}
		}
		Map syncData = new HashMap();
		syncData.put(DELETE_INTERFACE_IN_CENTRAL, centralInterfaces);
		syncData.put(SEND_INTERFACE_TO_CENTRAL, probeInterfaces);
		syncData.put(PERFORM_INTERFACE_STATUS_UPDATE, mismatchInterfaces);
		return syncData;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.me.opmanager.itomee.fw.sync.SyncHandler#performAction(java.util.Map)
	 */
	@Override
	public boolean performAction(Map<Integer, List> dataMap) {
		// A null or empty map does nothing. The method returns true in every case, including after
		// an exception has been logged.
		if (dataMap != null && !dataMap.isEmpty()) {
			try {
				for (Map.Entry<Integer, List> entry : dataMap.entrySet()) {
					int operation = entry.getKey();
					List<String> data = entry.getValue();
					// Each operation runs on one side only: sending happens on a Probe and
					// deleting happens on Central. Other pairs, and code 2, take no branch.
					if (operation == SEND_INTERFACE_TO_CENTRAL && NmsUtil.isProbe) {
						OpManagerLogger.DISTOUT.log(MessageFormat.format("Interfaces {0} that are pushed to Central", data), 1);// No I18N
						EEDataSyncUtil.getInstance().sendInterfaces(data);
					} else if (operation == DELETE_INTERFACE_IN_CENTRAL && NmsUtil.isCentral) {
						for (String interfaceName : data) {
							EEDataSyncUtil.getInstance().deleteInterface(interfaceName);
						}
					}
				}
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail("Error occurred while performing Sync :: ", e);
			}
			return true;
		} else {
			return true;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.me.opmanager.itomee.fw.sync.SyncHandler#addDataInReport(org.apache.poi.xssf.usermodel.XSSFWorkbook, org.apache.poi.xssf.usermodel.XSSFSheet, java.util.Map)
	 */
	@Override
	public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer, List> data) throws Exception {
		Map<String, Integer> countMap = new LinkedHashMap<>();
		// maxCount ends as the length of the longest list and is passed on as maxRowsCount. With
		// an empty map it stays -1.
		int maxCount = -1;
		for (Map.Entry<Integer, List> entry : data.entrySet()) {
			int index = entry.getKey();
			int size = entry.getValue().size();
			if (maxCount < size) {
				maxCount = size;
			}
		}
		countMap.put("maxRowsCount", maxCount);

		XLUtil xlUtil = new XLUtil();
		xlUtil.createSyncTroubleshootXLSFile(book, sheet, REPORT_HEADERS, data, countMap);
	}
}
