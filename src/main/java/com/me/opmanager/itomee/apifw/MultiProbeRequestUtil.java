/*
 * Prepares central API requests for fan-out to several probes. parseCommonParams reads the module
 * type and identifier parameter and turns them into a request-type key. getProbeIDWithParams uses
 * that key to split the identifier values by probe id, drawing on the alarm and device caches, the
 * probe registry or database queries. setParam uses the same key to rewrite a wrapped copy of the
 * request so it carries one probe's share. processMultiProbeRequest copies the request's files,
 * parameters, headers and selected session attributes into plain maps, tagged with an id from a
 * shared counter.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.sm.ProblemHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.cache.AlarmCache;
import com.me.opmanager.server.cache.AlarmCacheHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiProbeRequestUtil {
    /**
     * Shared by all callers for the life of the class. processMultiProbeRequest takes
     * incrementAndGet, so the first id handed out is 1, and each later call gets a distinct,
     * larger value even when requests run concurrently.
     */
    public static AtomicLong reqCounter = new AtomicLong(0);

    /**
     * Holds what parseCommonParams reads from one request. requestType is one of the fixed keys
     * from resolveRequestType and is the switch key that getProbeIDWithParams and setParam expect.
     */
    public static final class RequestContext {
        public String moduleType;          // module that issued the request, e.g. CustomFields, ToggleEventCorrelation
        public String moduleIdentifier;    // name of the parameter carrying the unique values, e.g. deviceName, source
        public String uniqueParameterValues;   // values passed for moduleIdentifier
        public String requestType;         // resolved key deciding how the values are split across probes
    }

    /**
     * Fields stay null when their parameter is absent. uniqueParameterValues is read only when
     * moduleIdentifier is present, while requestType is always set and falls back to unknown when
     * moduleType is missing.
     */
    public static RequestContext parseCommonParams(HttpServletRequest request) {
        RequestContext ctx = new RequestContext();
        ctx.moduleType = request.getParameter("moduleType");
        ctx.moduleIdentifier = request.getParameter("moduleIdentifier");

        // The pre-step runs before the identifier value is read. So when moduleIdentifier names
        // deviceMOIDs, the value picked up below is the array this step has just stored on the
        // request.
        if ("ToggleEventCorrelation".equals(ctx.moduleType)) {
            populateToggleEventCorrelationMOIDs(request);
        }

        if (ctx.moduleIdentifier != null) {
            ctx.uniqueParameterValues = request.getParameter(ctx.moduleIdentifier);
        }

        ctx.requestType = resolveRequestType(ctx.moduleType, ctx.moduleIdentifier, request);
        return ctx;
    }

    /**
     * Replaces the deviceMOIDs parameter with every device MOID in the named group, gathered
     * across all probes from the group's probe-to-devices map. The request must be an
     * APIServletRequestWrapper, because the result is written back through a cast.
     */
    public static void populateToggleEventCorrelationMOIDs(HttpServletRequest request) {
        String groupName = request.getParameter("groupName");
        long groupId = com.adventnet.me.opmanager.server.util.LogicalGroupUtil.getInstance().getGroupId(groupName);

        Map<String, String> probeToDevices =
                com.adventnet.me.opmanager.aiops.problem.util.EventCorrelationDBUtil.getInstance()
                        .getProbeToDevicesMapForGroup(groupId);

        // The LinkedHashSet drops MOIDs listed under more than one probe and keeps first-seen
        // order. Example: lists "12, 15" and "15,,x" give tokens 12, 15, 15, an empty token and x;
        // the empty token is skipped, x is logged and skipped, and the set ends as 12, 15.
        java.util.LinkedHashSet<Long> uniqueMoids = new java.util.LinkedHashSet<Long>();
        for (String devices : probeToDevices.values()) {
            // Null or blank device lists are skipped before splitting.
            if (devices == null || devices.trim().isEmpty()) {
                continue;
            }
            for (String token : devices.split(",")) {
                String t = token.trim();
                if (!t.isEmpty()) {
                    try {
                        uniqueMoids.add(Long.parseLong(t));
                    } catch (NumberFormatException nfe) {
                        OpManagerLogger.printLog(4,
                                "[MultiProbeRequestUtil] EventCorrelation pre-step: skip invalid MOID token: " + t);
                    }
                }
            }
        }

        // Serialised as a JSON array of numbers, e.g. [12,15], which is the format the
        // sendDevicesAPIRequestToAllProbesUsingMOID branch of getProbeIDWithParams parses.
        org.json.JSONArray moidJson = new org.json.JSONArray();
        for (Long moid : uniqueMoids) {
            moidJson.put(moid);
        }

        ((APIServletRequestWrapper) request).setParameter("deviceMOIDs", moidJson.toString());

        OpManagerLogger.printLog(4,
                "[MultiProbeRequestUtil] EventCorrelation pre-step: groupId=" + groupId
                        + " deviceMOIDs=" + moidJson);
    }

    /**
     * Maps the module type to a request-type key, consulting one more parameter or the URI for
     * some modules. A null module type gives unknown, which no case in getProbeIDWithParams or
     * setParam handles. Any unlisted module type gives probesList, so its values are treated as
     * probe names.
     */
    private static String resolveRequestType(String moduleType, String moduleIdentifier, HttpServletRequest request) {
        if (moduleType == null) {
            return "unknown";
        }

        switch (moduleType) {
            case "Threshold Settings":
                // uniqueparametertype picks the key. interface and pollid get their own keys, and
                // any other value, including a missing one, falls back to the device key.
                String type = request.getParameter("uniqueparametertype");
                if ("interface".equals(type)) {
                    return "sendInterfacesAPIRequestToAllProbes";
                }
                return "pollid".equals(type) ? "sendPollIdAPIRequestToAllProbes" : "sendDevicesAPIRequestToAllProbes";

            case "saveInterfaceThreshold":
                return "sendInterfacesAPIRequestToAllProbes";

            case "DeleteInterfaces":
            case "SaveInterfaceProps":
            case "ManageInterface":
            case "CustomFieldsInterface":
                return "interfacesuppression";
            case "Alarm Suppression":
                // Category and Interfaces select their own keys; any other type, or none, is
                // handled as device suppression.
                String t = request.getParameter("type");
                if("Category".equals(t)) {
                    return "categorysuppression";
                }
                else if ("Interfaces".equals(t)) {
                    return "interfacesuppression";
                }
                return "devicesuppression";
            case "Alarm Operations":
                // Only a URI containing alarm counts as an alarm operation. Otherwise the type is
                // unknown and no probe mapping is built.
                String url = request.getRequestURI();
                if (url != null && url.contains("alarm")) {
                    return "alarm";
                }
                return "unknown";


            case "MonitoringIntervals":
            case "CustomFields":
            case "ConfigureAvailabilityProtocol":
            case "DeviceCategories":
            case "ManageDevice":
            case "DeleteDevice":
            case "ParentDeviceAssociation":
            case "RuleEngineRerun":
                return "sendDevicesAPIRequestToAllProbes";
            case "AssociateCredentials":
                return "sendDevicesAPIRequestToAllProbesInJSON";
            case "ToggleEventCorrelation":
                return "sendDevicesAPIRequestToAllProbesUsingMOID";
            case "LiteDevice":
                return "sendDevicesAPIRequestToAllProbesInJSONusingMOID";
            case "HardwareThreshold":
                return "sendHardwareSensorAPIRequestToAllProbes";
            case "External Event":
                return "externalEvent";

            default:
                return "probesList";
        }
    }

    /**
     * Splits paramValue into per-probe shares and returns a map from probe id, as text, to the
     * values that probe should receive. A null or empty value returns an empty map, and so does a
     * request type with no case, such as unknown. Arrow cases do not fall through, so at most one
     * branch runs. JSON or Long.valueOf parse errors in the device branches propagate to the
     * caller, while the interface, poll id and sensor lookups log and swallow their own failures.
     */
    public static Map<String, String> getProbeIDWithParams(String paramValue, String requestType) throws Exception {
        // Starts at -1 and is reassigned only when a lookup succeeds. Branches that reuse it
        // across iterations therefore file an unresolved entry under -1, or under the probe of the
        // previous entry.
        String probeId = "-1";
        String value = "";

        Map<String, String> probeIdWithParams = new HashMap<String, String>();

        if (paramValue == null || paramValue.isEmpty()) {
            return probeIdWithParams;
        }

        switch (requestType) {
            // Each alarm id is resolved to an entity, and the entity, not the id, is stored;
            // setParam later sends these under the entity parameter. An alarm whose event type is
            // Probe Communication keeps the previously assigned probeId, and an alarm with no
            // cache entry is dropped.
            case "alarm" -> {
                String[] alarmParamArray = paramValue.split(",");
                for (String param : alarmParamArray) {
                    value = AlarmCacheHandler.getInstance().getEntityById(param);
                    AlarmCache enCache = AlarmCacheHandler.getInstance().getAlarmCache(value);
                    if (enCache != null) {
                        String eventType = enCache.getEventType();
                        if (!"Probe Communication".equals(eventType)) {
                            probeId = Long.toString(enCache.getProbeID());
                        }
                        probeIdWithParams = constructProbeIdParamMap(probeIdWithParams, probeId, value);
                    }
                }
            }
            // Unlike sendDevicesAPIRequestToAllProbes, a device missing from the cache is still
            // added, under the probeId left from earlier iterations, and duplicates are kept.
            // Example: d1,dX, with d1 on probe 3 and dX unknown, gives {3: d1,dX}.
            case "devicesuppression" -> {
                String[] deviceParamArray = paramValue.split(",");
                {
                    for (String param : deviceParamArray) {
                        DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(param);
                        if (deviceCache != null) {
                            probeId = Long.toString(deviceCache.getProbeID());
                        }
                        probeIdWithParams = constructProbeIdParamMap(probeIdWithParams, probeId, param);
                    }
                }
            }
            // Every registered probe receives the whole unsplit paramValue. If two names resolve
            // to the same id, the value is appended to that entry a second time.
            case "categorysuppression" -> {
                List<String> probeNames = OpmeeHandler.getInstance().getAllProbeNames();
                for (String probeName : probeNames) {
                    probeId= String.valueOf(OpmeeHandler.getInstance().getProbeIDForProbeName(probeName));
                    probeIdWithParams = constructProbeIdParamMap(probeIdWithParams, probeId,  paramValue);
                }
            }

            // Each interface name is mapped to its parent device and then to that device's probe.
            // As in device suppression, an unresolved parent leaves the entry under the previous
            // probeId.
            case "interfacesuppression" -> { // for interfaces suppression
                String[] deviceParamArray = paramValue.split(",");
                String parentDeviceName = "";
                for (String param : deviceParamArray) {
                    parentDeviceName = ProblemHandler.getInstance().getParentNodeForInterface(param);
                    DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(parentDeviceName);
                    if (deviceCache != null) {
                        probeId = Long.toString(deviceCache.getProbeID());
                    }
                    probeIdWithParams = constructProbeIdParamMap(probeIdWithParams, probeId, param);
                }
            }

            // Duplicates are skipped before any lookup, and devices absent from the cache are
            // dropped. Example: d1,d2,d1, with d1 on probe 3 and d2 on probe 5, gives {3: d1, 5:
            // d2}.
            case "sendDevicesAPIRequestToAllProbes" -> {
                HashSet<String> devSet = new HashSet<>();
                // Using HashSet to remove duplicate values
                {
                    for (String param : paramValue.split(",")) {
                        if (devSet.add(param)) {
                            DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(param);
                            if (deviceCache != null) {
                                probeIdWithParams = constructProbeIdParamMap(probeIdWithParams, Long.toString(deviceCache.getProbeID()), param);
                            }
                        }
                    }
                }
            }

            case "sendDevicesAPIRequestToAllProbesUsingMOID" -> {
                // paramValue must be a JSON array of numbers; invalid JSON or a non-numeric
                // element throws out of this method. Each probe's share is kept as JSON text.
                // Example: [12,15] with both devices on probe 3 gives {3: [12,15]}.
                org.json.JSONArray toggleEcMoids = new org.json.JSONArray(paramValue);
                HashSet<Long> deviceMoidSet = new HashSet<>();

                for (int i = 0; i < toggleEcMoids.length(); i++) {
                    long moid = toggleEcMoids.getLong(i);
                    if (deviceMoidSet.add(moid)) {
                        DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(moid));
                        if (deviceCache != null) {
                            mergeProbeDeviceMoidJsonArray(
                                    probeIdWithParams,
                                    Long.toString(deviceCache.getProbeID()),
                                    moid);
                        }
                    }
                }
            }

            case "sendDevicesAPIRequestToAllProbesInJSON" -> {
                // The JSON array is first flattened to comma-separated text, so an element that
                // itself contains a comma is split into two values. Example: ["a","b","a"] becomes
                // a,b,a, and deduplication and lookup then give {3: ["a","b"]} when both devices
                // are on probe 3.
                JSONArray jsonArray = new JSONArray(paramValue);
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < jsonArray.length(); i++) {
                    stringBuilder.append(jsonArray.get(i));
                    if (i < jsonArray.length() - 1) {
                        stringBuilder.append(",");
                    }
                }
                paramValue = stringBuilder.toString();
                HashSet<String> devSetValues = new HashSet<>();
                // Using HashSet to remove duplicate values
                {
                    for (String param : paramValue.split(",")) {
                        if (devSetValues.add(param)) {
                            DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(param);
                            if (deviceCache != null) {
                                probeIdWithParams = constructProbeIdParamMapWithJSON(probeIdWithParams, Long.toString(deviceCache.getProbeID()), param);
                            }
                        }
                    }
                }
            }

            case "sendDevicesAPIRequestToAllProbesInJSONusingMOID" -> {
                // Uses the same flattening as the branch above, but each value must parse as a
                // Long for the device lookup, or NumberFormatException propagates. The MOIDs are
                // stored as JSON strings: [12,15] on probe 3 gives {3: ["12","15"]}, unlike the
                // numeric array of the UsingMOID branch.
                JSONArray jsonValues = new JSONArray(paramValue);
                StringBuilder deviceMoList = new StringBuilder();
                for (int i = 0; i < jsonValues.length(); i++) {
                    deviceMoList.append(jsonValues.get(i));
                    if (i < jsonValues.length() - 1) {
                        deviceMoList.append(",");
                    }
                }
                paramValue = deviceMoList.toString();
                HashSet<String> deviceSetValues = new HashSet<>();

                for (String param : paramValue.split(",")) {
                    if (deviceSetValues.add(param)) {
                        DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(param));
                        if (deviceCache != null) {
                            probeIdWithParams = constructProbeIdParamMapWithJSON(probeIdWithParams, Long.toString(deviceCache.getProbeID()), param);
                        }
                    }
                }
            }

            // All interface names are resolved in one database query; names with no matching row
            // are left out of the map.
            case "sendInterfacesAPIRequestToAllProbes" ->
                    getProbeIDInterfaceMoNames(Arrays.asList(paramValue.split(",")), probeIdWithParams);

            case "sendPollIdAPIRequestToAllProbes" -> {
                try {
                    // Each element must be a JSONObject. The poll ids are joined into text such as
                    // 101,205 for the IN list of getProbeIDForPollId. Any parse or cast failure is
                    // logged and swallowed before the lookup, leaving the map empty.
                    JSONArray jsonArr = new JSONArray(paramValue);
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < jsonArr.length(); j++) {
                        JSONObject jObj = (JSONObject) jsonArr.get(j);
                        // only the first key of each object carries the poll id
                        Iterator keys = jObj.keys();
                        // An object with no keys adds nothing to the list.
                        if (keys.hasNext()) {
                            String keyStr = (String) keys.next();
                            long pollValue = Long.parseLong(jObj.get(keyStr) + "");
                            if (j == 0) {
                                sb.append(pollValue);
                            } else {
                                sb.append(",").append(pollValue);
                            }
                        }
                    }
                    getProbeIDForPollId(sb.toString(), probeIdWithParams);
                } catch (Exception ex) {
                    OpManagerLogger.EE_APIERR.fail("EERequestUtil :: getProbeIDWithParams - Exception in the case sendPollIdAPIRequestToAllProbes", ex);
                }
            }

            case "externalEvent" -> {
                // The whole paramValue is treated as one source, not as a list. The device found
                // by source supplies both the probe and the stored value, which is the device
                // name. An unknown source gives an empty map.
                String src = paramValue;

                DeviceCache dc = DeviceCacheHandler.getInstance().getDeviceBySource(src);
                if (dc != null) {
                    src = dc.getName();
                    probeId = Long.toString(dc.getProbeID());
                    probeIdWithParams = constructProbeIdParamMap(probeIdWithParams, probeId, src);
                }
            }

            case "probesList" -> {
                // -1 and All Probes both select every registered probe. Any other value is read as
                // a comma list of probe names, each trimmed.
                if ("-1".equals(paramValue)) {
                    paramValue = "All Probes";
                }

                List<String> probeList ;
                if ("All Probes".equals(paramValue)) {
                    probeList = OpmeeHandler.getInstance().getAllProbeNames();
                } else {
                    probeList = new ArrayList<>();
                    String[] specificProbeParamArray = paramValue.split(",");
                    for (String probeName : specificProbeParamArray) {
                        probeList.add(probeName.trim());
                    }
                }

                // Each probe's value is its own name. Example: "P1, P2" with ids 4 and 7 gives {4:
                // P1, 7: P2}.
                for (String probeName : probeList) {
                    probeId = String.valueOf(OpmeeHandler.getInstance().getProbeIDForProbeName(probeName));
                    probeIdWithParams = constructProbeIdParamMap(probeIdWithParams, probeId, probeName);
                }
            }

            case "sendHardwareSensorAPIRequestToAllProbes" ->
                    getProbeIDForSensorIds(paramValue, probeIdWithParams);
        }

        return probeIdWithParams;
    }

    /**
     * Appends value to the probe's comma-joined entry and returns the same map it was given, so
     * callers may ignore the result. Example: (3, a) then (3, b) leaves {3: a,b}. Duplicates are
     * not filtered here.
     */
    private static Map<String, String> constructProbeIdParamMap(Map<String, String> probeIdWithParams, String probeId, String value){
        if(probeIdWithParams.containsKey(probeId)){ //If the probeID is already in the map, append all params in the same simple format again
            probeIdWithParams.put(probeId, probeIdWithParams.get(probeId)+","+value);
        }else{
            probeIdWithParams.put(probeId, value);
        }

        return probeIdWithParams;
    }

    /**
     * Keeps each probe's share as JSON array text. The stored text is parsed, the MOID is appended
     * as a number, and the array is written back. The stored value must be JSON array text, as
     * this method writes it, or the parse throws.
     */
    private static void mergeProbeDeviceMoidJsonArray(
            Map<String, String> probeIdWithParams,
            String probeId,
            long moid
    ) {
        org.json.JSONArray jsonArray;
        if (probeIdWithParams.containsKey(probeId)) {
            jsonArray = new JSONArray(probeIdWithParams.get(probeId));
        } else {
            jsonArray = new JSONArray();
        }
        jsonArray.put(moid);
        probeIdWithParams.put(probeId, jsonArray.toString());
    }

    /**
     * JSON counterpart of constructProbeIdParamMap: each value is appended as a JSON string and
     * the array is stored back as text. Example: (3, a) then (3, b) leaves {3: ["a","b"]}.
     */
    private static Map<String, String> constructProbeIdParamMapWithJSON(Map<String, String> probeIdWithParams,
                                                                        String probeId, String value){
        JSONArray jsonArray;
        if(probeIdWithParams.containsKey(probeId)){ //If the probeID is already in the map, append all params in the same JSON format
            String existingValue = probeIdWithParams.get(probeId);
            try {
                jsonArray = new JSONArray(existingValue);
            } catch (JSONException e) { //Not a valid JSONArray, store the existing value as is
                jsonArray = new JSONArray();
                jsonArray.put(existingValue);
            }
            jsonArray.put(value); //Put current value in the JSONArray
        }else{
            jsonArray = new JSONArray();
            jsonArray.put(value);
        }
        probeIdWithParams.put(probeId, jsonArray.toString());

        return probeIdWithParams;
    }

    /**
     * Runs one query for all interface names and files each returned name under its PROBEID. Any
     * exception is logged and swallowed, so the map keeps whatever rows were added before the
     * failure. The finally block closes the result set and the statement.
     */
    private static void getProbeIDInterfaceMoNames(List nameList, Map<String, String> probeIdWithParams) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            int size = nameList.size();
            StringBuffer sb = new StringBuffer("SELECT MANAGEDOBJECT.NAME, PROBEID FROM SnmpInterface INNER JOIN ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME WHERE ManagedObject.NAME IN (");
            // Adds one placeholder per name, bound in the same order below. setLength then drops
            // the trailing comma, so two names give IN (?,?).
            for (int i = 0; i < size; i++) {
                sb.append("?,");
            }
            sb.setLength(sb.length() - 1);
            sb.append(")");

            NmsUtil.relapi.getConnectionPool();
            final ConnectionPool pool = ConnectionPool.getInstance();
            ps = pool.getRestAPIConnection().prepareStatement(sb.toString());
            for (int i = 0; i < size; i++) {
                ps.setString((i + 1), (String) nameList.get(i));
            }
            OpManagerLogger.printLog(4, "Query executed for the getProbeIDInterfaceMoNames method query:" + sb.toString() + "\nps:" + ps.toString());
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                String probeId = rs.getLong("PROBEID") + "";
                String value = rs.getString("NAME");
                constructProbeIdParamMap(probeIdWithParams, probeId, value);
            }

        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "EERequestUtil :: getProbeIDInterfaceMoNames - Exception while getting ProbeId for the Interface MOs", ex);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Looks up the probe of each poll id and appends the id under it. pollids is placed directly
     * in the SQL text rather than bound, so it must be a comma list of numbers, which the caller
     * builds from parsed longs. Failures are logged and swallowed.
     */
    private static void getProbeIDForPollId(String pollids, Map<String, String> probeIdWithParams) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            StringBuffer sb = new StringBuffer("SELECT ID, PROBEID from ManagedObject mo inner join PolledData pd on mo.name=pd.AGENT where ID in (" + pollids + ")");
            NmsUtil.relapi.getConnectionPool();
            final ConnectionPool pool = ConnectionPool.getInstance();
            ps = pool.getRestAPIConnection().prepareStatement(sb.toString());
            OpManagerLogger.EE_APILOG.log("Query executed for the getProbeIDForPollId method query:" + sb.toString() + "\nps:" + ps.toString(), 4);
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                String probeId = rs.getLong("PROBEID") + "";
                String value = rs.getLong("ID") + "";
                constructProbeIdParamMap(probeIdWithParams, probeId, value);
            }

        } catch (Exception ex) {
            OpManagerLogger.EE_APIERR.fail("EERequestUtil :: getProbeIDForPollId - Exception while getting Probeid for the Pollid ", ex);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * sensorIdsParam must be a JSON array of numeric sensor ids. Each id is bound as a long and
     * filed under the probe of the device that owns its hardware component. An empty array returns
     * before any query, though the finally block still runs. Any exception is logged and
     * swallowed.
     */
    private static void getProbeIDForSensorIds(String sensorIdsParam, Map<String, String> probeIdWithParams) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            JSONArray jsonArray = new JSONArray(sensorIdsParam);
            if (jsonArray.length() == 0) {
                return;
            }

            // Builds ?,?,? with one placeholder per id and a comma only between them.
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < jsonArray.length(); i++) {
                if (i > 0) placeholders.append(",");
                placeholders.append("?");
            }

            String query = "SELECT hsen.SENSORID, mo.PROBEID FROM HardwareSensor hsen " +
                    "INNER JOIN HardwareComponent hcomp ON hcomp.COMPONENTID = hsen.COMPONENTID " +
                    "INNER JOIN ManagedObject mo ON mo.MOID = hcomp.MOID " +
                    "WHERE hsen.SENSORID IN (" + placeholders + ")";

            NmsUtil.relapi.getConnectionPool();
            final com.adventnet.management.transaction.ConnectionPool pool = com.adventnet.management.transaction.ConnectionPool.getInstance();
            ps = pool.getRestAPIConnection().prepareStatement(query);

            for (int i = 0; i < jsonArray.length(); i++) {
                ps.setLong(i + 1, jsonArray.getLong(i));
            }

            OpManagerLogger.EE_APILOG.log("Query executed for getProbeIDForSensorIds: " + query, 4);
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                String probeId = rs.getLong("PROBEID") + "";
                String sensorId = rs.getLong("SENSORID") + "";
                constructProbeIdParamMap(probeIdWithParams, probeId, sensorId);
            }

        } catch (Exception ex) {
            OpManagerLogger.EE_APIERR.fail("EERequestUtil :: getProbeIDForSensorIds - Exception while getting ProbeId for sensor IDs", ex);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    /**
     * Wraps the request and rewrites its parameters so it carries one probe's share. allValues is
     * read in the formats getProbeIDWithParams produces for the same requestType. Request types
     * with no case, such as unknown or probesList, return the wrapper with its parameters
     * unchanged.
     */
    public static APIServletRequestWrapper setParam(HttpServletRequest request,String allValues, String requestType, String moduleIdentifier) throws Exception {
        // parameter addition in APIServletRequestWrapper
        APIServletRequestWrapper wrappedRequest = new APIServletRequestWrapper(request);
        switch (requestType) {
            case "categorysuppression", "devicesuppression" -> {
                wrappedRequest.removeParameter("name");
                wrappedRequest.setParameter("name", allValues);
            }
            // These values are entities, as the alarm branch of getProbeIDWithParams stores them,
            // so alarmId is dropped and the values go under entity.
            case "alarm" -> {
                wrappedRequest.removeParameter("alarmId");
                wrappedRequest.setParameter("entity", allValues);
            }

            case "interfacesuppression" -> {
                wrappedRequest.removeParameter(moduleIdentifier);
                wrappedRequest.setParameter(moduleIdentifier, allValues);
            }

            // sendToALLProbes and uniqueparametertype are removed along with the old values, so
            // the rewritten request carries only this share.
            case "sendDevicesAPIRequestToAllProbes", "sendInterfacesAPIRequestToAllProbes" -> {
                wrappedRequest.removeParameter(moduleIdentifier);
                wrappedRequest.removeParameter("sendToALLProbes");
                wrappedRequest.removeParameter("uniqueparametertype");
                wrappedRequest.setParameter(moduleIdentifier, allValues);
            }

            case "sendDevicesAPIRequestToAllProbesUsingMOID" -> {
                wrappedRequest.removeParameter(moduleIdentifier);
                wrappedRequest.removeParameter("sendToALLProbes");
                wrappedRequest.removeParameter("uniqueparametertype");
                wrappedRequest.setParameter(moduleIdentifier, allValues);
                // The MOID variant also adds a flag marking the request as a central multi-probe
                // request.
                wrappedRequest.setParameter("fromCentralMultiProbeRequest", "true");
            }

            case "sendDevicesAPIRequestToAllProbesInJSON" -> {
                wrappedRequest.removeParameter(moduleIdentifier);
                wrappedRequest.removeParameter("sendToALLProbes");
                wrappedRequest.removeParameter("uniqueparametertype");
                wrappedRequest.setParameter(moduleIdentifier, allValues);

                //append the '_noc' suffix to the 'selectedKey' value
                String selectedKey = wrappedRequest.getParameter("selectedKey") + "_noc";
                // If selectedKey was absent, the concatenation above gives null_noc, and that
                // string is stored as it is.
                wrappedRequest.removeParameter("selectedKey");
                wrappedRequest.setParameter("selectedKey", selectedKey);
            }

            case "externalEvent" -> {
                wrappedRequest.removeParameter("source");
                wrappedRequest.setParameter("source", allValues);
            }
            case "sendPollIdAPIRequestToAllProbes" -> {
                wrappedRequest.removeParameter(moduleIdentifier);
                wrappedRequest.removeParameter("sendToALLProbes");
                wrappedRequest.removeParameter("uniqueparametertype");
                try {
                    // Rebuilds the poll-id JSON from comma text. Each token becomes a map holding
                    // pollID as a long, so 101,205 gives two maps, which listToJSONArray turns
                    // into the new value. A non-numeric token is logged, and the parameter then
                    // stays removed.
                    ArrayList valuesList = new ArrayList();
                    StringTokenizer valueTokenizer = new StringTokenizer(allValues, ",");
                    while (valueTokenizer.hasMoreTokens()) {
                        HashMap hMap = new HashMap();
                        hMap.put("pollID", Long.parseLong(valueTokenizer.nextToken()));
                        valuesList.add(hMap);
                    }
                    JSONArray jsonArr = APIUtil.getInstance().listToJSONArray(valuesList);
                    wrappedRequest.setParameter(moduleIdentifier, jsonArr.toString());
                } catch (Exception ex) {
                    OpManagerLogger.EE_APIERR.fail("EERequestUtil :: getProbeIDWithParams - Exception in the case sendPollIdAPIRequestToAllProbes", ex);
                }
            }

            case "sendHardwareSensorAPIRequestToAllProbes" -> {
                wrappedRequest.removeParameter(moduleIdentifier);
                // Comma-joined sensor ids are turned back into a JSON array, so 7,9 becomes [7,9].
                wrappedRequest.setParameter(moduleIdentifier, "[" + allValues + "]");
            }
        }

        return wrappedRequest;
    }

    // Collects the request parts into a map
    public static Map processMultiProbeRequest(HttpServletRequest request) throws Exception{
        // Copies everything needed to replay the request into plain maps and lists under fixed
        // keys, with uploads, headers and session data each in their own nested map.
        SecurityRequestWrapper secureReq = SecurityRequestWrapper.getInstance(request);
        String requestURL = secureReq.getRequestURI();
        Map reqMap = new HashMap();
        long regReqID = -1L;
        boolean isMultipart = secureReq.isMultipartRequest();

        List multiPart = new ArrayList();
        // Each uploaded file is read fully into memory as a byte array, stored alongside its
        // metadata. A request that is not multipart gets an empty list.
        if (isMultipart) {
            List<UploadedFileItem> fileItems = secureReq.getMultipartFiles();
            for (UploadedFileItem item : fileItems) {
                Map files = new HashMap();
                File file = item.getUploadedFile();
                byte[] fileContent = Files.readAllBytes(file.toPath());
                files.put("uploadedFile", fileContent);
                files.put("fileName",item.getFileName());
                files.put("fileSize",item.getFileSize());
                files.put("fieldName",item.getFieldName());
                files.put("requestContentType",item.getRequestContentType());
                files.put("detectedContentType",item.getDetectedContentType());
                files.put("headerFields",item.getHeaderFields());
                multiPart.add(files);
            }
        }

        reqMap.put("multiPart", multiPart);
        // Parameters come from the request as it was passed in, not from the security wrapper.
        Map parameterMap = request.getParameterMap();

        reqMap.put("parameterMap", parameterMap);

        reqMap.put("url", requestURL);
        // A missing context path attribute is stored as an empty string.
        reqMap.put("contextPath", secureReq.getAttribute("ZSEC_API_CONTEXT_PATH") == null ? "" : secureReq.getAttribute("ZSEC_API_CONTEXT_PATH"));
        reqMap.put("requestMethod", secureReq.getMethod());
        reqMap.put("characterEncoding", secureReq.getCharacterEncoding());
        reqMap.put("contentType", secureReq.getContentType());
        reqMap.put("remoteHost", secureReq.getRemoteHost());

        // getHeader keeps only the first value of a repeated header.
        Enumeration<String> headerNames = secureReq.getHeaderNames();
        Map<String, String> headerMap = new HashMap<String, String>();
        String nextElement = null;
        while (headerNames.hasMoreElements()) {
            nextElement = headerNames.nextElement();
            headerMap.put(nextElement, secureReq.getHeader(nextElement));
        }
        APIUtil util = APIUtil.getInstance();
        Long loginId = util.getLoginId();
        // userId and loginId come from APIUtil and are stored as text, replacing any incoming
        // header of the same name. A null login id becomes the string null.
        headerMap.put("userId",""+util.getUserId());
        headerMap.put("loginId",""+loginId);
        reqMap.put("headerMap", headerMap);

        // getSession() creates a session when none exists. Only the five listed attributes are
        // copied, and then isMSPCentralRequest and session_id are added.
        HttpSession session = secureReq.getSession();
        Enumeration<String> attributes = session.getAttributeNames();
        Map<String, Object> sessionMap = new HashMap<String, Object>();
        ArrayList<String> sessionAttributesList = new ArrayList<String>(Arrays.asList("isAPIClient", "domainName", "userName", "userId", "userType"));
        String nextSessionAttr;
        while (attributes.hasMoreElements()) {
            nextSessionAttr = attributes.nextElement();
            if (sessionAttributesList.contains(nextSessionAttr)) {
                sessionMap.put(nextSessionAttr, session.getAttribute(nextSessionAttr));
            }
        }
        sessionMap.put("isMSPCentralRequest", "true");
        sessionMap.put("session_id", session.getId());
        reqMap.put("sessionMap", sessionMap);

        // The id is taken last, after all copying succeeds, so a request that throws earlier uses
        // up no id.
        regReqID = reqCounter.incrementAndGet();
        reqMap.put("regReqID", regReqID);

        return reqMap;
    }
}
