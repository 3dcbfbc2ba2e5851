/*
 * Runs the central server's side of its link with regional probe servers. A single shared handler
 * keeps one SPPNOCSession per region in commTable, and creates a region's session on first use
 * only after the region is found in the RegionalServerInfo table. A probe's ID request goes
 * through processIdRequest, which checks the region ID, license type, build and database type in
 * turn. It then registers the probe and returns an XML Root/Element reply whose attributes carry
 * the probe's settings, or a mismatch reply that ends the handshake early. Outbound sends,
 * publishing and stored data go through the region's session, while dispatchInbound hands each
 * received object to processObject. The update manager and the patch version read at construction
 * are shared by the patch version and upgrade calls.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOUtil;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;
import com.manageengine.itom.upgrade.handlers.UpgradeManagerUtil;
import com.manageengine.opmanager.fault.util.FaultSettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.EEWhitelistHNVUtil;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SPPNOCHandler extends ListenerRegistration implements DataTransferID {

    /**
     * Maps each region ID to its SPPNOCSession. Entries are added only by getSession and dropped
     * one region at a time by removeSession; getCommTable and triggerSelectiveProbeUpgrade hand
     * out this same live table.
     */
    private Hashtable commTable = new Hashtable();
    /**
     * The single instance built by getInstance; shutDown sets it back to null, so the next
     * getInstance builds a fresh handler with an empty session table.
     */
    private static SPPNOCHandler handle = null;
    private SPPCommInitIfc serverInitImpl = null;

    /**
     * Read once from the update manager in the constructor, so a patch applied later shows up only
     * in a handler built after shutDown.
     */
    private String nocPatchVersion = null;
    /**
     * Probe name to that probe's detail map, written by setProbeDetails and read by
     * getProbeDetails.
     */
    private HashMap probeDetailsHash = new HashMap();

    /**
     * Update manager used to read the patch version and passed on to processPatchVersionRequest.
     */
    UpdateManagerAPIImpl update = null;

    /**
     * The update manager is initialised with the conf path and the install root before the current
     * patch version is read through it, so the version reflects that install root.
     */
    private SPPNOCHandler() {
        update = new UpdateManagerAPIImpl();
        Properties p = new Properties();
        p.put("ConfPath", "conf");
        p.put("RootDir", PureUtils.rootDir);
        update.init(p);
        nocPatchVersion = update.getCurrentPatchVersion();
    }

    /**
     * Synchronized so two concurrent first calls cannot build two handlers, each with its own
     * session table.
     */
    public static synchronized SPPNOCHandler getInstance() {
        if (handle == null) {
            handle = new SPPNOCHandler();
        }
        return handle;
    }

    /**
     * Returns the cached session for a known region. For a new region it queries the database
     * first: a region found there gets a session, which is cached and sent a patch version message
     * with notification type 14 at once. A region not found gets null and nothing is cached, so
     * every later call for it runs the query again. Example: the first call for a stored region R1
     * runs the query, caches the session and sends the message; the second call returns the same
     * session with no query. A null region returns null.
     */
    public synchronized SPPNOCSession getSession(String regionID) {
        if (regionID == null) return null;
        SPPNOCSession perfComm = (SPPNOCSession) commTable.get(regionID);
        if (perfComm == null) {
            if(!isRegionInDB(regionID))
                return null;
            perfComm = new SPPNOCSession(regionID);
            commTable.put(regionID, perfComm);
            DataObject dataObj = sendPatchVersionResponse("Send PatchVersion Request", "");
            perfComm.sendDataToPeer(dataObj, 14, true);
        }
        return perfComm;
    }
 
    /**
     * True only for names that already hold a session in commTable; it never queries the database,
     * so a stored region without a session yet counts as not valid.
     */
    protected boolean isValidProbe(String probeName)   {
		return commTable.containsKey(probeName);
	}

    public void reInitialize() {
    }

    public String getNocPatchVersion() {
        return nocPatchVersion;
    }

    public boolean sendDataToPeer(String regionID, DataObject dataObj,
            int notificationType) {
        // Delegates with sendImmediately set to false, leaving the timing to the session.
        return sendDataToPeer(regionID, dataObj, notificationType, false);
    }

    public boolean sendDataToPeer(String regionID, DataObject dataObj,
            int notificationType, boolean sendImmediately) {
        // Not sent unless a session of the region took it (an unknown region has none).
        boolean check = false;
        try {
            // getSession may create the session here, so the first send to a stored region is
            // preceded by the patch version message; any exception from lookup or send is reported
            // as false.
            SPPNOCSession session = getSession(regionID);
            if (session != null)
                check = session.sendDataToPeer(dataObj, notificationType, sendImmediately);
        } catch (Exception e) {
            check = false;
        }
        return check;
    }        
    
    /**
     * Processes the Id Request.
     */
    public DataObject processRegionIdRequest(Element root) {
        // Whatever Element processIdRequest returns, a normal reply or one of the mismatch
        // replies, is wrapped unchanged into the DataObject.
        Element elem = processIdRequest(root);
        return DataObjectUtil.getDataObject(elem);
    }    

    /**
     * Runs the handshake only when the region this connection authenticated as equals the regionID
     * attribute in the payload. A null authenticated region or a different payload value is logged
     * and answered with the Invalid Probe Name reply, so no registration work runs for a region
     * other than the authenticated one.
     */
    public DataObject processRegionIdRequest(Element root, String authRegionID) {
        String payloadRegionID = root.getAttribute("regionID");
        if (authRegionID != null && authRegionID.equals(payloadRegionID)) {
            return processRegionIdRequest(root);
        }

        OpManagerLogger.DISTERR.fail("Rejected ID request from region :: "
                + authRegionID
                + " carrying a different regionID in its payload :: "
                + payloadRegionID, null);
        return DataObjectUtil.getDataObject(sendInvalidRegionIDResponse());
    }

    /**
     * The DOM getAttribute call returns an empty string for an absent attribute, so the string
     * attributes read here are never null; the trim() and equals calls below rely on that. Checks
     * run in a fixed order, and the first failing one returns its own reply without registering
     * the probe.
     */
    public Element processIdRequest(Element root) {
        Element retElem = null;
        String regionID = root.getAttribute("regionID");
        String warmStart = root.getAttribute("warmStart");
        String isInstallation = root.getAttribute("isInstallation");
        String RegisteredInCentralNotInProbe = root.getAttribute("RegisteredInCentralNotInProbe");
        String serverMode = "";
        // An invalid region ID ends the handshake before any license, session or database work.
        if (!ProbeAuthenticationHandler.isValidRegionID(regionID)) {
            OpManagerLogger.DISTERR.fail("Rejected ID request carrying an invalid regionID in its payload", null);
            return sendInvalidRegionIDResponse();
        }

        //ITOM - Check the given LicenseType and the available LicenseType type
        try {
            // A mismatch needs a non-blank license type from the probe that differs from the
            // central one; a blank or absent value passes. A lookup error is logged and the
            // handshake goes on as if the types matched.
            String licenseType = LicenseUtil.getInstance().getLicenseTypeString();
            String licenseTypeFromDMS = root.getAttribute("licenseType");
            if(licenseType != null && licenseTypeFromDMS != null && !"".equals(licenseTypeFromDMS.trim()) && (!licenseTypeFromDMS.equals(licenseType))){
                return sendLicenseMismatchResponse(licenseType, licenseTypeFromDMS);
            }
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("Error while checking the License type ", ex);
        }

        // On a cold start, meaning warmStart is exactly "false", a license copy under temp_license
        // is made only if none exists there; a failed copy is only logged. The region is passed to
        // updateLicenseToBeSendToProbe with the file name in either case.
        if ("false".equals(warmStart)) {
            File checkLicenseFile = new File(PureUtils.rootDir + "temp_license" + File.separator + "AdventNetLicense.xml");
            if (checkLicenseFile.exists()) {
                OpManagerLogger.LICENSE_OUT.log("Actual license exists under temp_license", 2);
            } else {
                boolean fileCopyResult = LicenseQueryUtil.getInstance().copyLicenseFileToTempDir();
                if (fileCopyResult) {
                    OpManagerLogger.LICENSE_OUT.log("Actual license not exists under temp_license, Copied license under lib directory", 2);
                } else {
                    OpManagerLogger.LICENSE_OUT.log("Actual license not exists under temp_license, License not copied", 2);
                }
            }

            String licenseFileName = "AdventNetLicense.xml";

            LicenseQueryUtil.getInstance().updateLicenseToBeSendToProbe(regionID, licenseFileName);
        }

        // Starts as an empty Properties object so that, if addRegionalServer throws, the finally
        // block and the error reply still have an object to read.
        Properties retProps = new Properties();
        try
        {
            // The probe's settings sit on the request's first child element; attributes copied
            // onto it here end up in the props given to addRegionalServer.
            Element elem = (Element) XmlParseUtil.getFirstChild(root);            
            String centralDB = ITOMDBParamUtil.getInstance().getDBType();
            
            boolean installFlag = false;
            // installFlag is set only for a trimmed value of exactly "true"; it later skips the
            // registration status check and all upgrade follow-up steps.
            if ((!isInstallation.trim().equals("")) && (isInstallation.trim().equals("true"))) {
                installFlag = true;
                elem.setAttribute("isInstallation", isInstallation);
            }
            if ((!RegisteredInCentralNotInProbe.trim().equals("")) && (RegisteredInCentralNotInProbe.trim().equals("true"))) {
                elem.setAttribute("RegisteredInCentralNotInProbe", RegisteredInCentralNotInProbe);
            }
            elem.setAttribute("regionID", regionID);
            elem.setAttribute("warmStart", warmStart);
            // A missing or non-numeric notificationType throws here. The outer catch then answers
            // with an error reply that carries the exception message and no probe settings.
            int notificationType = Integer.parseInt(elem.getAttribute("notificationType"));
            String errorMessage = null;
            // Fetched before the build check so that a known region has a session on which the
            // mismatch flag can be set. This call may itself create the session and send the patch
            // version message.
            SPPNOCSession regionSession = getSession(regionID);
            // Only notificationType 0 runs the checks and the registration; any other value goes
            // straight to the reply, built from retProps as it stands.
            if ((elem != null) && (notificationType == 0))  {
                String build = elem.getAttribute("build");
                String centralBuild = NmsWrapperUtil.getBuildNumber();
                // A build differing from the central one sets the session's mismatch flag, which
                // stops data transfer to the probe, and returns the Build Mismatch reply. A later
                // request with a matching build clears the flag again.
                if (!build.equals(centralBuild)) {
                    if (regionSession != null) {
                        OpManagerLogger.DISTOUT.log("Build Number mismatch is found, So data transfer from central to probe will be " +
                                "stopped until the upgrade successfully done for the probe : " + regionID, 1);
                        regionSession.setBuildNumberMismatch(true);
                    }
                    return sendBuildMismatchResponse();
                } else if (regionSession != null && regionSession.getBuildNumberMismatch()) {
                    OpManagerLogger.DISTOUT.log("Central and probe build number are same, So data transfer will resume now for the probe : " + regionID, 1);
                    regionSession.setBuildNumberMismatch(false);
                }
                String probeDB = elem.getAttribute("ProbeDBType");                
                
                // A database mismatch is only PostgreSQL or Kingbase on the central side with
                // MSSQL on the probe. For example, central pgsql with probe mssql returns Database
                // Mismatch naming both types, while a blank probe type or any other pairing
                // passes.
                if (probeDB != null && !probeDB.equalsIgnoreCase("") && (
                		(ITOMDBParamUtil.getInstance().isPgSQL(centralDB) && ITOMDBParamUtil.getInstance().isMSSQL(probeDB))
                		|| (ITOMDBParamUtil.getInstance().isKingbase(centralDB) && ITOMDBParamUtil.getInstance().isMSSQL(probeDB))))
                	return sendDBMismatchResponse(centralDB, probeDB);
                
                String isDBCheck = root.getAttribute("isDBCheck");
                // On an MSP central with isDBCheck set to "true", the failover details are first
                // updated from the request. A regional server marked unmanaged then gets the Build
                // and DB check Pass reply instead of being registered.
                if(NmsUtil.isMSPCentral && isDBCheck !=null && !isDBCheck.trim().equals("") && isDBCheck.trim().equals("true")){
                    MSPUtil.getInstance().updateFailOverDetails(elem);
                    // An unmanaged regional server gets the DB check response
                    com.adventnet.nms.topodb.TopoAPI api = (com.adventnet.nms.topodb.TopoAPI) NmsUtil.getAPI("TopoAPI");
                    RegionalServerInfo regionalObj = null;
                    try{
                    	regionalObj = (RegionalServerInfo)api.checkOut(regionID);
                        if(regionalObj != null && regionalObj.getManaged() == false){
                            return sendDBCheckResponse();
                        }
                    }catch(Exception e){
                        throw e;
                    }finally{
                        // The checked-out object is unlocked on every path, the early return
                        // included, and only when checkOut returned one; an unlock error is
                        // printed and otherwise ignored.
                        try {
                            if(regionalObj != null){
                                api.unlock(regionalObj);
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // For a non-installation request whose stored registration status is "true", the
                // stored isInstallation is reset to false while the local value becomes "true".
                // The reply below therefore carries the installation attributes and may carry a
                // newly generated auth key.
                if (!installFlag) {
                    String status = RegionalServerHandler.getInstance().getRegistrationStatus(regionID); 
                    if ((status != null) && (status.trim().equals("true"))) {
                        updateRegistrationStatus(regionID);
                        isInstallation = "true";
                    }
                }                
                // Every attribute of the child element becomes a registration property, except
                // notificationType, which is removed before addRegionalServer sees the props.
                Properties props = XmlParseUtil.loadAttributes(elem);
                serverMode = props.getProperty("serverMode") ;
                props.remove("notificationType");
                boolean isFreshInstallation = false; 
                
                try{
                    // A failure here leaves retProps as the empty object and keeps the exception
                    // message, which the reply then carries as its message.
                    retProps = RegionalServerHandler.getInstance().addRegionalServer(props);
                }catch(Exception exp){
                    errorMessage = exp.getMessage();
                    OpManagerLogger.DISTERR.fail("Error while adding the DMS "+regionID , exp);
                }finally{
                    // isFreshInstallation is taken out so it is not copied into the reply; only
                    // the exact value "true" marks a fresh install.
                    if(retProps.getProperty("isFreshInstallation") != null){
                        isFreshInstallation = (retProps.getProperty("isFreshInstallation").equals("true"));
                        retProps.remove("isFreshInstallation");
                    }
                }

                // Probe details are stored only for an existing, not freshly installed, server
                // that got an ID. A patch version that differs from the central one is only logged
                // here.
                if(!isFreshInstallation && retProps != null && retProps.getProperty("moID") != null ) {
                	DistributedNocUtil.storeProbeDetailsinDB(retProps.getProperty("moID"));
                    Long.parseLong(retProps.getProperty("moID"));
                    String patchVersion = elem.getAttribute("patchVersion");
                    if ( patchVersion == null) {
                        patchVersion = "";
                    }
                    if (nocPatchVersion != null && !nocPatchVersion.equals(patchVersion)) {
                        OpManagerLogger.DISTOUT.log("storeUpgradeDetails not called as patchVersion " +
                                patchVersion + " is not equal to " + nocPatchVersion, 1);
                    }
                }
            }
            // Adds the start mode, the region name, the central DB type and the central base
            // build, which is empty when the build details lack it, for sendResponseForRequestID
            // to copy into the reply.
            if (retProps != null) {
                retProps.put("warmStart", warmStart);
                retProps.put("name", regionID);
                retProps.put("centralDBName", centralDB);
                String baseBuild = OpmCommonUtil.getInstance().getBuildDetailsFromDB().getProperty("BASE_BUILD_VERSION");
                retProps.put("centralBaseBuildNo", baseBuild != null ? baseBuild : "");
            }

            // The reply is built before the follow-up steps, so a failure in those steps keeps
            // this reply rather than replacing it with an error reply.
            retElem = sendResponseForRequestID(retProps, errorMessage, isInstallation);

            // Whitelist the probe's host name
            EEWhitelistHNVUtil.getInstance().checkAndWhiteListHostNameForProbe(regionID);
            // Follow-up work runs only for non-installation requests: external keys are sent only
            // for the product ID and context checked below, and upgrade handling only when a
            // server ID came back.
            if(!installFlag ){
                if ((FrameworkUtil.getProductId() == 4) && (FrameworkUtil.getProductContext() == 1)) {
                    UserUtil.getInstance().sendExternalKeysDO();
                }

                if( retProps.getProperty("moID")!= null) {
                    Properties finalRetProps = retProps;
                    long serverID = Long.parseLong(finalRetProps.getProperty("moID"));
                    String patchVersion = elem.getAttribute("patchVersion");
                    boolean isSecondaryUpgradeStartup = false;
                    try {
                        isSecondaryUpgradeStartup = Boolean.parseBoolean(elem.getAttribute("isSecondaryUpgradeStartup"));
                    }catch (Exception e){
                        OpManagerLogger.DISTOUT.log("Exception while checking the isSecondaryUpgradeStartup :: "+e.getMessage(),1);
                    }
                    OpManagerLogger.DISTOUT.log("Going check and update the upgrade manager status as the communication has been established :: patchVersion :: " +
                            patchVersion + " :: nocPatchVersion :: "+nocPatchVersion+" isSecondaryUpgradeStartup :: " + isSecondaryUpgradeStartup + " :: Probe Id :: "+serverID + " :: ServerMode :: " + serverMode, 1);
                    // checkAndSendHealthCheckRequestToProbes
                    if(!isSecondaryUpgradeStartup) {
                        UpgradeManagerUtil.getInstance().checkAndClearUpgradeStatus(serverID, serverMode, elem.getAttribute("build"), false, elem.getAttribute("umRemarks"));
                        if (!UpgradeManagerUtil.getInstance().checkAndSendHealthCheckRequestToProbes(serverID, serverMode)) {
                            // Otherwise proceed to the automatic PPM file download
                            Runnable runnable = () -> {
                                UpgradeManagerUtil.getInstance().sendPPMDownloadRequestToProbe(serverID);
                            };
                            Thread ppmDownloadRequestThread = new Thread(runnable);
                            ppmDownloadRequestThread.start();
                        }
                    }
                }
            }           
            // Any non-empty reInitiateUserSyncFromCentral value triggers a full user resync
            // DataObject, sent to this region with notification type 420.
            String reInitiateSyncData = elem.getAttribute("reInitiateUserSyncFromCentral");
            if(reInitiateSyncData != null && !reInitiateSyncData.isEmpty()){
                com.me.opmanager.extranet.remote.communication.fw.DataObject centralUserDO = com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOUtil.getInstance().getResyncDOforProbes(regionID);
                ITOMEEDataTransfer.getInstance().sendData("ADD", centralUserDO, 420,
                        regionID, 1);
            }
            // The central fault settings are copied into new Properties and sent with notification
            // type 583 and a null region argument on every handshake that reaches this point.
            Properties faultProps = new Properties();
            faultProps.putAll(FaultSettingsHandler.getInstance().getFaultSettings());
            ITOMEEDataTransfer.getInstance().sendData("update", DataObjectUtil.getDataObject(faultProps, true), 583, null, 1);            
            Long.parseLong(retProps.getProperty("moID"));
        } catch (Exception e) {
            // The reply is replaced only if none was built yet, so an exception thrown after the
            // reply exists still returns that reply; the stack trace is printed in both cases.
            if (retElem == null) {
                retElem = sendResponseForRequestID(retProps, e.getMessage(), isInstallation);
            }
            e.printStackTrace();
        }
        return retElem; 
    }

    /**
     * Builds the response sent when the probe's license type differs from the central one.
     */
    private Element sendLicenseMismatchResponse(String licenseType, String licenseTypeFromDMS) {
        // The required edition is the central license type and the available edition is the
        // probe's. An exception while building the reply is logged and gives null.
        try {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("Root");
            doc.appendChild(root);

            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(0));
            request.setAttribute("message", "LicenseType Mismatch");
            request.setAttribute("RequiredEdition", licenseType);
            request.setAttribute("AvailableEdition", licenseTypeFromDMS);
            root.appendChild(request);
            return root;
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("SPPNOCHandler.sendLicenseMismatchResponse() : Exception occurred ", ex);
        }
        return null;
    }

    /**
     * Send the details to probe like Central Base Build Number and edition flags.
     * @return response shown to probe
     */
    private Element sendDBCheckResponse(){
        try{
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("Root");
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(0));
            request.setAttribute("message", "Build and DB check Pass");
            // Carries the same base build and edition flags that an installation reply from
            // sendResponseForRequestID carries.
            request.setAttribute("CENTRAL_BASE_BUILD_NUMBER", String.valueOf(NCMEEUtil.getInstance().getBaseBuildNumber()));
            request.setAttribute("isNCMEE", String.valueOf(NCMEEUtil.getInstance().isEnterpriseEdition()));
            request.setAttribute("isOPMMSP", String.valueOf(NmsUtil.isMSPEdition));
            request.setAttribute("isOPMPLUSEE", String.valueOf(NmsUtil.isOPMPlusEE));
            root.appendChild(request);
            return root;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reply holding only notification type 0 and the Invalid Probe Name message; it returns null
     * if the document cannot be built.
     */
    private Element sendInvalidRegionIDResponse() {
        try {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("Root");
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(0));
            request.setAttribute("message", "Invalid Probe Name");
            root.appendChild(request);
            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reply that carries the central build number next to the Build Mismatch message; it returns
     * null on an exception.
     */
    private Element sendBuildMismatchResponse() {
        try {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("Root");
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType",
                    String.valueOf(0));
            request.setAttribute("message", "Build Mismatch");
            request.setAttribute("centralBuild",
                    NmsWrapperUtil.getBuildNumber());
            root.appendChild(request);
            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reply naming both database types next to the Database Mismatch message; it returns null on
     * an exception.
     */
    private Element sendDBMismatchResponse(String centralDBType, String probeDBType) {
        try {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("Root");
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(0));
            request.setAttribute("message", "Database Mismatch");
            request.setAttribute("centralDBType", centralDBType);
            request.setAttribute("probeDBType", probeDBType);
            root.appendChild(request);
            return root;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Every reply built here has notificationType 0, and the message attribute appears only when a
     * message is given, so a successful registration has no message attribute.
     */
    private Element sendResponseForRequestID(Properties retProps, String message, String isInstallation) {

        Element root = null;
        Properties p = new Properties();

        try {
            Document doc = XmlParseUtil.createNewDocument();
            root = doc.createElement("Root");
            doc.appendChild(root);

            Element request = doc.createElement("Element");
            request.setAttribute("notificationType", String.valueOf(0));
            if (message != null) {
                request.setAttribute("message", message);
            }

            // Any non-blank isInstallation value, "true" or not, adds the central base build
            // number and the edition flags.
            if (!isInstallation.trim().equals("")) {
                request.setAttribute("isInstallation", isInstallation);
                request.setAttribute("CENTRAL_BASE_BUILD_NUMBER", String.valueOf(NCMEEUtil.getInstance().getBaseBuildNumber()));
                request.setAttribute("isNCMEE", String.valueOf(NCMEEUtil.getInstance().isEnterpriseEdition()));
                request.setAttribute("isOPMMSP", String.valueOf(NmsUtil.isMSPEdition));
                request.setAttribute("isOPMPLUSEE", String.valueOf(NmsUtil.isOPMPlusEE));
            }
            // An auth key is generated only for a region that ProbeAuthenticationHandler does not
            // know yet, and only when isInstallation is exactly "true". The central subscription
            // state at cold start is sent along with the key.
            if(!ProbeAuthenticationHandler.getInstance().isRegionExists(retProps.getProperty("name")) && "true".equals(isInstallation)) {
                String key = ProbeAuthenticationHandler.getInstance().generateProbeAuthKey(retProps.getProperty("name"), false);
                request.setAttribute("authKey", key);
                request.setAttribute("IS_CENTRAL_LICENSE_REGISTERED_AT_COLD_START", Boolean.toString(LicenseUtil.isSubscriptionUser()));
            }
           
            // Enterprise settings and the user auth key are added to every reply. Values copied
            // from retProps are set afterwards, so an attribute of the same name from retProps
            // overwrites the settings value.
            setEnterpriseSettingsProps(request);
            setEEUserAuthKey(request);

            String s = null;
            // Each known property is copied only when present, so an absent key leaves no
            // attribute; name goes out as regionID on both the Root and the Element. With null
            // props, only empty region IDs are set.
            if (retProps != null) {
                if ((s = retProps.getProperty("timeZone")) != null) {
                    request.setAttribute("timeZone", s);
                }
                if ((s = retProps.getProperty("ipAddress")) != null) {
                    request.setAttribute("ipAddress", s);
                }
                if ((s = retProps.getProperty("dnsName")) != null) {
                    request.setAttribute("dnsName", s);
                }
                if ((s = retProps.getProperty("osName")) != null) {
                    request.setAttribute("osName", s);
                }
                if ((s = retProps.getProperty("timeDiff")) != null) {
                    request.setAttribute("timeDiff", s);
                }
                if ((s = retProps.getProperty("moID")) != null) {
                    request.setAttribute("moID", s);
                }
                if ((s = retProps.getProperty("warmStart")) != null) {
                    request.setAttribute("warmStart", s);
                }
                if ((s = retProps.getProperty("readInterval")) != null) {
                    request.setAttribute("readInterval", s);
                }
                if ((s = retProps.getProperty("writeInterval")) != null) {
                    request.setAttribute("writeInterval", s);
                }
                if ((s = retProps.getProperty("name")) != null) {
                    request.setAttribute("regionID", s);
                    root.setAttribute("regionID", s);
                }
                if ((s = retProps.getProperty("startID")) != null) {
                    request.setAttribute("startID", s);
                }
                if ((s = retProps.getProperty("CustomerName")) != null) {
                    request.setAttribute("CustomerName", s);
                }
                if ((s = retProps.getProperty("Organisation")) != null) {
                    request.setAttribute("Organisation", s);
                }
                if ((s = retProps.getProperty("ContactPerson")) != null) {
                    request.setAttribute("ContactPerson", s);
                }
                if ((s = retProps.getProperty("ContactEmail")) != null) {
                    request.setAttribute("ContactEmail", s);
                }
                if ((s = retProps.getProperty("CustomerID")) != null) {
                    request.setAttribute("CustomerID", s);
                }
                if ((s = retProps.getProperty("natName")) != null) {
                    request.setAttribute("natName", s);
                }
                if ((s = retProps.getProperty("natPort")) != null) {
                    request.setAttribute("natPort", s);
                }
                if ((s = retProps.getProperty("natProtocol")) != null) {
                    request.setAttribute("natProtocol", s);
                }
                if ((s = retProps.getProperty("pollInterval")) != null) {
                    request.setAttribute("pollInterval", s);
                }
                if ((s = retProps.getProperty("centralDBName")) != null) {
                    request.setAttribute("centralDBName", s);
                }
                if ((s = retProps.getProperty("centralBaseBuildNo")) != null) {
                    request.setAttribute("centralBaseBuildNo", s);
                }
                if((s = retProps.getProperty("externalCommKey")) != null){
                    request.setAttribute("externalCommKey",s);
                }
                // The Primary Server and Secondary Server entries are nested Properties whose Host
                // and Port become flat attributes on the Element.
                if ((p = (Properties) retProps.get("Primary Server")) != null) {
                    request.setAttribute("PrimaryHost", p.getProperty("Host"));
                    request.setAttribute("PrimaryPort", p.getProperty("Port"));
                }

                if ((p = (Properties) retProps.get("Secondary Server")) != null) {
                    request.setAttribute("SecondaryHost", p.getProperty("Host"));
                    request.setAttribute("SecondaryPort", p.getProperty("Port"));
                }
                
                // serverRole reports whether this central server is currently the primary one, as
                // StartupHandlerUtil sees it.
                if(StartupHandlerUtil.getInstance().isPrimaryServer()){
                    request.setAttribute("serverRole","Primary");
                }else {
                    request.setAttribute("serverRole","Secondary");
                }
                request.setAttribute("displayName", retProps.getProperty("displayName"));

                // CSTimeZone is the ID of this JVM's default time zone, sent next to the probe's
                // own timeZone value.
                s = java.util.TimeZone.getDefault().getID();
                request.setAttribute("CSTimeZone", s);
            }else{
                request.setAttribute("regionID", "");
                root.setAttribute("regionID", "");
            }
             
            root.appendChild(request);
        } catch (Exception e) {
            // On an exception the root is returned as far as it was built, which may be without
            // its Element child; it is null only if document creation failed.
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Adds the Distributed Enterprise Settings properties to the request as attributes.
     * @param request
     */
    private void setEnterpriseSettingsProps(Element request) {
        // Each settings entry becomes an attribute named by its key, with the value's toString as
        // its value.
        HashMap map = EESettingsHandler.getInstance().getSettingsProps();
        Set<String> keys = map.keySet();
        for (String propertyName : keys) {
            String val = map.get(propertyName).toString();
            request.setAttribute(propertyName, val);
        }
    }

    /**
     * Adds the ITOMEE user auth key to the request.
     * @param request
     */
    private void setEEUserAuthKey(Element request) {
        // The key is fetched on every reply, so a changed key reaches each probe at its next
        // handshake.
        request.setAttribute("ITOMEEUEKey",ITOMSecurityUtil.getInstance().getExternalAuthKey("ITOMEE", "UEKey", true));
    }

    /**
     * Reply telling a DMS that it is unknown to the central server. The Element has no
     * notificationType attribute; type 0 is set on the DataObject instead. There is no try block,
     * so document errors propagate to the caller.
     */
    public DataObject sendShutdownResponse() {
        String message = "This DMS may not be a registered one with the Central Server or would have"
                + " been deleted from the Central Server.\n"
                + "Please reinitialize and start the DMS.";
        byte[] b = new byte[4096];
        Element root = null;

        Document doc = XmlParseUtil.createNewDocument();
        root = doc.createElement("Root");
        doc.appendChild(root);

        Element request = doc.createElement("Element");
        request.setAttribute("message", message);
        root.appendChild(request);
        DataObject dataObject = DataObjectUtil.getDataObject(root);
        dataObject.setNotificationType(0);

        return dataObject;
    }

    public DataObject processPatchVersionRequest(Element elem) { // No i18n
        // Hands the cached patch version and the shared update manager to UpgradeManagerUtil,
        // which builds the reply.
        return UpgradeManagerUtil.getInstance().processPatchVersionRequest(elem, nocPatchVersion, update);
    }

    /**
     * getSession calls this with "Send PatchVersion Request" and an empty message. The DataObject
     * type 14 matches the type that getSession sends it with, and the upgrade details are added
     * using the cached patch version.
     */
    public DataObject sendPatchVersionResponse(String response, String message) {
        Element root = null;

        Document doc = XmlParseUtil.createNewDocument();
        root = doc.createElement("Root");
        doc.appendChild(root);

        Element request = doc.createElement("Element");
        request.setAttribute("response", response);
        request.setAttribute("message", message);
        String buildNumber = NmsWrapperUtil.getBuildNumber();
        request.setAttribute("buildNumber", buildNumber );
        request.setAttribute("centralDBName", ITOMDBParamUtil.getInstance().getDBType());

        UpgradeManagerUtil.getInstance().addUpgradeDetailsToPatchVersionResponse(request, response, message, buildNumber, nocPatchVersion);
        root.appendChild(request);
        DataObject dataObject = DataObjectUtil.getDataObject(root);
        dataObject.setNotificationType(14);
        return dataObject;
    }

    public void triggerSelectiveProbeUpgrade() {
        // Passes the live session table, not a copy.
        UpgradeManagerUtil.getInstance().triggerSelectiveProbeUpgrade(commTable);
    }

    public void publish(DataObject dataObject, String regionID) {
        // Publishes through the inherited publish first, then through the region's session. With
        // no session the data is only logged as lost and is not stored for later.
        SPPNOCSession session = getSession(regionID);
        if (session != null) {
            publish(dataObject);
            session.publish(dataObject);
        } else {
            OpManagerLogger.DISTERR.fail("Data lost for Region "+regionID+" since no session is available.", null);
        }
    }

    public enum DispatchResult {
        SUCCESS,
        DB_DOWN,
        FAILED 
    }
    
    public DispatchResult dispatchInbound(DataObject wrapper, String regionID) {
        // Expects the wrapper's payload to be a Vector of DataObjects; a null payload is FAILED
        // and an empty one is SUCCESS.
        Vector dataObjectVec = (Vector)wrapper.getObjectData();
        if (dataObjectVec == null) {
            return DispatchResult.FAILED; 
        }
        boolean anyFailed = false;
        // The count is fixed at the start and each pass removes the head, so objects are handled
        // in order and the vector empties as they go; processObject returns null on success.
        for (int i = dataObjectVec.size(); i > 0; i--) {
            DataObject dataObj = (DataObject) dataObjectVec.remove(0);
            Properties result = processObject(dataObj, regionID);
            if (result != null) {
                // A DB_DOWN result stops at once and leaves the unprocessed objects in the vector.
                // Example: with three objects and the second reporting DB_DOWN, the first is
                // processed, the second is removed, the third stays and DB_DOWN is returned. Any
                // other non-null result marks failure, but processing continues.
                if ("true".equals(result.getProperty("DB_DOWN"))) {
                    return DispatchResult.DB_DOWN;
                }
                anyFailed = true;
            }
        }
        return anyFailed ? DispatchResult.FAILED : DispatchResult.SUCCESS; 
    }
    
    /**
     * Returns the stored data.
     * Whenever the peer is disconnected, the data is stored and this can be retrieved using this.
     * 
     * @param regionID
     * @return 
     */
    public DataObject getStoredData(String regionID) {
        // getSession may create the session here; the result is null when the region has no
        // session and is not in the database.
        SPPNOCSession session = getSession(regionID);
        DataObject dataObject = null;
        if (session != null) {
            dataObject = session.getStoredData();
        }
        return dataObject;
    }

    public Hashtable getCommTable() {
        // The live table the handler itself uses, so changes made through it change the handler's
        // sessions.
        return commTable;
    }

    public void shutDown() {
        // Each session is shut down before the inherited shutdown. The table is not cleared, but
        // resetting handle means the next getInstance starts with a new, empty table.
        Enumeration en = commTable.elements();
        while(en.hasMoreElements()){
            ((SPPNOCSession)en.nextElement()).shutDown();
        }
        super.shutDown();
        handle = null;
    }

    /**
     * True when at least one RegionalServerInfo row has this NAME, which is bound as a query
     * parameter. Any exception is printed and reported as false, the same as not found, so
     * getSession then refuses the region.
     */
    private synchronized boolean isRegionInDB(String region) {
    	ResultSet rs = null;
        PreparedStatement preparedStatement = null;
        try {
            String query = "select NAME from RegionalServerInfo where NAME = ? ";
            ConnectionPool.getInstance().getConnection();
            preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
            preparedStatement.setString(1, region);
            rs = NmsUtil.relapi.executeQuery(preparedStatement);
            return rs.next();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The result set and statement are closed in separate try blocks, so a failure closing
            // one does not stop the other from closing; close errors are ignored.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    public long getTimeDiff(String regionID) {
        // Returns 0 when no session can be had, which callers cannot tell apart from a real zero
        // difference.
        SPPNOCSession session = getSession(regionID);
        if (session != null) {
            return session.getTimeDiff();
        }
        return 0;
    }

    public void removeSession(String regionID) {
        // Only drops the table entry; the session itself is not shut down, and the next getSession
        // for the region builds a new one after the database check.
        commTable.remove(regionID);
    }

    public int getBufferSize() {
        // bufferSize is inherited from ListenerRegistration; these accessors only read and set it.
        return bufferSize.get();
    }

    public void setBufferSize(int size) {
        bufferSize.set(size);
    }

    public void setProbeDetails(String probeName, HashMap probeDetails) {
        // A null name or map is ignored; an existing entry for the same name is replaced.
        if(probeName != null && probeDetails != null) {
            probeDetailsHash.put(probeName, probeDetails);
        }
    }

    public HashMap getProbeDetails(String probeName) {
        return (HashMap) probeDetailsHash.get(probeName);
    }

    private void updateRegistrationStatus(String region) {
        // Marks the stored regional server as no longer in installation by setting isInstallation
        // to false and updating the topology object. Failures are only printed, so the handshake
        // carries on.
        try{
            TopoAPI tapi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            ManagedObject mo = tapi.getByName(region);
            RegionalServerInfo regionMO = (RegionalServerInfo)mo;
            Properties p = new Properties();
            p.setProperty("isInstallation", "false");
            regionMO.setProperties(p);
            tapi.updateObject(regionMO, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
}
