/*
 * Applies firewall-device data sent by remote probes under module id 4100 to the local database.
 * setRequest reads an operation code from the payload map, adds the sender's region id to the map
 * as "regionId", and passes the map to one of five handlers. The handlers add, update or delete
 * resources, add or update interfaces, reconcile a probe's full resource set against the local
 * rows mapped to it, or store that probe's dashboard summary. Most resource-changing paths then
 * reset the firewall device license and reload the license count cache. A single lazily built
 * instance registers itself when constructed, and shutDown deregisters it and clears it.
 */
package com.me.opmanager.itomee.fwa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.fa.server.FirewallLicenseManager;
import com.adventnet.fa.server.api.handler.FWAAudit;
import com.adventnet.fa.server.api.util.FWAInventoryUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class FWADataListener implements ModuleListener {
    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String DATA_OBJECT_STRING = "DataObject";
    public static final String MAP_OBJECT_STRING = "MapObject";
    public static final String LIST_OBJECT_STRING = "ListObject";
    public static final String ACTION_STRING = "ActionType";

    /**
     * Operation codes matched in setRequest; any other value matches no case, runs no handler, and
     * is still acknowledged.
     */
    public static final int ADD_UPDATE_DEVICE = 1;
    public static final int DEL_DEVICE = 2;
    public static final int ADD_UPDATE_INTF = 3;
    public static final int SYNC_OLD_RES = 4;
    public static final int DASHBOARD_DATA = 5;
    /**
     * Cleared by shutDown, so the next getInstance builds a new listener, which registers again.
     */
    private static FWADataListener instance = null;

    /**
     * Formats LAST_MODIFIED_TIME for the dashboard summary row.
     */
    private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private FWADataListener() {
        registerForResponse();
    }

    /**
     * Synchronized so concurrent first calls cannot build two listeners that would each register
     * for module 4100.
     */
    public static synchronized FWADataListener getInstance() {
        if (instance == null) {
            instance = new FWADataListener();
        }
        return instance;
    }

    /**
     * A registration failure is only printed, so the instance still exists but receives no
     * notifications.
     */
    private void registerForResponse() {
        try {
            SPPNOCHandler.getInstance().registerForNotification(4100, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        // The payload map is changed in place and handed whole to the handler, which reads
        // regionId from it.
        HashMap<String, Object> dataMap = (HashMap) dataObject.getObjectData();

        String regionId = dataObject.getRegionID();
        // With no region id the handlers read null, so a suffixed name becomes, for example,
        // "fw1_null".
        if (regionId != null) {
            dataMap.put("regionId",regionId);
        }
        // Unboxing fails with a NullPointerException if OperationType is absent, before any
        // handler runs and before the acknowledgement.
        int operationType = (Integer) dataMap.get(OPERATION_TYPE_STRING);
        switch(operationType) {
            case ADD_UPDATE_DEVICE :
                addorUpdateResources(dataMap);
                break;
            case DEL_DEVICE :
                deleteResources(dataMap);
                break;
            case ADD_UPDATE_INTF :
                addorUpdateInterfaces(dataMap);
                break;
            case SYNC_OLD_RES :
                syncExistingRes(dataMap);
                break;
            case DASHBOARD_DATA :
                syncDashboardData(dataMap);
                break;
        }
        // Handlers catch their own exceptions, so a failed handler still leads to this
        // acknowledgement.
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID() {
        return 4100;
    }

    @Override
    public void shutDown() {
        SPPNOCHandler.getInstance().deRegister(4100);
        instance = null;
    }

    /**
     * Add expects a persistence DataObject and Update expects an UpdateQuery; any other action
     * writes nothing but still refreshes the license data below.
     */
    private void addorUpdateResources(HashMap dataMap) {
        try {
            Object resDO = dataMap.get(DATA_OBJECT_STRING);
            String action = (String) dataMap.get(ACTION_STRING);

            if ("Add".equals(action)) {
                com.adventnet.persistence.DataObject obj = (com.adventnet.persistence.DataObject) resDO;
                if (obj != null && !obj.isEmpty()) {
                    Long resId = (Long) obj.getFirstValue("Resources", "RESOURCEID");
                    String resname = (String) obj.getFirstValue("Resources", "RESOURCENAME");
                    com.adventnet.persistence.DataObject localobj = DataAccess.get("Resources", new Criteria(new Column("Resources", "RESOURCENAME"), resname, 0, false));
                    // A resource with the same name already exists locally: suffix it with the probe's region id
                    if (!localobj.isEmpty()) {
                        // Example: resource "fw1" from region "probeA" is stored as "fw1_probeA";
                        // the display name changes only if it equalled the old name, so a custom
                        // display name is kept.
                        obj.set("Resources", "RESOURCENAME", resname + "_" + (String) dataMap.get("regionId"));
                        if (resname.equals((String) obj.getFirstValue("Resources", "DISPLAYNAME"))) {
                            obj.set("Resources", "DISPLAYNAME", resname + "_" + (String) dataMap.get("regionId"));
                        }
                    }
                    // Links the resource to the sending probe so later syncs of that probe find it
                    // through the PROBENAME criteria; adding it to obj makes the single add call
                    // write both rows.
                    Row maprow = new Row("FWADeviceToProbeMapping");
                    maprow.set("RESOURCEID", resId);
                    maprow.set("PROBENAME", (String) dataMap.get("regionId"));
                    obj.addRow(maprow);
                    DataAccess.add(obj);
                    // The audit records the name as received, not the suffixed one.
                    FWAAudit.getInstance().putAudit("webclient.audit.fwa.addDevice", resname, "webclient.audit.fwa.opmeeAdd", 1, resname);
                }
            } else if ("Update".equals(action)) {
                UpdateQuery updateDO = (UpdateQuery) resDO;
                // Update queries aimed at other tables are ignored.
                if ("Resources".equals(updateDO.getTableName())) {
                    DataAccess.update(updateDO);
                }
            }
            // Runs after every call that throws nothing, including when obj was null or empty.
            FirewallLicenseManager.getInstance().resetDeviceLicense();
            LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * LIST_OBJECT_STRING holds a comma-separated string of resource ids; each id is looked up for
     * its name, deleted and audited in turn.
     */
    private void deleteResources(HashMap dataMap) {
        try {
            String resList = (String) dataMap.get(LIST_OBJECT_STRING);
            if (resList != null) {
                // Example: "12,15" gives two ids; a blank or non-numeric entry throws
                // NumberFormatException, caught below, which keeps earlier deletions and skips the
                // license refresh.
                String[] ids = resList.split(",");
                for (int i = 0; i < ids.length; i++) {
                    Long rid = new Long(ids[i]);
                    SelectQuery resQuery = new SelectQueryImpl(new Table("Resources"));
                    resQuery.addSelectColumn(new Column("Resources", "*"));
                    resQuery.setCriteria(new Criteria(new Column("Resources", "RESOURCEID"), rid, 0));
                    com.adventnet.persistence.DataObject resObj = DataAccess.get(resQuery);
                    String resname = (String) resObj.getFirstValue("Resources", "RESOURCENAME");
                    FWAInventoryUtil.getInstance().deleteResourceFromDB(rid.toString(), resname, null);
                    FWAAudit.getInstance().putAudit("webclient.audit.fwa.deleteDevice", resname, "webclient.audit.fwa.deleted", 1, resname);
                }
                // The license refresh runs once after the whole list, not per id.
                FirewallLicenseManager.getInstance().resetDeviceLicense();
                LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same Add/Update pattern as for resources, restricted to InterfaceInfo, with no renaming,
     * probe mapping, audit or license refresh.
     */
    private void addorUpdateInterfaces(HashMap dataMap) {
        try {

            Object intfDO = dataMap.get(DATA_OBJECT_STRING);
            String action = (String) dataMap.get(ACTION_STRING);

            if ("Add".equals(action)) {
                com.adventnet.persistence.DataObject obj = (com.adventnet.persistence.DataObject) intfDO;
                if (obj != null && !obj.isEmpty()) {
                    DataAccess.add(obj);
                }
            } else if ("Update".equals(action)) {
                UpdateQuery updateDO = (UpdateQuery) intfDO;
                if ("InterfaceInfo".equals(updateDO.getTableName())) {
                    DataAccess.update(updateDO);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The probe sends its whole resource set; rows inserted by diffing it against the local rows
     * mapped to this probe are brought in, renamed on a name clash and mapped to the probe.
     */
    private void syncExistingRes(HashMap dataMap) {
        try {
            com.adventnet.persistence.DataObject obj = (com.adventnet.persistence.DataObject) dataMap.get(DATA_OBJECT_STRING);
            if (obj != null && !obj.isEmpty()) {
                boolean insertrow = false;
                // Limits the local side of the diff to resources already mapped to this probe.
                Criteria crt = new Criteria(new Column("FWADeviceToProbeMapping", "PROBENAME"), (String) dataMap.get("regionId"), 0);
                com.adventnet.persistence.DataObject localObj = getLocalDobj(crt);
                // The diff result carries an operation index per row, read below to pick which
                // rows to write.
                com.adventnet.persistence.DataObject resObj = localObj.diff(obj);
                OpManagerLogger.DISTOUT.log("Diff res Obj " + resObj, 4);
                Iterator itr = resObj.getRows("Resources");
                while (itr.hasNext()) {
                    Row r = (Row) itr.next();
                    OpManagerLogger.DISTOUT.log("row opr ::: " + r.getOperationIndex(), 4);
                    // Only rows newly inserted by the diff are handled
                    if (r.getOperationIndex() == 1) {
                        Long resId = (Long) r.get("RESOURCEID");
                        // A resource with this id that is not mapped to this probe is deleted
                        // first, so the incoming row can take its id.
                        if (!DataAccess.get("Resources", new Criteria(new Column("Resources", "RESOURCEID"), resId, 0)).isEmpty()) {
                            OpManagerLogger.DISTOUT.log(resId + " already exists in Central", 4);
                            FWAInventoryUtil.getInstance().deleteResourceFromDB(resId.toString(), (String) r.get("RESOURCENAME"), null);
                        }
                        String resName = (String) r.get("RESOURCENAME");
                        // Same clash rule as the add path: the name gets the region suffix and an
                        // equal display name follows it.
                        if (!DataAccess.get("Resources", new Criteria(new Column("Resources","RESOURCENAME"),resName,0,false)).isEmpty()) {
                            r.set("RESOURCENAME", resName + "_" + (String) dataMap.get("regionId"));
                            if (resName.equals((String) r.get("DISPLAYNAME"))) {
                                r.set("DISPLAYNAME", resName + "_" + (String) dataMap.get("regionId"));
                            }
                        }
                        Row maprow = new Row("FWADeviceToProbeMapping");
                        maprow.set("RESOURCEID", resId);
                        maprow.set("PROBENAME", (String) dataMap.get("regionId"));
                        // The mapping row goes into the diff object so the single update call
                        // writes it together with the resource rows.
                        resObj.addRow(maprow);
                        // Set on the first inserted row; if the diff holds no inserts, nothing is
                        // written and the license data is not refreshed.
                        if (!insertrow) {
                            insertrow = true;
                        }
                    }
                }
                if (insertrow && !resObj.isEmpty()) {
                    DataAccess.update(resObj);
                    OpManagerLogger.DISTOUT.log("ResObj Successfully updated", 4);
                    FirewallLicenseManager.getInstance().resetDeviceLicense();
                    LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Selects Resources and InterfaceInfo columns joined on RESOURCEID to RID; the mapping table
     * is joined only so the criteria can filter on PROBENAME. A null criteria returns all joined
     * resources.
     */
    private com.adventnet.persistence.DataObject getLocalDobj(Criteria crt) throws Exception {
        SelectQueryImpl centralquery = new SelectQueryImpl(new Table("Resources"));
        Column selCol1 = new Column("Resources", "*");
        Column selCol2 = new Column("InterfaceInfo", "*");
        Join join_1 = new Join("Resources", "InterfaceInfo", new String[] { "RESOURCEID" }, new String[] { "RID" }, 1);
        Join join_2 = new Join("Resources", "FWADeviceToProbeMapping", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 2);
        centralquery.addSelectColumn(selCol1);
        centralquery.addSelectColumn(selCol2);
        centralquery.addJoin(join_1);
        centralquery.addJoin(join_2);
        if (crt != null) {
            centralquery.setCriteria(crt);
        }
        com.adventnet.persistence.DataObject centralobj = DataAccess.get(centralquery);
        OpManagerLogger.DISTOUT.log("Central ResourceObj size " + centralobj.size("Resources"), 3);
        return centralobj;
    }

    /**
     * MAP_OBJECT_STRING maps integer keys to value maps; each value becomes a JSON object stored
     * in the column that getColumn names for its key, and keys without a column are dropped.
     */
    private void syncDashboardData(HashMap dataMap) {
        try {
            Map<Integer,Map> probeData = (Map<Integer, Map>) dataMap.get(MAP_OBJECT_STRING);
            String probeName = (String) dataMap.get("regionId");
            // A null map throws here and is caught; an empty map writes nothing.
            if (!probeData.isEmpty()) {
                Map rowData = new HashMap<>();
                for(Iterator itr = probeData.entrySet().iterator();itr.hasNext();){
                    Map.Entry entry = (Map.Entry) itr.next();
                    int key = (Integer) entry.getKey();
                    Map values = (Map) entry.getValue();
                    JSONObject jobj = APIUtil.getInstance().mapToJSONObject(values);
                    String ColumnName = getColumn(key);
                    if(ColumnName != null) {
                        rowData.put(ColumnName,jobj);
                    }
                }
                // PROBE_NAME is also the lookup key below, so each probe keeps one summary row
                // that later syncs overwrite.
                rowData.put("PROBE_NAME",probeName);
                rowData.put("LAST_MODIFIED_TIME",LocalDateTime.now().format(formatter));
                Row r = new Row("FwaProbeSummary");
                r.setAll(rowData);
                // Updates the probe's existing row if found, otherwise adds one; either way a
                // single update call writes it.
                com.adventnet.persistence.DataObject dobj = DataAccess.get("FwaProbeSummary",new Criteria(new Column("FwaProbeSummary","PROBE_NAME"),probeName,0));
                if(dobj.isEmpty()) {
                    dobj.addRow(r);
                }else {
                    dobj.updateRow(r);
                }
                DataAccess.update(dobj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps dashboard keys to FwaProbeSummary columns, for example 3 to "RULES"; keys outside 1 to
     * 6 return null and are skipped by the caller.
     */
    private String getColumn(int constant) {
        switch (constant) {
            case 1 : return "VPN";
            case 2 : return "SECURITY";
            case 3 : return "RULES";
            case 4 : return "OBJ";
            case 5 : return "CONFIG";
            case 6 : return "ANOMALY";
            default :return null;
        }
    }
}
