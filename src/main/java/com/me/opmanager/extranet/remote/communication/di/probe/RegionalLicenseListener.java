/*
 * Exchanges licence counts between this probe and the central server over the NOC communication
 * channel. One shared instance registers for notification types 21 and 13. setRequest takes in
 * pushes, commands and replies, and puts each reply in responseQueue under its request id.
 * getLicenseCountDetails builds an XML request, sends it through ITOMEEDataTransfer and polls
 * responseQueue every 200 ms until the configured timeout, while login-related calls can reuse a
 * five-minute cache filled by a full-data reply. The remaining methods report local usage counts
 * to the central as LicenseData documents, and shutDown deregisters both notification types.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.fa.server.FirewallLicenseManager;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.utils.IfInfo;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.TimeoutException;
import com.manageengine.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.ProbeStatusUpdater;
import com.me.opmanager.extranet.remote.communication.fw.probe.RegionalLicenseDownloader;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.sql.PreparedStatement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is OpManager Application LicenseListener API.
 * 
 */
public class RegionalLicenseListener implements ModuleListener {

    /**
     * Created lazily by getInstance and cleared by shutDown, so a later getInstance builds a new
     * listener that registers again.
     */
    private static RegionalLicenseListener handle = null;
    // requestId vs expire time of the pending request; removed on response or timeout
    // requestId vs response props; removed when the waiting thread picks up the response
    private static Map<Integer, Long> requestQueue = new HashMap<Integer, Long>();
    /**
     * Written by setRequest on the communication callback and read by the thread waiting in
     * getLicenseCountDetails; the two sides meet only through the integer request id.
     */
    private static Map<Integer, Map<String, Integer>> responseQueue = new HashMap<Integer, Map<String, Integer>>();

    /**
     * Synchronized so that concurrent first calls create and register only one instance.
     */
    public static synchronized RegionalLicenseListener getInstance() {
        if (handle == null) {
            handle = new RegionalLicenseListener();
        }
        return handle;
    }

