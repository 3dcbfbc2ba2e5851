/*
 * Rewrites the ENTITY and ALARMCODE of one alarm row for a migrated device. The id maps to apply
 * are chosen by testing the alarm code against an ordered chain of whole-string regex patterns,
 * and the first branch that matches wins. Results are cached in converterValues as entityMap and
 * alarmCodeMap, keyed by the old values, so later rows with the same entity skip the pattern
 * chain. Converted columns are written into toRet and removed from colNameList. Rows whose codes
 * start with AlarmProfile_ or NFA_ are only flagged for deletion.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlarmRowConverters {
	
	public static MickeyOrMap convertRow(MickeyOrMap row,HashMap<String, Object> converterValues,ArrayList colNameList, ArrayList<String> colnames, String tableName, String key, MickeyOrMap toRet) throws Exception{

        DeviceMigrationLogs.getInstance().addDebugLog("Going to convert the row "+row, tableName, 5, (String) converterValues.get("username"));
        
        //Pick the required values
        String entity = (String) row.get("ENTITY");
        String ac = null;
        // The alarm code is read only when colNameList lists it. Any row that reaches the pattern
        // checks needs it, because ac is matched there.
        if(colNameList.contains("ALARMCODE")) {
        	ac = (String) row.get("ALARMCODE");
        }
        
        
        String oldac = ac;
        String oldentity= entity;
        
        //Pick the converter maps
        HashMap entityMap = (HashMap) converterValues.get("entityMap");
        HashMap alarmCodeMap = (HashMap) converterValues.get("alarmCodeMap");
        
        if(entityMap == null) {
        	entityMap = new HashMap();
        }
        
        if(alarmCodeMap == null) {
        	alarmCodeMap = new HashMap();
        }
        
        // A cache hit depends on the entity alone. The cached entity is reused, and the alarm code
        // changes only when that code is cached too; otherwise ALARMCODE stays in colNameList.
        if(entityMap.get(entity)!=null) {
        	
        	 toRet.set("ENTITY", entityMap.get(entity));
        	 colNameList.remove("ENTITY");
         	
        	if(colNameList.contains("ALARMCODE") && alarmCodeMap.get(ac)!=null) {
        		toRet.set("ALARMCODE", alarmCodeMap.get(ac));
        		colNameList.remove("ALARMCODE");
        	}
        	return toRet;
        }
        
        // oldPROBEID and newPROBEID must both be present, or toString throws. They form a one-pair
        // map that is used only by the scheduler and NCM branch.
        String oldProbeID = (converterValues.get("oldPROBEID")).toString();
        String newProbeID = (converterValues.get("newPROBEID")).toString();
        
        HashMap probeIDMap = new HashMap();
        probeIDMap.put(oldProbeID, newProbeID);
        
        HashMap probe_IDMap = (HashMap) converterValues.get("PROBE_IDMap");
        HashMap monameMap = (HashMap) converterValues.get("monameMap"); 
        HashMap commonpollidMap = (HashMap) converterValues.get("COMMONPOLLIDMap"); 
        HashMap pollIdMap = (HashMap) converterValues.get("POLLIDMap"); 
        HashMap moidIdMap = (HashMap) converterValues.get("MOIDMap");

		// These rows return before the cache is written, so every such row is checked again and
		// flagged for deletion.
		if (Pattern.matches("AlarmProfile_.*",ac) ||
                Pattern.matches("NFA_.*",ac) ) {

            toRet.setDeleteRow(true);
            return toRet;
        }
		
		
        if (Pattern.matches("IpslaTrap.*",ac)) {

            // PROBE_IDMap is applied to both entity and code only when it is present.
            if (probe_IDMap != null) {
                entity = replaceInEntity(entity, probe_IDMap);
                ac = replaceInEntity(ac, probe_IDMap);
            }
        }
        else if (Pattern.matches("BGP_PEER_.*",ac)||
                Pattern.matches("KEMP_.*",ac)||
                Pattern.matches("F5_.*",ac)) {

            // MOIDMap is used here without a null check, and replaceInEntity reads its entrySet,
            // so these codes need MOIDMap.
            entity = replaceInEntity(entity, moidIdMap);
            ac = replaceInEntity(ac, moidIdMap);

        }
        else if (Pattern.matches("DataCollection_SchedulerRefreshWMI.*",ac)||
                Pattern.matches("NCM.*",ac)) {

            entity = replaceInEntity(entity, probeIDMap);
        }
        else if (Pattern.matches("IF_DISCARD_.*",ac)||
                Pattern.matches("IF_UTIL_.*",ac) ||
                Pattern.matches("IF_ERROR_.*",ac) ||
                Pattern.matches("FileMonitor_.*",ac) ||
                Pattern.matches("Hardware_.*",ac) ||
                Pattern.matches("VCENTER_DISCOVERY",ac) ||
                Pattern.matches("VMware-Discovery",ac) ||
                Pattern.matches("SWITCHSTACK_.*",ac) ||
                Pattern.matches(".*_HwInfo_.*",ac)) {
        	
           entity = replaceInEntity(entity, moidIdMap);
        }
        
        else if (Pattern.matches("OpManager_WMIDatadll_Corrupt",ac) ||
                Pattern.matches("ENGINE_ID",ac) ||
                Pattern.matches("OpManager_PollRateErr_.*",ac) ||
                Pattern.matches("LAMA_.*",ac)) {

            DeviceMigrationLogs.getInstance().addDebugLog("Not converting this row "+row, tableName, 5, (String) converterValues.get("username"));
        }
        
        else if (Pattern.matches("AD_THRESHOLD_.*",ac) ||
                Pattern.matches("AD_SERVICE.*",ac) ||
                Pattern.matches("EXCHANGE_THRESHOLD_.*",ac) ||
                Pattern.matches("EXCHANGE_SERVICE.*",ac) ||
                Pattern.matches("MSSQL_THRESHOLD_.*",ac) ||
                Pattern.matches("MSSQL_SERVICE.*",ac) ||
                Pattern.matches("ML_THRESHOLD.*",ac) ||
                Pattern.matches("THRESHOLD.*",ac) ||
                Pattern.matches("DATACOLL_.*",ac) ||
                Pattern.matches("SCRIPT_.*",ac) ||
                Pattern.matches("CATEGORY_POLL.*",ac) ||
                Pattern.matches("PollFailure.*",ac)) {

            // COMMONPOLLIDMap runs first, and POLLIDMap then runs over its output. For example,
            // COMMONPOLLIDMap {7=70} with an empty POLLIDMap turns "THRESHOLD_7" into
            // "THRESHOLD_70".
            if (commonpollidMap != null) {
                entity = replaceInEntity(entity, commonpollidMap);
                ac = replaceInEntity(ac, commonpollidMap);
            }
            if (pollIdMap != null) {
                entity = replaceInEntity(entity, pollIdMap);
                ac = replaceInEntity(ac, pollIdMap);
            }
        }
        else if (Pattern.matches("SYSLOG-ALARM.*",ac) ||
                Pattern.matches("WINNT-SERVICE.*",ac) ||
                Pattern.matches("SERVICE.*",ac)) {

            // Both monameMap and MOIDMap are applied without null checks, so both must be present.
            entity = replaceInEntity(entity, monameMap);
            entity = replaceInEntity(entity, moidIdMap);
        }
        else if (Pattern.matches("THREE-POLL.*",ac) ||
                Pattern.matches("ONE-POLL.*",ac) ||
                Pattern.matches("DEVICE-DOWN.*",ac) ||
                Pattern.matches("THREE POLL.*",ac) ||
                Pattern.matches("ONE POLL.*",ac) ||
                Pattern.matches("DEVICE DOWN.*",ac) ||
                Pattern.matches(".*TEST_PASS_.*",ac) ||
                Pattern.matches(".*TEST_FAIL.*",ac) ||
                Pattern.matches("URL.*",ac) ||
                Pattern.matches("STORAGE_.*",ac) ||
                Pattern.matches("PRINTER-.*",ac) ||
                Pattern.matches("PORT_.*",ac) ||
                Pattern.matches("UPS-.*",ac) ||
                Pattern.matches("IF-.*",ac)) {

            // Pattern.matches tests the whole string, so "IF-.*" takes any code that starts with
            // "IF-".
            entity = replaceInEntity(entity, monameMap);
        }
        else if (Pattern.matches("NETWORK_PATH.*",ac) ||
                Pattern.matches("FCSWITCH_.*",ac) ||
                Pattern.matches("WMIThreadBlocks.*",ac) ||
                Pattern.matches("IPDriver_Failure.*",ac) ||
                Pattern.matches("HAPair_.*",ac ) ||
                Pattern.matches("Device_.*",ac) ||
                Pattern.matches("EVENTLOG-ALARM.*",ac) ||
                Pattern.matches("EVENT-ALARM.*",ac)) {

            entity = replaceInEntity(entity, monameMap);
        }
        else if (Pattern.matches("AP_.*",ac) || Pattern.matches("UCS_.*",ac) ) {

            entity = replaceInEntity(entity, monameMap);
        }
        else if (Pattern.matches(".*_SERVICE_.*",ac) ) {

            entity = replaceInEntity(entity, monameMap);
        }
        else if (Pattern.matches("WMIThreadBlocks_.*",ac) ) {

            entity = replaceInEntity(entity, monameMap);
        }
        else if (Pattern.matches("FileFolderMonitor_ErrorMsg_.*",ac) ) {

            entity = replaceInEntity(entity, monameMap);
        }
        else if (Pattern.matches(".*VMware.*",ac) ||
                Pattern.matches("VM_.*",ac)) {

            entity = replaceInEntity(entity, monameMap);
        }
        else if (Pattern.matches("HyperV-.*",ac)) {

            entity = replaceInEntity(entity, monameMap);
        }
        else if (Pattern.matches("Trap-.*",ac)) {

            entity = replaceInEntity(entity, monameMap);
        }
		
		
		
		// Every row that was not flagged for deletion reaches this point, changed or not.
		toRet.set("ALARMCODE", ac);
        toRet.set("ENTITY", entity);
        colNameList.remove("ALARMCODE");
        colNameList.remove("ENTITY");
        
        // The cache is keyed by the old values. A later row with the same old entity takes the
        // early return, even if its alarm code would have chosen a different branch here.
        entityMap.put(oldentity, entity);
        alarmCodeMap.put(oldac, ac);
        
        converterValues.put("entityMap", entityMap);
        converterValues.put("alarmCodeMap", alarmCodeMap);
		return toRet;
		
	}




    /**
     * Replaces the map's keys found in the text in one pass, longest key first, so a replaced id
     * is not replaced again by another pair and a shorter key does not cut into a longer one. A
     * numeric key matches only a whole number: with the mapping {"12" to "99"}, "dev_12" becomes
     * "dev_99" and "dev_123" stays. A null key, or the null value of a key found, throws.
     */
    private static String replaceInEntity(String entity, HashMap map) throws Exception{

        // Keys are turned into strings so that Long ids match the text. A null map throws at
        // entrySet, while an empty map returns the text unchanged.
        HashMap<String, Object> values = new HashMap<>();
        for(Object entry : map.entrySet()) {
            values.put(((Map.Entry)entry).getKey().toString(), ((Map.Entry)entry).getValue());
        }
        if(values.isEmpty()) {
            return entity;
        }
        ArrayList<String> keys = new ArrayList<>(values.keySet());
        keys.sort((a, b) -> b.length() - a.length());
        StringBuilder pattern = new StringBuilder();
        for(String key : keys) {
            // A numeric key is left unquoted and wrapped in digit lookarounds; other keys are
            // quoted, so characters such as "." or "$" in them match literally.
            pattern.append(pattern.length() == 0 ? "" : "|").append(key.matches("\\d+") ? "(?<!\\d)" + key + "(?!\\d)" : Pattern.quote(key));
        }
        Matcher matcher = Pattern.compile(pattern.toString()).matcher(entity);
        StringBuffer replaced = new StringBuffer();
        while(matcher.find()) {
            // quoteReplacement makes "$" and "\" in a new value copy literally, instead of being
            // read as group references.
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(values.get(matcher.group()).toString()));
        }
        // appendTail copies the text after the last match, so text with no matches comes back
        // unchanged.
        matcher.appendTail(replaced);
        return replaced.toString();

    }

}
