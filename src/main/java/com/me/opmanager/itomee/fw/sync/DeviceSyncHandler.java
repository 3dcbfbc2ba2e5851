/*
 * Reads device properties from the local database, compares Central and Probe copies by device
 * name, and acts on the differences or writes them to a spreadsheet report. getData maps each
 * device name to a ten-element list of strings whose positions are the index constants, and
 * compareData compares those positions one by one. compareData sorts devices into three lists
 * under the action constants and also passes the two one-sided lists to InterfaceSyncHandler
 * through static setters. performAction, run with that map, sends devices when the local server is
 * a Probe, and on Central it deletes devices, leaving out storage categories and deleting virtual
 * devices separately on a thread pool.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.DeleteObject;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.util.DataSyncHandler;
import com.me.opstor.utils.SANUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DeviceSyncHandler implements SyncHandler {
    /**
     * Positions in each device list; getData adds them in ascending order, so each add(index,
     * value) appends, and compareData relies on both sides using the same positions.
     */
    private static final int DEVICE_STATUS = 0;
    private static final int DISPLAY_NAME = 1;
    private static final int STATE = 2;
    private static final int MANAGED = 3;
    private static final int DEBOUNCE_COUNT = 4;
    private static final int CATEGORY = 5;
    private static final int VENDORID = 6;
    private static final int TYPE = 7;
    private static final int IPADDRESS = 8;
    private static final int DNSNAME = 9;
    /**
     * Keys of the map compareData returns and performAction and addDataInReport read.
     */
    public final static int DELETE_DEVICE_IN_CENTRAL = 0;
    public final static int SEND_DEVICE_TO_CENTRAL = 1;
    public final static int DEVICE_MO_UPDATE = 2;

    private static final String[] REPORT_HEADERS = {"Devices missing in Probe", "Devices missing in Central", "Devices Props mismatched"};
    public final String module = "Devices";

    @Override
    public String getModule() {      return module; }

    @Override
    public Map getData(long probeID) throws Exception {
        Map deviceMap = new HashMap();
        String query = "SELECT  ManagedObject.NAME as NAME, " +
                "ManagedObject.MOID as MOID , " +
                "ManagedObject.STATUS as STATUS, " +
                "ManagedObject.DISPLAYNAME as DISPLAYNAME , " +
                "ManagedObject.TYPE as TYPE ,  " +
                "ManagedObject.MANAGED as MANAGED , " +
                "ManagedObject.STATE as STATE , " +
                "OpManagerObject.DEBOUNCECOUNT as DEBOUNCECOUNT ," +
                "OpManagerObject.CATEGORY as CATEGORY , " +
                "OpManagerObject.VENDORID as VENDORID , " +
                "TopoObject.IPADDRESS as IPADDRESS , " +
                "NODE.DNSNAME as DNSNAME " +
                "from OpManagerObject " +
                "inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME " +
                "inner join TOPOOBJECT on ManagedObject.NAME=TOPOOBJECT.NAME " +
                "inner join NODE on ManagedObject.NAME=NODE.NAME ";

        // The base query has no WHERE clause, so this is its first condition; the bind below must
        // stay under the same flags.
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
            query += " Where ManagedObject.PROBEID = ?";
        }

        ResultSet rs = null;
        try {
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);

            if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
                ps.setLong(1, probeID);
            }

            rs = NmsUtil.relapi.executeQuery(ps);
            // One list per row, keyed by device name; a name repeated across rows keeps the last
            // row's values.
            while (rs.next()) {
                List deviceList = new ArrayList();
                deviceList.add(DEVICE_STATUS, rs.getString("STATUS"));
                deviceList.add(DISPLAY_NAME, rs.getString("DISPLAYNAME"));
                deviceList.add(STATE, rs.getString("STATE"));
                deviceList.add(MANAGED, rs.getString("MANAGED"));
                deviceList.add(DEBOUNCE_COUNT, rs.getString("STATUS")); //only check status for debounce count
                deviceList.add(CATEGORY, rs.getString("CATEGORY"));
                deviceList.add(VENDORID, rs.getString("VENDORID"));
                deviceList.add(TYPE, rs.getString("STATUS")); // only check status for type
                deviceList.add(IPADDRESS, rs.getString("IPADDRESS"));
                deviceList.add(DNSNAME, rs.getString("DNSNAME"));
                deviceMap.put(rs.getString("NAME"), deviceList);
            }

        } catch(Exception e) {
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
        return deviceMap;

    }

    @Override
    public Map compareData(Map<String, List> centralData, Map<String, List> probeData) {
        List centralDevices = new ArrayList<>(centralData.keySet()); //this will contain only list of devices that are missing in probe
        List probeDevices = new ArrayList<>(probeData.keySet()); //this will contain only list of devices that are missing in central
        List devicePropsToUpdate = new ArrayList<>();


        for (Map.Entry<String, List> entry: probeData.entrySet()) {
            String deviceName = entry.getKey();
            if (centralData.containsKey(deviceName)) {
                centralDevices.remove(deviceName);
                probeDevices.remove(deviceName);

                List probeDeviceDetails = probeData.get(deviceName);
                List centralDeviceDetails = centralData.get(deviceName);

                // Both lists come from getData with ten entries; Objects.equals treats two nulls
                // as equal. Example: probe status "1" against central "2" at index 0 marks the
                // device at once.
                for (int index=0; index<probeDeviceDetails.size(); index++) {
                    String probeCurrData = (String) probeDeviceDetails.get(index);
                    String centralCurrData = (String) centralDeviceDetails.get(index);
                    if(!Objects.equals(probeCurrData, centralCurrData)) {
                        //one mismatched property is enough to mark the device for update
                            devicePropsToUpdate.add(deviceName);
                            break;
                    }
                }
            }
        }

        //the interface sync uses these lists to skip devices that are missing on either side
        InterfaceSyncHandler.setCentralDevices(centralDevices);
        InterfaceSyncHandler.setProbeDevices(probeDevices);
        return getSyncData(centralDevices, probeDevices, devicePropsToUpdate);
    }

    private Map<Integer, List> getSyncData(List<String> centralDevices, List<String> probeDevices, List<String> updateProbes) {
        Map syncData = new HashMap();
        syncData.put(DELETE_DEVICE_IN_CENTRAL, centralDevices);
        syncData.put(SEND_DEVICE_TO_CENTRAL, probeDevices);
        syncData.put(DEVICE_MO_UPDATE, updateProbes);

        return syncData;
    }

    @Override
    public boolean performAction(Map<Integer, List> dataMap) {
        if(!(dataMap != null && !dataMap.isEmpty())){
            return true;
        }

        try {
                for (Map.Entry<Integer, List> entry: dataMap.entrySet()) {
                    int actionKey = entry.getKey();
                    List<String> deviceNames = entry.getValue();
                    // Sending runs only on a Probe; a device that fails is logged and the rest are
                    // still sent.
                    if (actionKey == SEND_DEVICE_TO_CENTRAL && (NmsUtil.isProbe)) {
                        for(String deviceName: deviceNames) {
                            OpManagerLogger.DISTOUT.log(MessageFormat.format("Device  {0} is being send to Central",deviceName),1);
                            if(!DataSyncHandler.getInstance().syncDevicesFromProbetoCentral(deviceName)){
                                OpManagerLogger.DISTOUT.log(MessageFormat.format("Device = {0} sync failed", deviceName),1);
                            }
                        }
                    } else if (actionKey == DELETE_DEVICE_IN_CENTRAL && NmsUtil.isCentral) {

                        // Removing through the iterator avoids ConcurrentModificationException,
                        // and it edits the list held in dataMap, so storage devices also drop out
                        // of the caller's map.
                        Iterator<String> deviceIterator = deviceNames.iterator();
                        while(deviceIterator.hasNext()){
                            String deviceName = deviceIterator.next();
                            OpManagerObject opmObject = APIUtil.getInstance().getMO(deviceName);
                            if(opmObject != null){
                                // The category is lower-cased before the lookup in
                                // SANUtil.storageTypes.
                                String category = opmObject.getCategory().toLowerCase();
                                if(SANUtil.storageTypes.contains(category)){
                                    OpManagerLogger.DISTOUT.log(MessageFormat.format("Device {0} is a Storage Device so delete Device skipped ", deviceName),1);
                                    deviceIterator.remove();
                                }

                            }
                        }

                        // Virtual devices are taken out of the list here so that DeleteDevices
                        // only gets the others; they are deleted by the workers below.
                        List<String> virtualDeviceNames = MODBUtil.getInstance().getVirtualDeviceNames(deviceNames);
                        deviceNames.removeAll(virtualDeviceNames);
                        OpManagerLogger.DISTOUT.log(MessageFormat.format("Devices {0} that are need to be deleted in Central", deviceNames),1);
                        String[] devices = deviceNames.toArray(new String[deviceNames.size()]);
                        // An exception here reaches the outer catch, so the virtual devices are
                        // not deleted and performAction returns false.
                        new DeleteDevices().delete(devices);
                        try {
                            OpManagerLogger.DISTOUT.log(MessageFormat.format("Devices {0} are the virtual devices that need to be deleted in Central ", virtualDeviceNames),1);
                            int noOfThreads = Scheduler.getNoOfThreadsSpecified("DELETE_OBJECT_THREADS");
                            // A setting of zero or less falls back to three threads; e.g. 0 gives
                            // 3.
                            int threadCount = noOfThreads > 0 ? noOfThreads : 3;
                            ExecutorService executor = Executors.newFixedThreadPool(threadCount);
                            // The names are joined with commas, e.g. [v1, v2] gives "v1,v2"; the
                            // result maps each MOID to its device name, and each worker gets the
                            // name and the MOID as a string.
                            Map<Long,String> deviceMoidMap = MODBUtil.getInstance()
                                    .getMoDetailsForMONames(String.join(",", virtualDeviceNames));

                            for (Map.Entry<Long, String> me : deviceMoidMap.entrySet()) {
                                Runnable worker = new DeleteObject(me.getValue(), me.getKey().toString());
                                executor.execute(worker);
                            }

                            // shutdown lets queued deletions finish but does not wait, so
                            // performAction can return before they complete.
                            executor.shutdown();
                        } catch (Exception rme){
                          // A failure in the virtual-device step is only logged; it does not make
                          // performAction return false.
                          OpManagerLogger.DISTERR.fail("Exception occurred while deleting  virtual devices in Central sync ",rme);
                        }
                    }
                }
        }catch (Exception e){
            OpManagerLogger.DISTERR.fail("Exception occurred while performing device sync actions ", e);
            return false;
        }

        // Returns true when the loop completes; any exception in the loop is logged, the remaining
        // actions are skipped and false is returned.
        return true;
    }

    @Override
    public void addDataInReport(XSSFWorkbook xlsWorkBook, XSSFSheet xlsSheet, Map<Integer, List> syncData) throws Exception {
        Map<String, Integer> dataMap = new LinkedHashMap<>();
        // Stays -1 for an empty map; otherwise it is the longest of the three lists, e.g. sizes 2,
        // 0 and 4 give 4, passed as maxRowsCount with the three headers.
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