    /**
     * Registration happens at construction, so the listener receives notifications as soon as
     * getInstance first creates it; a registration failure is only printed, and the instance is
     * still returned.
     */
    private RegionalLicenseListener() {
        try {
            // 21 is the same value getModuleID returns and the module id used when sending, so
            // replies to this listener's own requests arrive here.
            NOCServerCommAPI.getInstance().registerForNotification(21, this);
            // The central's licence push (13): the probe downloads and validates the licence itself.
            NOCServerCommAPI.getInstance().registerForNotification(13, this);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Dispatches each incoming DataObject by kind. A type-13 push starts a licence download and
     * returns null with no acknowledgement. Object data (data type 0) is either a full licence
     * reply, queued for the waiting thread and possibly cached, or a command for processData. Any
     * other payload is parsed as a licence query XML reply. All other paths return an
     * acknowledgement, carrying an error text when an exception was caught.
     */
    public Properties setRequest(DataObject dataObject) {
        try {
            if (dataObject.getNotificationType() == 13) {
                OpManagerLogger.LICENSE_OUT.log("Licence pushed by Central :: downloading and validating it", 1);
                new RegionalLicenseDownloader().downloadAndValidateLicense();
                return null;
            }
            if (dataObject.getDataType() == 0) {

                OpManagerLogger.LICENSE_OUT.log("Object Type data is received from Central ", 4);
                Map data = (Map) dataObject.getObjectData();
                OpManagerLogger.LICENSE_OUT.log("Data from Central :: "+data, 4);

                // This is a reply to a request sent with getAllLicenseData. The map holds results
                // keyed by integer request type, and only the entry for the type that was asked
                // reaches the waiting caller; for example, requestType 10 with requestID 42 queues
                // data.get(10) under 42.
                if (data.containsKey("allLicenseData")) {
                    int reqType = (int) data.get("requestType");
                    responseQueue.put((int)data.get("requestID"), (Map) data.get(reqType));
                    
                    if (!NmsUtil.isOPMPlusProbe || (reqType != 21)) {  // not updating cache for elementwise request from opmanager plus probe
                        // The whole received map becomes the cache, and lastFetchedTime starts the
                        // five-minute window checked in getLicenseCountDetails.
                        licenseDataFromCentral = data;
                        lastFetchedTime = System.currentTimeMillis();
                    }

                } else if (dataObject.isDataAvailable()) {  // to send the latest data
                    processData(data);
                }
                return EEFrameworkUtil.sendACKResponse();
            }


            
            // If parsing yields null, nothing is queued, so a caller waiting for this reply ends
            // with a TimeoutException.
            Map<String, Integer> licenseProps = LicenseQueryUtil.getInstance().parseLicenseQryResponseXML(dataObject);
            if (licenseProps != null) {
                // The key comes from the parsed requestId entry, which must equal the id the
                // sender wrote into its Request element for the waiting loop to find it.
                responseQueue.put(licenseProps.get("requestId"), licenseProps);
            }
        } catch (Exception e) {
            OpManagerLogger.LICENSE_ERR.fail("Error while processing the LicenseCount request. " + e.toString(), null);
            e.printStackTrace();
            // The error text is prefixed with the module id 21 so the receiver can tell which
            // listener failed.
            return EEFrameworkUtil.sendACKResponse("21 :: Error while processing the LicenseCount request : " + e.getMessage());
        }
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * Called when Command is forwarded from NOC Server to the Handler Server (Regional).
     *
     * @param requestDetails
     */
    public void processData(Map requestDetails) {
        // Unboxing a missing requestType throws NullPointerException; when called from setRequest,
        // this is caught and returned in the error acknowledgement.
        int reqType = (int) requestDetails.get("requestType");

        switch (reqType) {
            // Type 1 hands the nested "data" map to LicenseQueryUtil's static device-count update.
            case 1:
               LicenseQueryUtil.getInstance();
                LicenseQueryUtil.updateDeviceCountStatusInfo((Map) requestDetails.get("data"));
                break;
                
            // Type 8 changes the probe status interval. It stores the interval on every Region
            // managed object, then removes the ProbeStatusUpdater task and schedules it again with
            // the new interval, first running 10000 ms from now.
            case 8:
                PreparedStatement ps = null;
                try {
                    String query = "UPDATE ManagedObject SET POLLINTERVAL= ? WHERE TYPE='Region'";
                    int interval = (int) requestDetails.get("interval");
                    ps = NmsUtil.relapi.getPreparedStatement(query);
                    ps.setInt(1, interval);
                    ps.executeUpdate();
                    ProbeStatusUpdater updater = ProbeStatusUpdater.getInstance();
                    Scheduler scheduler = Scheduler.getScheduler("probeStatusUpdater");
                    scheduler.removeTask(updater);
                    updater.setStatusUpdateTime(interval);
                    scheduler.scheduleTask(updater, System.currentTimeMillis() + 10000);
                } catch (Exception ex) {
                    OpManagerLogger.LICENSE_ERR.fail("[RegionalLicenseListener] Error while reschdule the probe status poll. ", ex);
                } finally {
                    // Closed in finally so the statement is released whether the update succeeded
                    // or threw; errors while closing are ignored.
                    if (ps != null) {
                        try {
                            ps.close();
                        } catch (Exception ex) {
                        }
                    }
                }
                break;

            default:
                OpManagerLogger.LICENSE_ERR.fail("[RegionalLicenseListener] invalid requestType received. " + reqType, null);
                break;
        }
    }

    /**
     * Matches the id used to register in the constructor and to send in sendData, so both
     * directions use the same module.
     */
    public int getModuleID() {
        return 21;
    }

    /**
     * Last full licence reply from the central, keyed by integer request type; it is replaced only
     * in setRequest.
     */
    private Map licenseDataFromCentral = new HashMap();
    /**
     * Millisecond time of the last cache fill; the initial 0 makes the first freshness check fail.
     */
    private long lastFetchedTime = 0L;
    private static final long FIVE_MINUTES = 300000L;  // validity period of the cached license data

    /**
     * Reset at the start of every getLicenseCountDetails call and then derived from the calling
     * thread's API properties.
     */
    private static boolean isLoginCall = false;
    /**
     * Thread that sent the last full-data request; cached entries are served only to this same
     * thread.
     */
    private long prevThreadID = 0L;
    /**
     * Get the License Count values from NOC.
     *
     * @param requestType
     * @param requestProps
     * @return Map responseProps
     */
    public Map<String, Integer> getLicenseCountDetails(int requestType, Map requestProps) throws CommunicationException, TimeoutException {
    	// Sends one licence count request and blocks until the matching reply arrives or the
    	// timeout passes. It throws CommunicationException when nothing could be sent and
    	// TimeoutException when no reply arrives in time. The login flag is cleared first so a
    	// previous caller's value does not carry over.
    	isLoginCall= false;
        DataObject dataObj = null;
        int requestId = LicenseQueryUtil.getInstance().getRequestId();
        OpManagerLogger.LICENSE_OUT.log("Fetching License from Central :: "+" last Fetched Time "+new Date(lastFetchedTime), 4);
        if (APIThreadLocal.get() != null) {
        	Properties threadProps = ((Properties)APIThreadLocal.get());
        	OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.getLicenseCountDetails() :: "
					+" isLoginCall :: "+threadProps.getProperty("islogincall","false") 
					+" URL:"+ threadProps.getProperty("url"), 4 );
       	 // These five URLs always count as login or licence views; for any other URL, the thread's
       	 // islogincall property decides.
       	 if ("/client/api/json/admin/licenseDetails".equals(threadProps.getProperty("url")) || 
       			 "/apiclient/ember/index.jsp".equals(threadProps.getProperty("url")) ||
       			"/api/json/ncmclient/getClientServiceData".equals(threadProps.getProperty("url")) || 
       			"/api/json/ncmclient/getMainMenuTabs".equals(threadProps.getProperty("url")) || 
       			"/apiclient/ember/Login.jsp".equals(threadProps.getProperty("url"))) {
					isLoginCall= true;					
       		 } else {
       			 if (threadProps.getProperty("islogincall","false").equals("true")) {
    					isLoginCall= true;    					
				}       			
       		 }
        }
        long currentThreadID  = Thread.currentThread().getId();
        OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.getLicenseCountDetails() :: "
				+" isLoginCall :: "+isLoginCall,4);
        
       
      // The cache applies only to login calls for request types listed in modulesForProbeCache;
      // every other call asks the central for its single type.
      if(isLoginCall&& LicenseQueryUtil.getInstance().modulesForProbeCache.contains(requestType)){
         
         // With FIVE_MINUTES at 300000 ms, a cache filled at time t is reused until t + 300000,
         // and only for the thread recorded in prevThreadID.
         if (lastFetchedTime >= System.currentTimeMillis() - FIVE_MINUTES && prevThreadID == currentThreadID) {  
             // cache is recent and filled by this thread
             if (licenseDataFromCentral.containsKey(requestType) && licenseDataFromCentral.get(requestType) != null) {
                 OpManagerLogger.LICENSE_OUT.log("returning Data from Cache :: " + licenseDataFromCentral,4);
                 return (Map) licenseDataFromCentral.get(requestType);
             } 
             // The cache is fresh but has no entry for this type, so only this type is requested
             // and the cache is left unchanged.
             OpManagerLogger.LICENSE_OUT.log("Sendng request to Central for a specific Request Type " + requestType,4);
             dataObj = createLicenseCountDO(requestType, requestId, requestProps);
             
         } else {   // cache is stale or was filled by another thread, so request all counts
           OpManagerLogger.LICENSE_OUT.log("Sendng request to Central for updating the cache",4);
           // Asks for all licence data so setRequest refreshes the cache; this caller still
           // receives only the entry for its own requestType.
           dataObj = createLicenseCountDO(requestType, requestId, requestProps, true);
           prevThreadID = currentThreadID;
        }
      }else{
         OpManagerLogger.LICENSE_OUT.log("Sending request to Central for a specific Request Type "+requestType,4);
         dataObj = createLicenseCountDO(requestType, requestId, requestProps);
      } 



        // getTimeOut is in seconds; a value of 30 sets expireTime 30000 ms after now.
        long expireTime = System.currentTimeMillis() + (LicenseQueryUtil.getInstance().getTimeOut() * 1000);
        // The entry is removed on each way out below, whether the reply was received or not.
        requestQueue.put(requestId, expireTime);
        boolean isRequestSend = sendLicenseCountRequestToNOC(dataObj);
        // wait only when the request was sent
        while (isRequestSend && System.currentTimeMillis() < expireTime) {
            // Checked every 200 ms, so a 30-second timeout allows about 150 checks; once found,
            // the reply is removed from both maps before it is returned.
            if (responseQueue.containsKey(requestId)) {
                Map<String, Integer> responseProps = responseQueue.remove(requestId);
                requestQueue.remove(requestId);

                return responseProps;
            }
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
                OpManagerLogger.LICENSE_ERR.fail(" Waiting thread throws Interrupted Exception ", ex);
            }
        }

        requestQueue.remove(requestId);
        // A request that was never sent gives CommunicationException; one that was sent but never
        // answered gives TimeoutException.
        if (!isRequestSend) {
            throw new CommunicationException("Failed to send license count request. DMS server may be down.");
        } else {
            throw new TimeoutException("Timeout exceed. Unable to get license count from Central server. ");
        }
    }

