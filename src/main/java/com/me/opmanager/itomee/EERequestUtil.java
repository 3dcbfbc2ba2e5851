/*
 * Splits an incoming API request by probe so that each probe receives only the values it owns.
 * getParam reads the request and picks a module type and a comma-separated value string.
 * getProbeIDWithParams resolves each value to a probe ID through the alarm and device caches, the
 * probe list or a database query, and groups the values into a map of probe ID to comma-joined
 * values via constructProbeIdParamMap. setParam then builds a wrapped request carrying one probe's
 * values. The module type strings set in getParam must match the case labels in the other two
 * methods, or no grouping or rewriting happens.
 */
package com.me.opmanager.itomee;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.fault.alarmsuppression.SuppressAlarmDBUtil;
import com.me.opmanager.server.cache.AlarmCache;
import com.me.opmanager.server.cache.AlarmCacheHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class EERequestUtil {


    /**
     * When sendToALLProbes is "true", the value comes from the parameter whose name is given in
     * uniqueparametername, and uniqueparametertype selects interface, pollid or device handling.
     * Otherwise a substring of the URI decides. If no branch matches, or uniqueparametername is
     * absent, both map entries stay empty strings.
     */
    public Map<String, String> getParam(HttpServletRequest request) throws Exception {
        String paramValue = "";
        String moduleType = "";
        Map<String, String> map = new HashMap<String, String>();
        String uri = request.getRequestURI();

        String sendReq = request.getParameter("sendToALLProbes");
        if(sendReq != null && sendReq.equals("true")) {
            String uniqParamName = request.getParameter("uniqueparametername");
            String type = request.getParameter("uniqueparametertype");
            if(uniqParamName != null) {
                paramValue = request.getParameter(uniqParamName);
                if(type != null && type.equals("interface")) {
                    moduleType = "sendInterfacesAPIRequestToAllProbes";
                } else if(type != null && type.equals("pollid")) {
                    moduleType = "sendPollIdAPIRequestToAllProbes";
                } else {
                    moduleType = "sendDevicesAPIRequestToAllProbes";
                }
            }
        } else {
            // contains is case-sensitive, so a URI holding "ConfigureSuppressAlarm" (capital A)
            // does not match here and is handled by the suppression branch.
            if (uri.contains("alarm")) {
                paramValue = request.getParameter("alarmId");
                moduleType = "alarm";
            } else if (uri.contains("ConfigureSuppressAlarm") || uri.contains("RemoveAlarmSuppression")) {
                paramValue = request.getParameter("name");
                // The literal is compared against the parameter, so a missing type falls through
                // to device suppression.
                if ("Category".equals(request.getParameter("type"))) {
                    moduleType = "categorysuppression";
                } else if ("Interfaces".equals(request.getParameter("type"))) {
                    moduleType = "interfacesuppression";
                } else {
                    moduleType = "devicesuppression";
                }
            }
        }
        map.put("moduleType", moduleType);
        map.put("paramValue", paramValue);
        return map;
    }

    /**
     * Returns probe ID as a string mapped to that probe's comma-joined values, for example
     * {"3":"a,b","7":"c"}. An unknown moduleType yields an empty map. Every case except
     * categorysuppression calls split on paramValue, so they require it to be non-null.
     */
    public Map<String, String> getProbeIDWithParams(String paramValue, String moduleType) throws Exception {
        // The default key is "-1". It is not reset for each value, so each value is keyed by the
        // most recent probe ID found before it.
        String probeId = "-1";
        String value = "";
        Map<String, String> probeIdWithParams = new HashMap<String, String>();
        switch (moduleType) {
            case "alarm":
                for (String param : paramValue.split(",")) {
                    // The alarm ID is first mapped to its entity, and the alarm cache is then
                    // looked up by that entity. Alarms with no cache entry are left out of the
                    // map.
                    value = AlarmCacheHandler.getInstance().getEntityById(param);
                    AlarmCache enCache = AlarmCacheHandler.getInstance().getAlarmCache(value);
                    if (enCache != null) {
                        String eventType = enCache.getEventType();
                        // A "Probe Communication" alarm does not set probeId, so it is grouped
                        // under the previously set ID, or "-1".
                        if(!"Probe Communication".equals(eventType)) {
                            probeId = Long.toString(enCache.getProbeID());
                        }
                        constructProbeIdParamMap(probeIdWithParams, probeId, param);
                    }
                }
                break;

            case "devicesuppression":
                // A device missing from the cache is still added, under whatever probeId currently
                // holds.
                for (String param : paramValue.split(",")) {
                    DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(param);
                    if (deviceCache != null) {
                        probeId = Long.toString(deviceCache.getProbeID());
                    }
                    constructProbeIdParamMap(probeIdWithParams, probeId, param);
                }
                break;

            case "categorysuppression":
                // The whole unsplit paramValue is added under each probe's ID, so every probe gets
                // the full category list.
                List<String> probeNames = OpmeeHandler.getInstance().getAllProbeNames();
                for (String probeName : probeNames) {
                    probeId = String.valueOf(OpmeeHandler.getInstance().getProbeIDForProbeName(probeName));
                    constructProbeIdParamMap(probeIdWithParams, probeId, paramValue);
                }
                break;

            case "interfacesuppression":
                for (String param : paramValue.split(",")) {
                    // An interface is routed by the probe of its parent device, which is found
                    // through the suppression DB and then the device cache.
                    String parentDeviceName = SuppressAlarmDBUtil.getInstance().getParentNodeForInterface(param);
                    DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(parentDeviceName);
                    if(deviceCache != null) {
                        probeId = Long.toString(deviceCache.getProbeID());
                    }
                    constructProbeIdParamMap(probeIdWithParams, probeId, param);
                }
                break;
            
            case "sendDevicesAPIRequestToAllProbes":
                // The set drops repeated names, so "d1,d1,d2" queries d1 once. Devices not in the
                // cache are left out rather than keyed under "-1".
                HashSet devSet = new HashSet();
                for (String param : paramValue.split(",")) {
                    if(devSet.add(param)) {
                        DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(param);
                        if (deviceCache != null) {
                            constructProbeIdParamMap(probeIdWithParams, Long.toString(deviceCache.getProbeID()), param);
                        }
                    }
                }
                break;
            case "sendInterfacesAPIRequestToAllProbes" :
                // All interface names are resolved in a single query. Names with no matching
                // interface row do not appear in the map.
                getProbeIDInterfaceMoNames(Arrays.asList(paramValue.split(",")), probeIdWithParams);
                break;
            case "sendPollIdAPIRequestToAllProbes" :
                try {
                    // Expects a JSON array of objects and reads only the first key of each. For
                    // example, [{"pollID":12},{"pollID":15}] becomes "12,15". Long.parseLong makes
                    // every joined value numeric. On any failure the exception is logged and the
                    // map is returned as it stands.
                    JSONArray jsonArr = new JSONArray(paramValue);
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < jsonArr.length(); j++) {
                        JSONObject jObj = (JSONObject) jsonArr.get(j);
                        Iterator keys = jObj.keys();
                        if (keys.hasNext()) {
                            String keyStr = (String) keys.next();
                            long pollValue = Long.parseLong("" + String.valueOf(jObj.get(keyStr)));
                            if (j == 0) {
                                sb.append(pollValue);
                            } else {
                                sb.append(",").append(pollValue);
                            }
                        }
                    }
                    getProbeIDForPollId(sb.toString(), probeIdWithParams);
                } catch (Exception ex) {
                    OpManagerLogger.printErr(1, "EERequestUtil :: getProbeIDWithParams - Exception in the case sendPollIdAPIRequestToAllProbes", ex);
                }
                break;
        }
        return probeIdWithParams;
    }

    /**
     * Appends value to any existing entry for the probe. For example, adding ("5","a") and then
     * ("5","b") gives {"5":"a,b"}. The same map passed in is mutated and returned.
     */
    public Map<String, String> constructProbeIdParamMap(Map<String, String> probeIdWithParams, String probeId, String value) {
        if (probeIdWithParams.containsKey(probeId)) {
            probeIdWithParams.put(probeId, probeIdWithParams.get(probeId) + "," + value);
        } else {
            probeIdWithParams.put(probeId, value);
        }
        return probeIdWithParams;
    }

    /**
     * Returns a wrapper around the request in which the module's value parameter is replaced by
     * allValues, the subset meant for one probe. probeId is not read here. An unrecognised
     * moduleType returns the wrapper unchanged.
     */
    public APIServletRequestWrapper setParam(HttpServletRequest request, String probeId, String allValues, String moduleType) throws Exception {
        APIServletRequestWrapper request1 = new APIServletRequestWrapper(request);
        switch (moduleType) {
            case "alarm":
                request1.removeParameter("alarmId");
                request1.setParameter("alarmId", allValues);
                break;
            case "categorysuppression":
            case "interfacesuppression":
            case "devicesuppression":                
                request1.removeParameter("name");
                request1.setParameter("name", allValues);
                break;
            case "sendDevicesAPIRequestToAllProbes":
                // The target parameter name must be read before uniqueparametername is removed.
                // The control parameters are then stripped so the probe treats the request as an
                // ordinary one.
                String uniqueParamName = request1.getParameter("uniqueparametername");
                request1.removeParameter(uniqueParamName);
                request1.removeParameter("sendToALLProbes");
                request1.removeParameter("uniqueparametername");                
                request1.setParameter(uniqueParamName, allValues);
                break;
            case "sendInterfacesAPIRequestToAllProbes":
                uniqueParamName = request1.getParameter("uniqueparametername");
                request1.removeParameter(uniqueParamName);
                request1.removeParameter("sendToALLProbes");
                request1.removeParameter("uniqueparametername");                
                // Unlike the device case, the interface case also drops uniqueparametertype.
                request1.removeParameter("uniqueparametertype");
                request1.setParameter(uniqueParamName, allValues);
                break;
            case "sendPollIdAPIRequestToAllProbes":
                uniqueParamName = request1.getParameter("uniqueparametername");
                request1.removeParameter(uniqueParamName);
                request1.removeParameter("sendToALLProbes");
                request1.removeParameter("uniqueparametername");
                request1.removeParameter("uniqueparametertype");
                try {
                    // Rebuilds the JSON form that getProbeIDWithParams parsed. Each
                    // comma-separated ID becomes a map with a pollID key, for example "12,15"
                    // becomes two maps with pollID 12 and 15, which APIUtil then turns into a JSON
                    // array. If parsing fails, the parameter stays removed and the error is
                    // logged.
                    ArrayList valuesList = new ArrayList();
                    StringTokenizer valueTokenizer =new StringTokenizer(allValues,",");
                    while(valueTokenizer.hasMoreTokens()){
                        HashMap hMap = new HashMap();
                        hMap.put("pollID", Long.parseLong(valueTokenizer.nextToken()));
                        valuesList.add(hMap);
                    }
                    JSONArray jsonArr = APIUtil.getInstance().listToJSONArray(valuesList);
                    request1.setParameter(uniqueParamName, jsonArr.toString());
                } catch (Exception ex) {
                    OpManagerLogger.printErr(1, "EERequestUtil :: getProbeIDWithParams - Exception in the case sendPollIdAPIRequestToAllProbes", ex);
                }
                break;
        }
        return request1;
    }

    private void getProbeIDInterfaceMoNames(List nameList, Map<String, String> probeIdWithParams) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            int size = nameList.size();
            // One placeholder is appended per name, and setLength removes the trailing comma. For
            // example, 3 names give "IN (?,?,?)".
            StringBuffer sb = new StringBuffer("SELECT MANAGEDOBJECT.NAME, PROBEID FROM SnmpInterface INNER JOIN ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME WHERE ManagedObject.NAME IN (");
            for (int i = 0; i < size; i++) {
                sb.append("?,");
            }
            sb.setLength(sb.length() - 1);
            sb.append(")");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            for (int i = 0; i < size; i++) {
                ps.setString(i + 1, (String) nameList.get(i));
            }
            OpManagerLogger.printLog(4,"Query executed for the getProbeIDInterfaceMoNames method query:"+sb.toString() +"\nps:"+ ps.toString());
            rs = NmsUtil.relapi.executeQuery(ps);
            // Each returned interface name is added under its PROBEID. Any exception is logged,
            // and the finally block closes the result set and statement.
            while (rs.next()) {
                String probeId =""+ rs.getLong("PROBEID");
                String value = rs.getString("NAME");
                constructProbeIdParamMap(probeIdWithParams, probeId, value);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "EERequestUtil :: getProbeIDInterfaceMoNames - Exception while getting ProbeId for the Interface MOs", ex);
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }
    
    private void getProbeIDForPollId(String pollids, Map<String, String> probeIdWithParams) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // pollids is the comma list of numbers built in getProbeIDWithParams, placed directly
            // into the IN clause. Each returned ID is grouped under its managed object's PROBEID.
            StringBuffer sb = new StringBuffer("SELECT ID, PROBEID from ManagedObject mo inner join PolledData pd on mo.name=pd.AGENT where ID in ("+pollids+")");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());           
            OpManagerLogger.printLog(4,"Query executed for the getProbeIDForPollId method query:"+sb.toString() +"\nps:"+ ps.toString());
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                String probeId =""+ rs.getLong("PROBEID");
                String value = ""+rs.getLong("ID");
                constructProbeIdParamMap(probeIdWithParams, probeId, value);
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "EERequestUtil :: getProbeIDForPollId - Exception while getting Probeid for the Pollid ", ex);
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }
}
