package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.netutils.distribution.IpamSyncHandler;
import com.adventnet.netutils.distribution.SpmSyncHandler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * EEDataSyncHandler is used to handle Sync Request received from the central. This Class will receive Object Data and will call the respective handler.
 */
public class EEDataSyncHandler implements ModuleListener {
	/**
	 * Both values are in minutes, since the scheduler passes them with TimeUnit.MINUTES: the first
	 * run is 30 minutes after start, then one run every 720 minutes (12 hours).
	 */
	private static final long SYNC_HANDLER_INTERVAL = 12 * 60;
	private static final long SYNC_HANDLER_INITIAL_DELAY = 30;
	private static EEDataSyncHandler handler = null;
	private Map<String, Long> requestCounter = new HashMap<String, Long>();
	/**
	 * LinkedHashMap keeps registration order, so handlers run, and are batched into requests, in
	 * the order initializeHandlers registers them.
	 */
	private Map<String, SyncHandler> syncHandlers = new LinkedHashMap<String, SyncHandler>();
	/**
	 * Issue rectifiers are kept apart from syncHandlers so they always run before the regular
	 * handlers, on both Central and Probe.
	 */
	private Map<String, SyncHandler> issueRectifiers = new LinkedHashMap<String, SyncHandler>();

	private EEDataSyncHandler() {
		initializeHandlers();
		// Receives the requests (on a Probe) and the replies (on Central) of notification type 408.
		try {
			if (NmsUtil.isProbe) {
				NOCServerCommAPI.getInstance().registerForNotification(getModuleID(), this);
			} else {
				SPPNOCHandler.getInstance().registerForNotification(getModuleID(), this);
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Unable to register for Sync data", e); // No I18N
		}
		// The scheduler starts only when the performSync system property is "true" and this server
		// is a Central; a Probe never starts it.
		if ("true".equals(System.getProperty("performSync", "false")) && (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral)) {// No I18N
			initializeScheduler();
		}
	}

	/**
	 * Initialize SyncHandlers
	 */
	private void initializeHandlers() {
		// This is registered first because it is the only issue rectifier, and processData runs
		// all rectifiers before any sync handler.
		registerForSyncIssueRectification(new WrongIDSyncHandler());
		registerForSyncHandling(new DeviceSyncHandler());
		registerForSyncHandling(new InterfaceSyncHandler());
		registerForSyncHandling(new AlertSyncHandler());
		registerForSyncHandling(new PDSyncHandler());
		registerForSyncHandling(new SpmSyncHandler());
		registerForSyncHandling(new IpamSyncHandler());
		// Table-wise handlers are registered last under their module key, not their class name, so
		// several of them can share one handler class.
		loadTableWiseSyncHandler();
	}

	/**
	 * load TableWiseSyncHandler
	 */
	private void loadTableWiseSyncHandler() {
		try {
			String module;
			// The getInstance call is made before reading the static table, so that the table is
			// filled before it is read.
			TableWiseSyncDetails.getInstance();
			for (Iterator iter = TableWiseSyncDetails.table.keySet().iterator(); iter.hasNext();) {
				module = (String) iter.next();
				TableWiseSyncDetails.getInstance();
				String[] data = TableWiseSyncDetails.table.get(module);
				registerForSyncHandling(module, new TableWiseSyncHandler(module, data[0], data[1]));
			}
		} catch (Exception e) {
			// A failure here is only printed, so the handlers registered before the failure stay
			// active and the constructor still finishes.
			e.printStackTrace();
		}
	}

	public static synchronized EEDataSyncHandler getInstance() {
		// This is synchronized, so only one instance is created even when several threads call it
		// on first use.
		return handler = handler == null ? new EEDataSyncHandler() : handler; // No I18N
	}

	/**
	 * This method will be used to start a Scheduler. Only in Central server this scheduler will be started and this scheduler will start syncing data for the list of Probes managed in Central
	 */
	public void initializeScheduler() {
		ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
		Runnable syncHandlerScheduler = () -> getProbeListAndStartSync();
		Thread SyncHandlerThreadScheduler = new Thread(syncHandlerScheduler, "Thread-syncHandlerScheduler"); // No I18N
		// The Runnable is wrapped in a Thread but run on the executor's own thread, so the thread
		// name given here is not used.
		executorService.scheduleAtFixedRate(SyncHandlerThreadScheduler, SYNC_HANDLER_INITIAL_DELAY, SYNC_HANDLER_INTERVAL, TimeUnit.MINUTES);
		OpManagerLogger.DISTOUT.log("Data Sync Scheduler Initialised", 1); // No I18N
	}

	/**
	 * Get the list of Probes registered in Central
	 */
	public void getProbeListAndStartSync() {
		List probeList = OpmeeHandler.getInstance().getProbeList();
		String probeId = "";
		for (Iterator iterator = probeList.iterator(); iterator.hasNext();) {
			HashMap probeData = (HashMap) iterator.next();
			// This builds a comma separated ID list such as "3,7,9"; an empty probe list gives "",
			// which startSync rejects as an empty probe name.
			if (probeId.equals("")) {
				probeId = probeData.get("PROBEID").toString();// No I18N
			} else {
				probeId = probeId + "," + probeData.get("PROBEID");// No I18N
			}
		}
		OpManagerLogger.DISTOUT.log("DataSync Initiated for the list of probes :: " + probeId, 1); // No I18N
		startSync(probeId, false);
	}

	/**
	 * Register this objects as Handlers for Sync operations
	 * 
	 * @param object The SyncHandler which needs to be registred.
	 */
	public void registerForSyncHandling(SyncHandler object) {
		// The key is the class name, so registering a second instance of the same class replaces
		// the first one.
		syncHandlers.put(object.getClass().getName(), object);
	}

	/**
	 * Register this objects as Handlers for Sync operations
	 * 
	 * @param className The key under which the handler is registered.
	 * @param object The SyncHandler which needs to be registred.
	 */
	public void registerForSyncHandling(String className, SyncHandler object) {
		syncHandlers.put(className, object);
	}

	/**
	 * Register this objects as Handlers for Sync issue rectification
	 * 
	 * @param object The SyncHandler which needs to be registred.
	 */
	public void registerForSyncIssueRectification(SyncHandler object) {
		issueRectifiers.put(object.getClass().getName(), object);
	}

	ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * This method will be called when the Sync Request or Response is received as a DataObject
	 * 
	 * @param dataObject {@linkplain DataObject} Sent by the other side.
	 */
	public synchronized void handleSync(DataObject dataObject) {
		// The map is keyed by handler key (class name or module) and holds that handler's data for
		// this round.
		Map<String, Map> data = (Map) dataObject.getObjectData();
		String regionID = dataObject.getRegionID();
		Properties dataProps = dataObject.getUserProperties();
		// Perform actions run unless the sender set isReportAlone to exactly "true".
		boolean isReportAlone = dataProps.get("isReportAlone") != null && "true".equals(dataProps.get("isReportAlone"));
		try {
			OpManagerLogger.DISTOUT.log("Sync data request recevied", 1); // No I18N
			OpManagerLogger.DISTOUT.log("Does the PerformAction configured :: " + !isReportAlone, 1);// No I18N
			// The work is handed to a single-thread executor so the caller returns at once, while
			// received batches are still processed one at a time in arrival order.
			Runnable syncHandler = () -> processData(dataProps, isReportAlone, data, regionID);
			Thread thread = new Thread(syncHandler, "SyncHandler-" + regionID);
			executor.submit(syncHandler);
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error occurred : ", e);
		}
	}

	/**
	 * This method will be called from the {@link EEDataSyncHandler#handleSync(DataObject)} method. This method will process the Data received from Central or Probe and will call the respective Handlers
	 * 
	 * @param dataProps {@linkplain Properties} Propertuies object which will be set as attributes to the Data objects to identify the flow
	 * @param isReportAlone {@linkplain Boolean} whether we need to fix or just get a report or Data
	 * @param data {@linkplain Map} Data object received from the other side
	 * @param regionID {@linkplain String} Probe from which the data is requested/ send data
	 */
	private synchronized void processData(Properties dataProps, boolean isReportAlone, Map<String, Map> data, String regionID) {
		String hasNextRequest = (String) dataProps.get("hasNextRequest"); // No I18N
		if (NmsUtil.isOPMProbe_OR_OPMPlusProbe || NmsUtil.isMSPProbe) {
			try {
				// The Probe looks up its own numeric ID from its own region name, not from the
				// regionID in the request.
				long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(NOCServerCommAPI.getInstance().getRegionID());
				Map dataMap = new HashMap();
				for (Map.Entry<String, SyncHandler> entry : issueRectifiers.entrySet()) {
					doSyncAction(entry, probeID, data, dataMap, isReportAlone);
					String className = entry.getKey();
					// Central's rectifier data is merged over the Probe's own result, so Central
					// values win on matching keys in the reply.
					if (data.get(className) != null) {
						Map centralData = data.get(className);
						// Here probeData comes from dataMap, which is filled by doSyncAction;
						// doSyncAction skips the key when Central sent nothing for it, which is
						// the null case this check guards.
						Map probeData = (Map) dataMap.get(className);
						probeData.putAll(centralData);
					}
				}
				for (Map.Entry<String, SyncHandler> entry : syncHandlers.entrySet()) {
					doSyncAction(entry, probeID, data, dataMap, isReportAlone);
				}
				DataObject dObj = DataObjectUtil.getDataObject(dataMap);
				dObj.setRegionID(regionID);
				dObj.setUserProperties(dataProps);
				// The reply goes back with the same user properties, so Central sees the same
				// requestID and hasNextRequest that it sent.
				ITOMEEDataTransfer.getInstance().sendData(dObj, getModuleID(), 0);
				if (!isReportAlone) {
					try {
						// This extra device push runs only for a valid NCM installation whose
						// server role is 2.
						if (NCMEEUtil.getInstance().isValidInstallation() && (NmsUtil.getServerRole() == 2)) {
							RESTApiQueryUtil.getInstance().syncProbeDevicesToCentral();
						}
					} catch (Exception exx) {
						OpManagerLogger.DISTERR.fail("Exception in NCMEE Sync Operation", exx); // No I18N
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral) {
			String requestID = (String) dataProps.get("requestID"); // No I18N
			OpManagerLogger.DISTOUT.log("Does the hasNextRequest configured :: " + hasNextRequest, 1);// No I18N
			OpManagerLogger.DISTOUT.log("Does the requestID configured :: " + requestID, 1);// No I18N
			// A copy is stored: the entries of earlier answers are merged into it, and only this answer is acted on.
			EEDataSyncUtil.getInstance().addOrUpdateRow(regionID, "Data received from Probe for requestID " + requestID, new HashMap(data));
			if (!isReportAlone) {
				// Central only applies the keys that match a registered sync handler; rectifier
				// keys are recorded in the row but not acted on.
				for (Map.Entry<String, Map> entry : data.entrySet()) {
					String className = entry.getKey();
					Map centralData = entry.getValue();
					if (syncHandlers.containsKey(className)) {
						SyncHandler handle = syncHandlers.get(className);
						handle.performAction(centralData);
					}
				}
			}
		}
		// The rate limit for this region ends when the last batch, the one marked hasNextRequest
		// "false", has been processed. If the property is missing, this line throws.
		if (hasNextRequest.equals("false")) { // No I18N
			requestCounter.remove(regionID);
		}
	}

	private void performSelfRepair() {

	}

	private void doSyncAction(Map.Entry entry, long probeID, Map dataFromCentral, Map dataToBeReturned, boolean isReportAlone) throws Exception {
		String className = (String) entry.getKey();
		SyncHandler handle = (SyncHandler) entry.getValue();
		// On a Probe, a handler that Central did not include in this batch is skipped, so each
		// batch only answers the handlers it carries.
		if (NmsUtil.isProbe && dataFromCentral.get(className) == null) {
			return;
		}
		// On a Probe, sync handlers return a diff of Central data against local data. Rectifiers,
		// and every handler on Central, return only local data.
		Map syncMap = NmsUtil.isProbe && syncHandlers.containsKey(className) ? handle.compareData((Map) dataFromCentral.get(className), handle.getData(probeID)) : handle.getData(probeID);
		OpManagerLogger.DISTOUT.log("Sync data " + syncMap, 4); // No I18N
		dataToBeReturned.put(className, syncMap);
		if (!isReportAlone) {
			handle.performAction(syncMap);
		}
	}

	/**
	 * Starts a Sync Data request for the given comma separated Probe IDs.
	 * 
	 * @param probeIDs comma separated Probe IDs
	 * @return an empty string
	 */
	public String startSync(String probeIDs) {
		return startSync(probeIDs, false);
	}

	/**
	 * Any probe that fails a check is skipped with an error message, but an empty probe name stops
	 * the whole list at once.
	 */
	public synchronized String startSync(String probeIDs, boolean isReportAlone) {
		String[] probeIDsList = probeIDs.split(",");
		for (String probeId : probeIDsList) {
			String probeName = OpmeeHandler.getInstance().getProbeName(probeId);
			try {
				OpManagerLogger.DISTOUT.log("Start Sync involked for Probe " + probeName, 1); // No I18N
				if (probeName == null || probeName.trim().equals("")) { // No I18N
					OpManagerLogger.DISTOUT.log("Sync not started since Probe Name is Empty or null :: " + probeName, 1); // No I18N
					return ""; // No I18N
				}
				if (!DistributedNocUtil.getInstance().isProbeUp(probeName)) {
					DistributedNocUtil.getInstance().sendErrMsgtoClient(MessageFormat.format(NmsUtil.GetString("opmee.eeapi.sync.error.msg3"), OpmeeHandler.getInstance().getProbeDisplayName(probeName)));// No I18N
					OpManagerLogger.DISTERR.fail("Probe " + probeName + " is down so unable to send request ", null); // No I18N
				} else if (!EEDataSyncUtil.getInstance().hasPendingFiles(probeName) && !EEDataSyncUtil.getInstance().hasPendingFiles()) {
					// A new perform request to the same probe is refused for 15 minutes (900000
					// ms) after the last one. Report-only requests are not limited this way.
					if (!isReportAlone && requestCounter.containsKey(probeName) && requestCounter.get(probeName) > (System.currentTimeMillis() - (15 * 60 * 1000))) { // 15 min
						DistributedNocUtil.getInstance().sendErrMsgtoClient(MessageFormat.format(NmsUtil.GetString("opmee.eeapi.sync.error.msg2"), OpmeeHandler.getInstance().getProbeDisplayName(probeName)));// No I18N
						OpManagerLogger.DISTERR.fail(" Unable to send request to Probe :: " + probeName + " since a previous request is in progress ::  " + requestCounter.get(probeName), null); // No
																																														// I18N
					} else {
						Map data = new HashMap();
						long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
						for (Map.Entry<String, SyncHandler> entry : issueRectifiers.entrySet()) {
							// Rectifier data is put into only the first batch, because data is
							// replaced with a new map after each send.
							doSyncAction(entry, probeID, null, data, isReportAlone);
						}
						int syncHandles = 0;
						long requestedTime = System.currentTimeMillis();
						int overALLSyncCount = syncHandlers.size();
						for (Map.Entry<String, SyncHandler> entry : syncHandlers.entrySet()) {
							String className = entry.getKey();
							SyncHandler handle = entry.getValue();
							data.put(className, handle.getData(probeID));
							syncHandles++;
							overALLSyncCount--;
							OpManagerLogger.DISTOUT.log("syncHandles :: " + syncHandles, 3); // No I18N
							OpManagerLogger.DISTOUT.log("overALLSyncCount :: " + overALLSyncCount, 3); // No I18N
							// Handler data is sent in batches of 10. With 23 handlers, this gives
							// batches of 10, 10 and 3, and only the last one has hasNextRequest
							// false.
							if (syncHandles == 10) {
								sendDataToProbe(data, probeName, String.valueOf(requestedTime), overALLSyncCount != 0, isReportAlone);
								data = new HashMap();
								syncHandles = 0;
							}
						}
						if (syncHandles > 0) {
							sendDataToProbe(data, probeName, String.valueOf(requestedTime), overALLSyncCount != 0, isReportAlone);
						}
						// The rate-limit time is taken after all batches are sent; processData
						// clears it when the last batch is handled.
						requestCounter.put(probeName, System.currentTimeMillis());
					}
				} else {
					DistributedNocUtil.getInstance().sendErrMsgtoClient(MessageFormat.format(NmsUtil.GetString("opmee.eeapi.sync.error.msg1"), OpmeeHandler.getInstance().getProbeDisplayName(probeName)));// No I18N
					OpManagerLogger.DISTERR.fail(" Unable to send request to Probe :: since Probe has pending files", null); // No I18N
				}
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail("Error occurred ", e); // No I18N
			}
		}
		return "";
	}

	/**
	 * The requestID is the shared request time, so all batches of one sync carry the same ID.
	 */
	private void sendDataToProbe(Map data, String probeName, String requestID, boolean hasNextRequest, boolean isReportAlone) throws Exception {
		OpManagerLogger.DISTOUT.log("Start Sync involked for Probe " + probeName + " Data created in Central :: ", 1); // No I18N
		DataObject dObj = DataObjectUtil.getDataObject(data);
		Properties dataProps = new Properties();
		EEDataSyncUtil.getInstance().addOrUpdateRow(probeName, "Request send to Probe", null);
		if (isReportAlone) {
			dataProps.put("isReportAlone", "true"); // No I18N
		}
		dataProps.put("requestID", requestID); // No I18N
		dataProps.put("hasNextRequest", String.valueOf(hasNextRequest)); // No I18N
		dObj.setUserProperties(dataProps);
		dObj.setRegionID(probeName);
		ITOMEEDataTransfer.getInstance().sendData("add", dObj, getModuleID(), probeName);
	}

	public int getModuleID() {
		return 408;
	}

	@Override
	public Properties setRequest(DataObject dataObject) {
		handleSync(dataObject);
		return EEFrameworkUtil.sendACKResponse();
	}

	@Override
	public void shutDown() {
		if (NmsUtil.isProbe) {
			NOCServerCommAPI.getInstance().deRegister(getModuleID());
		} else {
			SPPNOCHandler.getInstance().deRegister(getModuleID());
		}
	}

	public void generateReport(String probeID, HttpServletRequest request, HttpServletResponse response) {
		String file = null;
		String fileName = null;
		String probe = OpmeeHandler.getInstance().getProbeName(probeID);
		// For probeID "-1" no file name is made, so the file and fileName stay null.
		if (!"-1".equals(probeID)) {// No I18N
			fileName = "DiagnosticsReport_" + System.currentTimeMillis() + "_" + OpmeeHandler.getInstance().getProbeDisplayName(probe) + ".xls";
			file = FileConstants.OPM_TEMP_DIR + File.separator + fileName;
		}
		XSSFWorkbook wb = new XSSFWorkbook();
		Map<String, Map> data = EEDataSyncUtil.getInstance().getReportData(probe);
		for (Map.Entry<String, Map> entry : data.entrySet()) {
			String className = entry.getKey();
			Map centralData = entry.getValue();
			// Report keys may belong to either map. A key found in neither gives a null handler,
			// and the catch block then fails again on handle.getModule().
			SyncHandler handle = syncHandlers.containsKey(className) ? syncHandlers.get(className) : issueRectifiers.get(className);
			try {
				// Each handler's module name becomes the sheet name, so two handlers with the same
				// module name would clash here.
				XSSFSheet sheet = wb.createSheet(handle.getModule());
				handle.addDataInReport(wb, sheet, centralData);
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail("Error occurred :: for Module :: " + handle.getModule() + " :: ", e);
			}
		}

		// ML Report Security
		XLUtil xlUtil = new XLUtil();
		xlUtil.encryptXLSX(wb, file, "Temp Reports");
		// ML Report Security

		XLUtil.saveFile(file, fileName, response, "application/vnd.ms-excel", "Temp Reports"); // No I18N
	}
}