    /**
     * Get the License Count values from NOC.
     *
     * @param requestType
     * @param requestProps
     * @return int count
     */
    public int getLicenseCount(int requestType, Map requestProps) throws CommunicationException, TimeoutException {
        Map<String, Integer> responseProps = getLicenseCountDetails(requestType, requestProps);
        // Unboxing throws NullPointerException if the reply has no availableDeviceOrMonitorCnt
        // entry.
        return responseProps.get("availableDeviceOrMonitorCnt");
    }

    /**
     * to create data object based on request type and request id
     *
     * @param requestType
     * @param requestId
     * @param additionalProps
     * @return DataObject
     */
    public DataObject createLicenseCountDO(int requestType, long requestId, Map additionalProps) {
        // Passes getAllLicenseData as false, so the central is asked for this one request type
        // only.
        return createLicenseCountDO(requestType, requestId, additionalProps, false);
    }

    
    /**
     * to create data object based on request type and request id
     *
     * @param requestType
     * @param requestId
     * @param additionalProps
     * @param getAllLicenseData
     * @return DataObject
     */
    public DataObject createLicenseCountDO(int requestType, long requestId, Map additionalProps, boolean getAllLicenseData) {
        // Document structure
        Document doc = XmlParseUtil.createNewDocument();
        // Builds a LicenseCount root holding one Request element. Example: type 10, id 42 and
        // props {licenseModuleName=10} give Request requestType="10" requestId="42"
        // licenseModuleName="10".
        Element root = doc.createElement("LicenseCount");
        doc.appendChild(root);

        Element request = doc.createElement("Request");
        request.setAttribute("requestType", String.valueOf(requestType));
        request.setAttribute("requestId", String.valueOf(requestId));
        
        if (getAllLicenseData) {
            // Set only when a full-data reply is wanted; setRequest recognises that reply by its
            // allLicenseData key.
            request.setAttribute("getAllLicenseData", "true");        	
        }

        if (additionalProps != null) {
            // Each property becomes one more attribute, written after the fixed ones, so a key
            // named requestType or requestId would replace those values.
            Set<Map.Entry<String, String>> values = additionalProps.entrySet();
            Iterator ite = values.iterator();
            while (ite.hasNext()) {
                // Keys and values must be Strings; any other type fails with ClassCastException
                // when passed to setAttribute.
                Map.Entry<String, String> prop = (Map.Entry<String, String>) ite.next();
                request.setAttribute(prop.getKey(), prop.getValue());
            }
        }
        root.appendChild(request);

        return DataObjectUtil.getDataObject(root);
    }

