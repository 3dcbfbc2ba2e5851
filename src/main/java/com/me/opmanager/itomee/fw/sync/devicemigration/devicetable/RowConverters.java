/*
 * Rewrites the column values of one migrated database row so that they fit the receiving server.
 * convertRow picks a converter by key; each converter reads the source row, writes new values into
 * toRet and removes the columns it handled from colNameList. All converters share converterValues,
 * a per-migration map holding the old and new probe ids, encryption keys, collected lists and
 * old-to-new id maps, most stored under converterName + "Map". Because later rows and tables read
 * these maps back, every row that refers to the same old id receives the same new id. Some
 * converters only read maps filled elsewhere (ipslapathNameConverter reads "monameMap" and
 * "PROBE_IDMap"), so the filling tables must be processed first. A converter can also mark the
 * whole row for dropping with setDeleteRow(true).
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netutils.fw.util.GroupNameTaskUtil;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stateless holder of static converters; all state that must persist between rows lives in the
 * converterValues map passed in by the caller.
 */
public class RowConverters {

    /**
     * Dispatches on key to one converter and returns the toRet it produced. The user name for
     * logging always comes from converterValues under "username". converterName tells generic
     * converters which map or generator to use, for example "MOID" makes schemaidConverter use
     * "MOIDMap". An unknown key is only logged, so toRet comes back unchanged and its columns stay
     * in colNameList. "ENTITY" is handed to AlarmRowConverters. "TOPOLOGY_COMMUNITY" passes
     * converterName both as the key argument and as the trailing converterName.
     */
    public static MickeyOrMap convertRow(MickeyOrMap row, HashMap<String, Object> converterValues, ArrayList colNameList, ArrayList<String> colnames, String tableName, String key, String converterName, MickeyOrMap toRet) throws Exception {
        DeviceMigrationLogs.getInstance().addDebugLog("Going to convert the row " + row, tableName, 5, (String)converterValues.get("username"));
        switch (key) {
        		    
            case "MONAME":
                toRet = moNameConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, colNameList);
                break;

            case "PROBEID":
                toRet = probeIdConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "UNQ_ID":
                toRet = unqIdConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;  
                
            case "ROUTER_ID":
                toRet = routerIdConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;    
                
            case "SCHEMAID":
                toRet = schemaidConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "IDVALUE":
                toRet = idValueConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "ID":
                toRet = idConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;

            case "INTID":
                toRet = intidConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "CREDENTIALID":
                toRet = credentialConverter(tableName, colnames, row, toRet, converterValues, colNameList);
                break;
                
            case "SPMCREDENTIALID":
                toRet = spmcredentialConverter(tableName, colnames, row, toRet, converterValues, colNameList);
                break;
                
            case "ENTITY":
                toRet = AlarmRowConverters.convertRow(row, converterValues, colNameList, colnames, tableName, key, toRet);
                break;
                
            case "TOPOLOGY_COMMUNITY":
                toRet = communityConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList, converterName);
                break;
                
            case "THRESHOLDLIST":
                toRet = thresholdConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "MODEL_ID":
                toRet = modelIdConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "APIKEY":
                toRet = restAPIKeyConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "ACTIVE":
                toRet = activeConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "GROUPNAME":
                toRet = groupNameConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "IPSLAMONAME":
                toRet = ipslamoNameConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "IPSLAPATHNAME":
                toRet = ipslapathNameConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "IPSLACOLLECTORNAME":
                toRet = ipslaCollectorNameConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "IPSLAProbeConfigHistoryTIME":
                toRet = ipslaProbeConfigHistoryTimeConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "SERVICEDEFINITIONID":
                toRet = serviceDefinitionIDConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "SCRIPTID":
                toRet = scriptIDConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "SENSORNAME":
                toRet = sensorNameConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "DEPENDENT":
                toRet = dependentConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "PROPVAL":
                toRet = propValConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "CONNECTIONSPECID":
                toRet = connectionSpecIDConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "GROUP_TASKID":
                toRet = groupTaskIDConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
            
            case "HW_SENSORID":
                toRet = hwSensorIdConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "HW_THRESHOLDLIST":
                toRet = hwThresholdListConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;
                
            case "IDGENERATE":
                toRet = idGenerateConverter((String)converterValues.get("username"), tableName, colnames, row, toRet, converterValues, converterName, colNameList);
                break;

