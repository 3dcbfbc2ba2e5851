/*
 * Tracks and distributes license usage. It applies an uploaded license file, ships license files
 * to remote probes, and reports how many devices, interfaces, IPs, ports, disks, URLs and lite
 * devices are in use. A lazily created singleton holds a request-id counter and a read/write lock
 * held around license download requests. Static state holds exceed flags and a per-probe map of
 * module counts that probes report, which some role-1 totals sum when the matching local component
 * is not installed. Many count getters share one pattern: under server role 2 with
 * SPPRegionalSession.centralStatus set, they ask the central server through
 * RegionalLicenseListener and fall back to a local database or cache count if that call throws.
 * Other roles read the count locally.
 */
package com.me.opmanager.extranet.utils.common;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.fa.server.FirewallLicenseManager;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.itom.framework.msp.CustomerSelection;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.urlmonitor.UrlDataUtils;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.utils.WLCLicenseUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.netflow.utils.IfInfo;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.nms.util.CheckLicense;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.LicenseValidatorIfc;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.manageengine.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.manageengine.opmanager.server.util.OpManagerLicenseUtil;
import com.me.opmanager.extranet.remote.communication.di.noc.NocLicenseListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalLicenseListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.noc.NocDownloadHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.license.SANLicenseChecker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton reached only through getInstance, because the constructor is private. The constructor
 * may start a recurring push of module counts and fill the probe module list, so building a second
 * instance would repeat those side effects. The exceed flags, licenseData and the request counter
 * are static, so every caller sees the same values whichever instance it holds.
 */
public class LicenseQueryUtil implements LicenseValidatorIfc {

    /**
     * Module and request codes passed in this file as the first argument to LicenseFrameWorkAPI
     * and RegionalLicenseListener count calls. DEVICE_COUNT is also the requestType sent to probes
     * when the device limit is exceeded, and MODULE_COUNT is the request code for the periodic
     * push.
     */
    public static final int DEVICE_COUNT = 1;            // Available Device Count
    public static final int INTERFACE_COUNT = 2;         // Available Interface Count
    public static final int IPSLA_MONITOR_COUNT = 3;
    public static final int VOIP_MONITOR_COUNT = 4;
    public static final int VIRTUALHOST_COUNT = 5;
    public static final int IPSLA_MONITOR_DELETE_REQUEST = 6;
    public static final int VOIP_MONITOR_DELETE_REQUEST = 7;
    public static final int PROBE_STATUS_POLL_UPDATE = 8;
    public static final int MODULE_COUNT = 9;
    public static final int NFA_INTERFACE_COUNT = 10;
    public static final int NCM_DEVICE_COUNT = 11;
    /**
     * Shares the value 2 with INTERFACE_COUNT, so the two cannot be told apart if both are used as
     * codes in the same map or switch.
     */
    public static final int NCM_MIN_DEVICE_COUNT = 2;
    public static final int FWA_DEVICE_COUNT = 12;
    public static final int IPAM_IP_COUNT = 13;
    public static final int SPM_PORT_COUNT = 14;
    public static final int STORAGE_DISK_COUNT = 15;
    public static final int WIRELESS_MONITORING = 16;
    public static final int URL_COUNT = 17;
    public static final int NBA_INTERFACE_COUNT = 18;
    public static final int USERS_COUNT = 19;
    public static final int DPI_ENGINE = 20;
    public static final int ALLOWED_MODULE_COUNT = 21;
    public static final int USED_MODULE_COUNT = 22;
    public static final int ELEMENTS_COUNT = 23;
    public static final int RMM_ENDPOINTS_COUNT = 24;
    public static final int LITE_DEVICES = 25;
    /**
     * Lies outside the 1 to 25 module-code range, so it cannot collide with the codes above.
     */
    public static final int PLAIN_SQL_QUERY = 200;
    /**
     * Add-on name checked by applyLicense through isAddonEnabled, and looked up by
     * getAllowedVHostsCount through getModuleProperties.
     */
    public static final String VIRTUAL_DEVICES_MONITORING = "VirtualDevicesMonitoring";
    /**
     * The bundle codes 100 to 102 also lie outside the module-code range.
     */
    public static final int NETWORK_BUNDLE = 100;
    public static final int SERVER_BUNDLE = 101;
    public static final int STORAGE_BUNDLE = 102;
    /**
     * Written by updateDeviceAndIntfCount, which can set or clear it, and by
     * updateDeviceCountStatusInfo, which only ever sets it to true. It is read through
     * isDeviceCountExceed.
     */
    private static boolean deviceCountExceed = false;
    /**
     * Set to true in updateDeviceAndIntfCount only when a numeric interface limit is passed. It is
     * set back to false only when the limit reads "unlimited", so a count that later drops under a
     * numeric limit leaves it true.
     */
    private static boolean intfCountExceed = false;
    /**
     * Set once, by the static initializer, at class load. When it is true, the role-2 NFA, NCM,
     * IPAM, SPM and storage counts skip the central server and read locally.
     */
    public static boolean migratedFrom11600 = false;
    /**
     * Maps a probe name to that probe's last reported counts, keyed by names such as userCount or
     * ncmDeviceCount. Only updataLicenseModuleCount writes it. Role-1 NCM, IPAM and SPM totals sum
     * it, and getProbeVsNCMDeviceCount reads it. It is a plain HashMap with no locking in this
     * file.
     */
    private static Map<String, Map<String, Integer>> licenseData = new HashMap<String, Map<String, Integer>>();
    /*
     * Time out value in seconds. Defaults to one minute and can be changed through setTimeOut.
     */
    private int timeout_in_seconds = 60;
    /**
     * Static, so ids are unique across the whole process. It changes only inside getRequestId,
     * under the write lock of rwl.
     */
    private static int reqIdCounter = 0;
    /**
     * Raw list of Integer module codes. It is filled by initializeLicenseList only when the
     * constructor sees the central or probe flag, and stays empty otherwise.
     */
    public List modulesForProbeCache = new ArrayList();
    /**
     * Created on the first call to getInstance and never replaced afterwards.
     */
    private static LicenseQueryUtil licenseUtil = null;

    /**
     * Only its write lock is used, in getRequestId, so that two threads cannot interleave the wrap
     * check and the increment of the counter.
     */
    ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    
     
    /**
     * getLicenseDataObject holds the read lock of this public lock while the download request is
     * processed. Its write lock is not taken in this file. Any holder of the write lock would
     * block those reads until it releases it.
     */
    public ReentrantReadWriteLock licenserwLock = new ReentrantReadWriteLock();

    static {
        // Checked only once, when the class loads. A marker file created later has no effect until
        // the class is loaded again.
        if (new File(FileConstants.CONF_DIR + "12200pluginmigration.txt").exists()) {
            migratedFrom11600 = true;
        }
    }
    /**
     * Synchronized so that two first callers cannot both run the constructor, which would start
     * two push schedulers.
     */
    public synchronized static LicenseQueryUtil getInstance() {
        if (licenseUtil == null) {
            licenseUtil = new LicenseQueryUtil();
        }
        return licenseUtil;
    }
    
    private LicenseQueryUtil() {
        // Only server role 2 pushes its module counts. The schedule starts here, once per
        // constructed instance.
        if (NmsUtil.getServerRole() == 2) {
            schedulePushModuleCountToNOC();
        }
        // The probe module list is filled only on central or probe servers. Elsewhere
        // modulesForProbeCache stays empty.
        if(NmsUtil.isCentral || NmsUtil.isProbe){
            initializeLicenseList();
        }
    }

    /**
     * Appends twelve module codes in a fixed order. The collection is a list, so each further call
     * appends the twelve codes again as duplicates.
     */
    public void initializeLicenseList(){
        modulesForProbeCache.add(DEVICE_COUNT);
        modulesForProbeCache.add(FWA_DEVICE_COUNT);
        modulesForProbeCache.add(INTERFACE_COUNT);
        modulesForProbeCache.add(IPAM_IP_COUNT);
        modulesForProbeCache.add(IPSLA_MONITOR_COUNT);
        modulesForProbeCache.add(NCM_DEVICE_COUNT);
        modulesForProbeCache.add(STORAGE_DISK_COUNT);
        modulesForProbeCache.add(VOIP_MONITOR_COUNT);
        modulesForProbeCache.add(NFA_INTERFACE_COUNT);
        modulesForProbeCache.add(SPM_PORT_COUNT);
        modulesForProbeCache.add(LITE_DEVICES);
        modulesForProbeCache.add(DPI_ENGINE);
    }

    /**
     * Takes the write lock, wraps the counter when it reaches Integer.MAX_VALUE, then increments
     * it. For example, 2147483647 becomes 11, then 12, and 12 is returned. Ids therefore never go
     * negative, and after a wrap they resume at 12.
     */
    public int getRequestId() {
        Lock writeLock = null;;
        try {
            writeLock = rwl.writeLock();
            writeLock.lock();
            if (reqIdCounter == Integer.MAX_VALUE) {
                reqIdCounter = 11;
            }
            ++reqIdCounter;
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            writeLock.unlock();
        }
        return reqIdCounter;
    }

    // Gets the Timeout value
    public int getTimeOut() {
        // The value is stored in seconds, with a starting value of 60.
        return timeout_in_seconds;
    }

    // Sets the timeout value
    public void setTimeOut(int timeout) {
        // The value is stored as given, with no range check, so zero or negative values are kept
        // unchanged.
        timeout_in_seconds = timeout; 
    }
    
    /**
     * Reads the first Request element of the payload. The result is null when the payload is not
     * of data type 1, carries no data, or has no such element.
     */
    public Map<String, Integer> parseLicenseQryRequestXML(DataObject dataObj) {
        return parseLicenseXML(dataObj, "Request");
    }

    /**
     * Same as the request variant, but reads the first Response element instead.
     */
    public Map<String, Integer> parseLicenseQryResponseXML(DataObject dataObj) {
        return parseLicenseXML(dataObj, "Response");
    }
    
    