    /**
     * Used to send data from Handler Server to the NOC Server.
     *
     * @param dataObj
     */
    public boolean sendLicenseCountRequestToNOC(DataObject dataObj) {
        NOCServerCommAPI.getInstance().getNOCServerName();
        // When the central status flag is false, nothing is sent, which makes
        // getLicenseCountDetails throw CommunicationException.
        if (!SPPRegionalSession.centralStatus) {
            return false;
        }
        // int moduleId, serviceId should match with message listener(central listener)
        return ITOMEEDataTransfer.getInstance().sendData(dataObj, 21, 0);
    }

    /**
     * Reports this probe's usage for every licensed area in a single LicenseData Request element,
     * one attribute per count; it is used when module is -1.
     */
    private DataObject createLicenseDetailsDO(int requestType, long requestId) {

        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("LicenseData");
        doc.appendChild(root);

        Element request = doc.createElement("Request");
        request.setAttribute("requestType", String.valueOf(requestType));
        request.setAttribute("requestId", String.valueOf(requestId));

        // device count
        int userCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(19);
        request.setAttribute("userCount", "" + userCount);

        // rack disc count
        int rackCount = WinDomainDiscoveryUtil.getInstance().getNumberOfRacks();
        request.setAttribute("rackCount", "" + rackCount);

        //nflow interfaces count
        int nfaIntfCount = (int) IfInfo.getIfInfoInstance().getManagedIfAndAPCountFromDB();
        request.setAttribute("nfaIntfCount", "" + nfaIntfCount);

        //nflow dpi engine count
        int dpiEngineCount = (int) IfInfo.getIfInfoInstance().getManagedDPIEngineCountFromDB();
        request.setAttribute("dpiEngineCount", "" + dpiEngineCount);

        // ncm managed device count
        int ncmDeviceCount = OpManagerDBUtil.getInstance().getNCM_ManagedDeviceCount();
        request.setAttribute("ncmDeviceCount", "" + ncmDeviceCount);


        // fw managed device count
        int fwaDeviceCount = FirewallLicenseManager.getInstance().getManagedDeviceCount();
        request.setAttribute("fwaDeviceCount", "" + fwaDeviceCount);

        // managed ip count
        String ipamIPCount = OpUtilsLicenseManager.getManagedIPsCount();
        // The IP count is already a String and is written unchanged.
        request.setAttribute("ipamIPCount", "" + ipamIPCount);

        // managed port count
        long spmPortCount = SPMUtil.addedPortCount();
        request.setAttribute("spmPortCount", "" + spmPortCount);

        // managed storage device count
        int storageDiskCount = LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(15);
        request.setAttribute("storageDiskCount", "" + storageDiskCount);



        root.appendChild(request);

        return DataObjectUtil.getDataObject(root);
    }

