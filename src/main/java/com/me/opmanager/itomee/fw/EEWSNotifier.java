/*
 * Tracks which central-server sessions have subscribed to which feature module, and moves
 * notification messages between this server and the central side. API calls are mapped to module
 * names by addCentralSessionIDBasedOnAPI, which adds or removes the caller's session in a static
 * map. sendData checks a targeted session against that map, then sends over the NCProvider
 * websocket, or POSTs a serialized map to the regional listener servlet when the websocket has
 * failed. sendClientData goes the other way: a map received from a probe is handed to PNSProvider
 * for delivery to the module's sessions. The shared state is the static map of per-module
 * ArrayLists, each changed only while holding that list's own lock.
 */
package com.me.opmanager.itomee.fw;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.manageengine.server.pns.PNSProvider;
import com.manageengine.server.websocket.NCProvider;
import com.manageengine.server.websocket.NSUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Instance state is only the module name list; session registrations are static, so the static
 * methods work without getInstance ever being called.
 */
public class EEWSNotifier
{
    /**
     * Created lazily in getInstance, which is synchronized so concurrent first calls still build
     * one instance.
     */
    private static EEWSNotifier eewsNotifier = null;
    /**
     * Keys are module names and values are session IDs. A key is never removed, so a module whose
     * sessions were all removed keeps an empty list rather than returning to null.
     */
    private static final ConcurrentHashMap<String, ArrayList<String>> CENTRAL_PNS_SESSIONS_MAP = new ConcurrentHashMap<>();
    /**
     * Holds the ten names added by the constructor, which are the same module names
     * addCentralSessionIDBasedOnAPI registers.
     */
    private ArrayList<String> transferModules = new ArrayList<>();

    private EEWSNotifier()
    {
        transferModules.add("networkDiscovery");
        transferModules.add("exportAdvancedReport");
        transferModules.add("RealtimeMonitors");
        transferModules.add("ncmGridRefresh");
        transferModules.add("interfaceDiscovery");
        transferModules.add("syslogViewer");
        transferModules.add("trapViewer");
        transferModules.add("opuSPM");
        transferModules.add("testCredentialReport");
        transferModules.add("UpgradeManager");
    }
    
    public static synchronized EEWSNotifier getInstance() 
    {
        if (eewsNotifier == null) 
        {
            eewsNotifier = new EEWSNotifier();
        }
        return eewsNotifier;
    }
    
    /**
     * Any exception is logged here and not rethrown, so callers get no sign that a message was
     * dropped or failed.
     */
    public void sendData(String jsonMsg, String module, String requestedSessionID)
    {
        try
        {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("module", module);
            dataMap.put("requestedSessions", requestedSessionID);
            dataMap.put("message", jsonMsg);

            // With a null session ID no lookup is done. Example: module "trapViewer" and session
            // "abc" registered only under "syslogViewer" make getSessions return null, so the
            // message is logged and dropped.
            if (requestedSessionID != null && !checkIfSessionAvailable(dataMap)) {
                OpManagerLogger.MSERR.log("WSNotifier:: Data dropped since specified session is not available in session map for central server... ID=" + requestedSessionID, 4);
                return;
            }

            OpManagerLogger.MSERR.log("WSNotifier:: Transferring data to central server - " + jsonMsg, 4);
            
            // Fall back to a direct HTTP post when the websocket link is down
            if (NCProvider.getInstance().isWSConnectionFailed()) {
                sendDataViaPersistConnection(dataMap);
            }
            else {
                // The map is turned into a JSON string and parsed back by NSUtil into the map form
                // that sendMessage accepts.
                JSONObject notifyObj = new JSONObject(dataMap);
                NCProvider.getInstance().sendMessage(NSUtil.getInstance().JSONStringToMap(notifyObj.toString()));
            }
        }
        catch(Exception e)
        {
            OpManagerLogger.MSERR.logException(e, 1);
        }
    }
    
    public ArrayList<String> getApplicableModules()
    {
        return transferModules;
    }

    private String getURL() {
        return NOCServerCommAPI.getInstance().getNOCProtocol() + "://" + NOCServerCommAPI.getInstance().getNOCServerName() + ":" + NOCServerCommAPI.getInstance().getNOCServerPort() + "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener";
    }

    /**
     * Returns false when the module has no list, and true when no session was requested. Otherwise
     * the result is plain list membership.
     */
    private boolean checkIfSessionAvailable(HashMap<String, String> dataMap) {
        ArrayList sessionList = getSessions(dataMap.get("module"));

        if (sessionList == null) {
            return false;
        }
        else if (dataMap.get("requestedSessions") == null) {
            return true;
        }

        return sessionList.contains(dataMap.get("requestedSessions"));
    }

