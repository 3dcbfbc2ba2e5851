/*
 * Refreshes and reports after a database code block that inserts rows for migrated devices,
 * through the CodeBlock.Handler callbacks. On success or failure a new thread updates the
 * migration lists kept in the shared map and sends the map on through ITOMEEDataTransfer. It takes
 * the central path or the probe path according to NmsUtil.isOPMCentral_OR_OPMPlusCentral. After a
 * successful insert that is not dynamic, invokeFinally starts one more thread that waits ten
 * seconds and then reloads many in-memory caches from the inserted DataObject, the SchemaObject
 * lists and database queries. The map given to the constructor is shared by all these threads and
 * is changed in place.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.perfGroup.MonitorsCacheUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPollData;
import com.adventnet.netflow.dflows.NFAFlowSequenceNumber;
import com.adventnet.netflow.dynamictable.DataSpaceHandler;
import com.adventnet.netflow.flow.util.AlertGroupManager;
import com.adventnet.netflow.flow.util.NetFlowCacheMgr;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.sflow.SFPacket;
import com.adventnet.netflow.utils.SSIDGroupConfig;
import com.adventnet.netutils.spm.util.SPMTreeUtil;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.TrapUtil;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.RunPoll;
import com.adventnet.nms.poll.ThresholdObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.opmanager.nutanix.NutanixUtil;
import com.manageengine.opmanager.server.monitor.gpu.GPUMonitorAssociation;
import com.manageengine.opmanager.server.restapi.RESTAPIUtil;
import com.manageengine.opmanager.virtual.vmware.util.VMwareConstants;
import com.manageengine.opmanager.vxrail.VxRailConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.cache.MoidPollIdCacheLoader;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.zoho.mickey.api.CodeBlock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The cache refresh in invokeFinally depends on insertSuccess, and only invokeOnFailure clears it;
 * the success and failure work runs on separate threads that use the same map.
 */
public class DeviceTablesInsertionHandler implements CodeBlock.Handler {

    /**
     * Migration payload shared with every thread started here. Keys read include DataObjectValue
     * (inserted DataObject and SchemaObject), ConverterValues, DeviceValues, AddonMap, fromProbe,
     * toProbe and username. Several methods put new keys into it, or remove list entries from its
     * nested maps, in place before it is sent.
     */
    private final HashMap map;
    /**
     * Starts true; only invokeOnFailure sets it to false.
     */
    private boolean insertSuccess = true;
    /**
     * Set once in the constructor and never changed after; when true, invokeFinally starts no
     * refresh thread at all.
     */
    private boolean isDynamicInsert = false; //in dynamic migration of devices

    public DeviceTablesInsertionHandler(HashMap map) {
        this.map = map;
        // DataObjectValue must be present as a HashMap or the constructor throws; any non-null
        // DynamicObject entry marks the insert as dynamic, whatever its value.
        HashMap obj = ((HashMap) map.get("DataObjectValue"));
        if (obj.get("DynamicObject") != null) {
            isDynamicInsert = true;
        }
    }

    @Override
    public void invokeBefore(CodeBlock cb) {
    }

