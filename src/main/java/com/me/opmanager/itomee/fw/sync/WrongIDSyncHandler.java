/*
 * Finds managed objects whose probe ID or site ID matches no region or customer, and rewrites both
 * IDs on them. getData queries one probe's ID block and returns the object names under an
 * operation code picked by the server role, plus the probe ID under PROBE_ID. There is no
 * comparison step. performAction and addDataInReport both strip the PROBE_ID entry from the map
 * they are given before walking the remaining lists, and this changes that map in place.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WrongIDSyncHandler implements SyncHandler {

    private static final int MO_NAME = 0;
    private static final int SITEID = 1;
    private static final int PROBEID = 2;
    /**
     * UPDATE_IN_CENTRAL and UPDATE_IN_PROBE key the lists of object names. PROBE_ID keys a
     * one-element list that holds the probe ID as a string.
     */
    public static final int UPDATE_IN_CENTRAL = 0;
    public static final int UPDATE_IN_PROBE = 1;
    public static final int PROBE_ID = 2;
    private static final String[] REPORT_HEADERS = new String[]{"Wrong IDs in Central", "Wrong IDs in Probe"};
    public final String module = "ID Issues";

    @Override
    public Map getData(long probeID) throws Exception {
        Map dataMap = new HashMap();

        // Same ID-block rule as for polled data. A probe ID of 30000000000 gives
        // 30000000000..39999999999, and any probe ID below 10000000000 gives 1..10000000000.
        long startID = probeID;
        if(startID < 10000000000L){
            startID = 1;
        }
        long batchIDEnd = startID + 9999999999L;
        // MOs in this ID range whose probe ID or site ID has no matching region or customer
        String query = "Select NAME,SITEID,PROBEID from ManagedObject Where MOID Between ? and ? AND (PROBEID Not In (Select ProbeID from ManagedObject Where Type = 'Region') OR SITEID NOT IN (Select CustomerID from CustomerInfo))"; //NO I18N
        ResultSet rs = null;
        try {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setLong(1, startID); //startID
            ps.setLong(2, batchIDEnd); //endID
            rs = NmsUtil.relapi.executeQuery(ps);

            List wrongIDsList = new ArrayList();
            List probeIDList = new ArrayList();

            while (rs.next()) {
                String moName = rs.getString("NAME");
                long siteID = rs.getLong("SITEID");
                long probeidd = rs.getLong("PROBEID");
                OpManagerLogger.DISTOUT.log(MessageFormat.format("The MoName {0} has SiteID {1} & ProbeID {2}", moName, siteID, probeidd), 4);
                wrongIDsList.add(moName);
            }
            // Each call produces exactly one name list, under the code for the side this code runs
            // on.
            int operation = (NmsUtil.isProbe)?UPDATE_IN_PROBE:UPDATE_IN_CENTRAL;
            dataMap.put(operation, wrongIDsList);
            // The probe ID is stored as a string, and getProbeID parses it back with
            // Long.parseLong.
            probeIDList.add(String.valueOf(probeID));
            dataMap.put(PROBE_ID, probeIDList);

        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error occurred : ", e);
            // The error is logged and rethrown, and the result set is closed in finally.
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        return dataMap;
    }

    @Override
    public Map compareData(Map<String, List> centralData, Map<String, List> probeData) {
        // Returns null, since getData already returns the map that performAction takes.
        return null;
    }

    @Override
    public boolean performAction(Map<Integer, List> dataMap) {
        if (dataMap == null || dataMap.isEmpty()) {
            return true;
        }
        try {
            TopoAPI topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            // This must be read first, because it also removes the PROBE_ID entry. Otherwise that
            // one-element list would be walked as an object name. If the entry is absent, probeID
            // is -1.
            long probeID = getProbeID(dataMap);
            for (Map.Entry<Integer, List> entry : dataMap.entrySet()) {
                // The operation code is not used, so names under either code get the same update.
                int operation = entry.getKey();

                List<String> data = entry.getValue();
                Iterator itr = data.iterator();
                while (itr.hasNext()) {
                    String name = (String) itr.next();
                    // The new site ID is the customer ID that OpmeeHandler returns for this probe.
                    // It is fetched once per object name.
                    long siteID = OpmeeHandler.getInstance().getCustomerIDForProbe(probeID);
                    try {
                        // Each object is checked out with the topology database lock timeout. A
                        // failure on one name is logged, and the loop moves on to the next name.
                        ManagedObject mo = topoapi.checkOut(name, DBServer.topodb.getLockTimeout());
                        if (mo != null) {
                            mo.setProbeID(probeID);
                            mo.setSiteID(siteID);
                            topoapi.updateObject(mo, false, true);
                        }
                    } catch (Exception e) {
                        OpManagerLogger.DISTERR.fail("Error while retrieving Object : " + name , e);
                    }
                }

            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error while performing wrong ID sync actions", e);
            // Returns false only when an exception escapes the per-name handling, for example
            // while getting the TopoAPI.
            return false;
        }
        return true;
    }

    // Reads the probe ID entry and removes it from the map
    private long getProbeID(Map<Integer, List> dataMap) {

        // Stays -1 when the entry is missing or cannot be parsed. The entry is removed only after
        // a successful parse.
        long probeID = -1L;
        try {
            if (dataMap.containsKey(PROBE_ID)) {
                List probeIDList = dataMap.get(PROBE_ID);
                probeID = Long.parseLong((String) probeIDList.get(0));
                dataMap.remove(PROBE_ID);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to identify the ProbeId " + dataMap, e);
        }
        return probeID;
    }

    @Override
    public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer, List> data) throws Exception {
        // Drops the PROBE_ID entry so it is neither counted in maxRowsCount nor written as a
        // report column. This changes the caller's map.
        getProbeID(data);
        Map<String, Integer> countMap = new LinkedHashMap();
        // maxCount ends as the size of the longest remaining list, or -1 if no lists remain. For
        // example, one list of 4 names gives 4.
        int maxCount = -1;

        for (Map.Entry<Integer, List> entry : data.entrySet()) {
            int operation = entry.getKey();
            int size = entry.getValue().size();
            if (maxCount < size) {
                maxCount = size;
            }
        }
        countMap.put("maxRowsCount", maxCount);
        XLUtil xlUtil = new XLUtil();
        xlUtil.createSyncTroubleshootXLSFile(book, sheet, REPORT_HEADERS, data, countMap);
    }

    @Override
    public String getModule() {
        return this.module;
    }
}
