/*
 * Builds a map of alert entity to severity for the local server, compares such maps from Central
 * and a Probe, and acts on the differences or writes them to a spreadsheet report. getData gives
 * each entity a one-element list holding its severity, and compareData casts that slot to int, so
 * both maps it receives must have the shape getData builds. compareData returns a map keyed by the
 * two action constants, and performAction and addDataInReport both read that map. performAction
 * runs an action only when the local server plays the matching role: sending on a Probe, clearing
 * on Central.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.aiops.problem.EventCorrelationConstants;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.util.DataSyncHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class AlertSyncHandler implements SyncHandler {
    private static final int ALERT_SEVERITY = 0;
    public static final int DELETE_ALERT_IN_CENTRAL = 0;

    public final static int SEND_ALERT_TO_CENTRAL = 1;
    private static final String[] REPORT_HEADERS = {"Alerts missing in Probe", "Alerts missing in Central"};
    public final String module = "Alerts";

    @Override
    public String getModule() {      return module; }

    @Override
    public Map getData(long probeID) throws Exception {
        Map alertMap = new HashMap();

        String query = "Select Entity , Severity from Alert inner join ManagedObject MO on Alert.source = MO.Name " +
                "where Severity !=5  AND MO.managed = 'true' AND Category Not In ('SelfMonitoring','LogicalGroup') " +
                "AND " + EventCorrelationConstants.getExcludeProblemEventTypeSQLClause("Alert.EVENTTYPE");

        // The probe filter and its bind below are guarded by the same flags; if only one were
        // applied, the placeholder count and the bound parameters would not match.
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
            query += " and MO.ProbeID = ?";
        }

        ResultSet rs = null;
        try {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);

            if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
                ps.setLong(1, probeID);
            }

            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                List alertList = new ArrayList();
                // Index 0 equals the size of the empty list, so this appends; entity "x" with
                // severity 1 becomes x -> [1], and a repeated entity keeps the last row read.
                alertList.add(ALERT_SEVERITY, rs.getInt("Severity"));
                alertMap.put(rs.getString("Entity"), alertList);
            }

        } catch(Exception e) {
            // The error is logged and rethrown, so the caller sees the failed read instead of a
            // partial map.
            OpManagerLogger.DISTERR.fail("Error occurred : ", e);
            throw e;
        } finally {
            try {
                if(rs!=null){
                    rs.close();
                }
            }catch(Exception e){

            }
        }
        return alertMap;

    }

    @Override
    public Map compareData(Map<String, List> centralData, Map<String, List> probeData) {

        List centralAlerts = new ArrayList<>(centralData.keySet()); //these will be the alerts missing in probe
        List probeAlerts = new ArrayList<>(probeData.keySet()); //these will be the alerts missing in central

        // Example: central {a:[1], b:[2]} and probe {b:[3], c:[1]}; b is removed from both lists,
        // then re-added to probeAlerts because 3 != 2, giving central [a] and probe [c, b].
        for (Map.Entry<String, List> entry: probeData.entrySet()) {
            String alertEntity = entry.getKey();
            if (centralData.containsKey(alertEntity)) {
                centralAlerts.remove(alertEntity);
                probeAlerts.remove(alertEntity);
                List probeDeviceDetails = probeData.get(alertEntity);
                List centralDeviceDetails = centralData.get(alertEntity);
                // The cast unboxes the Integer stored by getData; a value of another type would
                // throw ClassCastException.
                int probeAlertStatus = (int)probeDeviceDetails.get(ALERT_SEVERITY);
                int centralAlertStatus = (int)centralDeviceDetails.get(ALERT_SEVERITY);
                if (probeAlertStatus != centralAlertStatus) {
                    probeAlerts.add(alertEntity);
                }
            }
        }


        return getSyncData(centralAlerts, probeAlerts);
    }

    private Map<Integer, List> getSyncData(List<String> centralAlerts, List<String> probeAlerts) {
        Map syncData = new HashMap();
        syncData.put(DELETE_ALERT_IN_CENTRAL, centralAlerts);             //alerts only in Central are cleared there
        syncData.put(SEND_ALERT_TO_CENTRAL, probeAlerts);         //send alert back to Central

        return syncData;
    }

    @Override
    public boolean performAction(Map<Integer, List> dataMap) {
        // A null or empty map means nothing to do and counts as success.
        if(!(dataMap != null && !dataMap.isEmpty())){
            return true;
        }

        try {
            for (Map.Entry<Integer, List> entry: dataMap.entrySet()) {
                int action = entry.getKey();
                List<String> alertEntities = entry.getValue();

                if(action == SEND_ALERT_TO_CENTRAL && NmsUtil.isProbe) {
                    for(String alertName:alertEntities) {
                        // A false result is only logged, and the loop goes on to the next alert.
                        if(!DataSyncHandler.getInstance().sendAlertToCentral(alertName)){
                            OpManagerLogger.DISTOUT.log(MessageFormat.format("Alert {0} that are pushed to Central", alertName),1);
                        }
                    }
                } else if (action == DELETE_ALERT_IN_CENTRAL && NmsUtil.isCentral){
                    for(String alertName:alertEntities) {
                        try {
                            // Each clear failure is swallowed so the remaining alerts are still
                            // cleared.
                            EventMgr.getFaultMgr().clearAlert(alertName, "System");
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }catch(Exception ex){
            OpManagerLogger.DISTERR.fail("Exception occurred while performing alert sync actions ", ex);
            return false;
        }
        // Returns true when the loop completes; per-alert failures are swallowed or only logged,
        // and any other exception in the loop is logged, skips the remaining actions and returns
        // false.
        return true;
    }

    @Override
    public void addDataInReport(XSSFWorkbook xlsWorkBook, XSSFSheet xlsSheet, Map<Integer, List> syncData) throws Exception {
        Map<String, Integer> dataMap = new LinkedHashMap<>();
        // Stays -1 when syncData is empty; otherwise it ends as the longest list, e.g. sizes 3 and
        // 5 give 5, which the report uses as its row count.
        int maxcnt = -1;
        for (Map.Entry<Integer, List> entry : syncData.entrySet()) {
            int syncOperation = entry.getKey();
            List list = entry.getValue();
            int listSize = list.size();
            if(maxcnt < listSize){
                maxcnt = listSize;
            }
        }
        dataMap.put("maxRowsCount", maxcnt);
        XLUtil xlUtil = new XLUtil();
        xlUtil.createSyncTroubleshootXLSFile(xlsWorkBook, xlsSheet, REPORT_HEADERS, syncData, dataMap);
    }
}