            default:
                DeviceMigrationLogs.getInstance().addLog("no parser found for key" + key, tableName, 5, (String)converterValues.get("username"));
        }
        return toRet;
    }

    
    
    /**
     * Replaces every non-null listed column with the default group id for "SWITCH_PORT_MAPPER",
     * whatever the old value was. Null columns are neither set nor removed from colNameList.
     */
    private static MickeyOrMap groupTaskIDConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();
        while (it.hasNext()) {
            String column = it.next();
            Object oldVal = row.get(column);
            if (oldVal!=null){
                DeviceMigrationLogs.getInstance().addDebugLog("GroupTaskID conversion started", tableName, 5, userName);
                toRet.set(column, GroupNameTaskUtil.getDefaultGroupID("SWITCH_PORT_MAPPER"));
                colNameList.remove(column);
                
                DeviceMigrationLogs.getInstance().addDebugLog("GroupTaskID converted for column " + column + " oldvalue=" + oldVal + " newvalue=" + toRet.get(column), tableName, 5, userName);
            }
        }
        return toRet;
    }
    
    /**
     * Re-suffixes a connection spec name with the new probe name. With oldPROBENAME "P1" and
     * newPROBENAME "P2", "ssh_P1" becomes "ssh_P2", while "ssh_X" (suffix not the old probe)
     * becomes "ssh_X_P2".
     */
    private static MickeyOrMap connectionSpecIDConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();
        DeviceMigrationLogs.getInstance().addDebugLog("ConnectionSpecID conversion started", tableName, 5, userName);
        while (it.hasNext()){
            String column = it.next();
            String oldVal = (String) row.get(column);
            if (oldVal!=null){
                String newVal = "";
                // A value containing "$CliConnectionSpec" drops the whole row and returns at once,
                // so any later columns are not converted.
                if(oldVal.contains("$CliConnectionSpec")){
                	toRet.setDeleteRow(true);
                	return toRet;
                }
                // Both probe names must be present in converterValues, since toString() is called
                // on them without a null check.
                String oldProbeName = converterValues.get("oldPROBENAME").toString();
                String newProbeName = converterValues.get("newPROBENAME").toString();
                // Takes the text after the last underscore. For "ssh_P1" this is "P1", which
                // decides between replacing the suffix and appending a new one.
                String oldProbeNameStr = oldVal.substring(oldVal.lastIndexOf("_")+1, oldVal.length());
                if(!oldProbeNameStr.equals(oldProbeName)){
                	newVal = oldVal + "_" + newProbeName;
                }else{
                	newVal = oldVal.substring(0, oldVal.lastIndexOf("_")) + "_" + newProbeName;
                }
                toRet.set(column, newVal );
                colNameList.remove(column);
                DeviceMigrationLogs.getInstance().addDebugLog("ConnectionSpecID converted for column " + column + " oldvalue=" + oldVal + " newvalue=" + newVal, tableName, 5, userName);
            }
        }
        return toRet;
    }
    
    /**
     * Swaps the old probe id for the new one inside string property values. With old "101" and new
     * "205", "probe_101_cfg" becomes "probe_205_cfg". Because the match is a plain substring test,
     * every occurrence anywhere in the text is replaced. Values that do not contain the old id
     * stay in colNameList.
     */
    private static MickeyOrMap propValConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();
        
        String oldProbeID = converterValues.get("oldPROBEID").toString();
        String newProbeID = converterValues.get("newPROBEID").toString();
        DeviceMigrationLogs.getInstance().addDebugLog("propval conversion started", tableName, 5, userName);
        while (it.hasNext()){
            String column = it.next();
            String oldval = (String) row.get(column);
            if (oldval!=null && oldval.contains(oldProbeID)){
                String newval = oldval.replace(oldProbeID, newProbeID);
                toRet.set(column, newval);
                colNameList.remove(column);
                DeviceMigrationLogs.getInstance().addDebugLog("propval converted ", tableName, 5, userName);
            }
        }
        return toRet;
    }
    
    /**
     * Clears every non-empty dependency column and sets UPDEPENDENCY to false, so migrated rows
     * carry no dependency reference. Empty or null columns are left alone.
     */
    private static MickeyOrMap dependentConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();
        
        DeviceMigrationLogs.getInstance().addDebugLog("Dependent name conversion started", tableName, 5, userName);
        while (it.hasNext()){
            String column = it.next();
            String oldval = (String) row.get(column);
            if (oldval!=null && oldval.length()>0){
                
                toRet.set(column, "");
                colNameList.remove(column);
                
                toRet.set("UPDEPENDENCY", false);
                colNameList.remove("UPDEPENDENCY");
                DeviceMigrationLogs.getInstance().addDebugLog("Dependent name converted ", tableName, 5, userName);
            }
        }
        return toRet;
    }
    
    /**
     * Does not alter toRet. It records the row's SENSORNAME against its old SENSORID in
     * "SENSORNAMEMap" for later lookups. These fixed columns are read whatever colnames holds, and
     * a repeated sensor name keeps the id of the last row seen.
     */
    private static MickeyOrMap sensorNameConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        colnames.iterator();
        HashMap nameMap = (HashMap) converterValues.get("SENSORNAMEMap");
        DeviceMigrationLogs.getInstance().addDebugLog("Sesnsor name conversion started", tableName, 5, userName);
        if (nameMap == null){
            nameMap = new HashMap<>();
        }
        
        String sensorName = (String) row.get("SENSORNAME");
        Long oldVal = (Long) row.get("SENSORID");
        
        nameMap.put(sensorName, oldVal);
        converterValues.put("SENSORNAMEMap", nameMap);
        DeviceMigrationLogs.getInstance().addDebugLog("For column SENSORNAME" + " old value is passed", tableName, 5, userName);
        
        return toRet;
    }
    
    
    /**
     * Drops the row when any listed column holds an id found in the "SCRIPTID" list. If that list
     * is absent, every row is kept. The column is cast to Long and contains() uses equals, so only
     * Long entries in the list can match.
     */
    private static MickeyOrMap scriptIDConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();
        
        ArrayList idList = (ArrayList) converterValues.get("SCRIPTID");
        if (idList == null) {
            return toRet;
        }
        
        while (it.hasNext()) {
            String column = it.next();
            Long oldval = (Long) row.get(column);
            
            if (idList.contains(oldval)) {
                
                toRet.setDeleteRow(true);
                DeviceMigrationLogs.getInstance().addDebugLog("For column " + column + " oldvalue=" + oldval + " is present hence skipping this script for insertion", tableName, 5, userName);
                return toRet;
            }
            
        }

        return toRet;
    }    
    
    /**
     * The opposite rule to scriptIDConverter: the row survives only if every listed column's
     * Integer value is in the "SERVICEDEFINITIONID" list. The first missing value marks the row
     * for deletion and returns. A missing list aborts the conversion with an exception.
     */
    private static MickeyOrMap serviceDefinitionIDConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();
        
        ArrayList idList = (ArrayList) converterValues.get("SERVICEDEFINITIONID");
        if (idList == null) {
            throw new Exception("SERVICEDEFINITIONID is empty");
        }
        
        while (it.hasNext()) {
            String column = it.next();
            Integer oldval = (Integer) row.get(column);
            
            if (!(idList.contains(oldval))) {
                
                toRet.setDeleteRow(true);
                DeviceMigrationLogs.getInstance().addDebugLog("For column " + column + " oldvalue=" + oldval + " is not present hence skipping this service", tableName, 5, userName);
                return toRet;
            }
        }

        return toRet;
    }    
    
    /**
     * Writes TIME plus one into toRet, for example 5000 becomes 5001. TIME must be non-null,
     * because unboxing a null Long throws.
     */
    private static MickeyOrMap ipslaProbeConfigHistoryTimeConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Long time = (Long) row.get("TIME");
        toRet.set("TIME", (time + 1L));
        colNameList.remove("TIME");
        return toRet;
    }
    
    /**
     * Gives each collector name a renamed copy by appending "New", for example "Coll1" becomes
     * "Coll1New". The pair is cached in "COLLECTORNAMEMap", so every later row with "Coll1" reuses
     * the same name instead of building it again.
     */
    private static MickeyOrMap ipslaCollectorNameConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        String collectorName = (String) row.get("COLLECTORNAME");
        HashMap collectorNameMap = (HashMap) converterValues.get("COLLECTORNAMEMap");
        
        if(collectorNameMap==null){
            collectorNameMap = new HashMap<>();
        }
        String newCollectorName="";
        if(collectorNameMap.get(collectorName)==null){
            newCollectorName=collectorName+"New";
            collectorNameMap.put(collectorName,newCollectorName);
        }
        else{
            newCollectorName=(String)collectorNameMap.get(collectorName);
        }
        toRet.set("COLLECTORNAME", newCollectorName);
        colNameList.remove("COLLECTORNAME");
        
        converterValues.put("COLLECTORNAMEMap", collectorNameMap);
        
        DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column COLLECTORNAME oldvalue=" + collectorName +" newvalue="+newCollectorName, tableName, 5, userName);
        
        return toRet;
    } 
    
    /**
     * Rebuilds an IP SLA path name from its source part and target part. For "src _ tgt_101_x",
     * the source "src" is looked up in monameMap and 101 in PROBE_IDMap (mapped to, say, 205),
     * giving "<new src> _ tgt_205_x". The target part needs at least three underscore-separated
     * pieces, and any beyond the third are dropped. A missing mapping is concatenated as the text
     * "null".
     */
    private static MickeyOrMap ipslapathNameConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        String pathName = (String) row.get("PATHNAME");
        String[] pathNameArr = pathName.split(" _ ");
        String[] targetArr = pathNameArr[1].split("_");
        HashMap monameMap = (HashMap) converterValues.get("monameMap");
        HashMap idMap = (HashMap) converterValues.get("PROBE_IDMap");
        String newSourceName = (String) monameMap.get(pathNameArr[0]);
        // PROBE_IDMap is keyed by Long, matching how schemaidConverter stores ids, so the middle
        // target piece is parsed before the lookup.
        String newProbe_ID = "" + idMap.get(Long.parseLong(targetArr[1]));
        String newPathName = newSourceName + " _ " + targetArr[0] + "_" + newProbe_ID + "_" + targetArr[2];
        toRet.set("PATHNAME", newPathName);
        colNameList.remove("PATHNAME");
        DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column PATHNAME oldvalue=" + pathName+" newvalue="+newPathName, tableName, 5, userName);
        return toRet;
    }

    /**
     * Handles only ManagedObject rows whose TYPE starts with "IpSla", which moNameConverter
     * deliberately skips. IpSlaMonitor names "<prefix>_<oldid>" keep the prefix and take the new
     * probe id. IpSlaTarget names "<oldid>_<rest>" take the new id in front. Other IpSla types are
     * only logged.
     */
    private static MickeyOrMap ipslamoNameConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception{
        String type = (String) row.get("TYPE");
        if (tableName.equals("ManagedObject") && type.startsWith("IpSla")){
            DeviceMigrationLogs.getInstance().addDebugLog("Ipsla moname is converted here", tableName, 5, userName);
            Long oldid = null;
            Object newid = null;
            if(type.equals("IpSlaMonitor")){
                String[] monameSplit = ((String)row.get("NAME")).split("_");
                oldid = Long.parseLong(monameSplit[1]);
                
                HashMap idMap = (HashMap)converterValues.get("PROBE_IDMap");
                newid = idMap.get(oldid);
                toRet.set("NAME", monameSplit[0] + "_" + newid );
                colNameList.remove("NAME");

                String dispname = (String)row.get("DISPLAYNAME");
                // DISPLAYNAME is rewritten only when it contains the old id. replaceAll treats the
                // id as a pattern, which for a plain number matches only those digits; for example
                // "Probe 101" becomes "Probe 205".
                if(dispname.contains(""+oldid)){
                    dispname = dispname.replaceAll(""+oldid,""+newid);
                    toRet.set("DISPLAYNAME", dispname);
                    colNameList.remove("DISPLAYNAME");                     
                }
            }
            else if(type.equals("IpSlaTarget")){
                
                String[] monameSplit = ((String)row.get("NAME")).split("_");
                oldid = Long.parseLong(monameSplit[0]);
                
                HashMap idMap = (HashMap)converterValues.get("PROBE_IDMap");
                newid = idMap.get(oldid);
                toRet.set("NAME", newid + "_" + monameSplit[1] );
                colNameList.remove("NAME");
            }
            DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column NAME oldvalue=" + oldid +" newvalue="+newid, tableName, 5, userName);
        }
        return toRet;
    }
    
    private static MickeyOrMap groupNameConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception{
        // Only the IPSLA policy maps GROUPNAME, using the old probe id as a Long key.
        if(((String)row.get("POLICYNAME")).equalsIgnoreCase("IPSLA")){
            // GROUPNAME holds the old probe id as text and must parse as a long. If PROBE_IDMap
            // has no entry for it, null is written. For example, "101" mapped to 205 gives "205".
            String oldprobe_id = (String)row.get("GROUPNAME");
            HashMap idMap = (HashMap)converterValues.get("PROBE_IDMap");
            Object newprobe_id = idMap.get(Long.parseLong(oldprobe_id));
            String probe_id = newprobe_id == null ? null : newprobe_id.toString();
            DeviceMigrationLogs.getInstance().addDebugLog("Converting "+converterName+" for column GROUPNAME old val = " + oldprobe_id + "new val = "+probe_id, tableName, 5, userName);
            toRet.set("GROUPNAME", probe_id);
            colNameList.remove("GROUPNAME");
        }

        return toRet;
    }
    
    
    /**
     * On a central server (NmsUtil.isCentral) every listed column is forced to false. Otherwise
     * the row passes through untouched and the columns stay in colNameList.
     */
    private static MickeyOrMap activeConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception{
        if(!NmsUtil.isCentral){
            return toRet;
        }
        Iterator < String > it = colnames.iterator();
        while (it.hasNext()) {
            String column = it.next();
            toRet.set(column, false);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting "+converterName+" for column " + column, tableName, 5, userName);
            colNameList.remove(column);
        }

        return toRet;
    }
    
    /**
     * Leaves toRet and colNameList unchanged. It only gathers the listed model id values into
     * "MODELIDLIST", skipping the markers "-1" and "-2". The list is stored only if it exists or
     * something was added. Each listed column must be non-null, because equals is called on it.
     */
    private static MickeyOrMap modelIdConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception{
        Iterator < String > it = colnames.iterator();

        ArrayList modelidlist = (ArrayList)converterValues.get("MODELIDLIST");
        

        while (it.hasNext()) {
            String column = it.next();
            String oldval = (String) row.get(column);
            if(oldval.equals("-1")||oldval.equals("-2")){
                continue;
            }
            if(modelidlist==null){
                modelidlist = new ArrayList();
            }
            modelidlist.add(oldval);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting "+converterName+" for column " + column +" oldvalue="+oldval + " newvalue=-1" , tableName, 5, userName);
        }
        if(modelidlist!=null){
            converterValues.put("MODELIDLIST", modelidlist);
        }
        

        return toRet;
    }
    
    /**
     * Maps each comma-separated threshold entry to a threshold name, caching old-to-new pairs in
     * converterValues under converterName itself (no "Map" suffix). An unseen entry such as
     * "123_cpu" is parsed up to its first underscore, and its last digit (123 % 10 = 3) selects
     * ThresholdSupport's name for 3. A seen entry reuses the cached name. Empty, blank or "NULL"
     * columns are skipped.
     */
    private static MickeyOrMap thresholdConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception{
        Iterator < String > it = colnames.iterator();
        HashMap thresholdMap = (HashMap) converterValues.get(converterName);
        
        if(thresholdMap==null){
            thresholdMap=new HashMap();
        }
        
        String newValStr="";
        
        while (it.hasNext()) {        
            String column = it.next();
            String oldval = (String)row.get(column);
            
            if(oldval==null||oldval.equalsIgnoreCase("NULL")||oldval.equals("")||oldval.equals(" ")){
                DeviceMigrationLogs.getInstance().addDebugLog("OLD VAL FOR  " + column + " IS EMPTY", tableName, 5, userName);
                continue;
            }

            String [] oldvalArr = oldval.split(",");
            String [] newValArr = new String[oldvalArr.length];
            StringBuffer newVal = new StringBuffer();

            for(int i=0; i<oldvalArr.length; i++)
            {
                if(thresholdMap.get(oldvalArr[i])==null){
                    int incrementNumber = 0;
                    try {
                        String[] threshold=oldvalArr[i].split("_");
                        long l = Long.parseLong(threshold[0]);
                        incrementNumber=(int)(l % 10);
                        
                    } catch(Exception ex) {
                        // When an entry cannot be parsed, the buffer is cleared so the
                        // trailing-comma step is skipped. The whole column then keeps its original
                        // text, including entries that were already converted.
                        newValStr=oldval;
                        newVal.setLength(0);
                        break;
                    }
                    newValArr[i] = ThresholdSupport.getInstance().getThresholdName(incrementNumber);
                    thresholdMap.put(oldvalArr[i],newValArr[i]);
                }
                else{
                    newValArr[i] = (String)thresholdMap.get(oldvalArr[i]);
                    
                    // For ThresholdObjects, a cached name that is already listed in
                    // "THRESHOLDOBJECTLISTIDS" marks the row for deletion, but conversion of the
                    // remaining entries continues. That list must be present when this branch
                    // runs.
                    ArrayList thresholdList = (ArrayList)converterValues.get("THRESHOLDOBJECTLISTIDS");
                    if(tableName.equals("ThresholdObjects") && thresholdList.contains(newValArr[i])){
                        toRet.setDeleteRow(true);
                        DeviceMigrationLogs.getInstance().addDebugLog("deleting row as already exists"+newValArr[i], tableName, 5, userName);
                    }
                }
                newVal.append(newValArr[i]+",");
            }

            // Strips the trailing comma left by the append loop, so "t3,t7," becomes "t3,t7".
            if(newVal.length() > 0 && newVal.charAt(newVal.length() - 1) == ','){
                
                newValStr = newVal.deleteCharAt(newVal.length() - 1).toString();
            }
            
            toRet.set(column, newValStr);
            colNameList.remove(column);
            
            DeviceMigrationLogs.getInstance().addDebugLog("Converting "+converterName+" for column " + column + " oldvalue=" + oldval + " newvalue=" + newValStr, tableName, 5, userName);        
        }
        
        converterValues.put(converterName, thresholdMap);
        
        return toRet;
    }
    
    /**
     * Renames managed object names by swapping the old probe id for the new one, caching each
     * result in "monameMap" so other tables reuse the exact same name. Cached values are reused;
     * names starting with "Tenant" have MOIDMap keys substituted; names containing the old probe
     * id are rebuilt; everything else is copied unchanged and not cached. For OpManagerObject
     * rows, NAME is also appended to "DEVICE_PROCESSED_NAME_LIST".
     */
    private static MickeyOrMap moNameConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, ArrayList colNameList) throws Exception {
        String oldProbeID = converterValues.get("oldPROBEID").toString();
        String newProbeID = converterValues.get("newPROBEID").toString();
        HashMap monameMap = (HashMap) converterValues.get("monameMap");
        if (monameMap == null){
            monameMap = new HashMap<>();
        }
        
        Iterator < String > it = colnames.iterator();
        String newStr="";
        while (it.hasNext()) {
            String column = it.next();
            // String concatenation turns a null value into "null", so the check below catches null
            // values through the "NULL" test, not through the null test.
            String oldval = "" + row.get(column);
            if (oldval!=null && !oldval.equalsIgnoreCase("NULL") && !oldval.equals("") && !oldval.equals(" ")){
	           
	            // Names of IpSla ManagedObject rows are left to ipslamoNameConverter. PARENTKEY is
	            // still converted here, and skipped columns stay in colNameList.
	            if (tableName.equals("ManagedObject") && ((String)row.get("TYPE")).startsWith("IpSla") && !(column.equals("PARENTKEY"))){
	                DeviceMigrationLogs.getInstance().addDebugLog("Ipsla moname not converted here", tableName, 5, userName);
	                continue;
	            }
	            
	            if (monameMap.get(oldval) == null){
	            	if(oldval.startsWith("Tenant")){
	            		
	            		// Each MOIDMap key found in the name produces a replacement starting from
	            		// the original oldval. If several keys match, only the last match's
	            		// replacement survives, and the order depends on HashMap iteration.
	            		// MOIDMap must exist for this branch.
	            		HashMap moidmap = (HashMap) converterValues.get("MOIDMap");
	            		Iterator<?> iterator = moidmap.entrySet().iterator();
	            		newStr = oldval;
	            		while (iterator.hasNext()){
	            			final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
	            			String key= entry.getKey().toString();
	            			if(oldval.contains(key)){
	            				String value= entry.getValue().toString();
	            				newStr = oldval.replace(key, value);	            				
	            			}
	            		}
	            		monameMap.put(oldval ,newStr);
	                    toRet.set(column, newStr);
	            	} else if (oldval.contains(oldProbeID)){
	            		// The old probe id is used as the split pattern; a numeric id matches
	            		// literally. With old "101" and new "205", "dev_101" splits to ["dev_"]
	            		// (trailing empties are dropped), giving "dev_205", and "a101b" becomes
	            		// "a205b".
	            		String[] str = oldval.split(oldProbeID);
	                    newStr = str[0]+newProbeID;
	                    if (str.length > 1){
	                        newStr = newStr + str[1];
	                    }
	                    HashMap moidmap = (HashMap) converterValues.get("MOIDMap");
	                    String oldmoid = "" + row.get("MOID");
	                    // MOIDMap is looked up with the raw MOID object, which must equal the Long
	                    // keys schemaidConverter stores. An unmapped MOID yields null, which would
	                    // be written as "null" in the interface name.
	                    Long newmoid= (Long) moidmap.get(row.get("MOID"));
	                   
	                    // Interface names also embed the MOID. For example, "IF-dev_205-55" with
	                    // MOID 55 mapped to 900 becomes "IF-dev_205-900".
	                    if (newStr.startsWith("IF-") && newStr.contains(""+oldmoid)){
	                    	str = newStr.split("" + oldmoid);
	                    	newStr = str[0]+newmoid;
	                    	if (str.length > 1){
		                        newStr = newStr + str[1];
		                    }
	                    }
		                monameMap.put(oldval ,newStr);
		                toRet.set(column, newStr);
	                } else {
	                	newStr = oldval;
	                	 toRet.set(column, newStr);
	                }
	            }
	            else{
	                newStr = (String) monameMap.get(oldval);   
	                toRet.set(column, newStr);
	            }
	            colNameList.remove(column);
	            DeviceMigrationLogs.getInstance().addDebugLog("Converting MONAME for column " + column + " oldvalue=" + oldval + " newvalue=" + newStr, tableName, 5, userName);
        	} else {
        		DeviceMigrationLogs.getInstance().addDebugLog("OLD VAL FOR  " + column + " IS EMPTY", tableName, 5, userName);
        	}
        }
        // Records every processed device NAME (the source value) so later steps can tell which
        // devices were handled in this run.
        if(tableName.equals("OpManagerObject")){
            ArrayList monameList = (ArrayList) converterValues.get("DEVICE_PROCESSED_NAME_LIST");
            if (monameList == null){
                monameList = new ArrayList<>();
            }
            monameList.add(row.get("NAME"));
            converterValues.put("DEVICE_PROCESSED_NAME_LIST", monameList);
        }
        converterValues.put("monameMap", monameMap);
        return toRet;
    }

    /**
     * Sets every listed column to the single new id stored under "new" + converterName; for
     * converterName PROBEID that is "newPROBEID". The old value is ignored, and a missing entry
     * writes null.
     */
    private static MickeyOrMap probeIdConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();
        Number newID = (Number) converterValues.get("new" + converterName);
        while (it.hasNext()) {
            String column = it.next();
            toRet.set(column, newID);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting ID for column " + column + " newID=" + newID, tableName, 5, userName);
        }
        return toRet;
    }

    /**
     * Gives each distinct old id one generated id. On a cache miss, a fresh Row for the table is
     * passed to DataAccess.generateValues and the column's value is read from it. The old id is
     * then appended to "RESOURCE_ID_LIST". For example, old 7 maps to generated 3001, and every
     * later 7 reuses 3001 without touching the list again. Each listed column must be non-null and
     * numeric.
     */
    private static MickeyOrMap idValueConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();
        HashMap idMap = (HashMap) converterValues.get(converterName + "Map");
        ArrayList idList = (ArrayList) converterValues.get("RESOURCE_ID_LIST"); 
        if (idMap == null) {
            idMap = new HashMap<>();
        }

        while (it.hasNext()) {
            String column = it.next();
            Long oldid = Long.parseLong(row.get(column).toString());
            Object newid = idMap.get(oldid);
            if (newid == null) {
                Row tempRow = new Row(tableName);
                DataAccess.generateValues(tempRow);
                newid = tempRow.get(column);
                idMap.put(oldid, newid);
                
                if(idList == null){
                    idList = new ArrayList();
                }
                idList.add(oldid);
            }
            toRet.set(column, newid);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column " + column + " oldvalue=" + oldid + " newvalue=" + newid, tableName, 5, userName);
        }
        converterValues.put(converterName + "Map", idMap);
        converterValues.put("RESOURCE_ID_LIST", idList);
        return toRet;
    }    
    
    /**
     * Generates nothing. The first time an old id is seen, the value already in toRet for that
     * column becomes its mapping. Later rows with the same old id get that stored value. For
     * example, the first row with old 7 and toRet 42 stores 7→42, and a later row with old 7 and
     * toRet 43 is set to 42.
     */
    private static MickeyOrMap idConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();
        HashMap idMap = (HashMap) converterValues.get(converterName + "Map");

        if (idMap == null) {
            idMap = new HashMap<>();
        }

        while (it.hasNext()) {
            String column = it.next();
            Long oldid = Long.parseLong(row.get(column).toString());
            Object newid = idMap.get(oldid);
            if (newid == null) {
                idMap.put(oldid, toRet.get(column));
                newid = toRet.get(column);
            }else{
                toRet.set(column, newid);
            }
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column " + column + " oldvalue=" + oldid + " newvalue=" + newid, tableName, 5, userName);
        }
        converterValues.put(converterName + "Map", idMap);
        return toRet;
    }
    
    /**
     * Maps old router ids through "ROUTER_IDMap" to ids from NetFlowUtil's router id source,
     * whatever converterName is. Each newly mapped old id is appended to "ROUTER_ID_LIST".
     */
    private static MickeyOrMap routerIdConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();
        HashMap idMap = (HashMap) converterValues.get("ROUTER_IDMap");
        ArrayList idList = (ArrayList) converterValues.get("ROUTER_ID_LIST"); 
        
        if (idMap == null) {
            idMap = new HashMap<>();
        }

        while (it.hasNext()) {
            String column = it.next();
            Long oldid = Long.parseLong(row.get(column).toString());
            Object newid = idMap.get(oldid);
            if (newid == null) {
                newid = NetFlowUtil.getInstance().getNewRouterID();
                idMap.put(oldid, newid);
                
                if(idList == null){
                    idList = new ArrayList();
                }
                idList.add(oldid);
            }
            toRet.set(column, newid);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column " + column + " oldvalue=" + oldid + " newvalue=" + newid, tableName, 5, userName);
        }
        
        converterValues.put("ROUTER_ID_LIST", idList);
        converterValues.put("ROUTER_IDMap", idMap);
        return toRet;
    }

    /**
     * All UNQ_ID converter names share one "UNQ_IDMap", so an old number maps to one new id no
     * matter which converterName first produced it. The generator for new ids is chosen by
     * getUNQID from converterName.
     */
    private static MickeyOrMap unqIdConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();
        HashMap idMap = (HashMap) converterValues.get("UNQ_IDMap");

        if (idMap == null) {
            idMap = new HashMap<>();
        }

        while (it.hasNext()) {
            String column = it.next();
            Long oldid = Long.parseLong(row.get(column).toString());
            Object newid = idMap.get(oldid);
            if (newid == null) {
                newid = getUNQID(converterName, userName, tableName);
                idMap.put(oldid, newid);
            }
            toRet.set(column, newid);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column " + column + " oldvalue=" + oldid + " newvalue=" + newid, tableName, 5, userName);
        }
        converterValues.put("UNQ_IDMap", idMap);
        return toRet;
    }

    /**
     * INTERFACE_ID and APMAC_ID share one NetFlowUtil generator, while NETWORK_INTERFACE_ID uses
     * another. Any other key is logged and returns null.
     */
    private static Long getUNQID(String key, String userName, String tableName) throws Exception {
        Long id = null;
        switch (key) {
            case "INTERFACE_ID":
            case "APMAC_ID":
                id = NetFlowUtil.getInstance().getNewIDGenID();
                break;

            case "NETWORK_INTERFACE_ID":
                id = NetFlowUtil.getInstance().getNewNwIntfID();
                break;

            default:
                DeviceMigrationLogs.getInstance().addDebugLog("wrong " + key + " passed", tableName, 5, userName);
                return null;
        }
        DeviceMigrationLogs.getInstance().addDebugLog("Got new UNQ_ID for " + key + " newvalue=" + id, tableName, 5, userName);
        return id;
    }


    /**
     * Maps old schema ids to new ones via getID, caching them under converterName + "Map". For
     * MOID, the reverse mapping (new to old) is also kept in "MOIDMapInverse". For COMMONPOLLID,
     * each new pair is copied into "POLLIDMap" so lookups under the plain poll id map find it too.
     */
    private static MickeyOrMap schemaidConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();
        
        HashMap idMap = (HashMap) converterValues.get(converterName + "Map");
        HashMap inverseidmap = (HashMap) converterValues.get(converterName + "MapInverse");
        if (converterName.equals("MOID") && inverseidmap == null){
        	inverseidmap = new HashMap<>();
        }
        if (idMap == null) {
            idMap = new HashMap<>();
        }
        while (it.hasNext()) {
            String column = it.next();
            Long oldid = Long.parseLong(row.get(column).toString());
            // A negative old id returns immediately, leaving this column and any later ones with
            // their current toRet values and still in colNameList.
            if (oldid<0) {
                return toRet;
            }
            Long newid = (Long) idMap.get(oldid);
            if (newid == null) {
                newid = getID(converterName, userName, tableName);
                idMap.put(oldid, newid);
                if (inverseidmap != null){
                	inverseidmap.put(newid , oldid);
                }
                
                if(converterName.equals("COMMONPOLLID")){
                    HashMap pollidmap = (HashMap) converterValues.get("POLLIDMap");
                    if(pollidmap == null ){
                        pollidmap = new HashMap<>();
                    }
                    pollidmap.put(oldid,newid);
                    converterValues.put("POLLIDMap", pollidmap);
                }
            }
            toRet.set(column, newid);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column " + column + " oldvalue=" + oldid + " newvalue=" + newid, tableName, 5, userName);
        }
        converterValues.put(converterName + "Map", idMap);
        if (inverseidmap!=null){
        	converterValues.put(converterName + "MapInverse",inverseidmap);
        }
        
        return toRet;
    }

    /**
     * Produces a new id for the given converter name. MOID, SPMSWITCH_ID and PROBE_ID each insert
     * one empty row (MANAGEDOBJECTID, OpUtilsResources or ProbeId) and read back the key the
     * insert filled in, so every call adds a row to that table. Poll ids come from PollMgr and
     * CYCLE_ID from the event manager's counter. An unknown key returns null.
     */
    private static Long getID(String key, String userName, String tableName) throws Exception {
        Long id = null;
            
        switch (key) {
            case "MOID":
                DataObject addMODO = new WritableDataObject();
                Row addMOrow = new Row("MANAGEDOBJECTID");
                addMODO.addRow(addMOrow);
                DataAccess.add(addMODO);
                id = ((Long) addMOrow.get("MOID")).longValue();
                break;
            case "SPMSWITCH_ID":
                DataObject addMODO1 = new WritableDataObject();
                Row addMOrow1 = new Row("OpUtilsResources");
                addMODO1.addRow(addMOrow1);
                DataAccess.add(addMODO1);
                id = ((Long) addMOrow1.get("RESOURCEID")).longValue();
                break;
                
            case "POLLID":
            case "COMMONPOLLID":
                id = PollMgr.getNextPollId();
                break;
                
            case "PROBE_ID":
                DataObject addProbeIdDO = new WritableDataObject();
                Row addProbeIdrow = new Row("ProbeId");
                addProbeIdDO.addRow(addProbeIdrow);
                DataAccess.add(addProbeIdDO);
                id = ((Long) addProbeIdrow.get("PROBE_ID")).longValue();
                break;
                
            case "CYCLE_ID":
                id = EventMgr.emgr.cycleIdGen.getAndIncrement();
                break;
                
            default:
                DeviceMigrationLogs.getInstance().addDebugLog("wrong " + key + "passed", tableName, 5, userName);
                return null;
        }
        DeviceMigrationLogs.getInstance().addDebugLog("Got newid for " + key + "newvalue=" + id, tableName, 5, userName);
        return id;
    }

    /**
     * Only "EventID" is supported. It takes the next event sequence number from EventMgr; any
     * other key is logged and returns null.
     */
    private static Integer getIntID(String key, String userName, String tableName) {
        Integer id = null;
            
        switch (key) {
            case "EventID":
                id = EventMgr.emgr.seqNum.incrementAndGet();
                return id;
                
            default:
                DeviceMigrationLogs.getInstance().addDebugLog("wrong " + key + "passed", tableName, 5, userName);
                return null;
        }
    }
    
    
    /**
     * Assigns a fresh integer id to every listed column with no cache, so repeated old ids in
     * different rows get different new ids. The old value is parsed only for the log line, but it
     * must still be an integer or the parse throws.
     */
    private static MickeyOrMap intidConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String key, ArrayList colNameList) throws Exception {
        Iterator < String > it = colnames.iterator();

        while (it.hasNext()) {
            String column = it.next();
            Integer oldid = Integer.parseInt(row.get(column).toString());
            Integer newid = getIntID(key, userName, tableName);
            toRet.set(column, newid);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column " + column + " oldvalue=" + oldid + " newvalue=" + newid, tableName, 5, userName);
        }
        return toRet;
    }    
    
    /**
     * Re-encrypts community values from the old topology key to the new one, both taken from
     * converterValues.
     */
    private static MickeyOrMap communityConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String key, ArrayList colNameList,String converterName) throws Exception {
        String oldCommunity = (String) converterValues.get("OLD_TOPOLOGY_COMMUNITY");
        String newCommunity = (String) converterValues.get("TOPOLOGY_COMMUNITY");
        return earConverter(oldCommunity,newCommunity,tableName,row,toRet,colnames,userName,colNameList,converterName);
    }
    /**
     * Re-encrypts REST API key values from the old key to the new one, sharing the same logic as
     * communityConverter.
     */
    private static MickeyOrMap restAPIKeyConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        String oldCommunity = (String) converterValues.get("OLD_REST_API_KEY_AUTH");
        String newCommunity = (String) converterValues.get("REST_API_KEY_AUTH");
        return earConverter(oldCommunity,newCommunity,tableName,row,toRet,colnames,userName,colNameList,converterName);
    }

    /**
     * Each non-empty column is decrypted with the old key and encrypted with the new key. Null or
     * empty columns are logged, not set, and remain in colNameList.
     */
    private static MickeyOrMap earConverter(String oldCommunity, String newCommunity ,String tableName, MickeyOrMap row, MickeyOrMap toRet, ArrayList < String > colnames, String userName, ArrayList colNameList , String converterName) throws Exception{
        Iterator<String> it = colnames.iterator();

        while (it.hasNext()) {
            String column = it.next();
            Object colValue = row.get(column);
            if (colValue != null && !(colValue.equals(""))) {
                String colOrgValue = ITOMSecurityUtil.getInstance().decryptWithKey(oldCommunity, colValue.toString());
                // For TOPOLOGY_COMMUNITY, a decrypted result of 50 or more characters is decrypted
                // once more with the old key. The second result replaces the first only when it is
                // not null.
                if(converterName.equals("TOPOLOGY_COMMUNITY") && colOrgValue!=null && colOrgValue.length() >= 50) {
                	String colActOrgValue =  ITOMSecurityUtil.getInstance().decryptWithKey(oldCommunity, colOrgValue);
                	if(colActOrgValue!=null) {
                		colOrgValue = colActOrgValue;
                	}
                }
                String newValue = ITOMSecurityUtil.getInstance().encryptWithKey(newCommunity, colOrgValue);
                toRet.set(column, newValue);
                colNameList.remove(column);
                DeviceMigrationLogs.getInstance().addDebugLog("Converting "+converterName+" for column " + column, tableName, 5, userName);
            	} else {
            		DeviceMigrationLogs.getInstance().addDebugLog("OLD VAL FOR  " + column + " IS EMPTY", tableName, 5, userName);
            	}
                
        }
        return toRet;
    }
    
    
    /**
     * Looks up each old credential id in the map stored under tableName + ".CREDENTIALIDMap", for
     * example "SNMPCredentialMap.CREDENTIALIDMap" for that table. The map must exist, and an id
     * missing from it is written as null. Columns must be non-null and numeric.
     */
    private static MickeyOrMap credentialConverter(String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, ArrayList colNameList) throws Exception {
        Iterator<String> it = colnames.iterator();
        
        while (it.hasNext()) {
            String column = it.next();
            Long credId = Long.parseLong(row.get(column).toString());
            
            HashMap credentialMap = (HashMap) converterValues.get(tableName + ".CREDENTIALIDMap");
            Object newCredId = credentialMap.get(credId);
            
            toRet.set(column, newCredId);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting CREDENTIALID for column " + column + " oldvalue=" + credId + " newvalue=" + newCredId, tableName, 5, (String)converterValues.get("username"));
        }
        
        return toRet;
    }
    
    /**
     * Uses the SNMP credential map regardless of tableName. Empty columns are skipped and stay in
     * colNameList. When the map or the mapping is missing, the column is dropped from colNameList
     * without being set, so toRet keeps whatever value it already had.
     */
    private static MickeyOrMap spmcredentialConverter(String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, ArrayList colNameList) throws Exception {
        Iterator<String> it = colnames.iterator();
        
        while (it.hasNext()) {
            String column = it.next();
            if((row.get(column)==null) || row.get(column).toString().equals("")) {
            	DeviceMigrationLogs.getInstance().addDebugLog("OLD VAL FOR  " + column + " IS EMPTY", tableName, 5, (String)converterValues.get("username"));
            	continue;
            }
            Long credId = Long.parseLong(row.get(column).toString());
            
            HashMap credentialMap = (HashMap) converterValues.get("SNMPCredentialMap.CREDENTIALIDMap");
            if(credentialMap == null){
                colNameList.remove(column);
                continue;
            }
            Object newCredId = credentialMap.get(credId);
            if(newCredId==null){
                colNameList.remove(column);
                continue;
            }
            toRet.set(column, newCredId);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting CREDENTIALID for column " + column + " oldvalue=" + credId + " newvalue=" + newCredId, tableName, 5, (String)converterValues.get("username"));
        }
        
        return toRet;
    }
    
    /**
     * Converter for hardware sensor ID - columns whose old value is -1 are skipped.
     * As soon as a column with another value is found, all columns are
     * converted by idGenerateConverter.
     */
    private static MickeyOrMap hwSensorIdConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        DeviceMigrationLogs.getInstance().addDebugLog("hwSensorIdConverter: Processing columns=" + colnames + " for table=" + tableName, tableName, 5, userName);
        Iterator < String > it = colnames.iterator();
        
        while (it.hasNext()) {
            String column = it.next();
            // Each column must hold a numeric value; the comparison with -1 unboxes the Long, so
            // it is a numeric test.
            Long oldid = Long.parseLong(row.get(column).toString());
            
            // Old value -1 is not converted
            if (oldid == -1) {
            	DeviceMigrationLogs.getInstance().addDebugLog("OLD VAL FOR  " + column + " IS -1, so not converting", tableName, 5, (String)converterValues.get("username"));
                continue;
            }
            
            DeviceMigrationLogs.getInstance().addDebugLog("hwSensorIdConverter: column=" + column + " oldValue=" + oldid + ", delegating to idGenerateConverter", tableName, 5, userName);
            
            // Otherwise use regular idGenerateConverter
            return idGenerateConverter(userName, tableName, colnames, row, toRet, converterValues, converterName, colNameList);
        }
        DeviceMigrationLogs.getInstance().addDebugLog("hwSensorIdConverter: All columns were -1 or null, no conversion performed", tableName, 5, userName);
        return toRet;
    }
    
    /**
     * Maps each old id to a newly generated value for the column, reusing earlier mappings
     */
    private static MickeyOrMap idGenerateConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        DeviceMigrationLogs.getInstance().addDebugLog("idGenerateConverter: Processing columns=" + colnames + " converterName=" + converterName + " for table=" + tableName, tableName, 5, userName);
        Iterator < String > it = colnames.iterator();
        // The cache is shared by converterName, so for example "HW_SENSORIDMap" also serves
        // hwThresholdListConverter when it uses the same converter name.
        HashMap idMap = (HashMap) converterValues.get(converterName + "Map");

        if (idMap == null) {
            idMap = new HashMap<>();
            DeviceMigrationLogs.getInstance().addDebugLog("idGenerateConverter: No existing idMap found for " + converterName + "Map, creating new", tableName, 5, userName);
        }

        while (it.hasNext()) {
            String column = it.next();
            Long oldid = Long.parseLong(row.get(column).toString());
            Object newid = idMap.get(oldid);
            if (newid == null) {
                // Generate new ID using DataAccess
                Row tempRow = new Row(tableName);
                DataAccess.generateValues(tempRow);
                newid = tempRow.get(column);
                idMap.put(oldid, newid);
            }
            toRet.set(column, newid);
            colNameList.remove(column);
            DeviceMigrationLogs.getInstance().addDebugLog("Converting id for column " + column + " oldvalue=" + oldid + " newvalue=" + newid, tableName, 5, userName);
        }
        converterValues.put(converterName + "Map", idMap);
        return toRet;
    }
    
    /**
     * Converter for hardware sensor threshold list - converts comma-separated threshold IDs
     * using the map stored under converterName + "Map"
     */
    private static MickeyOrMap hwThresholdListConverter(String userName, String tableName, ArrayList < String > colnames, MickeyOrMap row, MickeyOrMap toRet, HashMap < String, Object > converterValues, String converterName, ArrayList colNameList) throws Exception {
        DeviceMigrationLogs.getInstance().addDebugLog("hwThresholdListConverter: Processing columns=" + colnames + " for table=" + tableName, tableName, 5, userName);
        Iterator < String > it = colnames.iterator();
        // The map is only read, never written back. Its keys must be Longs, as idGenerateConverter
        // stores them, for the lookups below to match.
        HashMap thresholdMap = (HashMap) converterValues.get(converterName + "Map");
        
        if(thresholdMap == null){
            thresholdMap = new HashMap();
        }
        
        String newValStr = "";
        
        while (it.hasNext()) {        
            String column = it.next();
            String oldval = (String)row.get(column);
            
            if(oldval == null || oldval.equalsIgnoreCase("NULL") || oldval.equals("") || oldval.equals(" ")){
                DeviceMigrationLogs.getInstance().addDebugLog("OLD VAL FOR  " + column + " IS EMPTY", tableName, 5, userName);
                continue;
            }

            String [] oldvalArr = oldval.split(",");
            String [] newValArr = new String[oldvalArr.length];
            StringBuffer newVal = new StringBuffer();

            for(int i=0; i<oldvalArr.length; i++)
            {
                // Skip null or empty values
                if (oldvalArr[i] == null || oldvalArr[i].trim().isEmpty()) {
                    // Blank entries are dropped instead of mapped, so "3,,7" yields only two
                    // output ids.
                    continue;
                }
                
                // Look up old threshold ID in the threshold map
                newValArr[i] = String.valueOf(thresholdMap.get(Long.parseLong(oldvalArr[i].trim())));
                newVal.append(newValArr[i] + ",");
            }

            if(newVal.length() > 0 && newVal.charAt(newVal.length() - 1) == ','){
                newValStr = newVal.deleteCharAt(newVal.length() - 1).toString();
            }
            
            DeviceMigrationLogs.getInstance().addDebugLog("hwThresholdListConverter: Final converted value for column=" + column + " : " + newValStr, tableName, 5, userName);
            
            toRet.set(column, newValStr);
            colNameList.remove(column);
            
            DeviceMigrationLogs.getInstance().addDebugLog("Converting " + converterName + " for column " + column + " oldvalue=" + oldval + " newvalue=" + newValStr, tableName, 5, userName);        
        }
        
        return toRet;
    }
    
}