    private void sendDataViaPersistConnection(HashMap<String, String> dataMap) {
        HttpsURLConnection httpsCon = null;
        HttpURLConnection httpCon = null;
        ObjectOutputStream oos = null;

        try {
            URL url = new URL(getURL());
            URLConnection urlCon = url.openConnection(EEProxyServerUtil.getInstance().getProxy());
            // The region ID is URL-encoded before going into a header value; the auth key is sent
            // unchanged.
            urlCon.setRequestProperty("regionID", URLEncoder.encode(NOCServerCommAPI.getInstance().getRegionID(), "UTF-8"));
            urlCon.setRequestProperty("authKey", NOCServerCommAPI.getInstance().getAuthKey());

            urlCon.setRequestProperty("method", "wsData");
            urlCon.setRequestProperty("Content-Type", "application/octet-stream");
            urlCon.setRequestProperty("Keep-Alive", "max=-1, timeout=300000");
            urlCon.setRequestProperty("Connection", "Keep-Alive");
            urlCon.setRequestProperty("sun.net.http.errorstream.enableBuffering", "true");

            urlCon.setDoInput(true);
            urlCon.setDoOutput(true);
            urlCon.setConnectTimeout(OpmCommonUtil.getConnectTimeout());
            urlCon.setReadTimeout(OpmCommonUtil.getReadTimeout());
            EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(urlCon);

            // The flag picks which of the two references holds the connection. Only one of them is
            // non-null after this block, and the stream and response-code steps use the same flag.
            boolean isHTTPS = url.getProtocol().equals("https");
            if (isHTTPS) {
                httpsCon = (HttpsURLConnection) urlCon;
                httpsCon.setRequestMethod("POST");
                EEFrameworkUtil.setHNV(httpsCon, false);
            }
            else {
                httpCon = (HttpURLConnection) urlCon;
                httpCon.setRequestMethod("POST");
            }

            // The body is the Java-serialized HashMap, not JSON, which matches the octet-stream
            // content type. The receiver must deserialize it as an object.
            oos = isHTTPS ? new ObjectOutputStream(httpsCon.getOutputStream()) : new ObjectOutputStream(httpCon.getOutputStream());
            oos.writeObject(dataMap);
            oos.flush();
            oos.close();

            // getResponseCode makes the request complete and reads the status. The code is only
            // logged, so a non-success status is not treated as an error.
            OpManagerLogger.MSERR.log("WSNotifier:: Response Code: " + (isHTTPS ? httpsCon.getResponseCode() : httpCon.getResponseCode()) + " : Data is sent to Central server - " + dataMap.get("module").toString(), 1);
        }
        catch (Exception ex) {
            // The connection is disconnected only on failure. After a successful send it is left
            // for keep-alive reuse.
            OpManagerLogger.MSERR.logException(ex, 1);
            if (httpCon != null) {
                httpCon.disconnect();
            }
            if (httpsCon != null) {
                httpsCon.disconnect();
            }
        }
        finally {
            try {
                // Covers the path where an exception was thrown before the stream was closed in
                // the try block.
                if (oos != null) {
                    oos.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The reverse of sendData: "message" and "module" must be present, since toString on a missing
     * value throws here. "requestedSessions" may be absent and is passed on as null, but must be a
     * String if present.
     */
    public void sendClientData(HashMap clientData)
    {
        OpManagerLogger.MSERR.log("WSNotifier:: Received data from Probe " + clientData, 4);
        String jsonMsg = clientData.get("message").toString();
        String module = clientData.get("module").toString();
        String requestedSessions = (String) clientData.get("requestedSessions");
        
        PNSProvider.sendToSessionByModule(jsonMsg, module, requestedSessions);
    }

    public static void addCentralSessionIDBasedOnAPI(String apiURL, String sessionID)
    {
        // Passes a null extra parameter, so for the trap viewer setting the session is removed,
        // and for test credential profiles it is added.
        addCentralSessionIDBasedOnAPI(apiURL, sessionID, null);
    }

    // Registers or unregisters the session for the module that the called API belongs to
    public static void addCentralSessionIDBasedOnAPI(String apiURL, String sessionID,String addnlParam) {
        // Matching is by substring, and only the first branch that matches in this chain runs. For
        // example, /reports/getExportData also registers the session under exportAdvancedReport.
        if (apiURL.contains("/reports/exportAdvancedReport")) {
            addCentralSessionID("exportAdvancedReport", sessionID);
        }
        else if (apiURL.contains("/reports/getExportData")) {
            addCentralSessionID("exportAdvancedReport", sessionID);
        }
        else if (apiURL.contains("/discovery/addDeviceDiscoveryProfile") || apiURL.contains("/discovery/editDeviceDiscoveryProfile")) {
            addCentralSessionID("networkDiscovery", sessionID);
        }
        else if (apiURL.contains("/discovery/stopDeviceDiscovery")) {
            removeCentralSessionID("networkDiscovery", sessionID);
        }
        else if(apiURL.contains("/dashboard/getWidgetData") || apiURL.contains("/device/startRealTimeTraffic") || apiURL.contains("/device/updateRealTimeTraffic") || apiURL.contains("/device/startRealTimeMonitor") || apiURL.contains("/device/updateRealTimeMonitor"))
        {
            addCentralSessionID("RealtimeMonitors", sessionID);
        }
        else if(apiURL.contains("/dashboard/stopRealTimeGraphs"))
        {
            removeCentralSessionID("RealtimeMonitors", sessionID);
        }
        else if(apiURL.contains("/ncmclient/getApiClientGrid"))
        {
            addCentralSessionID("ncmGridRefresh", sessionID);
        }
        else if(apiURL.contains("/ncmclient/unregisterNotification"))
        {
            removeCentralSessionID("ncmGridRefresh", sessionID);
        }
        else if(apiURL.contains("/tools/updateTrapViewerSettings"))
        {
            // Only the exact value "StartTrapviewer" registers the session. Any other value,
            // including null, unregisters it.
            if("StartTrapviewer".equals(addnlParam))
            {
            addCentralSessionID("trapViewer", sessionID);
            }
            else
            {
            removeCentralSessionID("trapViewer", sessionID);
            }
        }        
        else if(apiURL.contains("/admin/showViewer"))
        {
            addCentralSessionID("syslogViewer", sessionID);
        }    
        else if(apiURL.contains("/admin/removeRequestId"))
        {
            removeCentralSessionID("syslogViewer", sessionID);
        }
        else if(apiURL.contains("/discovery/startInterfaceDiscovery"))
        {
            addCentralSessionID("interfaceDiscovery", sessionID);
        }
        else if(apiURL.contains("/discovery/addInterfaceDiscoveryProfile") || apiURL.contains("/discovery/editInterfaceDiscoveryProfile"))
        {
            addCentralSessionID("interfaceDiscovery", sessionID);
        }
        else if(apiURL.contains("/discovery/stopInterfaceDiscovery"))
        {
             removeCentralSessionID("interfaceDiscovery", sessionID);
        }
        else if(apiURL.contains("/spm/scanSwitches") || apiURL.contains("/spm/scanAllSwitches") || apiURL.contains("/ipam/previewBINDZoneImport") || apiURL.contains("/ipam/downloadDNSImportErrorFile"))
        {
           addCentralSessionID("opuSPM", sessionID);
        }
        else if(apiURL.contains("/admin/getTestCredentialProfiles"))
        {
            // Only "unRegister" removes the session. Null or any other value registers it.
            if(addnlParam != null && addnlParam.equals("unRegister")){
                removeCentralSessionID("testCredentialReport", sessionID);
            }else{
                addCentralSessionID("testCredentialReport", sessionID);
            }
        }      
        
        // This check stands outside the chain above and runs on every call. For example,
        // /admin/showViewer adds the session to syslogViewer and also removes it from
        // UpgradeManager.
        if(apiURL.contains("/admin/UploadPPM") || apiURL.contains("/admin/importPPMSignerCertificate") || apiURL.contains("/admin/showUpgradePage") || apiURL.contains("/admin/StartUpdateManager") || apiURL.contains("/admin/StartUpgradeHealthCheck") || apiURL.contains("/admin/ShowUpgradeHealthCheckFailure") || apiURL.contains("/admin/RestartService") || apiURL.contains("/admin/getCheckListForUpgrade"))
        {
            addCentralSessionID("UpgradeManager", sessionID);
        }
        else
        {
            removeCentralSessionID("UpgradeManager", sessionID);
        }
    }
    
    /**
     * Adding a session twice leaves a single entry. A module seen for the first time gets its list
     * created here.
     */
    public static void addCentralSessionID(String moduleName,String sessionID)
    {
        if(!CENTRAL_PNS_SESSIONS_MAP.containsKey(moduleName))
        {
              // The check and the put are two separate steps, but putIfAbsent keeps the first
              // list, so threads adding to a new module at once all share it. The lists are plain
              // ArrayLists, so changes to them are made while holding the list's lock.
              CENTRAL_PNS_SESSIONS_MAP.putIfAbsent(moduleName, new ArrayList());      
        }
        ArrayList sessionList =  CENTRAL_PNS_SESSIONS_MAP.get(moduleName);
        // A session already in the list is not added again, so a single removal unregisters it.
        synchronized (sessionList)
        {
            if (!sessionList.contains(sessionID))
            {
                sessionList.add(sessionID);
            }
        }
        CENTRAL_PNS_SESSIONS_MAP.put(moduleName, sessionList);
    }
    
    /**
     * Does nothing for a module that has never had a session added. Removal matches by equals, and
     * the emptied list stays in the map.
     */
    public static void removeCentralSessionID(String moduleName,String sessionID)
    {
        if(CENTRAL_PNS_SESSIONS_MAP.containsKey(moduleName))
        {
            ArrayList sessionList = CENTRAL_PNS_SESSIONS_MAP.get(moduleName);
            synchronized (sessionList)
            {
                sessionList.remove(sessionID);
            }
            CENTRAL_PNS_SESSIONS_MAP.put(moduleName, sessionList);
        }
    }
    
    /**
     * Returns the map's own list, the same object add and remove lock on, not a copy. The result
     * is null only for a module that has never been added.
     */
    public static ArrayList<String> getSessions(String moduleName)
    {
        return CENTRAL_PNS_SESSIONS_MAP.get(moduleName);
    }
}