    /**
     * -1 delegates to the full report, and each listed module adds its single count. Any other
     * module returns null, which sendLicenseDataToNOC turns into false.
     */
    private DataObject createLicenseDetailsDO(int requestType, long requestId, int module) {

        if (module == -1) {
            return createLicenseDetailsDO(requestType, requestId);
        }
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("LicenseData");
        doc.appendChild(root);

        Element request = doc.createElement("Request");
        request.setAttribute("requestType", String.valueOf(requestType));
        request.setAttribute("requestId", String.valueOf(requestId));

        switch (module) {
            case 10:
                //nflow interfaces count
                int nfaIntfCount = (int) IfInfo.getIfInfoInstance().getManagedIfAndAPCountFromDB();
                request.setAttribute("nfaIntfCount", "" + nfaIntfCount);
                root.appendChild(request);
                break;

            case 11:
                // ncm managed device count
                int ncmDeviceCount = OpManagerDBUtil.getInstance().getNCM_ManagedDeviceCount();
                request.setAttribute("ncmDeviceCount", "" + ncmDeviceCount);
                root.appendChild(request);
                break;

            case 12:
                // fw managed device count
                FirewallLicenseManager.getInstance().resetDeviceLicense();
                int fwaDeviceCount = FirewallLicenseManager.getInstance().getManagedDeviceCount();
                request.setAttribute("fwaDeviceCount", "" + fwaDeviceCount);
                root.appendChild(request);
                break;

            case 13:
                // managed ip count
                String ipamIPCount = OpUtilsLicenseManager.getManagedIPsCount();
                request.setAttribute("ipamIPCount", "" + ipamIPCount);
                root.appendChild(request);
                break;

            case 14:
                // managed port count
                String spmPortCount = OpUtilsLicenseManager.getManagedPortsCount();
                request.setAttribute("spmPortCount", "" + spmPortCount);
                root.appendChild(request);
                break;

            case 20:
                //nflow dpi engine count
                int dpiEngineCount = (int) IfInfo.getIfInfoInstance().getManagedDPIEngineCountFromDB();
                request.setAttribute("dpiEngineCount", "" + dpiEngineCount);
                root.appendChild(request);
                break;

            default:
                return null;
        }
        return DataObjectUtil.getDataObject(root);
    }