    @Override
    public void invokeOnSuccess(CodeBlock cb) {
        // Work runs on a new thread that is not joined, so the callback returns at once; this
        // thread and the refresh thread from invokeFinally read and write the same map.
        new Thread(() -> {
            // Central servers move the batch names into cumulative lists and tell the source probe
            // what to do next; other installs write an audit entry and report back.
            if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
                doCentralSuccessProcessing();
            } else {
                doProbeSuccessProcessing();
            }
        }).start();
    }

    @Override
    public void invokeOnFailure(CodeBlock cb, Throwable t) {
        // Cleared on the calling thread rather than inside the new one, so the flag is already
        // false when this callback returns.
        insertSuccess = false;
        new Thread(() -> {
            if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
                doCentralFailProcesing();
            } else {
                doProbeFailProcessing();
            }
        }).start();
    }

    @Override
    public void invokeFinally(CodeBlock cb) {
        // The refresh thread starts only after a successful insert and only when the insert was
        // not dynamic.
        if (insertSuccess) {
            if (!isDynamicInsert) {  //in dynamic migration of devices no need to refresh the polling cache
                try {
                    (new Thread(() -> {
                        try {
                            // Ten-second pause before any reload; an interrupt is swallowed and
                            // the reload then starts at once.
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                        }
                        // Device and polled-data caches are reloaded on every install type, ahead
                        // of the probe-only steps. Each refresh method called here catches its own
                        // exceptions, so one failing does not stop the later ones.
                        refreshDeviceCache();
                        refreshPolledDataCachesForMigratedDevices();
                        if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
                            refreshThresholdObjectCache();
                            TrapUtil.getInstance().loadTrapDevicesCache();
                            refreshVXRailCache();
                            refreshVMchildCredentialsCache();
                            refreshHostVsanMap();
                            refreshVMVsanMap();
                            NutanixUtil.populateCache();
                            RESTAPIUtil.getInstance().initializeRestAPIMOIDCache();
                            refreshOtherModuleCache();
                            refreshGpuInventoryForMigratedDevices();
                        }
                        // On central servers only the license available-count cache is reloaded
                        // after the shared steps.
                        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
                            LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
                        }
                    })).start();
                } catch (Exception ex) {
                    // This catch only covers creating and starting the thread; exceptions raised
                    // inside the thread are not seen here.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends to VxRailConstants.vxrailDeviceMOList the name of each ManagedObject joined by MOID
     * to a VXRAILPROPS row, so the list only grows.
     */
    private void refreshVXRailCache() {
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("VXRAILPROPS"));
            selQ.addSelectColumn(new Column("VXRAILPROPS", "VXRAIL_ID"));
            selQ.addSelectColumn(new Column("VXRAILPROPS", "MOID"));
            selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "MOID"));
            selQ.addJoin(new Join("VXRAILPROPS", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            // The criteria (9 is NOT IN) leaves out the names already in vxrailDeviceMOList, so
            // every VxRail device not yet listed is appended to that list.
            Criteria crt = new Criteria(new Column("ManagedObject", "NAME"), VxRailConstants.vxrailDeviceMOList.toArray(), 9);
            selQ.setCriteria(crt);

            // Example: with the list holding A and VXRAILPROPS linked to devices A and B, only B
            // is returned and appended, giving [A, B].
            DataObject vxRailDO = DataAccess.get(selQ);
            // Each VXRAILPROPS row is paired with its joined ManagedObject row through getRow to
            // reach NAME.
            if (vxRailDO != null && !vxRailDO.isEmpty()) {
                Iterator<Row> vxItr = vxRailDO.getRows("VXRAILPROPS");
                while (vxItr.hasNext()) {
                    Row vxRow = vxItr.next();
                    Row moRow = vxRailDO.getRow("ManagedObject", vxRow);
                    String vxrailMOName = (String) moRow.get("NAME");
                    VxRailConstants.vxrailDeviceMOList.add(vxrailMOName);
                }
            }
        } catch (Exception ex) {
            // username is read from the top level of map here, while refreshDeviceCache and the
            // polled-data refresh read it from ConverterValues.
            DeviceMigrationLogs.getInstance().addErrorLog("Error in refreshVXRailCache", ex, "REFRESH_CACHE", 6, (String) map.get("username"));
        }
    }

    /**
     * Adds to VMwareConstants.vmVSAN a mapping from each VM ManagedObject name to the
     * DATASTORE_UUID of a datastore whose FILESYSTEM_TYPE is VSAN. The joins run from datastore to
     * the VM datastore map, then the entity-to-MO mapping, then ManagedObject.
     */
    private void refreshVMVsanMap() {

        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
            selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*")); //No I18N
            selQ.addSelectColumn(new Column("VwVMDatastoreMap", "*")); //No I18N
            selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //No I18N
            selQ.addSelectColumn(new Column("ManagedObject", "*")); //No I18N

            Criteria typeCrit = new Criteria(new Column("VwDATASTOREPROPS", "FILESYSTEM_TYPE"), "VSAN", 0, Boolean.FALSE.booleanValue()); //No I18N
            // This criteria is replaced below by its AND with the name filter, so only the
            // combined criteria takes effect.
            selQ.setCriteria(typeCrit);

            selQ.addJoin(new Join("VwDATASTOREPROPS", "VwVMDatastoreMap", new String[]{"VDATASTORE_ID"}, new String[]{"VDATASTORE_ID"}, Join.INNER_JOIN)); //No I18N
            selQ.addJoin(new Join("VwVMDatastoreMap", "VwENTITYMOMAPPING", new String[]{"VM_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN)); //No I18N
            selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN)); //No I18N

            // Names already keyed in vmVSAN are left out, so only new VMs are added and existing
            // entries keep their old UUID.
            Criteria crt = new Criteria(new Column("ManagedObject", "NAME"), com.manageengine.opmanager.virtual.vmware.util.VMwareConstants.vmVSAN.keySet().toArray(), 9);
            selQ.setCriteria(typeCrit.and(crt));

            DataObject outputDO = DataAccess.get(selQ);
            if (!outputDO.isEmpty()) {
                // Rows are walked from ManagedObject back to the datastore: each getRow call finds
                // the row joined to the one before it.
                Iterator<Row> outputIter = outputDO.getRows("ManagedObject");

                while (outputIter.hasNext()) {
                    Row moProps = outputIter.next();
                    Row entity = outputDO.getRow("VwENTITYMOMAPPING", moProps);
                    Row datastoremap = outputDO.getRow("VwVMDatastoreMap", entity);
                    Row datastoreprops = outputDO.getRow("VwDATASTOREPROPS", datastoremap);

                    String moName = (String) moProps.get("NAME"); //No I18N
                    String datastoreUUID = (String) datastoreprops.get("DATASTORE_UUID"); //No I18N
                    VMwareConstants.vmVSAN.put(moName, datastoreUUID);
                }
            }
        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in refreshVMVsanMap", ex, "REFRESH_CACHE", 6, (String) map.get("username"));
        }

    }

    /**
     * Same as refreshVMVsanMap but through VwHostDatastoreMap and VHOST_ID, filling
     * VMwareConstants.hostVSAN with host name to VSAN DATASTORE_UUID.
     */
    private void refreshHostVsanMap() {

        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("VwDATASTOREPROPS"));
            selQ.addSelectColumn(new Column("VwDATASTOREPROPS", "*")); //No I18N
            selQ.addSelectColumn(new Column("VwHostDatastoreMap", "*")); //No I18N
            selQ.addSelectColumn(new Column("VwENTITYMOMAPPING", "*")); //No I18N
            selQ.addSelectColumn(new Column("ManagedObject", "*")); //No I18N

            Criteria typeCrit = new Criteria(new Column("VwDATASTOREPROPS", "FILESYSTEM_TYPE"), "VSAN", 0, Boolean.FALSE.booleanValue()); //No I18N
            selQ.setCriteria(typeCrit);

            selQ.addJoin(new Join("VwDATASTOREPROPS", "VwHostDatastoreMap", new String[]{"VDATASTORE_ID"}, new String[]{"VDATASTORE_ID"}, Join.INNER_JOIN)); //No I18N
            selQ.addJoin(new Join("VwHostDatastoreMap", "VwENTITYMOMAPPING", new String[]{"VHOST_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN)); //No I18N
            selQ.addJoin(new Join("VwENTITYMOMAPPING", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN)); //No I18N

            // Hosts already keyed in hostVSAN are left out, so existing entries are never
            // overwritten by this refresh.
            Criteria crt = new Criteria(new Column("ManagedObject", "NAME"), com.manageengine.opmanager.virtual.vmware.util.VMwareConstants.hostVSAN.keySet().toArray(), 9);
            selQ.setCriteria(typeCrit.and(crt));

            DataObject outputDO = DataAccess.get(selQ);
            if (!outputDO.isEmpty()) {
                Iterator<Row> outputIter = outputDO.getRows("ManagedObject");

                while (outputIter.hasNext()) {
                    Row moProps = outputIter.next();
                    Row entity = outputDO.getRow("VwENTITYMOMAPPING", moProps);
                    Row datastoremap = outputDO.getRow("VwHostDatastoreMap", entity);
                    Row datastoreprops = outputDO.getRow("VwDATASTOREPROPS", datastoremap);

                    String moName = (String) moProps.get("NAME"); //No I18N
                    String datastoreUUID = (String) datastoreprops.get("DATASTORE_UUID"); //No I18N
                    VMwareConstants.hostVSAN.put(moName, datastoreUUID);
                }
            }
        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in refreshHostVsanMap", ex, "REFRESH_CACHE", 6, (String) map.get("username"));
        }

    }

    /**
     * Uses a raw RelationalAPI connection and DataSet rather than DataAccess, so it must close
     * both itself, which the finally block does.
     */
    public void refreshVMchildCredentialsCache() {
        DataSet dataset = null;
        Connection con = null;
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("VwVCenterToChildCredentialMap"));
            selQ.addSelectColumn(new Column("VwVCenterToChildCredentialMap", "VCENTER_ID"));
            selQ.addSelectColumn(new Column("CredentialManager", "CREDENTIALNAME"));
            selQ.addJoin(new Join("VwVCenterToChildCredentialMap", "CredentialManager", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
            // Only vCenter IDs not yet keyed in childCredentialsMap are queried (9 is NOT IN).
            // Each credential name is appended to that vCenter's list, and a list is created on
            // the first name.
            Criteria crt = new Criteria(new Column("VwVCenterToChildCredentialMap", "VCENTER_ID"), VMwareConstants.childCredentialsMap.keySet().toArray(), 9);
            selQ.setCriteria(crt);
            con = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selQ, con);
            if (dataset != null) {
                while (dataset.next()) {
                    Long vcenter_ID = (Long) dataset.getValue("VCENTER_ID"); //No I18N
                    String credName = (String) dataset.getValue("CREDENTIALNAME");
                    // Example: rows (10, credA) and (10, credB) with 10 not yet keyed: the first
                    // row creates [credA], the second appends to give [credA, credB].
                    if (VMwareConstants.childCredentialsMap.containsKey(vcenter_ID)) {
                        List<String> temp = (List<String>) VMwareConstants.childCredentialsMap.get(vcenter_ID);
                        temp.add(credName);
                        // The list is changed in place, so this put only stores the same reference
                        // again.
                        VMwareConstants.childCredentialsMap.put(vcenter_ID, temp);
                    } else {
                        List<String> newList = new ArrayList<>();
                        newList.add(credName);
                        VMwareConstants.childCredentialsMap.put(vcenter_ID, newList);
                    }
                }
            }
        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in refreshVMchildCredentialsCache", ex, "REFRESH_CACHE", 6, (String) map.get("username"));
        } finally {
            // The DataSet is closed before its connection; any close error is swallowed.
            try {
                if (dataset != null) {
                    dataset.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Builds a ThresholdObject from each inserted ThresholdObjects row, keeps it in memory and
     * tells the poll manager, then wakes the poll scheduler at the earliest migrated TIMEVAL, and
     * last reloads the failed-poll and failed-credential caches. An exception in the threshold or
     * TIMEVAL steps skips the two loads at the end.
     */
    private void refreshThresholdObjectCache() {
        try {
            HashMap<String, Object> outputValues = (HashMap<String, Object>) map.get("DataObjectValue");
            WritableDataObject finalDobj = (WritableDataObject) outputValues.get("DataObject");
            // Rows come from the inserted DataObject, not the database, so only thresholds carried
            // by this migration are added.
            Iterator<Row> itr = finalDobj.getRows("ThresholdObjects");
            while (itr.hasNext()) {
                Row row = itr.next();
                Properties threshProp = getThresholdPropertyFromRow(row);
                ThresholdObject thresh = new ThresholdObject(threshProp.getProperty("name"));
                thresh.setProperties(threshProp);
                ThresholdSupport.getInstance().addThresholdObjectInMemory(thresh);
                // Each threshold is stored in memory before the poll manager is told of it.
                Collector.pollmgr.notifyThresholdObject(thresh, "add");
            }

            HashMap finalSchemaObj = (HashMap) outputValues.get("SchemaObject");
            // SchemaObject must hold a PolledData list; a missing one throws here and the
            // scheduler is not notified.
            Iterator pdListitr = ((ArrayList) finalSchemaObj.get("PolledData")).iterator();
            // Starting from the current time means the value passed is never later than now.
            // Example: TIMEVALs 5000 and 3000 with now 9000 give 3000; an empty list gives now.
            Long minTimeVal = System.currentTimeMillis();
            while (pdListitr.hasNext()) {
                HashMap row = (HashMap) pdListitr.next();
                // TIMEVAL is parsed from its string form, so any numeric type works; a missing
                // value becomes the text "null", which fails to parse and ends the method.
                Long timeVal = Long.parseLong("" + row.get("TIMEVAL"));
                if (timeVal < minTimeVal) {
                    minTimeVal = timeVal;
                }
            }
            // The scheduler is notified once with the minimum rather than once per poll.
            RunPoll.notifySchedulerAboutNewPoll(minTimeVal);
            loadExistingFPDsFromDB();
            loadFailedCredentialDetailsFromDB();
        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in refresh pd cache", ex, "REFRESH_CACHE", 6, (String) map.get("username"));
        }
    }

    /**
     * Copies each threshold column into a string property; a null column becomes the text "null"
     * rather than an absent property.
     */
    private Properties getThresholdPropertyFromRow(Row row) {
        Properties threshProp = new Properties();
        threshProp.setProperty("name", "" + String.valueOf(row.get("NAME")));
        threshProp.setProperty("kind", "" + String.valueOf(row.get("KIND")));
        threshProp.setProperty("severity", "" + String.valueOf(row.get("SEVERITY")));
        threshProp.setProperty("triggerSeverity", "" + String.valueOf(row.get("TRIGGERSEVERITY")));
        threshProp.setProperty("resetSeverity", "" + String.valueOf(row.get("RESETSEVERITY")));
        threshProp.setProperty("thresholdType", "" + String.valueOf(row.get("THRESHOLDTYPE")));
        threshProp.setProperty("category", "" + String.valueOf(row.get("CATEGORY")));
        threshProp.setProperty("thresholdValue", "" + String.valueOf(row.get("THRESHOLDVALUE")));
        threshProp.setProperty("rearmValue", "" + String.valueOf(row.get("REARMVALUE")));
        threshProp.setProperty("message", "" + String.valueOf(row.get("MMESSAGE")));
        threshProp.setProperty("clrMessage", "" + String.valueOf(row.get("CLEARMESSAGE")));
        threshProp.setProperty("sendClear", "" + String.valueOf(row.get("SENDCLEAR")));
        threshProp.setProperty("allowed", "" + String.valueOf(row.get("ALLOWED")));
        threshProp.setProperty("disAllowed", "" + String.valueOf(row.get("DISALLOWED")));
        threshProp.setProperty("oid", "" + String.valueOf(row.get("OID")));
        threshProp.setProperty("oidType", "" + String.valueOf(row.get("OIDTYPE")));
        threshProp.setProperty("isAdaptiveThresholdsEnabled", "" + String.valueOf(row.get("IS_AT_ENABLED")));
        threshProp.setProperty("deviationType", "" + String.valueOf(row.get("DEVIATION_TYPE")));
        String kindValue = threshProp.getProperty("kind");
        String checkNumericVal = "";
        // Example: kind "string-equals" sets checkNumeric to false and rearmTextualType to
        // "equals", the text after the first hyphen; any other kind sets checkNumeric to true.
        if ((kindValue != null) && kindValue.startsWith("string-")) {
            threshProp.setProperty("checkNumeric", "false");
            int startIndex = kindValue.indexOf("-");
            threshProp.setProperty("rearmTextualType", kindValue.substring(startIndex + 1, kindValue.length()));
            checkNumericVal = "false";
        } else {
            threshProp.setProperty("checkNumeric", "true");
            checkNumericVal = "true";
        }
        // Textual kinds, and kinds starting with "multiple", take their threshold text from
        // allowed and their rearm text from disAllowed; a "multiple" kind still keeps checkNumeric
        // true.
        if (((checkNumericVal != null) && checkNumericVal.equals("false")) || ((kindValue != null) && kindValue.startsWith("multiple"))) {
            threshProp.setProperty("rearmTextValue", threshProp.getProperty("disAllowed"));
            threshProp.setProperty("thresholdTextValue", threshProp.getProperty("allowed"));
        }
        return threshProp;
    }

    /**
     * Reads FailedPolldata rows from the inserted DataObject, not from the database. Each row goes
     * into the FailedPDCacheHandler cache its Status selects, is kept in the ID-to-FailedPollData
     * map when its device's POLL_FAILURE rule is managed and severity is not 5, and is then
     * removed from the failed-PD set.
     */
    public void loadExistingFPDsFromDB() {
        try {
            Long pollID = 0L;
            Long nextPollTime = 0L;
            Long firstFailureTime = 0L;
            int status = 0;
            int severity = -1;
            int monitorType = -1;
            Long currentTime = System.currentTimeMillis();
            HashMap<String, Object> outputValues = (HashMap<String, Object>) map.get("DataObjectValue");
            WritableDataObject finalDobj = (WritableDataObject) outputValues.get("DataObject");
            Iterator<Row> itr = finalDobj.getRows("FailedPolldata");
            while (itr.hasNext()) {
                Row row = itr.next();
                pollID = (Long) (row.getLong("PollID"));
                status = (row.getInt("Status"));
                severity = row.getInt("Severity");
                monitorType = row.getInt("MonitorType");
                // Statuses other than 8, 2, 6, 7 and 1 reach no status cache, but the row still
                // goes through the checks after the switch.
                switch (status) {
                    case 8:
                        FailedPDCacheHandler.addToSkipCache(pollID);
                        break;
                    case 2:
                        nextPollTime = row.getLong("NextPollTime");
                        // An overdue next poll time is pushed forward one delayed-poll interval
                        // but never past now. Example: now 100000, interval 30000: stored 40000
                        // becomes 70000; stored 90000 becomes 120000 and is capped to 100000.
                        if (nextPollTime < currentTime) {
                            nextPollTime += FailedPDConstants.delayedPollIntervalInMS;
                            nextPollTime = nextPollTime < currentTime ? nextPollTime : currentTime;
                        }
                        FailedPDCacheHandler.getSuspendedPds().put(pollID, nextPollTime);
                        // The first failure time is recorded only when that setting extends
                        // suspension in place of disabling.
                        if (FailedPDConstants.extendSuspensionInsteadOfDisable) {
                            firstFailureTime = row.getLong("StartTime");
                            FailedPDCacheHandler.getFirstFailureTimeOfPDs().put(pollID, firstFailureTime);
                        }
                        break;
                    case 6:
                    case 7:
                        FailedPDCacheHandler.addToDisabledPDsCache(pollID);
                        break;
                    case 1:
                        FailedPDCacheHandler.getAlertRaisedPds().add(pollID);
                        break;
                }
                // The device name is looked up from the poll ID for every row, before the severity
                // test is applied.
                if (EventMgr.emgr.getDefAlarmRule("POLL_FAILURE", FailedPDUtil.getInstance().getDeviceMoName(pollID)).getManage() && severity != 5) { // Do not add PDs with clear severity
                    FailedPDCacheHandler.getIdVsFpd().put(pollID, new FailedPollData(pollID, monitorType, status, severity));
                }
                // Removed from the failed-PD set for every row, after the status caches have been
                // filled.
                FailedPDCacheHandler.getFailedPDs().remove(pollID);
            }
        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in loadExistingFPDsFromDB", ex, "REFRESH_CACHE", 6, (String) map.get("username"));
        }
    }

    /**
     * Adds the device name and protocol of each inserted FailedCredentials row to the
     * failed-credential cache; rows come from the DataObject, not a query.
     */
    public void loadFailedCredentialDetailsFromDB() {
        try {
            String deviceName = null;
            String protocol = null;
            HashMap<String, Object> outputValues = (HashMap<String, Object>) map.get("DataObjectValue");
            WritableDataObject finalDobj = (WritableDataObject) outputValues.get("DataObject");
            Iterator<Row> itr = finalDobj.getRows("FailedCredentials");
            while (itr.hasNext()) {
                Row row = itr.next();
                deviceName = (String) (row.getString("DeviceName"));
                protocol = (String) (row.getString("Protocol"));
                FailedCredentialUtil.addFailedCredentilalInfoToCache(deviceName, protocol);
            }
        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in loadFailedCredentialDetailsFromDB", ex, "REFRESH_CACHE", 6, (String) map.get("username"));
        }
    }

    /**
     * Looks up each migrated device by NAME through TopoAPI and adds it to DeviceCacheHandler,
     * then looks up each OPMNetwork name in turn.
     */
    private void refreshDeviceCache() {
        try {
            HashMap<String, Object> outputValues = (HashMap<String, Object>) map.get("DataObjectValue");
            HashMap converterValues = (HashMap) map.get("ConverterValues");
            // username comes from ConverterValues here; if that map is missing the exception is
            // only printed, and no device is cached.
            String userName = (String) converterValues.get("username");
            HashMap finalSchemaObj = (HashMap) outputValues.get("SchemaObject");
            ArrayList deviceList = (ArrayList) finalSchemaObj.get("OpManagerObject");
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            Iterator itr = deviceList.iterator();
            while (itr.hasNext()) {
                HashMap row = (HashMap) itr.next();
                String moName = (row.get("NAME")).toString();
                OpManagerObject obj = (OpManagerObject) (Object) topoAPI.getByName(moName);
                // One device not found by name ends the method at once: later devices are not
                // cached, the network loop does not run and no network log is written.
                if (obj == null) {
                    DeviceMigrationLogs.getInstance().addLog("Device not available as obj is null", "DEVICECACHE", 6, userName);
                    return;
                }
                DeviceCache device = DeviceCacheHandler.getInstance().addDevice(obj);
                if (device != null) {
                    DeviceMigrationLogs.getInstance().addDebugLog("Device cache refreshed ", "DEVICECACHE", 6, userName);
                }
            }
            ArrayList nwList = (ArrayList) finalSchemaObj.get("OPMNetwork");
            itr = nwList.iterator();
            while (itr.hasNext()) {
                HashMap row = (HashMap) itr.next();
                String moName = (row.get("NAME")).toString();
                // The result is not kept; only the lookup itself happens for each network name.
                topoAPI.getByName(moName);
            }
            DeviceMigrationLogs.getInstance().addDebugLog("Network cache refreshed ", "DEVICECACHE", 6, userName);
        } catch (Exception ex) {
            // Errors go only to standard error, not to the migration log used by the other refresh
            // methods.
            ex.printStackTrace();
        }
    }

    /**
     * AddonMap keys choose which add-on caches to rebuild: SPM adds each migrated switch to the
     * default tree group, and NFA reloads the flow caches and sets up storage for each migrated
     * router, AP MAC and interface.
     */
    private void refreshOtherModuleCache() {
        try {
            HashMap<String, Object> otherModulesIDMap = (HashMap<String, Object>) map.get("AddonMap");
            // A null AddonMap throws and is logged; an empty one skips everything, including the
            // license reload at the end.
            if (!otherModulesIDMap.isEmpty()) {
                HashMap<String, Object> outputValues = (HashMap<String, Object>) map.get("DataObjectValue");
                WritableDataObject finalDobj = (WritableDataObject) outputValues.get("DataObject");

                if (otherModulesIDMap.containsKey("SPM")) {
                    Iterator<Object> rowItr = finalDobj.getRows("SPMInputConfig");
                    while (rowItr.hasNext()) {
                        Row spmRow = (Row) rowItr.next();
                        Long configID = (Long) spmRow.get("CONFIG_ID");
                        String switchName = (String) spmRow.get("SWITCHNAME");
                        SPMTreeUtil.addNewSwitchInTreeGroup(configID, switchName, SPMUtil.getDefaultGroupId().toString());
                    }
                }

                if (otherModulesIDMap.containsKey("NFA")) {
                    // Global flow caches are reloaded first; the loops after them then register
                    // the routers, AP MACs and interfaces read from the inserted DataObject.
                    NetFlowUtil.getInstance().populateCache();
                    SFPacket.populateSflowRouter();
                    NetFlowExtendedUtil.populateManagementIPCache();
                    NetFlowExtendedUtil.populateApMacNameCache();
                    NetFlowUtil.getInstance().populateIntOutSpeed();
                    Iterator<Object> rowItr = finalDobj.getRows("NetFlow_Router");
                    while (rowItr.hasNext()) {
                        Row routerRow = (Row) rowItr.next();
                        Long routerID = (Long) routerRow.get("ROUTER_ID");
                        String routerIP = (String) routerRow.get("ROUTER_IP");
                        Long wlcStatus = (Long) routerRow.get("WLC_STATUS");
                        NetFlowExtendedUtil.getInstance().checkAndUpdateRouterMap(routerIP, routerID, false);
                        // WLC_STATUS 0 and 1 take different data-space paths, and any other value
                        // only updates the router map; a null WLC_STATUS throws on unboxing and
                        // ends the refresh.
                        if (wlcStatus == 0L) {
                            String dataSpace = DataSpaceHandler.getSingletonInstance().getRIdDataSpace(routerID);
                            // A data space is created only when the lookup gives null or the text
                            // "null"; for status 0 the router table is updated only in that case.
                            if (dataSpace == null || "null".equalsIgnoreCase(dataSpace)) {
                                dataSpace = DataSpaceHandler.getSingletonInstance().ridvsdataSpace(routerID);
                                NetFlowUtil.getInstance().updateRouterTbl(routerID, dataSpace);
                            }
                            // The packet table is created for every status-0 router, whether or
                            // not its data space already existed.
                            NFAFlowSequenceNumber.getInstance().createPacketTable(routerID);
                        } else if (wlcStatus == 1L) {
                            String dataSpace = DataSpaceHandler.getSingletonInstance().getwlcRIdDataSpace(routerID);
                            if (dataSpace == null || "null".equalsIgnoreCase(dataSpace)) {
                                dataSpace = DataSpaceHandler.getSingletonInstance().updateWlcriddataSpace(routerID);
                            }
                            // For status 1 the router table is updated with whichever data space
                            // results, found or newly created.
                            NetFlowUtil.getInstance().updateRouterTbl(routerID, dataSpace);
                        }
                    }
                    rowItr = finalDobj.getRows("NetFlow_APMAC");
                    while (rowItr.hasNext()) {
                        Row apMacRow = (Row) rowItr.next();
                        Long index = (Long) apMacRow.get("APMAC_ID");
                        Long interface_state = (Long) apMacRow.get("STATE");
                        Long routerID = (Long) apMacRow.get("ROUTER_ID");
                        SSIDGroupConfig.getInstance().loadIntoSSIDGroupMap(index, true);
                        // Alert profiles load only for a nonzero APMAC_ID whose STATE is 0; the
                        // SSID group, hash and data-space steps run for every row.
                        if (index != 0 && interface_state == 0) {
                            AlertGroupManager.getSingletonInstance().loadAllWlcAlertProfiles(index, 13l);
                        }
                        NetFlowCacheMgr.getSingletonInstance().addToapMacRouterIDHash(index, routerID);
                        DataSpaceHandler.getSingletonInstance().getapmacdataSpace(index, routerID);
                        DataSpaceHandler.getSingletonInstance().addifIDvsrID(index, routerID);
                    }
                    rowItr = finalDobj.getRows("NetFlow_Interface");
                    while (rowItr.hasNext()) {
                        Row intfRow = (Row) rowItr.next();
                        Long interfaceID = (Long) intfRow.get("INTERFACE_ID");
                        Long routerId = (Long) intfRow.get("ROUTER_ID");
                        NetFlowCacheMgr.getSingletonInstance().addToIntrfcRouterIDHash(interfaceID, routerId);
                        DataSpaceHandler.getSingletonInstance().ifidvsdataSpace(interfaceID, routerId);
                        DataSpaceHandler.getSingletonInstance().addifIDvsrID(interfaceID, routerId);
                    }
                    // After all rows are registered, the shared tables and config are rebuilt;
                    // populateManagementIPCache runs a second time here, after the router map has
                    // changed.
                    DataSpaceHandler.getSingletonInstance().addDynamicMetaTable();
                    NetFlowExtendedUtil.populateManagementIPCache();
                    NFAFlowSequenceNumber.getInstance().checkAndCreateMissingTables();
                    NetFlowUtil.populateRawEnabledIds();
                    NetFlowUtil.getInstance().reloadCollectorConfig();
                    AlertGroupManager.reloadAlertConfig();
                    NetFlowUtil.getInstance().populateFileMetaTableEndIndex();
                    DeviceMigrationLogs.getInstance().addLog("Refreshing NFA cache", " REFRESH_NFA_CACHE", 0, "System");
                }
                // The license count reloads whenever AddonMap is non-empty, even when it has
                // neither an SPM nor an NFA key.
                LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
            }
        } catch (Exception e) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in refreshing other module cache", e, "OTHER_MODULE_CACHE_REFRESH", 6, (String) map.get("username"));
        }
    }

    /**
     * Runs two parameterised SQL queries over the migrated device names. The first records each
     * ManagedObject MOID against the IDs of PolledData whose AGENT is that name; the second adds
     * each agent's policy, protocol and performance group to the monitors cache.
     */
    private void refreshPolledDataCachesForMigratedDevices() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            HashMap<String, Object> outputValues = (HashMap<String, Object>) map.get("DataObjectValue");
            HashMap finalSchemaObj = (HashMap) outputValues.get("SchemaObject");
            ArrayList deviceList = (ArrayList) finalSchemaObj.get("OpManagerObject");
            // A null or empty list returns before any connection is opened, which also keeps the
            // queries from getting an empty IN list.
            if (deviceList == null || deviceList.isEmpty()) {
                return;
            }
            // username is read from ConverterValues for the success log, while the error log reads
            // it from the top level of map.
            String userName = (String) ((HashMap) map.get("ConverterValues")).get("username");
            List<String> deviceNames = new ArrayList<>();
            // One placeholder per device, comma-separated: three devices give "?,?,?". Both
            // queries reuse this string with the same bind order.
            StringBuilder placeholders = new StringBuilder();
            for (Object rowObj : deviceList) {
                deviceNames.add(((HashMap) rowObj).get("NAME").toString());
                if (placeholders.length() > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }
            conn = RelationalAPI.getInstance().getConnection();

            String moidPollQuery = "SELECT mo.MOID, pd.ID AS POLL_ID FROM ManagedObject mo "
                    + "INNER JOIN PolledData pd ON mo.NAME = pd.AGENT "
                    + "WHERE mo.NAME IN (" + placeholders + ")";
            stmt = conn.prepareStatement(moidPollQuery);
            for (int i = 0; i < deviceNames.size(); i++) {
                stmt.setString(i + 1, deviceNames.get(i));
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                MoidPollIdCacheLoader.getInstance().addMapping(rs.getLong("MOID"), rs.getLong("POLL_ID"));
            }
            // The first result set and statement are closed and set to null before the second
            // query, so the finally block only closes what is still open.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            String perfGroupQuery = "SELECT pd.AGENT, pd.POLICYNAME, ptm.PERFGROUPID, pd.PROTOCOL "
                    + "FROM PolledData pd "
                    + "INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME = gd.GRAPHNAME "
                    + "INNER JOIN PERFGROUPTOMONITOR ptm ON ptm.GRAPHID = gd.GRAPHID "
                    + "WHERE pd.AGENT IN (" + placeholders + ")";
            stmt = conn.prepareStatement(perfGroupQuery);
            for (int i = 0; i < deviceNames.size(); i++) {
                stmt.setString(i + 1, deviceNames.get(i));
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                MonitorsCacheUtil.getInstance().addDevicePerfGroupCache(
                        rs.getString("AGENT"),
                        rs.getString("POLICYNAME"),
                        rs.getString("PROTOCOL"),
                        rs.getLong("PERFGROUPID"));
            }

            DeviceMigrationLogs.getInstance().addLog("PolledData caches refreshed for migrated devices: " + deviceNames, "POLLCACHE_REFRESH", 6, userName);

        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error refreshing polled data caches for migrated devices", ex, "POLLCACHE_REFRESH", 6, (String) map.get("username"));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts an asynchronous GPU inventory refresh for each migrated device, but only when the
     * inserted DataObject contains a DeviceGPUInventoryInfo table.
     */
    private void refreshGpuInventoryForMigratedDevices() {
        try {
            HashMap<String, Object> outputValues = (HashMap<String, Object>) map.get("DataObjectValue");
            WritableDataObject finalDobj = (WritableDataObject) outputValues.get("DataObject");
            // Only the table's presence is checked; once present, every migrated device is
            // refreshed, not only those with GPU rows.
            if (finalDobj == null || !finalDobj.containsTable("DeviceGPUInventoryInfo")) {
                return;
            }

            HashMap finalSchemaObj = (HashMap) outputValues.get("SchemaObject");
            ArrayList deviceList = (ArrayList) finalSchemaObj.get("OpManagerObject");
            if (deviceList == null) {
                return;
            }

            String userName = (String) ((HashMap) map.get("ConverterValues")).get("username");
            for (Object rowObj : deviceList) {
                String moName = ((HashMap) rowObj).get("NAME").toString();
                GPUMonitorAssociation.getInstance().refreshGpuInventoryAsync(moName);
                DeviceMigrationLogs.getInstance().addLog("GPU inventory refresh triggered for migrated device: " + moName, "GPU_REFRESH", 6, userName);
            }
        } catch (Exception gpuEx) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error triggering GPU inventory refresh for migrated devices", gpuEx, "GPU_REFRESH", 6, (String) map.get("username"));
        }
    }

    /**
     * Marks the batch failed, reports status 1004, and sends toProbe the failed names with type 5.
     * It then tells fromProbe what comes next: type 1 if devices remain, type 6 with merged
     * pass-through values if none remain but some completed, otherwise the map goes again with
     * type still 5.
     */
    private void doCentralFailProcesing() {

        try {
            doFailProcessing();
            DeviceMigrationListener.getInstance().processMigrationStatusConstants(map, 1004, null);
            HashMap<String, Object> outputValues = (HashMap<String, Object>) map.get("DataObjectValue");
            HashMap<String, Object> converterValues = (HashMap) map.get("ConverterValues");
            // The per-batch processed, router and resource lists are dropped, so a failed batch
            // adds nothing to the completed totals.
            converterValues.remove("DEVICE_PROCESSED_NAME_LIST");
            converterValues.remove("ROUTER_ID_LIST");
            converterValues.remove("RESOURCE_ID_LIST");
            HashMap finalSchemaObj = (HashMap) outputValues.get("SchemaObject");
            ArrayList opmObj = (ArrayList) finalSchemaObj.get("OpManagerObject");
            ArrayList newDeviceList = new ArrayList();
            // Failed names are taken from SchemaObject's OpManagerObject rows, not from the
            // DeviceValues NAME list that doFailProcessing uses.
            for (Object deviceName : opmObj) {
                newDeviceList.add(((HashMap) deviceName).get("NAME"));
            }
            map.put("DEVICE_FAILED_LIST", newDeviceList);
            map.put("NotificationType", 5);
            sendData((String) map.get("toProbe"), map, false);
            HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
            // NAME is removed after the first send, so toProbe gets the batch names and fromProbe
            // does not.
            deviceValues.remove("NAME");
            map.put("DeviceValues", deviceValues);
            ArrayList<String> nameList = (ArrayList<String>) deviceValues.get("DEVICE_TO_BE_PROCESSED_NAME_LIST");
            ArrayList<String> completedList = (ArrayList<String>) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
            if (!nameList.isEmpty()) {
                map.put("NotificationType", 1);
            } else if (!completedList.isEmpty()) {
                // Every stored per-batch pass-through map is merged into DeviceValues for the
                // final type 6 notice.
                HashMap completePassMap = (HashMap) deviceValues.remove("PassThruDevicesObject");
                HashMap combinedMap = DeviceMigrationUtil.getInstance().mergePassThruMaps(completePassMap.values());
                deviceValues.putAll(combinedMap);
                map.put("DeviceValues", deviceValues);
                map.put("NotificationType", 6);
            }
            sendData((String) map.get("fromProbe"), map, false);
            DeviceMigrationLogs.getInstance().addDebugLog("Failed  CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", 0, "System");
        } catch (Exception e) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in sending data", e, "FAIL_PROCESSING", 6, (String) map.get("username"));
        }

    }

    /**
     * Records the failed names and reports type 104; a null region sends it through the sendData
     * overload that takes no region.
     */
    private void doProbeFailProcessing() {

        try {
            doFailProcessing();
            map.put("NotificationType", 104);
            sendData(null, map, false);
            DeviceMigrationLogs.getInstance().addDebugLog("Failed  CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", 0, "System");
        } catch (Exception e) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in sending data", e, "FAIL_PROCESSING", 6, (String) map.get("username"));
        }
    }

    /**
     * Appends the current batch names from DeviceValues NAME to DEVICE_FAILED_NAME_LIST, creating
     * the list on the first failure, and drops PassThruObject so a failed batch adds no
     * pass-through data. Example: failed [a] and NAME [b, c] give [a, b, c].
     */
    private void doFailProcessing() throws Exception {
        HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
        deviceValues.remove("PassThruObject");
        ArrayList<String> failedList = (ArrayList<String>) deviceValues.get("DEVICE_FAILED_NAME_LIST");
        if (failedList == null) {
            failedList = new ArrayList<>();
        }
        ArrayList currentNameList = (ArrayList) deviceValues.get("NAME");
        failedList.addAll(currentNameList);
        deviceValues.put("DEVICE_FAILED_NAME_LIST", failedList);
        map.put("DeviceValues", deviceValues);
    }

    /**
     * Moves the per-batch processed names, router IDs and resource IDs from ConverterValues into
     * the completed lists in DeviceValues, reports status 1003, and stores this batch's
     * pass-through map. When nothing remains, all stored pass-through maps are merged and
     * fromProbe gets type 6; otherwise fromProbe gets type 1 and the maps are kept for later.
     */
    private void doCentralSuccessProcessing() {

        try {
            HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
            HashMap converterValues = (HashMap) map.get("ConverterValues");
            ArrayList nameList = (ArrayList) deviceValues.get("DEVICE_TO_BE_PROCESSED_NAME_LIST");
            ArrayList<String> completedList = (ArrayList<String>) deviceValues.get("DEVICE_COMPLETED_NAME_LIST");
            // remove both reads and clears each batch list, so the next batch starts without this
            // batch's entries.
            ArrayList currentNameList = (ArrayList) converterValues.remove("DEVICE_PROCESSED_NAME_LIST");
            ArrayList<String> routerIdList = (ArrayList<String>) converterValues.remove("ROUTER_ID_LIST");
            ArrayList<String> routerIdCompletedList = (ArrayList<String>) deviceValues.get("ROUTER_ID_COMPLETED_LIST");
            ArrayList<String> resourceIdList = (ArrayList<String>) converterValues.remove("RESOURCE_ID_LIST");
            ArrayList<String> resourceIdCompletedList = (ArrayList<String>) deviceValues.get("RESOURCE_ID_COMPLETED_LIST");
            if ((routerIdList != null) && (!routerIdList.isEmpty())) {
                if (routerIdCompletedList == null) {
                    // On first use the batch list itself becomes the completed list; later batches
                    // append, so completed [r1] plus batch [r2, r3] gives [r1, r2, r3].
                    routerIdCompletedList = routerIdList;
                } else {
                    routerIdCompletedList.addAll(routerIdList);
                }
                deviceValues.put("ROUTER_ID_COMPLETED_LIST", routerIdCompletedList);
            }
            if ((resourceIdList != null) && (!resourceIdList.isEmpty())) {
                if (resourceIdCompletedList == null) {
                    resourceIdCompletedList = resourceIdList;
                } else {
                    resourceIdCompletedList.addAll(resourceIdList);
                }
                deviceValues.put("RESOURCE_ID_COMPLETED_LIST", resourceIdCompletedList);
            }
            if (completedList == null) {
                completedList = currentNameList;
            } else {
                completedList.addAll(currentNameList);
            }
            deviceValues.put("DEVICE_COMPLETED_NAME_LIST", completedList);
            // fromProbe is the region that gets every success notice from this method.
            String regionID = (String) map.get("fromProbe");
            DeviceMigrationListener.getInstance().processMigrationStatusConstants(map, 1003, null);
            HashMap passMap;
            if (nameList.isEmpty()) {
                passMap = (HashMap) deviceValues.remove("PassThruObject");
                HashMap completePassMap = (HashMap) deviceValues.remove("PassThruDevicesObject");
                if (completePassMap == null) {
                    completePassMap = new HashMap();
                }
                // Keyed by the empty nameList itself, while the other branch keys by a clone; the
                // merge uses only the map's values.
                completePassMap.put(nameList, passMap);
                HashMap combinedMap = DeviceMigrationUtil.getInstance().mergePassThruMaps(completePassMap.values());
                deviceValues.putAll(combinedMap);
                map.put("DeviceValues", deviceValues);
                map.put("NotificationType", 6);
                sendData(regionID, map, false);
                DeviceMigrationLogs.getInstance().addDebugLog("Sending  MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", " MOVE_DEVICE_SEND_DYNAMIC_FROMPROBE", 0, "System");
            } else {
                passMap = (HashMap) deviceValues.remove("PassThruObject");
                HashMap completePassMap = (HashMap) deviceValues.remove("PassThruDevicesObject");
                if (completePassMap == null) {
                    completePassMap = new HashMap();
                }
                // Cloned so the key keeps this moment's remaining names even if the DeviceValues
                // list changes later; changing a HashMap key after insertion would break lookups
                // on it.
                completePassMap.put((ArrayList) nameList.clone(), passMap);
                deviceValues.put("PassThruDevicesObject", completePassMap);
                map.put("DeviceValues", deviceValues);
                map.put("NotificationType", 1);
                sendData(regionID, map, false);
                DeviceMigrationLogs.getInstance().addDebugLog("Sending  MOVE_DEVICE_START_FROMPROBE", " MOVE_DEVICE_START_FROMPROBE", 0, "System");
            }
            DeviceMigrationLogs.getInstance().addDebugLog("Ending  CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", " CENTRAL_MOVE_DEVICE_COMPLETE_PROCESSING_FROMPROBE", 0, "System");
        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in sending data", ex, "FAIL_PROCESSING", 6, (String) map.get("username"));
        }
    }

    /**
     * Writes an audit entry naming the first migrated device and both probes, then maps old
     * hardware sensor IDs to new ones by SENSORNAME and reports type 105. The two steps have
     * separate try blocks, so a failed audit does not stop the report.
     */
    private void doProbeSuccessProcessing() {
        try {
            Map auditOperations = (Map) OpManagerServerUtil.auditOperations;
            String fromProbeName = (String) map.get("fromProbe");
            String toProbeName = (String) map.get("toProbe");
            HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
            ArrayList<String> deviceList = (ArrayList<String>) deviceValues.get("NAME");
            if (deviceList != null) {
                // Only the first device name goes into the description; an empty list makes get(0)
                // throw, which is logged as an audit error.
                String desc = NmsUtil.GetString("webclient.enterprise.Device.Migration.Success") + "-" + deviceList.get(0) + "-" + fromProbeName + " - " + toProbeName;
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.device.migration"), desc, 3, null);
            }
        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in adding audit data", ex, "AUDIT", 6, (String) map.get("username"));
        }
        try {
            HashMap<String, Object> outputValues = (HashMap<String, Object>) map.get("DataObjectValue");
            WritableDataObject finalDobj = (WritableDataObject) outputValues.get("DataObject");
            HashMap converterValues = (HashMap) map.get("ConverterValues");
            HashMap nameMap = (HashMap) converterValues.get("SENSORNAMEMap");
            if (nameMap != null) {
                HashMap sensorIDConverterMap = new HashMap();
                Iterator<Object> rowItr = finalDobj.getRows("HardwareSensor");
                while (rowItr.hasNext()) {
                    Row row = (Row) rowItr.next();
                    String sensorName = (String) row.get("SENSORNAME");
                    Long newsensorid = (Long) row.get("SENSORID");
                    // The old ID is found by sensor name; a name missing from SENSORNAMEMap puts a
                    // null key, and two old IDs mapped from one name keep only the later new ID.
                    Long oldsensorid = (Long) nameMap.get(sensorName);
                    sensorIDConverterMap.put(oldsensorid, newsensorid);
                }
                converterValues.put("HARDWARESENSORIDDYNAMICMap", sensorIDConverterMap);
                map.put("ConverterValues", converterValues);
            }
            map.put("NotificationType", 105);
            sendData(null, map, false);
        } catch (Exception ex) {
            DeviceMigrationLogs.getInstance().addErrorLog("Error in sending data", ex, "FAIL_PROCESSING", 6, (String) map.get("username"));
        }
    }

    /**
     * A null regionID uses the overload without a region, passing 1; a non-null one sends to that
     * region with true. Both turn the whole map into a DataObject, so every key then in map is
     * sent.
     */
    private void sendData(String regionID, HashMap map, boolean advancedEncryption) throws Exception {
        if (regionID == null) {
            ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(map, advancedEncryption), DeviceMigrationListener.getInstance().getModuleID(), 1);
        } else {
            ITOMEEDataTransfer.getInstance().sendData(regionID, DataObjectUtil.getDataObject(map, advancedEncryption), DeviceMigrationListener.getInstance().getModuleID(), true);
        }
    }

}
