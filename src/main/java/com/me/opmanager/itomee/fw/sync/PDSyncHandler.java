/*
 * Reconciles polled-data records between a probe and the central server. getData reads polled-data
 * rows into a map keyed by the row ID as a string. compareData takes the central and probe maps
 * and sorts the IDs into three lists, keyed by the operation codes 0, 1 and 2. performAction
 * applies each list on the side where it belongs, and addDataInReport writes the same
 * operation-keyed lists to a spreadsheet sheet. Because every step shares these codes, their
 * values must stay the same in compareData, performAction and REPORT_HEADERS.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.util.DataSyncHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class PDSyncHandler implements SyncHandler {

    /**
     * Positions inside each per-row list built by getData. The adds there run in this order, so
     * each add index equals its position.
     */
    private static final int PD_NAME = 0;
    private static final int PD_AGENT = 1;
    private static final int PD_OID = 2;
    private static final int PD_POLLID = 3;
    private static final int PD_KEY = 4;
    /**
     * Operation codes used as keys of the map that compareData returns and performAction consumes.
     * Code 0 is acted on only on central; codes 1 and 2 are acted on only on a probe.
     */
    public static final int DELETE_PD_IN_CENTRAL = 0;
    public static final int SEND_PD_TO_CENTRAL = 1;
    public static final int MISMATCHED_PD = 2;
    /**
     * Header order follows the operation codes. Index 0 labels IDs present only in central
     * (DELETE_PD_IN_CENTRAL), index 1 labels IDs present only in the probe, and index 2 labels the
     * mismatches.
     */
    private static final String[] REPORT_HEADERS = new String[]{"PD missing in Probe", "PD missing in Central", "Mismatched PDs"};
    public final String module = "Polled Data";

    @Override
    public Map getData(long probeID) throws Exception {
        Map polleddataMap = new HashMap();
        String query = "";
        // On central, rows are limited to the ID block of the given probe. Elsewhere, the join
        // keeps only rows whose parent is a managed object, and no range applies. Both queries
        // skip the listed polling protocols.
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
            query = "Select Polleddata.Name,Polleddata.agent,Polleddata.oid,Polleddata.ID from Polleddata Where PROTOCOL Not In ('SM_POLL','EE_SM_POLL','PROBE_SPOLL','FOSSM_POLL') and id between ? and ?";
        } else {
        	query = "Select Polleddata.Name,Polleddata.agent,Polleddata.oid,Polleddata.ID from Polleddata inner Join ManagedObject on Polleddata.ParentObj = ManagedObject.Name Where PROTOCOL Not In ('SM_POLL','EE_SM_POLL','PROBE_SPOLL','FOSSM_POLL')";
        }
        MonitoringLogger.printLog(1, "PDSyncHandler_getData :: Intiated for probeID ::" + probeID + ", query::" + query);
        ResultSet rs = null;
        try {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);

            if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
                // Derives the probe's ID block. A probe ID below 10000000000 gives the block
                // 1..10000000000 (1 + 9999999999). Otherwise the block starts at the probe ID, so
                // 20000000000 gives 20000000000..29999999999.
                long startID = probeID;
                if( startID < 10000000000L) {
                    startID = 1;
                }
                long batchIDEnd = startID + 9999999999L;
                ps.setLong(1, startID); //startID
                ps.setLong(2, batchIDEnd); //endID
            }

            rs = NmsUtil.relapi.executeQuery(ps);
            String pdKey = null;
            while (rs.next()) {
                // Each row becomes a five-entry list in PD_NAME..PD_KEY order. The poll ID is kept
                // as a long here, while the map key is the same ID as a string.
                List polleddataList = new ArrayList();
                String id = rs.getString("ID");
                String pdName = rs.getString("NAME");
                String pdAgent = rs.getString("AGENT");
                String pdOID = rs.getString("OID");

                polleddataList.add(PD_NAME, pdName);
                polleddataList.add(PD_AGENT, pdAgent);
                polleddataList.add(PD_OID, pdOID);
                polleddataList.add(PD_POLLID, rs.getLong("ID"));
                // Tab-joined name, agent and OID. compareData flags two rows with the same ID but
                // different keys as mismatched.
                pdKey = pdName + "\t" + pdAgent + "\t" + pdOID;
                polleddataList.add(PD_KEY, pdKey);
                // A later row with the same ID string replaces the earlier one.
                polleddataMap.put(id, polleddataList);
            }
            MonitoringLogger.printLog(1, "PDSyncHandler_getData :: " + probeID + ", polleddataMap :: " + polleddataMap.size());
        } catch (Exception e) {
            MonitoringLogger.printErr(1, "PDSyncHandler_getData :: Error occurred : ", e);
            // The error is logged and rethrown so the caller sees the failure. The result set is
            // still closed in finally, and errors from that close are ignored.
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        return polleddataMap;
    }

    @Override
    public Map compareData(Map<String, List> centralData, Map<String, List> probeData) {
        // Works on copies of the key sets. Every ID found on both sides is removed from both
        // copies, leaving only one-sided IDs. Example: with probe {1,2,3} and central {2,3,4},
        // where row 3's key differs, the result is delete [4], send [1], mismatched [3].
        List probePolleddata = new ArrayList(probeData.keySet());
        List centralPolleddata = new ArrayList(centralData.keySet());
        List misMatchedPDList = new ArrayList();
        Map<String, List> mismatchedPD = new LinkedHashMap();
        OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata list of Probe {0} ", probePolleddata), 4);
        OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata list of Central {0} ", centralPolleddata), 4);
        MonitoringLogger.printLog(1, "PDSyncHandler_compareData :: centralData :: " + centralData.size());
        MonitoringLogger.printLog(1, "PDSyncHandler_compareData :: probePolleddata :: " + probeData.size());
        for (Map.Entry<String, List> entry : probeData.entrySet()) {
            String pollID = entry.getKey();

            if (centralData.containsKey(pollID)) {
                try {
                    // Reads the PD_KEY entry of both lists. If this throws, the error is logged
                    // and the ID is still removed from both copies below, so it counts as present
                    // on both sides.
                    if (!probeData.get(pollID).get(PD_KEY).equals(centralData.get(pollID).get(PD_KEY))) {  //Same polldata id but different PD 
                        mismatchedPD.put(pollID, probeData.get(pollID));

                        misMatchedPDList.add(pollID);
                        MonitoringLogger.printLog(1, "PDSyncHandler_compareData :: MISMATCHED_PD :: " + pollID + " :: Probe :: " + probeData.get(pollID).get(PD_KEY) + " :: Central :: " + centralData.get(pollID).get(PD_KEY));
                    }
                } catch (Exception e) {
                    MonitoringLogger.printErr(1, "PDSyncHandler_compareData :: probePolleddata :: " + probeData.size(), e);
                }
                centralPolleddata.remove(pollID);
                probePolleddata.remove(pollID);
            }
        }
        Map syncData = new HashMap();
        MonitoringLogger.printLog(1, "PDSyncHandler_compareData :: DELETE_PD_IN_CENTRAL:: " + centralPolleddata.size() + "::" + centralPolleddata);
        MonitoringLogger.printLog(1, "PDSyncHandler_compareData :: SEND_PD_TO_CENTRAL :: " + probePolleddata.size() + "::" + probePolleddata);
        MonitoringLogger.printLog(1, "PDSyncHandler_compareData :: MISMATCHED_PD :: " + misMatchedPDList.size() + "::" + misMatchedPDList);
        // The int codes are autoboxed to Integer keys, matching the Map<Integer, List> that
        // performAction and addDataInReport take.
        syncData.put(DELETE_PD_IN_CENTRAL, centralPolleddata);
        syncData.put(SEND_PD_TO_CENTRAL, probePolleddata);
        syncData.put(MISMATCHED_PD, misMatchedPDList);
        return syncData;
    }

    @Override
    public boolean performAction(Map<Integer, List> dataMap) {
        // A null or empty map means there is nothing to do, and this counts as success.
        if (dataMap == null || dataMap.isEmpty()) {
            return true;
        }

        try {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            MonitoringLogger.printLog(1, "PDSyncHandler_performAction :: dataMap :: " + dataMap.size());
            for (Map.Entry<Integer, List> entry : dataMap.entrySet()) {
                int operation = entry.getKey();
                List<String> data = entry.getValue();

                MonitoringLogger.printLog(1, "PDSyncHandler_performAction :: entry::" + entry + ", operation::" + operation);

                // Each branch also checks the server role, so an entry meant for the other side is
                // skipped without action.
                if (operation == SEND_PD_TO_CENTRAL && NmsUtil.isProbe) {
                    MonitoringLogger.printLog(1, "PDSyncHandler_performAction :: SEND_PD_TO_CENTRAL ::" + data.size() + "::" + data);
                    if(data.size() > 0){
                        // Sends the missing PDs after a delay in a separate thread
                        Thread pdSendingThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Thread.currentThread().setName("PDSYNC :: "+"SEND_PD_TO_CENTRAL :: "+new Date());
                                try {
                                    Thread.sleep(TimeUnit.MINUTES.toMillis(2));
                                } catch (InterruptedException ie) {
                                    MonitoringLogger.printLog(1, "PDSyncHandler_performAction :: Thread sleep interrupted");
                                }
                                try {
                                    Iterator itr = data.iterator();
                                    while (itr.hasNext()) {
                                        String pollID = (String) itr.next();
                                        Properties matchProp = new Properties();
                                        matchProp.setProperty("id", pollID); //NO I18N
                                        Vector<PolledData> pds = pollAPI.getObjects("PolledData", matchProp); //NO I18N
                                        // Only the first match is used. IDs that no longer resolve
                                        // to a PolledData are skipped.
                                        PolledData pd = (pds != null && !pds.isEmpty())?pds.get(0):null;

                                        if(pd != null) {
                                            // An empty owner name is replaced with null before the
                                            // object is passed on. The same step appears in the
                                            // other two branches.
                                            if (pd.getOwnerName().isEmpty()) {
                                                pd.setOwnerName(null);
                                            }
                                            MonitoringLogger.printLog(1, "PDSyncHandler_performAction :: Sending Missing PD from Probe :: PD::" + pd.getId() + ",::" + pd.getKey());
                                            DataSyncHandler.getInstance().syncPolledDatas(pd);
                                        }
                                    }
                                    MonitoringLogger.printLog(1, "PDSyncHandler_performAction :: Sending Missing PD from Probe :: Finished");
                                } catch(Exception ex) {
                                    MonitoringLogger.printErr(1,"PDSyncHandler_performAction :: Exception while sending Missing PD from Probe",ex);
                                }
                            }
                        });
                        pdSendingThread.start();
                        MonitoringLogger.printLog(1, "PDSyncHandler_performAction :: SEND_PD_TO_CENTRAL ::" + data.size() + "::Thread has been started");
                    }
                    OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata {0} that are need to be send to Central", data), 1);
                } else if (operation == DELETE_PD_IN_CENTRAL && (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral)) {
                    MonitoringLogger.printLog(1, "PDSyncHandler_performAction :: DELETE_PD_IN_CENTRAL ::" + data.size() + "::" + data);

                    Iterator itr = data.iterator();
                    while (itr.hasNext()) {
                        String pollID = (String) itr.next();
                        Properties matchProp = new Properties();
                        matchProp.setProperty("id", pollID); //NO I18N
                        Vector<PolledData> pds = pollAPI.getObjects("PolledData", matchProp); //NO I18N
                        PolledData pd = (pds != null && !pds.isEmpty())?pds.get(0):null;
                        
                        if(pd != null) {
                            if (pd.getOwnerName().isEmpty()) {
                                pd.setOwnerName(null);
                            }
                            MonitoringLogger.printLog(1, "PDSyncHandler_performAction :: Removing Stale PD in Central :: PD::" + pd.getId() + ",::" + pd.getKey());
                            pollAPI.removePoll(pd, true);
                        }
                    }
                    OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata {0} that are need to be deleted in Central", data), 1);
                } else if (operation == MISMATCHED_PD && NmsUtil.isProbe) {
                    MonitoringLogger.printLog(1, "PDSyncHandler_performAction :: MISMATCHED_PD ::" + data.size() + "::" + data);
                    Iterator itr = data.iterator();
                    while (itr.hasNext()) {
                        String pollID = (String) itr.next();
                        Properties matchProp = new Properties();
                        matchProp.setProperty("id", pollID); //NO I18N
                        Vector<PolledData> pds = pollAPI.getObjects("PolledData", matchProp); //NO I18N
                        PolledData pd = (pds != null && !pds.isEmpty())?pds.get(0):null;

                        if(pd != null) {
                            if (pd.getOwnerName().isEmpty()) {
                                pd.setOwnerName(null);
                            }
                            MonitoringLogger.printLog(1, "PDSyncHandler_performAction :: Sending Missmatched PD's from Probe :: PD::" + pd.getId() + ",::" + pd.getKey());
                            DataSyncHandler.getInstance().syncPolledDatas(pd, true, true);
                        }
                    }
                    OpManagerLogger.DISTOUT.log(MessageFormat.format("Polleddata {0} that are need to be readded in Central", data), 1);
                }

            }
        } catch (Exception e) {
            // Any exception that reaches here stops the remaining entries, yet the method still
            // returns true.
            OpManagerLogger.DISTERR.fail("Error occurred : ", e);
        }
        return true;
    }

    @Override
    public void addDataInReport(XSSFWorkbook book, XSSFSheet sheet, Map<Integer, List> data) throws Exception {
        Map<String, Integer> countMap = new LinkedHashMap();
        // maxCount ends as the size of the longest list, or -1 if data is empty. For example,
        // lists of sizes 3, 0 and 5 give 5, which is passed on as maxRowsCount.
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