    /**
     * Parses the uploaded file from AIM_ROOT/temp_license. For a bundle file it writes each
     * recognised product element into its own license file, and the main product's file becomes
     * the one validated. The result is whatever FailOverUtil.doValidateLicense returns. On success
     * it refreshes add-on monitors, the edition flag and sessions. On success or failure it
     * reloads the license object, removes the temporary APM files and recomputes the exceed flags.
     * Parse errors are printed and swallowed, so validation still runs on the original path.
     */
    public boolean applyLicense(String licenseFileName) throws InvalidLicenseException {
        boolean applyLicense = true;
        boolean isApmFileCreated = false;
        boolean isApmAddonPresent = false;
        boolean isAMSAddOnLicense = false;
        boolean isAPMLicenseUpdated = false; // This flag will be used to  determine whether applications manager license should be updated as AM is not already installed
        // Starts as the uploaded file's path. It is replaced with the extracted main-product file
        // when a bundle contains that product, so validation never sees the whole bundle in that
        // case.
        String registered_license_dir = NmsUtil.AIM_ROOT + File.separator + "temp_license" +File.separator+ licenseFileName;
        String currentProductType = null;
        try {                             
            // The license type before applying is kept so that it can be compared after
            // validation, to detect the one type change that switches on lite mode.
            currentProductType = Wield.getInstance().getLicenseTypeString();
            DocumentBuilder db = XmlUtil.getSafeDocumentBuilder();
            System.out.println("Coming to parse the file");
            OpManagerLogger.printLog(1, "Going to parse the file");
            Document doc = db.parse(registered_license_dir);
            Element rootNode = doc.getDocumentElement();
            String rootElement = rootNode.getTagName();
            System.out.println("rootElement is:" + rootElement);
            OpManagerLogger.printLog(1, "rootElement is:" + rootElement);
            // The root tag is compared without regard to case. A bundle root holds one
            // AdventNetLicense element per product, and each element is handled on its own.
            if (rootElement != null && rootElement.equalsIgnoreCase("MELicense")) {
                NodeList productTag = doc.getElementsByTagName("AdventNetLicense");
                System.out.println("Product Name Tag : " +  productTag.toString());
                // One Transformer is reused to write every extracted product element.
                Transformer tf = TransformerFactory.newInstance().newTransformer();
                for(int j = 0; j < productTag.getLength(); j++) {                
                    try {
                        // A fresh document for each element, so that each written file has exactly
                        // one product element as its root.
                        Document doc1 = db.newDocument();
                        Element productN = (Element)productTag.item(j);
                        String productName1 = productN.getAttribute("name");
                        System.out.println("product name is:"+productName1);
                        OpManagerLogger.printLog(1, "product name is:" + productName1);
                        // Main product element. It is written to OpManagerLicense.xml, which then
                        // becomes the file that is validated.
                        if(productName1.equalsIgnoreCase("AdventNet ManageEngine OpManager")) {                                                      
                            File licFile = new File(NmsUtil.AIM_ROOT + File.separator + "temp_license" + File.separator + "OpManagerLicense.xml");
                            // createNewFile leaves an existing file in place. The transform below
                            // overwrites its content either way.
                            licFile.createNewFile();                               
                            // importNode makes a deep copy because a DOM node that belongs to doc
                            // cannot be appended to doc1 directly.
                            Element componentTag = (Element)doc1.importNode(productN, true);
                            doc1.appendChild(componentTag);
                            StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                            tf.transform(new DOMSource(doc1), stResult);
                            registered_license_dir = licFile.toString();
                            // The UserInfo element is picked by the same index j as the product
                            // element, so UserInfo number j is taken to describe product number j.
                            // An AddOn license type there marks the AMS add-on case.
                            Element userInfoTag = (Element) doc.getElementsByTagName("UserInfo").item(j);
                            if (userInfoTag != null && "AddOn".equalsIgnoreCase(userInfoTag.getAttribute("LicenseType"))) {
                            	OpManagerLogger.LICENSE_OUT.log("AMS Addon License check passed, Hence updating isAMSAddOnLicense as true ", 2);
                            	isAMSAddOnLicense = true;
                            }
                        } else if(productName1.equalsIgnoreCase("AdventNet ManageEngine Applications Manager")) {
                            File licFile = null;
                            isApmAddonPresent = true;
                            try {								
                                // mkdir creates only the last directory level, so the parent of
                                // the temporary directory must already exist.
                                File tempAPMDir = new File(FileConstants.APM_TEMPLIC_DIR);
                                if (!tempAPMDir.exists()) {
                                    tempAPMDir.mkdir();
                                }
                                
								// When the APM component is installed, the element goes to
								// APM_TEMP_LICENSE. Otherwise it goes to a separate temporary
								// path, and isAPMLicenseUpdated tells checkAndUpdateAPMLicense to
								// pick that file up.
								if (AppManagerAuthUtil.isAppManagerInstalled()) {
									licFile = new File(FileConstants.APM_TEMP_LICENSE);
									OpManagerLogger.LICENSE_OUT.log("Creating Applications Manager license", 1);
                                } else {
                                    licFile = new File(FileConstants.APM_TEMPDIR_TEMPLICENSE);
                                    isAPMLicenseUpdated = true;
                                }
                                
                                // The AMS add-on overrides the path chosen above, whatever the
                                // installation state.
                                if(isAMSAddOnLicense) {
                                	licFile = new File(FileConstants.APM_AMS_TEMPDIR_TEMPLICENSE);
                                }
								
                                if (!licFile.exists()) {
                                    licFile.createNewFile();
                                }
								OpManagerLogger.LICENSE_OUT.log(" License File Name : "+licFile, 4);
                                Element componentTag = (Element) doc1.importNode(productN, true);
                                doc1.appendChild(componentTag);
								StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                                tf.transform(new DOMSource(doc1), stResult);
                                
                                // Set only after the transform has finished, so a failed write
                                // leaves the flag false.
                                isApmFileCreated = true;
								
                            } catch (Exception ex) {
								// Write failures are logged only when the APM component is
								// installed. Otherwise they pass silently.
								if (AppManagerAuthUtil.isAppManagerInstalled()) {
									isApmFileCreated = false;
									OpManagerLogger.LICENSE_ERR.fail("Exception in creating Applications Manager license: ", ex);
								}
                            }
                        }
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                } 
            } else if (rootElement != null && rootElement.equalsIgnoreCase("AdventnetLicense")) {
                doc.getElementsByTagName("AdventNetLicense");
                Element ele = (Element) doc.getElementsByTagName("Product").item(0);
                ele.getAttribute("Name");
            }
        } catch(Exception e) {
           e.printStackTrace();
        }
        if(applyLicense) {
            // Validation runs against the installation root and the possibly rewritten path.
            // Everything inside this branch depends on it succeeding.
            boolean success = FailOverUtil.doValidateLicense(NmsUtil.AIM_ROOT+File.separator, registered_license_dir);
            if(success) {
            	OpManagerLogger.LICENSE_OUT.log("Going to invoke checkAndUpdateAPMLicense with the values:: isAPMLicenseUpdated :::  "+isAPMLicenseUpdated+" isAMSAddOnLicense::: "+isAMSAddOnLicense, 2);
                // Passes both flags collected during parsing, so the APM license can be updated
                // when the component was not installed or the add-on was an AMS license.
                NmsUtil.checkAndUpdateAPMLicense(isAPMLicenseUpdated, isAMSAddOnLicense);
				// The APM license is copied and applied only when the component is installed, its
				// product element was present, and its file was written. Each missing condition
				// only produces a log message.
				if(AppManagerAuthUtil.isAppManagerInstalled()) {
                    if(!isApmAddonPresent) {
                        OpManagerLogger.printLog(1, "ApmAddon missing in applied license");                            
					}
					else if(!isApmFileCreated) {
						OpManagerLogger.printLog(1, "Exception in creating Applications Manager license");
					}
				    else {                                                        
                        try {	
                            OpmCommonUtil.copyAPMLicense(FileConstants.APM_TEMP_LICENSE, FileConstants.APM_LICENSE);	
							boolean result = AppManagerRequestUtil.applyLicenseForAppManager();
								
                            if (!result){
                                OpManagerLogger.printLog(1, "Error: APM Plugin License: Error in Applying APM Plugin License...");
							}
						}catch (Exception e){
							OpManagerLogger.printErr(1, "Error in Applying APM Plugin License. ",e);
						}
					}
				}
                // Each monitor group is switched according to whether its add-on is enabled in the
                // newly loaded license.
                ExchangeMonitoringUtil.enableExchangeMonitors(LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring"));
		        ExchangeMonitoringUtil.enableADMonitors(LicenseUtil.getInstance().isAddonEnabled("ActiveDirectoryMonitoring"));
		        MSSQLMonitoringUtil.enableMSSQLMonitors(LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring"));
                // Refreshes NmsUtil.isOPMStandardEdition from the new license type.
                checkifStandardEdition();
                // On role 2, virtual polled data is activated if either virtual-monitoring add-on
                // is enabled. The license is also pushed to the failover peer when that feature is
                // on.
                if (NmsUtil.getServerRole() == 2) {
                    boolean vmWareMonitoring = LicenseUtil.getInstance().isAddonEnabled("VMWAREMonitoring");
                    boolean virtualDeviceMonitoring = LicenseUtil.getInstance().isAddonEnabled(VIRTUAL_DEVICES_MONITORING);
                    OpManagerLicenseUtil.getInstance().activateVIPolledData(null, null, null, (virtualDeviceMonitoring || vmWareMonitoring));
                    ITOMFosUtil itomFosUtil = ITOMFosUtil.getInstance();
                    if(itomFosUtil.isMickeyFosEnabled()){
                        itomFosUtil.pushLicenseToPeer();
                    }
                }

                CheckLicense.getInstance().setLicenseUpdate(true);
                String appliedProductType = Wield.getInstance().getLicenseTypeString();
                // Only the specific type change tested here switches lite mode on.
                // currentProductType is read before parsing, appliedProductType after validation.
                if (currentProductType.equals("Enterprise") && appliedProductType.equals("OPMPLUSEnterprise")) { 
                    OpManagerLogger.LICENSE_OUT.log("LicenseQueryUtil.applyLicense() :: OPM Plus EE license have been applied on OPM EE, hence enabling lite mode and syncing OPM and NCM devices!", 1);
                    NmsUtil.setProductType();
                    EESettingsHandler.getInstance().updateSettingsProps(
                        new Properties() {{
                            setProperty("liteMode", "true");
                        }}
                    );

                    //Sync OPM and NCM devices
                    new Thread(() -> {
                        try {
                            OpManagerLogger.LICENSE_OUT.log("LicenseQueryUtil.applyLicense() :: Going to sync OPM and NCM devices!", 1);
                            DiscoveryUtil.getInstance().syncOpmAndNcmDevices();
                            OpManagerLogger.LICENSE_OUT.log("LicenseQueryUtil.applyLicense() :: Successfully synced OPM and NCM devices!", 1);
                        } catch (Exception e) {
                            OpManagerLogger.LICENSE_OUT.log("LicenseQueryUtil.applyLicense() :: Exception occurred while trying to sync OPM and NCM devices :: "+e.getMessage(), 1);
                        }
                    }).start();
                }
                // Existing sessions are refreshed after all flags above have changed, so that they
                // see the new license state.
                LicenseUtil.refreshSession();
                OpUtilsLicenseManager.updateDDILicenseStatusInAllSessions();
            }
            // Runs whether validation succeeded or failed, so the in-memory license object always
            // matches what is now on disk.
            LicenseFrameWorkAPI.getInstance().loadLicenseObj();
         	// APM_TEMP_LICENSE is always removed. The other two temporary paths are removed
         	// according to the flag that recorded whether that path was chosen.
         	OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_TEMP_LICENSE,true);
			OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_TEMPDIR_TEMPLICENSE,isAPMLicenseUpdated);
			OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_AMS_TEMPDIR_TEMPLICENSE,isAMSAddOnLicense);
         	// Recomputes the device and interface exceed flags against the limits of the license
         	// just loaded.
         	updateDeviceAndIntfCount();
            IfInfo.getIfInfoInstance().setLicVal();
            return success;
        } else {
            OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_AMS_TEMPDIR_TEMPLICENSE, isAMSAddOnLicense);
            OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_TEMPDIR_TEMPLICENSE, isAPMLicenseUpdated);
            OpmCommonUtil.deleteTempAPMLicense(FileConstants.APM_TEMP_LICENSE, true);
            return true;
        }
    }
    
    /**
     * Builds one download DataObject and sends it to each probe in turn. Any probe whose send
     * fails is recorded in LicenseUpdateDetails, so that checkAndUpdateLicenseToProbe can retry it
     * later. It always returns true.
     */
    public boolean sendLicenseFileToAllProbe(String licenseFileName) {
        Vector probeNames = OpmeeHandler.getInstance().getAllProbeNames();
        DataObject licenseDO = getLicenseDataObject(licenseFileName);
        for(int i=0;i<probeNames.size();i++){
            String probeName = (String)probeNames.get(i);
            // The same object is re-targeted on every pass. It is sent within the same iteration,
            // before the next probe's region ID overwrites it.
            licenseDO.setRegionID(probeName);
            boolean sendStatus = ITOMEEDataTransfer.getInstance().sendData(probeName, licenseDO, 13, true);
            if(!sendStatus){
                updateLicenseToBeSendToProbe(probeName,licenseFileName);
            }
        }
        return true;
    }

    /**
     * Adds one pending row that pairs the probe with the license file name. Exceptions are
     * printed, and the method returns true in every case.
     */
    public boolean updateLicenseToBeSendToProbe(String probeName,String licenseFileName){
        try{
            Row licenseUpdateRow  = new Row("LicenseUpdateDetails");
            licenseUpdateRow.set("PROBEID", probeName);
            licenseUpdateRow.set("LICENSEFILENAME", licenseFileName);
            com.adventnet.persistence.DataObject licenseUpdateDO  = DataAccess.constructDataObject();
            licenseUpdateDO.addRow(licenseUpdateRow);
            DataAccess.add(licenseUpdateDO);
        }catch(Exception ex){
            ex.printStackTrace();
        }
     return true;
    }


    /**
     * Returns true only when the send succeeds. It then deletes the pending rows matched by file
     * name alone, which clears that file's pending rows for every probe, not just this one.
     */
    public boolean sendLicenseToProbe(String probeName,String licenseFileName){
            DataObject licenseDO = getLicenseDataObject(licenseFileName);
            licenseDO.setRegionID(probeName);
            boolean sendStatus = ITOMEEDataTransfer.getInstance().sendData(probeName, licenseDO, 13, true);
            if(sendStatus){
                try{
                    DataAccess.delete(new Criteria(new Column("LicenseUpdateDetails","LICENSEFILENAME"),licenseFileName,0));
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            return true;
            }
            return false;
        }
    
   /**
    * Makes sure AdventNetLicense.xml is in temp_license, copying it from its installed location if
    * it is missing, and then builds the download object for the probe. A failed copy is only
    * logged, and the object is still built.
    */
   public DataObject getLicenseDOForProbe(String probeName,String licenseFileName){
    	
    	File checkLicenseFile= new File(PureUtils.rootDir + "temp_license" + File.separator + "AdventNetLicense.xml");
    	if(checkLicenseFile.exists()){
    	OpManagerLogger.LICENSE_OUT.log("Actual license exists under temp_license", 2);
    	}
    	else{
    		boolean fileCopyResult=getInstance().copyLicenseFileToTempDir();
    		if(fileCopyResult){
    		OpManagerLogger.LICENSE_OUT.log("Actual license not exists under temp_license, Copied license under lib directory", 2);
    		}
    		else{
    		OpManagerLogger.LICENSE_OUT.log("Actual license not exists under temp_license, License not copied", 2);
    		}
    	}
	DataObject licenseDO = getLicenseDataObject(licenseFileName);
        licenseDO.setRegionID(probeName);
        return licenseDO;
   }
  
   /**
    * Resends only the first pending license row found for the probe, so further pending rows wait
    * for later calls. It returns true whether or not anything was sent.
    */
   public boolean checkAndUpdateLicenseToProbe(String probeName){
       PreparedStatement ps = null;
       ResultSet rs = null;
       String query = "SELECT LICENSEFILENAME FROM LicenseUpdateDetails WHERE PROBEID = ?";
        try{
            ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            ps.setString(1, probeName);
            rs = ps.executeQuery();
            if(rs.next()){
                this.sendLicenseToProbe(probeName,rs.getString(1));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            try{
                if(rs!=null){
                    rs.close();
                }
            }catch(Exception ex){

            }
            try{
                if(ps!=null){
                    ps.close();
                }
            }catch(Exception ex){

            }
        }
       return true;
    }
    
    /**
     * Copies the installed license into temp_license, overwriting any copy already there. It
     * returns the result of copyFile.
     */
    public boolean copyLicenseFileToTempDir() {
		try {
			File reg_licenseFile = new File(PureUtils.rootDir + "temp_license" + File.separator + "AdventNetLicense.xml");
			return copyFile(FileConstants.ADVENTNETLICENSE_XML, reg_licenseFile.getAbsolutePath(), true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
                return true;
	}
    
    /**
	 * To Copy file from src to dest
	 * @param src
	 * @param des
	 * @param override
	 */
	public boolean copyFile(String src, String des, boolean override) {
		// Stays false on every early exit, so false means nothing was written.
		boolean isFileCopied = false;
		// Missing paths are refused before any file access takes place.
		if (src == null || des == null) {
			return isFileCopied;
		}
		File source = new File(src);
		File dest = new File(des);
		// Creates the parent directories of the destination. The path is cut at its last
		// File.separator, so des must contain one.
		if (!dest.exists()) {
			File destDir = new File(des.substring(0, des.lastIndexOf(File.separator)));
			destDir.mkdirs();
		}
		
		// With override false, an existing destination is left untouched and false is returned.
		if(!override && dest.exists()) {
			return isFileCopied;
		}

		// The source must exist, be a regular file, and be readable and writable. Otherwise
		// nothing is copied.
		if (!source.exists() || !source.isFile() || !source.canRead() || !source.canRead() || !source.canWrite()) {
			return isFileCopied;
		}
		BufferedReader bufferedreader = null;
		PrintWriter printwriter = null;
		String s2 = null;
		try {
			// Copies line by line as text. println writes the platform line separator after every
			// line, so line endings may change and a final newline is always present. This suits
			// XML text, not binary files.
			bufferedreader = new BufferedReader(new FileReader(source));
			printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
			while ((s2 = bufferedreader.readLine()) != null) {
				printwriter.println(s2);
			}
			isFileCopied = true;
		} catch (Exception e) {
			System.err.println("Unable to copy the file from " + src + " to  " + des + ". The Error is " + e.getMessage());
			// A read or write error returns false. The finally block below still closes both
			// streams.
			return isFileCopied;
		} finally {
			if (bufferedreader != null) {
				try {
					bufferedreader.close();
				} catch (Exception e) {
				}
			}
			if (printwriter != null) {
				// Flushing before close pushes any buffered lines into the destination file.
				printwriter.flush();
				printwriter.close();
			}
		}
		return isFileCopied;
	}

   /**
    * Builds a DownloadRequest element for the named file in temp_license on both sides, marked as
    * a license download with localUpdate false. NocDownloadHandler turns it into the DataObject to
    * send. The result is null if building or processing fails.
    */
   private DataObject getLicenseDataObject(String licenseFileName){
       Lock licenseReadLock = null;
       DataObject licenseDO = null;
        try{
            Document doc = XmlParseUtil.createNewDocument();
            Element request = doc.createElement("DownloadRequest");
            request.setAttribute("fileName", licenseFileName);
            request.setAttribute("nocPath", "temp_license" + File.separator);
            request.setAttribute("probePath", "temp_license" + File.separator);
            request.setAttribute("localUpdate", "false");
            request.setAttribute("isLicenseDownload", "true");
            request.setAttribute("destFileName", licenseFileName);
            doc.appendChild(request);
            // The read lock covers only the processing call, not the building of the request
            // document.
            licenseReadLock = licenserwLock.readLock();
            licenseReadLock.lock();
            licenseDO = NocDownloadHandler.getInstance().processDownloadRequest(request);
        }catch(Exception ex){
            ex.printStackTrace();
        } finally{
        	try {
        	    licenseReadLock.unlock();
        	}catch(Exception e) {
        	    e.printStackTrace();
        	}
        }
        return licenseDO;
    }


    /**
     * Builds the request once, as requestType DEVICE_COUNT with data holding maxLimit and
     * availableDeviceCnt, and sends it to every probe. These are the same keys that
     * updateDeviceCountStatusInfo reads. Errors are printed and stop the loop.
     */
    public static void sendLicenseExceedInfoToAllProbes(int maxLimit, int availableDeviceCnt ){
        try{
        Vector probeNames = OpmeeHandler.getInstance().getAllProbeNames();
        Map<String, Integer> deviceCnt = new HashMap<String, Integer>();
        deviceCnt.put("maxLimit",maxLimit);
        deviceCnt.put("availableDeviceCnt",availableDeviceCnt);
        Map request = new HashMap();
        request.put("requestType",DEVICE_COUNT);
        request.put("data",deviceCnt);
        DataObject dataObj = DataObjectUtil.getDataObject(request);
        for(int i=0;i<probeNames.size();i++){
            String probeName = (String)probeNames.get(i);
            NocLicenseListener.getInstance().sendResponseToRegional(probeName, dataObj);
        }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns the flag last set by updateDeviceAndIntfCount.
     */
    public static boolean isIntfCountExceed(){
        return intfCountExceed;
    }

    /**
     * Returns the flag set by updateDeviceAndIntfCount or updateDeviceCountStatusInfo.
     */
    public static boolean isDeviceCountExceed() {
        return deviceCountExceed;
    }

    /**
     * On role 2 with the central session up, the count comes from the central server. If that call
     * throws, and on every other role, it is the local SnmpInterface row count. An error outside
     * these paths returns 0.
     */
    public static int getAvailableInterfaceCount() {
        int interfaceCount = 0;
        try{
            if((NmsUtil.getServerRole() == 2) && SPPRegionalSession.centralStatus ){
                try {
                    interfaceCount = RegionalLicenseListener.getInstance().getLicenseCount(INTERFACE_COUNT, null);
                } catch(Exception ex) {
            		OpManagerLogger.printLog(3, "[getAvailableInterfaceCount] unable to get license count from Central server. "+ex.getMessage());
            		interfaceCount = MODBUtil.getInstance().getRowsCount("SnmpInterface");
                }
            } else {
                interfaceCount = MODBUtil.getInstance().getRowsCount("SnmpInterface");
            }
        } catch(Exception ex){
            System.out.println(" Exception while getting available interface count :: "+ex);
        }
        return interfaceCount;
    }
        
    /**
     * The local device count from MODBUtil is the fallback value passed to the overload.
     */
    public static int getAvailableDeviceCount() {
        return LicenseQueryUtil.getAvailableDeviceCount(MODBUtil.getInstance().getAvailableDeviceCount());
    }
    
    /**
     * The argument is returned unchanged unless role 2, the central session and a successful
     * central call all hold. For example, passing 40 with the central server answering 55 gives
     * 55, while a central failure gives 40.
     */
    public static int getAvailableDeviceCount(int deviceCount) {
        try{
            if(NmsUtil.getServerRole() == 2 && SPPRegionalSession.centralStatus) {
                try {
                    deviceCount = RegionalLicenseListener.getInstance().getLicenseCount(DEVICE_COUNT, null);
                } catch(Exception ex) {
            		OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. "+ex.getMessage());
                }
            }
        }catch(Exception ex){
            System.out.println(" Exception while getting available device count :: "+ex);
        }
        return deviceCount;
    }
    
    /**
     * A central answer is returned at once. A central failure, or any other role, falls through to
     * the local count that excludes storage devices.
     */
    public static int getManagedDeviceCountExcludingStorage(){
    	int deviceCount = 0;
        if(NmsUtil.getServerRole() == 2 && SPPRegionalSession.centralStatus) {
            try {
                deviceCount = RegionalLicenseListener.getInstance().getLicenseCount(DEVICE_COUNT, null); 
                return deviceCount;
            } catch(Exception ex) { 
            	OpManagerLogger.LICENSE_ERR.fail("[getManagedDeviceCountExcludingStorage] unable to get license count from Central server. ", ex);
            }
        }
        return DeviceDetailsUtil.getManagedDeviceCountExcludingStorage();
    }

    /**
     * Reads the device limit, treating "unlimited" as Integer.MAX_VALUE. In the network edition it
     * sets the interface flag, otherwise the device flag. For example, a limit of "50" with 60
     * devices sets deviceCountExceed to true. A non-numeric or missing limit throws inside the
     * try, so the flags are left as they were.
     */
    public static void updateDeviceAndIntfCount(){
        try{
            String deviceMaxLimit = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(DEVICE_COUNT);
            int deviceCount =  LicenseFrameWorkAPI.getInstance().getAvailableModuleCount(DEVICE_COUNT);
            int maxDeviceCnt = 0;
            if(deviceMaxLimit != null && deviceMaxLimit.equalsIgnoreCase("unlimited")){
                maxDeviceCnt = Integer.MAX_VALUE;
            } else {
                maxDeviceCnt = Integer.parseInt(deviceMaxLimit);
            }
            if(NmsUtil.getServerRole() == 2) {
                // On role 2 the limit is checked first, which may download the central license
                // before the counts are compared.
                checkLicenseVersion(maxDeviceCnt);
            }
            int interfaceCount = LicenseQueryUtil.getAvailableInterfaceCount();
            String interfaceMaxLimit = LicenseUtil.getInstance().getMaxInterfacesCountAllowed();
            if(LicenseUtil.isNetworkEdition()) {
                if(interfaceMaxLimit.equalsIgnoreCase("unlimited")) {
                    intfCountExceed = false;
                } else {
                    int noOfInterfaces = Integer.parseInt(interfaceMaxLimit);
                    if(interfaceCount > noOfInterfaces) {
                        intfCountExceed = true;
                    }
                }
            } else {
                // The device flag is recomputed both ways here, unlike the interface flag.
                if(deviceMaxLimit.equalsIgnoreCase("unlimited")){
                    deviceCountExceed = false;
                } else {
                    if(deviceCount > maxDeviceCnt) {
                        deviceCountExceed = true;
                    } else {
                        deviceCountExceed = false;
                    }
                    // Only role 1 tells its probes about an exceeded limit.
                    if (deviceCountExceed && NmsUtil.getServerRole() == 1 ){ 
                        LicenseQueryUtil.sendLicenseExceedInfoToAllProbes(maxDeviceCnt, deviceCount);
                    }
                }
            }
        } catch(Exception ex) {
            System.out.println(" Exception while calculating device / interface count :: "+ex);
        }
    }

    /**
     * Re-reads the device limit and compares it with the argument. If they differ, the license is
     * downloaded from the central server. For example, an argument of 100 against a current
     * "unlimited" limit (Integer.MAX_VALUE) triggers the download. It always returns true.
     */
    public static boolean checkLicenseVersion(int maxEntityCnt){
        int maxAllowedDevice = 0;
        String deviceMaxLimit = LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(DEVICE_COUNT);

        if(deviceMaxLimit.equalsIgnoreCase("unlimited")) {
            maxAllowedDevice = Integer.MAX_VALUE;
        } else {
            maxAllowedDevice = Integer.parseInt(deviceMaxLimit);
        }
        if(maxAllowedDevice != maxEntityCnt) { // License Changed in Central. Hence, need to sync same to regional
            if(getInstance().downloadAndValidateLicense()){
                System.out.println("Regional server License is updated with Central server. ");
            }
        }
        return true;
    }

    /**
     * Only ever sets the flag to true. A missing key fails while unboxing, and the error is
     * printed.
     */
    public static void updateDeviceCountStatusInfo(Map<String, Integer> licenseInfo) {
        try{
            if(licenseInfo.get("availableDeviceCnt") > licenseInfo.get("maxLimit")){
                deviceCountExceed = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True only when the configured serverRole implementation is exactly the probe initialisation
     * class. A missing property reads as an empty string, and any error gives false.
     */
    public boolean isProbeServer() {
        try {
            String serverRoleImplName = NmsUtil.loadInterfacesList().getProperty("serverRole", "");
            return (serverRoleImplName.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe"));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Uses HTTPS when InitImpl names the HTTPS probe initialisation class. It then fetches the
     * license file from the NOC server's host and port with POST and returns whether the download
     * succeeded. It returns false on any exception.
     */
    public boolean downloadAndValidateLicense() {
        try {
            SPPCommParser commInfoParser = SPPCommParser.getInstance();
            String initImpl = commInfoParser.getMainProperty("InitImpl");
            boolean isHttps = false;
            if((initImpl!=null)&&(initImpl.trim().equals("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit"))){
            	isHttps = true;	
            }
            
            NOCServerCommAPI commAPI = NOCServerCommAPI.getInstance();
            String licenseFile = FileConstants.ADVENTNETLICENSE_XML;
			return FailOverUtil.downloadFile(commAPI.getNOCServerName(),
					Integer.toString(commAPI.getNOCServerPort()), "POST",
					isHttps, licenseFile);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Collects the numeric attributes of the first element named attrName, with names trimmed. For
     * example, <Response a="25" b="ok"/> gives {a=25}. The result is null when the payload is
     * unusable or the element is absent, and empty when that element has no numeric attribute.
     */
    private Map<String, Integer> parseLicenseXML(DataObject dataObj, String attrName) {
        Map<String, Integer> rspPros = null;
        if(dataObj.getDataType() == 1 && dataObj.isDataAvailable()) {
            Element root = (Element)dataObj.getElementData();
            NodeList nl = root.getElementsByTagName(attrName);
            Node node = nl.item(0);
            if(node != null) {
                rspPros = new HashMap<String, Integer>();
                NamedNodeMap rspAttributes = node.getAttributes();
                if (rspAttributes != null && rspAttributes.getLength() > 0) {
                    int length = rspAttributes.getLength();
                    for(int i=0;i<length;i++){
                        Node respAttrNode = rspAttributes.item(i);
                        if(respAttrNode.getNodeType() == Node.ATTRIBUTE_NODE){
                            String licenseCount = respAttrNode.getNodeValue();
                            if(licenseCount !=null){
                            try{
                            // parseInt does not trim, so a value such as " 25" throws and is
                            // skipped like any other non-numeric value.
                            int value = Integer.parseInt(respAttrNode.getNodeValue());
                            rspPros.put(respAttrNode.getNodeName().trim(), value);
                            }catch(Exception e){
                                // non-numeric attribute values are skipped
                            }
                            }
                        }
                    }
                }
            }
        }
        return rspPros;
    }

    /**
     * Returns -1 when the module has no properties, Integer.MAX_VALUE for "unlimited", and the
     * parsed number otherwise. NumberOfVirtualHosts must be present, or the case-insensitive
     * comparison fails on null.
     */
    public static int getAllowedVHostsCount(){
        int cnt = -1;
        Properties virtualDevicesLicenseProps = LicenseUtil.getInstance().getModuleProperties(VIRTUAL_DEVICES_MONITORING);
        if(virtualDevicesLicenseProps != null) {
            String noOfVIDevices = virtualDevicesLicenseProps.getProperty("NumberOfVirtualHosts");
            if(noOfVIDevices.equalsIgnoreCase("unlimited")){
                cnt = Integer.MAX_VALUE;
            } else{
                cnt = Integer.parseInt(noOfVIDevices);
            }
        }
        return cnt;
    }

    private static void schedulePushModuleCountToNOC(){
       // Single-thread scheduler. The first push runs after 5 minutes, then 360 minutes after each
       // run ends. By ScheduledExecutorService rules, an exception thrown from run stops all later
       // runs.
       ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
       exec.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                LicenseQueryUtil.pushLicenceModuleCountToNOC();
            }
        }, 5, 360, TimeUnit.MINUTES);
    }

   /**
    * Sends only from role 2 with the central session up, using a fresh request id for each push.
    * The last argument is passed as -1.
    */
   public static void pushLicenceModuleCountToNOC() {
        if(NmsUtil.getServerRole() == 2 && SPPRegionalSession.centralStatus) {
            int requestId = LicenseQueryUtil.getInstance().getRequestId();
            RegionalLicenseListener.getInstance().sendLicenseDataToNOC(LicenseQueryUtil.MODULE_COUNT, requestId, -1);
        }
    }

   /**
    * Merges a probe's report into licenseData. Only keys present and non-null overwrite earlier
    * values, and keys not listed here are ignored. For example, stored {userCount=5, rackCount=2}
    * merged with incoming {userCount=7} gives {userCount=7, rackCount=2}.
    */
   public static void updataLicenseModuleCount(String probeName, Map<String, Integer> data) {
       Map<String, Integer> probeData = licenseData.get(probeName);
       // The first report from a probe starts an empty map for it.
       probeData = (probeData == null) ? new HashMap<String, Integer>() : probeData;
       Integer probeUserCount = data.get("userCount");
       if(probeUserCount != null) {
           probeData.put("userCount", probeUserCount);
       }
       Integer probeRackCount = data.get("rackCount");
       if(probeRackCount != null) {
           probeData.put("rackCount", probeRackCount);
       }
       Integer probeNfaIntfCount = data.get("nfaIntfCount");
       if(probeNfaIntfCount != null) {
           probeData.put("nfaIntfCount", probeNfaIntfCount);
       }
        Integer probeDPIEngineCount = data.get("dpiEngineCount");
       if(probeDPIEngineCount != null) {
           probeData.put("dpiEngineCount", probeDPIEngineCount);
       }
       Integer probeNcmDeviceCount = data.get("ncmDeviceCount");
       if(probeNcmDeviceCount != null) {
           probeData.put("ncmDeviceCount", probeNcmDeviceCount);
       }
       Integer probeFwaDeviceCount = data.get("fwaDeviceCount");
       if(probeFwaDeviceCount != null) {
           probeData.put("fwaDeviceCount", probeFwaDeviceCount);
       }
       Integer probeIpamIPCount = data.get("ipamIPCount");
       if(probeIpamIPCount != null) {
           probeData.put("ipamIPCount", probeIpamIPCount);
       }
       Integer probeSpmPortCount = data.get("spmPortCount");
       if(probeSpmPortCount != null) {
           probeData.put("spmPortCount", probeSpmPortCount);
       }
       // Needed for a new probe's map. For an existing probe it stores the same map again.
       licenseData.put(probeName, probeData);
   }
    /**
     * Returns -1 when the probe is unknown or never reported the key, which tells "no report"
     * apart from a real count of 0.
     */
    public static int getProbeUserCount(String probeName){
        Map<String, Integer> probeData = licenseData.get(probeName);
        if(probeData != null && probeData.get("userCount")!=null) {
            return probeData.get("userCount");
        }
        return -1;
    }
    /**
     * Returns -1 for an unknown probe or a missing key, like the other probe getters.
     */
    public static int getProbeRackCount(String probeName){
        Map<String, Integer> probeData = licenseData.get(probeName);
        if(probeData != null && probeData.get("rackCount")!=null) {
            return probeData.get("rackCount");
        }
        return -1;
    }
    
    /**
     * Returns -1 for an unknown probe or a missing key.
     */
    public static int getProbeNfaIntfCount(String probeName){
        Map<String, Integer> probeData = licenseData.get(probeName);
        if(probeData != null && probeData.get("nfaIntfCount")!=null) {
            return probeData.get("nfaIntfCount");
        }
        return -1;
    }
    
    /**
     * Returns -1 for an unknown probe or a missing key.
     */
    public static int getProbeDPIEngineCount(String probeName) {
        Map<String, Integer> probeData = licenseData.get(probeName);
        if(probeData != null && probeData.get("dpiEngineCount")!=null) {
            return probeData.get("dpiEngineCount");
        }
        return -1;
    }
    
    /**
     * Returns -1 for an unknown probe or a missing key.
     */
    public static int getProbeNCMDeviceCount(String probeName){
        Map<String, Integer> probeData = licenseData.get(probeName);
        if(probeData != null && probeData.get("ncmDeviceCount")!=null) {
            return probeData.get("ncmDeviceCount");
        }
        return -1;
    }
        
    /**
     * Returns -1 for an unknown probe or a missing key.
     */
    public static int getProbeFWADeviceCount(String probeName){
        Map<String, Integer> probeData = licenseData.get(probeName);
        if(probeData != null && probeData.get("fwaDeviceCount")!=null) {
            return probeData.get("fwaDeviceCount");
        }
        return -1;
    }

    /**
     * Role 1 reads the managed interface and AP count from the database. Role 2 asks the central
     * server unless migratedFrom11600 is set, and uses the cumulative cache otherwise or on
     * failure. Every other role reads the cache.
     */
    public static int getManagedNfaIntfCount() {
    	
    	int nfaIntfCount = 0;
    	int serverRole = NmsUtil.getServerRole();
    	switch(serverRole){
    	case 1:
    		nfaIntfCount = (int)IfInfo.getIfInfoInstance().getManagedIfAndAPCountFromDB();
    	break;
    	case 2:
    		if(SPPRegionalSession.centralStatus && !migratedFrom11600) {
                try {
                    nfaIntfCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.NFA_INTERFACE_COUNT, null);
                } catch(Exception ex) {
            		OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. "+ex.getMessage());
            		nfaIntfCount = (int)IfInfo.getIfInfoInstance().getCumulativeManagedIfCountFromCache();
                }
            }else{
            	nfaIntfCount = (int)IfInfo.getIfInfoInstance().getCumulativeManagedIfCountFromCache();
            }
    	break;
    	default:
    		nfaIntfCount = (int)IfInfo.getIfInfoInstance().getCumulativeManagedIfCountFromCache();
    	break;
    	}
    	OpManagerLogger.printLog(4, "Monitoring NFA Interface Count : "+nfaIntfCount+" Migrated from 11600? "+migratedFrom11600+" Central Status : "+SPPRegionalSession.centralStatus);
        return nfaIntfCount;
    }

    /**
     * Role 1 with a valid NCM installation reads its database. Without one, it sums every probe's
     * reported ncmDeviceCount. For example, probes reporting 10, nothing and 5 give 15. Role 2
     * asks the central server unless migratedFrom11600 is set, falling back to the local database
     * count.
     */
    public static int getManagedNCMDeviceCount() {
    	
    	int ncmDeviceCount = 0;
    	int serverRole = NmsUtil.getServerRole();
    	switch(serverRole){
    	case 1:
    		if(NCMEEUtil.getInstance().isValidInstallation()){
    			ncmDeviceCount = OpManagerDBUtil.getInstance().getNCM_ManagedDeviceCount();
    		}else{
    			for (Map.Entry<String, Map<String, Integer>> probeDataEntry : licenseData.entrySet()) {
        		    Map<String, Integer> probeData = probeDataEntry.getValue();
                    Integer probeNCMDeviceCount = probeData.get("ncmDeviceCount");
                    if(probeNCMDeviceCount != null) {
                    	ncmDeviceCount += (int)probeNCMDeviceCount;
                    }
        		}
            }
    	break;
    	case 2:
    		if(SPPRegionalSession.centralStatus && !migratedFrom11600) {
                try {
                	ncmDeviceCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.NCM_DEVICE_COUNT, null);
                } catch(Exception ex) {
            		OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. "+ex.getMessage());
                	ncmDeviceCount = OpManagerDBUtil.getInstance().getNCM_ManagedDeviceCount();
                }
            }else{
            	ncmDeviceCount = OpManagerDBUtil.getInstance().getNCM_ManagedDeviceCount();
            }
    	break;
    	default:
    		ncmDeviceCount = OpManagerDBUtil.getInstance().getNCM_ManagedDeviceCount();
    	break;
    	}
    	OpManagerLogger.printLog(4, "Monitoring NCM Device Count : "+ncmDeviceCount+" Migrated from 11600? "+migratedFrom11600+" Central Status : "+SPPRegionalSession.centralStatus);
        return ncmDeviceCount;
    }
    
    /**
     * Unlike the NFA and NCM counts, role 2 here asks the central server whether or not
     * migratedFrom11600 is set.
     */
    public static int getManagedFWADeviceCount() {
    	
    	int fwaDeviceCount = 0;
    	int serverRole = NmsUtil.getServerRole();
    	switch(serverRole){
    	case 1:
    		fwaDeviceCount = FirewallLicenseManager.getInstance().getManagedDeviceCount();
    	break;
    	case 2:
    		if(SPPRegionalSession.centralStatus) {
                try {
                	fwaDeviceCount =  RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.FWA_DEVICE_COUNT, null);
                } catch(Exception ex) {
            		OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. "+ex.getMessage());
            		fwaDeviceCount =  FirewallLicenseManager.getInstance().getManagedDeviceCount();

                }
            }else{
            	fwaDeviceCount =  FirewallLicenseManager.getInstance().getManagedDeviceCount();      	
            }
    	break;
    	default:
    		fwaDeviceCount =  FirewallLicenseManager.getInstance().getManagedDeviceCount();
    	break;
    	}
        return fwaDeviceCount;
    }
    /**
     * Role 1 with the central flag parses the local managed-IP count. Otherwise it sums every
     * probe's ipamIPCount. The local fallbacks parse a string, so a non-numeric count throws
     * NumberFormatException out to the caller.
     */
    public static int getTotalIpamIPCount() {
    	
        int usedIPsCount = 0;
        int serverRole = NmsUtil.getServerRole();
        switch(serverRole){
        case 1:
    		if(NmsUtil.isOPMCentral_OR_OPMPlusCentral){
        		usedIPsCount = Integer.parseInt(OpUtilsLicenseManager.getManagedIPsCount());
    		}else{
    			for (Map.Entry<String, Map<String, Integer>> probeDataEntry : licenseData.entrySet()) {
        		    Map<String, Integer> probeData = probeDataEntry.getValue();
                    Integer probeIpamIPCount = probeData.get("ipamIPCount");
                    if(probeIpamIPCount != null) {
                	usedIPsCount += (int)probeIpamIPCount;
                    }
    			}
    		}
        break;
        case 2:
        	if(SPPRegionalSession.centralStatus && !migratedFrom11600) {
        		try {
        			usedIPsCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.IPAM_IP_COUNT, null);
                } catch(Exception ex) {
                	OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. "+ex.getMessage());
                	usedIPsCount = Integer.parseInt(OpUtilsLicenseManager.getManagedIPsCount());
                }
            }else{
            	usedIPsCount = Integer.parseInt(OpUtilsLicenseManager.getManagedIPsCount());
            }
        break;
        default:
        	usedIPsCount = Integer.parseInt(OpUtilsLicenseManager.getManagedIPsCount());
        break;
        }
        OpManagerLogger.printLog(4, "Monitoring IPAM IP Count : "+usedIPsCount+" Migrated from 11600? "+migratedFrom11600+" Central Status : "+SPPRegionalSession.centralStatus);
        return usedIPsCount;
    }

    /**
     * Same branching as the IPAM count, using spmPortCount and the managed-ports figure. A
     * non-numeric local count also throws out to the caller.
     */
    public static int getTotalSpmPortCount() {
        int usedPortsCount = 0;
        int serverRole = NmsUtil.getServerRole();
        switch(serverRole){
        case 1:
        	if(NmsUtil.isOPMCentral_OR_OPMPlusCentral){
        		usedPortsCount = Integer.parseInt(OpUtilsLicenseManager.getManagedPortsCount());
        	}else{
        		for (Map.Entry<String, Map<String, Integer>> probeDataEntry : licenseData.entrySet()) {
        		    Map<String, Integer> probeData = probeDataEntry.getValue();
                    Integer probeSpmPortCount = probeData.get("spmPortCount");
                    if(probeSpmPortCount != null) {
                	usedPortsCount += (int)probeSpmPortCount;
                    }
                }
        	}
        break;
        case 2:
        	if(SPPRegionalSession.centralStatus && !migratedFrom11600) {
        		try {
        			usedPortsCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.SPM_PORT_COUNT, null);
                } catch(Exception ex) {
                	OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. "+ex.getMessage());
                	usedPortsCount = Integer.parseInt(OpUtilsLicenseManager.getManagedPortsCount());
                }
            }else{
            	usedPortsCount = Integer.parseInt(OpUtilsLicenseManager.getManagedPortsCount());
            }
        break;
        default:
        	usedPortsCount = Integer.parseInt(OpUtilsLicenseManager.getManagedPortsCount());
        break;
        }
        OpManagerLogger.printLog(4, "Monitoring SPM Port Count : "+usedPortsCount+" Migrated from 11600? "+migratedFrom11600+" Central Status : "+SPPRegionalSession.centralStatus);
        return usedPortsCount;
    }


    /**
     * Returns 0 when the lookup throws, the same value as when there really are no monitors.
     */
    public static int getAPMPluginMonitorsCount() {
        int monitorsCount = 0;
        try {
            monitorsCount = WinDomainDiscoveryUtil.getInstance().getAPMMonitorsCount();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return monitorsCount;
    }

    /**
     * Returns -1 on failure, which callers see as a count distinct from zero disks.
     */
    public static int getAvailableStorageDiskCount(){
       try {
           return SANLicenseChecker.getInstance().getCountOfAddedDisks();
       }catch (Exception e){
           e.printStackTrace();
       }
       return -1;
    }
    
    /**
     * Returns the allowed storage-disk count as a string, uninterpreted, so callers must handle
     * any non-numeric text themselves.
     */
    public static String getMaxStorageDiskCount() {
    	return LicenseFrameWorkAPI.getInstance().getAllowedModuleCountAsString(LicenseQueryUtil.STORAGE_DISK_COUNT);
    }
    
    /**
     * A central answer is returned directly. A central failure is logged and falls back to the
     * local element-based count, which is not wrapped, hence the throws clause.
     */
    public static int getManagedStorageDiskCountForElementBasedLicense() throws Exception{
    	int diskCount = 0;
		if (NmsUtil.getServerRole() == 2 && SPPRegionalSession.centralStatus) {
            try {
                diskCount = RegionalLicenseListener.getInstance().getLicenseCount(STORAGE_DISK_COUNT, null);
                return diskCount;
            } catch (Exception ex) {
            	OpManagerLogger.LICENSE_ERR.fail("[getManagedStorageDiskCountForElementBasedLicense] unable to get license count from Central server. ", ex);
            }
        }
    	Long storageManagedCount= SANLicenseChecker.getInstance().getDiskCountForElementBasedLicense(true);
    	diskCount=storageManagedCount.intValue();  	
    	return diskCount;
    }
    
    /**
     * The same role branching as the other counts. The -1 failure value from
     * getAvailableStorageDiskCount passes through unchanged.
     */
    public static int getManagedStorageDiskCount() {
    	
    	int diskCount = 0;
    	int serverRole = NmsUtil.getServerRole();
    	switch(serverRole){
    	case 1:
    		diskCount = getAvailableStorageDiskCount();
    	break;
    	case 2:
    		if(SPPRegionalSession.centralStatus && !migratedFrom11600) {
                try {
                	diskCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.STORAGE_DISK_COUNT, null);
                } catch(Exception ex) {
            		OpManagerLogger.LICENSE_OUT.log("[getManagedStorageDiskCount] unable to get license count for Storage disks from Central server. "+ex.getMessage(), 3);
            		diskCount = getAvailableStorageDiskCount();
                }
            }else{
            	diskCount = getAvailableStorageDiskCount();
            }
    	break;
    	default:
    		diskCount = getAvailableStorageDiskCount();
    	break;
    	}
    	OpManagerLogger.LICENSE_OUT.log("Stroage disk Count : "+diskCount+" Migrated from 11600? "+migratedFrom11600+" Central Status : "+SPPRegionalSession.centralStatus+" serverRole :: "+serverRole, 3);
    	return diskCount;
    }

    private void checkifStandardEdition() {
        // Exact, case-sensitive match on "Standard". Every other type clears the flag.
        if(LicenseUtil.getInstance().getLicenseTypeString().equals("Standard")) {
            NmsUtil.isOPMStandardEdition = true;
        } else {
            NmsUtil.isOPMStandardEdition = false;
        }
    }

    /**
     * Counts, for each probe name, the devices that are managed or unmanaged with STATE 5. Probes
     * are ManagedObject rows of TYPE 'Region', matched through the device's probeid. Probes
     * without such devices are absent from the map, and errors leave it partial or empty.
     */
    public Map getDeviceCountVsProbes(){

          PreparedStatement ps = null;
          ResultSet rs = null;
	  Map deviceCountVsProbeMap = new HashMap();         

	  try {
                  String query = "SELECT count(mo.NAME),probeDetails.probeName FROM OpManagerObject oo inner join ManagedObject mo on oo.Name = mo.Name " +
                                                               " AND (mo.MANAGED='true' OR( mo.MANAGED='false' AND STATE=5))" +
                                                               " inner join (select moid as probeMoid, name as probeName from ManagedObject where TYPE = 'Region') as probeDetails on probeDetails.probeMoid = mo.probeid" +
                                                               " group by probeDetails.probeName";
                  ps = NmsUtil.relapi.getPreparedStatement(query);
                  rs = APIDBUtil.getInstance().getResultSet(ps);
		  while(rs.next()) {
                      // Column 2 is the probe name and column 1 is the count.
                      deviceCountVsProbeMap.put(rs.getString(2), rs.getInt(1) );
		  }
	   } catch (Exception e) {
                  e.printStackTrace();
 	   }finally{
               try{
                   if(rs!=null){
                       rs.close();
                   }
               }catch(Exception ex){
                   ex.printStackTrace();
               }
           }
	  return deviceCountVsProbeMap;
        }
	
			
    public static int getAvailableUsersCount() {
        return WinDomainDiscoveryUtil.getInstance().getNumberOfUsers();
    }

    public static int getAvailableIpslaMonitorsCount(){
        return IPSLAUtil.getInstance().getActiveMonitorsCount();
    }
    
    /**
     * When lite devices are supported, the managed lite-device total is returned instead, which
     * covers more types than access points. Role 2 asks the central server whenever its session is
     * up, whether or not migratedFrom11600 is set.
     */
    public static int getManagedWirelessApsCount() {
    	
    	int wirelessApsCount = 0;
    	int serverRole = NmsUtil.getServerRole();
    	if(LicenseUtil.isLiteDeviceSupported()){
            return getManagedLiteDevicesCount();
        }
    	switch(serverRole){
    	case 1:
    		wirelessApsCount = WLCLicenseUtil.getInstance().getAvailableAPsCount();
    	break;
    	case 2:
    		if(SPPRegionalSession.centralStatus) {
                try {
                	wirelessApsCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.WIRELESS_MONITORING, null);
                } catch(Exception ex) {
            		OpManagerLogger.printLog(3, "[Wireless Monitoring] unable to get license count from Central server. "+ex.getMessage());
                	wirelessApsCount = WLCLicenseUtil.getInstance().getAvailableAPsCount();
                }
            }else{
            	wirelessApsCount = WLCLicenseUtil.getInstance().getAvailableAPsCount();
            }
    	break;
    	default:
    		wirelessApsCount = WLCLicenseUtil.getInstance().getAvailableAPsCount();
    	break;
    	}
    	OpManagerLogger.printLog(4, "Wireless Monitoring AccessPoints Count : "+wirelessApsCount+" Central Status : "+SPPRegionalSession.centralStatus);
        return wirelessApsCount;
    }
    
    /**
     * Plain check, without counting the slot an add would take.
     */
    public boolean isURLModuleCountExceeded() {
		return isURLModuleCountExceeded(false);
	}
    
    /**
     * Returns false when URL monitoring is restricted or the limit is unlimited. For an add or
     * manage operation the limit is lowered by one first. For example, with a limit of 10 and 10
     * in use, a plain check gives false while an add gives true (10 > 9). Any error, including a
     * null limit, gives false.
     */
    public boolean isURLModuleCountExceeded(boolean isManageOrAddOperation) {
    	boolean isExceeded = false;
            try {
            	if(UrlDataUtils.isURLMonitoringRestricted()) {
            		return false;
            	}
            	int availableCount = getCentralizedURLCount();
            	String maxURLCount = LicenseUtil.getInstance().getMaxAllowedURLCount();
                if (maxURLCount != null && maxURLCount.equalsIgnoreCase("unlimited")) {
                    return isExceeded;
                }
                int maxCount = Integer.parseInt(maxURLCount);
                if(isManageOrAddOperation){
                	maxCount--;
                }
                if(availableCount > maxCount) {
                	isExceeded = true;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return isExceeded;
    }

    /**
     * Role 2 with the central session up uses the central availableDeviceOrMonitorCnt. A missing
     * entry fails on unboxing and falls back to the local count, as does any central failure.
     */
    public int getCentralizedURLCount() {

        try {
            if (NmsUtil.getServerRole() == 2 && SPPRegionalSession.centralStatus) {
                try {
                    Map<String, Integer> urlDetails = RegionalLicenseListener.getInstance().getLicenseCountDetails(LicenseQueryUtil.URL_COUNT, null);
                    return urlDetails.get("availableDeviceOrMonitorCnt");
                } catch (Exception ex) {
                    OpManagerLogger.printLog(3, "[URLCount] unable to get license count from Central server. " + ex.getMessage());
                    return getAvailableURLCount();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return getAvailableURLCount();
    }

	public int getAvailableURLCount() {
		long customerID = -1;
		long probeID = -1;
		// Scoped to the selected customer and region only on an MSP central that is not an RMM
		// central and has a selection. Otherwise -1 leaves both unfiltered.
		if (NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && CustomerSelection.getCustomerSelection() != null) {
			customerID = CustomerSelection.getCustomerSelection().getSelCustomerId();
			probeID = CustomerSelection.getCustomerSelection().getRegionId();
		}
		return getAvailableURLCount(customerID, probeID);
	}

	/**
	 * Get available URL count for a specific probe/customer
	 * 
	 * @param customerID
	 * @param probeID
	 * @return int - available count
	 */
	public int getAvailableURLCount(long customerID, long probeID) {
	      ResultSet rs=null;
	      PreparedStatement ps = null;
		int URLCount = 0;
		try {
			// When lite devices are supported outside the RMM edition, the managed lite-device
			// count for the same scope is returned, and that count includes types other than URL.
			if(LicenseUtil.isLiteDeviceSupported() && !NmsUtil.isRMMEdition) {
				return getLiteDevicesCount(1, customerID, probeID);
			}
			String query="select count(NAME) from managedobject where type='URL' and managed='true'";
			// Each filter is added only when it is not -1. For example, customer 3 with probe -1
			// appends just " AND SITEID=3".
			if (customerID != -1) {
				query = query + " AND SITEID=" + customerID;
			}
			if (probeID != -1) {
				query = query + " AND PROBEID=" + probeID;
			}
                ps =  ConnectionPool.getInstance().getPreparedStatement(query);
                rs = ps.executeQuery();
			if (rs.next()) {
				URLCount = rs.getInt(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
	           try{
	        	   	// Closes the statement reached through the result set, then the result set
	        	   	// itself.
	        	   	if(rs!=null && rs.getStatement()!=null){
	        	   	rs.getStatement().close();
                   }
	        	   	if(rs!=null){
	                   rs.close();
	        	   	}
	           }catch(Exception ex){
	               ex.printStackTrace();
	           }
	       }
		return URLCount;
	}

        /**
         * No central-server query here. Role 1 reads the database, and every other role reads the
         * cumulative cache.
         */
        public static int getManagedDPIEngineCount() {
            int dpiEngineCount = 0;
            int serverRole = NmsUtil.getServerRole();
            switch(serverRole){
                case 1:
                    dpiEngineCount = (int)IfInfo.getIfInfoInstance().getManagedDPIEngineCountFromDB();
                break;
                case 2:
                        dpiEngineCount = (int)IfInfo.getIfInfoInstance().getCumulativeManagedDPICountFromCache();
                break;
                default:
                        dpiEngineCount = (int)IfInfo.getIfInfoInstance().getCumulativeManagedDPICountFromCache();
                break;
            }
            OpManagerLogger.printLog(4, "Monitoring DPI Engine Count : "+dpiEngineCount);
            return dpiEngineCount;
        }
        
        /**
         * Derived table aliased AccessPoint, with name, ipAddress, controller and deviceCategory.
         * The first part keeps objects in the configured AP categories that have no
         * merakidevicedetails row. The second part keeps any object with a row in apdetails or
         * merakidevicedetails, with no category filter. getLiteDeviceCountMap left-joins it by
         * name.
         */
        public static String getLiteDeviceApsQuery(){
        	return "((select oo.name as name, tobj.ipaddress as ipAddress, merakidevicedetails.controllermoname as controller, oo.category as deviceCategory from OpManagerObject oo inner join TopoObject tobj on oo.name=tobj.name"
        					+ " left join merakidevicedetails on oo.name = merakidevicedetails.devicemoname where merakidevicedetails.devicemoname is null and oo.category in ("+APIDBUtil.getInstance().getMerakiAPCategoryQry()+")) "
        					+ "union (select oo.name as name, tobj.ipaddress as ipAddress, ControllerAps.controller as controller, oo.category as deviceCategory from OpManagerObject oo inner join TopoObject tobj on oo.name=tobj.name"
        					+ " left join (select name as moname,reportserver as controller, ipaddress as ip from apdetails union select devicemoname as moname,controllermoname as controller, ipaddress as ip from merakidevicedetails)"
        					+ " as ControllerAps on oo.name=ControllerAps.moname where ControllerAps.moname is not NULL)) as AccessPoint";        	
        }
        
        /**
         * On role 2 with the central session up, it returns the central LITE_DEVICES count, not a
         * count of this type alone. Status 1 means managed or unmanaged with STATE 5, and 0 means
         * unmanaged with another state. Any other status adds no managed filter. It returns 0
         * after logging on error.
         */
        public static int celonaAPsCount(int status,long customerID,long probeID){
            int celonaAPsCount = 0;
            try {
                if (NmsUtil.getServerRole() == 2 && SPPRegionalSession.centralStatus) {
                    return RegionalLicenseListener.getInstance().getLicenseCount(LITE_DEVICES, null);
                }

                
                String query = "SELECT count(oo.NAME) FROM OpManagerObject oo INNER JOIN ManagedObject mo ON mo.NAME=oo.NAME";
                ArrayList psStmtValues = new ArrayList();
                ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
                List<String> criteriaList = new ArrayList<String>();
                
                if (status == 1) {
                    criteriaList.add("(MANAGED='true' OR (MANAGED='false' AND STATE=5))"); // NO I18N
                } else if (status == 0) {
                    criteriaList.add("(MANAGED='false' AND STATE<>5)"); // NO I18N
                }
                if (customerID != -1) {
                    criteriaList.add("MO.SITEID=?"); // NO I18N
                    psStmtValues.add(customerID);
                    psStmtValTypes.add(TopoDBUtil.LONG);
                }
                if (probeID != -1) {
                    criteriaList.add("MO.PROBEID=?"); // NO I18N
                    psStmtValues.add(probeID);
                    psStmtValTypes.add(TopoDBUtil.LONG);
                }
                criteriaList.add("oo.CATEGORY IN ('WirelessAccessPoint') and mo.TYPE IN ('Celona Access Points')"); // NO I18N
                
                 
                // The category criterion is always added, so the WHERE clause is never empty.
                StringJoiner criteriaJoiner = new StringJoiner(" AND ", " WHERE ", ""); // NO I18N
                for (String criteria : criteriaList) {
                    if (criteria != null) {
                        criteriaJoiner.add(criteria);
                    }
                }
                query += criteriaJoiner;
                OpManagerLogger.printLog(1, "Going to execute sql query for managed Celona APs devices count :: " + query);
                // try-with-resources closes the result set. The loop keeps the last row, and a
                // count query yields one row.
                try (ResultSet rs = TopoDBUtil.getResultSet(null, query, psStmtValues, psStmtValTypes)) {
                    OpManagerLogger.printLog(2, "Executed sql query for managed Celona APs devices count");
                    while (rs.next()) {
                        celonaAPsCount = rs.getInt(1);
                    }
                }                
                    
            }            
            catch(Exception e){
                OpManagerLogger.printLog(1, "Exception thrown while querying managed Celona APs devices from DB");
            }
               
            return celonaAPsCount;
        }    
        
    /**
     * Managed lite devices, with no customer or probe filter.
     */
    public static int getManagedLiteDevicesCount() {
        return getLiteDevicesCount(1, -1, -1);
    }
    
    /**
     * Unmanaged lite devices, with no customer or probe filter.
     */
    public static int getUnManagedLiteDevicesCount() {
        return getLiteDevicesCount(0, -1, -1);
    }

	// Builds the count query for lite devices (status 1 = managed, otherwise unmanaged)
	private static SelectQuery getLiteDevicesCountQuery(int status, long customerID, long probeID) {
		// Wrapped in an ArrayList because the list from Arrays.asList is fixed-size, and the URL
		// add would throw. URL is left out only in the RMM edition, or when the plus edition
		// restricts URL monitoring.
		List<String> typeList = new ArrayList<>(Arrays.asList("WANLinkMonitor", "NetworkPath"));
		if ((!NmsUtil.isOPMPLUS || !UrlDataUtils.isURLMonitoringRestricted()) && !NmsUtil.isRMMEdition) {
			typeList.add("URL"); // NO I18N
		}
		
		// The three joins from ManagedObject bring in category, availability and AP columns for
		// the criteria below. Only the count of names is selected.
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedObject"));
		selectQuery.addJoin(new Join("ManagedObject", "OpManagerObject", new String[]{"NAME"}, new String[]{"NAME"}, 1));
		selectQuery.addJoin(new Join("ManagedObject", "AvailabilityNode", new String[]{"MOID"}, new String[]{"NODEID"}, 1));
		selectQuery.addJoin(new Join("OpManagerObject", "APDetails", new String[]{"NAME"}, new String[]{"NAME"}, 1));
		selectQuery.addSelectColumn(new Column("ManagedObject", "NAME").count());

		Criteria managedCriteria = null;
		// Any status other than 1 is treated as unmanaged here, unlike celonaAPsCount, which drops
		// the filter for values other than 0 and 1.
		if (status == 1) {
		    managedCriteria = new Criteria(new Column("ManagedObject", "MANAGED"), true, 0)
		        .or(new Criteria(new Column("ManagedObject", "MANAGED"), false, 0)
		                .and(new Criteria(new Column("ManagedObject", "STATE"), 5, 0)));
		}
		else {
		    managedCriteria = new Criteria(new Column("ManagedObject", "MANAGED"), false, 0)
		            .and(new Criteria(new Column("ManagedObject", "STATE"), 5, 1));
		}

		// A device counts as lite by its type being in typeList, by its wireless-AP category
		// together with the APDetails condition or the type checked in celonaAPsCount, by one of
		// the four categories split from the comma list, or by its AvailabilityNode condition.
		Criteria liteDeviceCriteria = new Criteria(new Column("ManagedObject", "TYPE"), typeList.toArray(), 8)
		    .or(new Criteria(new Column("OpManagerObject", "CATEGORY"), "WirelessAccessPoint", 0, true)
		        .and(new Criteria(new Column("APDetails", "NAME"), null, 1).or(new Criteria(new Column("ManagedObject", "TYPE"), "Celona Access Points", 0, true ))))
		        .or(new Criteria(new Column("OpManagerObject", "CATEGORY"), "MerakiRadio,MerakiVision,MerakiCellularGateway,MerakiSensor".split(","), 8))
		            .or(new Criteria(new Column("AvailabilityNode", "NODEID"), null, 1));
		            	            	
		// The managed-state criterion is ANDed with the whole lite criterion, so it applies to
		// every alternative above.
		Criteria criteria = managedCriteria.and(liteDeviceCriteria);

		if (customerID != -1) {
			criteria = criteria.and(new Criteria(new Column("ManagedObject", "SITEID"), customerID, 0));
		}
		if (probeID != -1) {
			criteria = criteria.and(new Criteria(new Column("ManagedObject", "PROBEID"), probeID, 0));
		}
		selectQuery.setCriteria(criteria);
		return selectQuery;
	}
        
	/**
	 * On role 2 with the central session up it returns the central LITE_DEVICES count, ignoring
	 * status and both filters. Otherwise it runs the built query and keeps the last row's count.
	 * It returns 0 after logging on error, and the data set and connection are closed in that
	 * order.
	 */
	public static int getLiteDevicesCount(int status, long customerID, long probeID) {
		int liteDevicesCount = 0;
		Connection conn = null;
		DataSet ds = null;
		try {
				if (NmsUtil.getServerRole() == 2 && SPPRegionalSession.centralStatus) {
					return RegionalLicenseListener.getInstance().getLicenseCount(LITE_DEVICES, null);
				}
                
				SelectQuery selectQuery = getLiteDevicesCountQuery(status, customerID, probeID);
				
				OpManagerLogger.printLog(2, "Going to execute mickey query for lite devices count :: " + selectQuery);
				conn = RelationalAPI.getInstance().getConnection();
				ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
				OpManagerLogger.printLog(2, "Executed mickey query for lite devices count");
				while (ds.next()) {
					liteDevicesCount = (Integer) ds.getValue(1);
				}
			
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception thrown while querying lite devices from DB ::",e);
		}

		finally {
			 try{
				 if (ds != null) {
					ds.close();
				}
			} catch(Exception ex){
				OpManagerLogger.printErr(1, "Exception while closing DataSet in getLiteDevicesCount",ex);
			}
			try{
			 if (conn != null) {
				conn.close();
			}
		} catch(Exception ex){
			OpManagerLogger.printErr(1, "Exception while closing Connection in getLiteDevicesCount",ex);
		}
		}
	return liteDevicesCount;
}
	
	/**
	 * Lite Device Count Map - Category vs Count
	 * @param {boolean} isManaged
	 * @return {Map}
	 */
	public static Map<String, Integer> getLiteDeviceCountMap(Boolean isManaged, String customerID, String probeID) {

		// Groups lite devices into categories and counts each. Celona access points are then added
		// under AccessPoints, so that key is always present in the result.
		Map<String, Integer> countMap = new HashMap<String, Integer>();
				
		List<String> criteriaList = new ArrayList<String>();
		
		// The CASE is tested in order. An AP category gives AccessPoints, WANLinkMonitor gives
		// WANIPs, any type other than URL or NetworkPath gives Devices, and the rest keep their
		// type. For example, a NetworkPath outside the AP categories stays NetworkPath.
		String liteCategoryCase = "CASE WHEN OO.CATEGORY IN ("+TopoDBUtil.getInstance().getQuesCommasforPS("WirelessAccessPoint,MerakiRadio,MerakiVision,MerakiCellularGateway,MerakiSensor")+") THEN 'AccessPoints' WHEN MO.TYPE = 'WANLinkMonitor' THEN 'WANIPs' WHEN MO.TYPE NOT IN ('URL', 'NetworkPath') THEN 'Devices' ELSE MO.TYPE END";
		
		String query = "SELECT CATEGORY, COUNT(MOID) AS ROWS FROM (SELECT "+liteCategoryCase+" AS CATEGORY, MO.MOID AS MOID FROM MANAGEDOBJECT MO LEFT JOIN AVAILABILITYNODE AN ON AN.NODEID = MO.MOID LEFT JOIN OPMANAGEROBJECT OO ON OO.NAME = MO.NAME LEFT JOIN " + getLiteDeviceApsQuery() + " ON MO.NAME = ACCESSPOINT.NAME ";
		
		ArrayList psStmtValues = new ArrayList();
		ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();

		// The bind values are added in the order their placeholders appear in the final SQL: first
		// the CASE list, then the WHERE category list, then SITEID and PROBEID. Changing the order
		// would bind values to the wrong placeholders.
		TopoDBUtil.getInstance().addPsValueTypeForList("WirelessAccessPoint,MerakiRadio,MerakiVision,MerakiCellularGateway,MerakiSensor", psStmtValues, psStmtValTypes, TopoDBUtil.STRING);
		// %s is filled later by String.format. For example, unrestricted URL monitoring gives
		// MO.TYPE IN ('NetworkPath', 'URL', 'WANLinkMonitor').
		criteriaList.add("(MO.TYPE IN ('NetworkPath', %s'WANLinkMonitor') OR (OO.CATEGORY IN ("+TopoDBUtil.getInstance().getQuesCommasforPS("WirelessAccessPoint,MerakiRadio,MerakiVision,MerakiCellularGateway,MerakiSensor")+") AND ACCESSPOINT.NAME IS NOT NULL) OR AN.NODEID IS NOT NULL)");
		TopoDBUtil.getInstance().addPsValueTypeForList("WirelessAccessPoint,MerakiRadio,MerakiVision,MerakiCellularGateway,MerakiSensor", psStmtValues, psStmtValTypes, TopoDBUtil.STRING);
		
		// IDs arrive as strings but are bound as LONG values.
		if (customerID != null && !customerID.isEmpty()) {
		    criteriaList.add("SITEID=?");
		    psStmtValues.add(customerID);
		    psStmtValTypes.add(TopoDBUtil.LONG);
		}
		if (probeID != null && !probeID.isEmpty()) {
		    criteriaList.add("PROBEID=?");
		    psStmtValues.add(probeID);
		    psStmtValTypes.add(TopoDBUtil.LONG);
		}
		// Left at -1 when isManaged is null, which makes celonaAPsCount apply no managed filter.
		int includeManangeDevices = -1;
		if (null != isManaged) {
			if (isManaged) {
				includeManangeDevices = 1;
			    criteriaList.add("(MANAGED='true' OR (MANAGED='false' AND STATE=5))"); // NO I18N
			} else {
				includeManangeDevices = 0;
			    criteriaList.add("MANAGED='false' AND STATE<>5"); // NO I18N
			}
		}
		
		StringJoiner criteriaJoiner = null;
        // The lite criterion is always in the list, so the joiner is always built and starts the
        // clause with WHERE.
        if (!criteriaList.isEmpty()) {
            criteriaJoiner = new StringJoiner(" AND ", "WHERE ", ""); // NO I18N
            for (String criteria : criteriaList) {
                if (criteria != null) {
                    criteriaJoiner.add(criteria);
                }
            }
        }
        
        String urlTypeCriteria = "'URL', "; 
    	if (NmsUtil.isOPMPLUS && UrlDataUtils.isURLMonitoringRestricted()) {
        	urlTypeCriteria = "";        	
        }
		
		// The closing parenthesis ends the subquery opened after FROM, which is then grouped by
		// the derived category.
		query += criteriaJoiner + ") AS LITEDEVICECATEGORY GROUP BY CATEGORY"; // NO I18N		
		query = String.format(query, urlTypeCriteria);
		OpManagerLogger.printLog(4, "Going to execute sql query for lite devices count map :: "+query);

		try (ResultSet rs = TopoDBUtil.getResultSet(null, query, psStmtValues, psStmtValTypes)) {
			while (rs.next()) {
				String category = rs.getString("CATEGORY"); // NO I18N
				// ROWS is read as text and parsed. A null or empty category is stored under
				// "UNKNOWN".
				int count = Integer.parseInt(rs.getString("ROWS")); // NO I18N
				category = category != null && !category.isEmpty() ? category : "UNKNOWN";
				countMap.put(category, count);
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "LicenseQueryUtil.getProbeVsLiteDeviceCount() :: Exception while getting probe-LiteDevice count map object :: ", e);
		}

		// Missing IDs become -1. A non-numeric ID throws NumberFormatException here, outside the
		// try, and the exception reaches the caller.
		Long custID = customerID == null || customerID.isEmpty() ? -1 : Long.valueOf(customerID);
		Long probId = probeID == null || probeID.isEmpty() ? -1 : Long.valueOf(probeID);

		// For example, AccessPoints=8 from the query and 2 from celonaAPsCount give 10. With no
		// AccessPoints row the key is still set, to the separate count alone, which may be 0.
		if (countMap.containsKey("AccessPoints")) {
			countMap.put("AccessPoints",
					countMap.get("AccessPoints") + celonaAPsCount(includeManangeDevices, custID, probId));
		}

		// Celona APs are counted separately and added to the AccessPoints category
		else {
			countMap.put("AccessPoints", celonaAPsCount(includeManangeDevices, custID, probId));
		}

		return countMap;
	}

	/**
	 * Probe vs LiteDevice count map
	 * @return {Map}
	 */
	public static Map<Long, Integer> getProbeVsLiteDeviceCount() {
		// Reuses the managed lite-device query with no filters, adds PROBEID and groups by it.
		// Column 1 is the count and column 2 the probe ID. It has no central-server branch, and
		// probes without lite devices are absent from the map.
		Map<Long, Integer> probeVsLiteDevice = new HashMap<>();
		SelectQuery sq = getLiteDevicesCountQuery(1, -1, -1);
		sq.addSelectColumn(new Column("ManagedObject", "PROBEID"));
		sq.setGroupByClause(new GroupByClause(Arrays.asList(new Column[] { new Column("ManagedObject", "PROBEID") })));
		
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			OpManagerLogger.printLog(2, "Going to execute mickey query for probe vs managed lite devices count :: " + sq);
			ds = RelationalAPI.getInstance().executeQuery(sq, conn);
			OpManagerLogger.printLog(2, "Executed mickey query for probe vs managed lite devices count");
			while (ds.next()) {
				Long probeId = ds.getLong(2);
				Integer count = ds.getInt(1);
				probeVsLiteDevice.put(probeId, count);
			}
		} catch (Exception ex) {
            OpManagerLogger.printErr(1,"LicenseQueryUtil.getProbeVsLiteDeviceCount() :: Exception while getting probe-LiteDevice count map object :: ",ex);
		}
		finally{
			try{
				if(ds != null){
					ds.close();
				}
			}catch(Exception e){
				OpManagerLogger.printErr(1, "Error while closing DataSet in getProbeVsLiteDeviceCount", e);
			}
			try{
				if(conn != null){
					conn.close();
				}
			}catch(Exception e){
				OpManagerLogger.printErr(1, "Error while closing Connection in getProbeVsLiteDeviceCount", e);
			}
		}
		return probeVsLiteDevice;
	}

	/**
	 * Probe vs NCMResource count Map
	 * @return
	 */
	public static Map<Long, Integer> getProbeVsNCMDeviceCount() {

		// Without a valid NCM installation, the map comes from the probes' reported
		// ncmDeviceCount, keyed by the probe ID that OpmeeHandler resolves from the name.
		// Otherwise it counts managed NCM resources per probe through the database. Errors are
		// logged and leave the map partial or empty.
		Map<Long, Integer> probeVsNCMResource = new HashMap<>();
		Connection conn = null;
		DataSet ds = null;
		try {
			if (!NCMEEUtil.getInstance().isValidInstallation()) {
				for (Map.Entry<String, Map<String, Integer>> probeDataEntry : licenseData.entrySet()) {
					String probeName = probeDataEntry.getKey();
					Map<String, Integer> probeData = probeDataEntry.getValue();
					if (null != probeData) {
						Integer ncmDeviceCount = probeData.get("ncmDeviceCount");
						long probeId = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
						// Entries with no reported count, or whose probe name resolves to ID 0,
						// are skipped.
						if (null != ncmDeviceCount && probeId != 0)
							probeVsNCMResource.put(probeId, ncmDeviceCount);
					}
				}
				// Returns from inside the try. The finally block still runs, but nothing was
				// opened, so it has nothing to close.
				return probeVsNCMResource;
			}
			
			SelectQuery sq = new SelectQueryImpl(new Table("NCMResource")); // NO I18N
			// The chain runs from each resource to its managed state, its probe mapping, the
			// probe's server record and the probe's ManagedObject row.
			Join ncmManagedStateHolderJoin = new Join("NCMResource", "NCMManagedStateHolder", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 2);
			Join ncmDeviceToProbeMappingJoin = new Join("NCMResource", "NCMDeviceToProbeMapping", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 2);
			Join regionalServerInfoJoin = new Join("NCMDeviceToProbeMapping", "RegionalServerInfo", new String[] { "PROBE" }, new String[] { "NAME" }, 2);
			Join managedObjectJoin = new Join("RegionalServerInfo", "ManagedObject", new String[] { "NAME" }, new String[] { "NAME" }, 2);
			sq.addJoin(ncmManagedStateHolderJoin);
			sq.addJoin(ncmDeviceToProbeMappingJoin);
			sq.addJoin(regionalServerInfoJoin);
			sq.addJoin(managedObjectJoin);

			// The aliases let the rows be read by the names PROBEID and COUNT. The probe ID comes
			// from RegionalServerInfo.STARTID, which is also the grouping column.
			Column c1 = new Column("RegionalServerInfo", "STARTID");
			c1.setColumnAlias("PROBEID");
			Column c2 = new Column("NCMResource", "RESOURCEID").count();
			c2.setColumnAlias("COUNT");

			sq.addSelectColumn(c1);
			sq.addSelectColumn(c2);
			// Only resources whose managed state is true are counted.
			sq.setCriteria(new Criteria(new Column("NCMManagedStateHolder", "MANAGED"), true, 0));
			sq.setGroupByClause(new GroupByClause(Arrays.asList(new Column[] { new Column("RegionalServerInfo", "STARTID") })));
			
			OpManagerLogger.printLog(4, "Going to execute sql query for probe Vs NCM devices count map :: " + sq);

			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, conn);
			while (ds.next()) {
				Long probeId = ds.getLong("PROBEID"); // NO I18N
				Integer count = ds.getInt("COUNT"); // NO I18N
				probeVsNCMResource.put(probeId, count);
			}
		} catch (Exception ex) {
			OpManagerLogger.printErr(1,"LicenseQueryUtil.getProbeVsNCMResourceCount() :: Exception while getting probe-NCMResource count map object :: ",ex);
		}
		finally{
			try{
				if(ds != null){
					ds.close();
				}
			}catch(Exception e){
				OpManagerLogger.printErr(1, "Error while closing DataSet in getProbeVsNCMResourceCount", e);
			}
			try{
				if(conn != null){
					conn.close();
				}
			}catch(Exception e){
				OpManagerLogger.printErr(1, "Error while closing Connection in getProbeVsNCMResourceCount", e);
			}
		}
		return probeVsNCMResource;
	}

}