    /**
     * The Request element carries only requestType and requestId, with no usage counts.
     */
    private DataObject createElementBasedLicenseDetailsDO(int requestType, long requestId, int module) {

        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("LicenseData");
        doc.appendChild(root);

        Element request = doc.createElement("Request");
        request.setAttribute("requestType", String.valueOf(requestType));
        request.setAttribute("requestId", String.valueOf(requestId));

        root.appendChild(request);

        return DataObjectUtil.getDataObject(root);
    }

    /**
     * Returns false when the central status is down, when an OPM Plus probe is given any request
     * type other than 9, or when no document could be built. Otherwise it returns the result of
     * sendData with module 21 and service 0.
     */
    public boolean sendLicenseDataToNOC(int requestType, long requestId, int module) {

        DataObject dataObj = null;

        if (!SPPRegionalSession.centralStatus) {
            return false;
        }

        if (NmsUtil.isOPMPlusProbe) {
            if (requestType != 9) {
                return false;
            }
            OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.sendLicenseDataToNOC() :: module :: " + module, 4);
            dataObj = createElementBasedLicenseDetailsDO(requestType, requestId, module);
        } else {
            dataObj = createLicenseDetailsDO(requestType, requestId, module);
        }

        if (dataObj == null) {
            return false;
        }

        return ITOMEEDataTransfer.getInstance().sendData(dataObj, 21, 0);
    }

    public int getAllowedModuleCountFromNOC(int requestType, int module) {

        try {

            // Returns 0 both for a probe that is not OPM Plus and, through the catch below, for
            // any failure such as a timeout, so 0 does not always mean an allowed count of zero.
            if (!NmsUtil.isOPMPlusProbe) { // need to find allowed count only from NOC if prob is OPM PLUS
                return 0;
            }
            OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.getAllowedModuleCountFromNOC() :: "
                    + " module :: " + module, 4);
            Map<String, String> requestProps = new HashMap<String, String>();
            // The module number travels as the licenseModuleName attribute of the Request element.
            requestProps.put("licenseModuleName", "" + module);

            Map<String, Integer> responseProps = this.getLicenseCountDetails(requestType, requestProps);

            int allowedCount = responseProps.get("availableDeviceOrMonitorCnt");

            OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.getAllowedModuleCountFromNOC() :: "
                    + " module :: " + module
                    + " allowedCount :: " + allowedCount, 4);
            return allowedCount;

        } catch (Exception ex) {

            OpManagerLogger.LICENSE_ERR.fail("RegionalLicenseListener.getAllowedModuleCountFromNOC() "
                    + ":: Error occurred while fetching module count from NOC  ", ex);
        }
        return 0;
    }

    
    /**
     * Asks for all licence data through a getAllLicenseData property, which becomes the same
     * Request attribute that the four-argument createLicenseCountDO sets. Returns null for a probe
     * that is not OPM Plus or on any failure.
     */
    public Map<String, Integer> getAllowedOrUsedModuleCountFromNOC(int requestType) {

        try {

            if (!NmsUtil.isOPMPlusProbe) { // need to find allowed count only from NOC if prob is OPM PLUS
                return null;
            }
            OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.getAllowedOrUsedModuleCountFromNOC() :: "
                    + " requestType :: " + requestType, 4);
            Map<String, String> requestProps = new HashMap<String, String>();
            requestProps.put("getAllLicenseData", "true");

            Map<String, Integer> responseProps = this.getLicenseCountDetails(requestType, requestProps);

            OpManagerLogger.LICENSE_OUT.log("RegionalLicenseListener.getAllowedModuleCountFromNOC() :: "
                    + " requestType :: " + requestType
                    + " responseProps :: " + responseProps, 4);
            return responseProps;

        } catch (Exception ex) {

            OpManagerLogger.LICENSE_ERR.fail("RegionalLicenseListener.getAllowedOrUsedModuleCountFromNOC() "
                    + ":: Error occurred while fetching module count from NOC  ", ex);
        }
        return null;
    }

    
    /**
     * Removes both registrations and clears the shared instance; the static requestQueue and
     * responseQueue keep any entries they still hold.
     */
    public void shutDown() {
        NOCServerCommAPI.getInstance().deRegister(21);
        NOCServerCommAPI.getInstance().deRegister(13);
        handle = null;
    }
}
