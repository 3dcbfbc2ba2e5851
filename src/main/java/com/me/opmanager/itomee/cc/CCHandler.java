package com.me.opmanager.itomee.cc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeValidationData;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.EESettingsSyncUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.apifw.EEAPIAuditUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

public class CCHandler {
	Map ccManagerMap = new HashMap();
	Map<String, Map<String, Boolean>> defaultSyncConfigMap = new HashMap<>();
	public boolean isCentralizedConfigEnabled = false;
	Map<String, Boolean> isProbeModifiedMap = new HashMap<>();
	Map<String, Boolean> isBannerHide = new HashMap<>();

	private static CCHandler ccHandler = null;

	private CCHandler() {
		// Load the maps and start the API audit cleanup schedule
		this.initialize();
		new EEAPIAuditUtil().startAPIAuditCleanupSchedule();
	}

	private synchronized void initialize() {
		try {
			// All four maps are replaced with fresh instances before loading, so a reload drops
			// entries whose rows were removed. Callers that kept a map from the getters still hold
			// the old instance.
			this.ccManagerMap = new HashMap();
			this.defaultSyncConfigMap = new HashMap<>();
			this.isProbeModifiedMap = new HashMap<>();
			this.isBannerHide = new HashMap<>();
			SelectQuery selectQuery = new SelectQueryImpl(new Table("CentralizedConfiguration"));
			selectQuery.addSelectColumn(new Column("CentralizedConfiguration", "*"));
			DataObject dataObject = DataAccess.get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("CentralizedConfiguration"); // Get all rows from the table
				// Iterate through each row and populate the maps
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String module = (String) row.get("MODULE");
					String configuration = (String) row.get("CONFIGURATIONNAME");
					String handler = (String) row.get("HANDLER");
					Boolean isSyncEnabled = (Boolean) row.get("ISSYNCENABLED");
					Boolean isProbeModified = (Boolean) row.get("ISPROBEMODIFIED");
					Boolean isBannerHideValue = (Boolean) row.get("HIDEBANNER");
					if ((module != null && !module.isEmpty()) && (handler != null && !handler.isEmpty())) {
						// The first handler row for a module wins; later rows of the same module
						// never replace it, so row order in the table decides which handler class
						// is used.
						if (!this.ccManagerMap.containsKey(module)) {
							this.ccManagerMap.put(module, handler); // Add to ccManagerMap
						}
					}
					if ((module != null && !module.isEmpty()) && (isProbeModified != null)) {
						// Add to isProbeModifiedMap if module is not null and isProbeModified is true/false
						if (module.equals("SETTINGS") || module.equals("CONFIGURATIONS")) {	// Add only for the SETTINGS and CONFIGURATIONS modules
							isProbeModifiedMap.put(configuration, isProbeModified);	// Add to isProbeModifiedMap
						}
					}
					if ((module != null && !module.isEmpty()) && (isBannerHideValue != null)) {
						this.isBannerHide.put(configuration, isBannerHideValue);
					}
					// The first row of a module creates its inner map and skips the shared merge
					// below; later rows of the same module fall through and are added to the map
					// created here.
					if ((configuration != null && !configuration.isEmpty()) && (isSyncEnabled != null)
							&& !this.defaultSyncConfigMap.containsKey(module)) {
						Map<String, Boolean> configMap = new HashMap<>();
						configMap.put(configuration, isSyncEnabled);	// Add the configuration and its sync status
						this.defaultSyncConfigMap.put(module, configMap); // Add module to the map
						continue;
					}
					// Reached when the row lacks a usable configuration or sync flag, or the
					// module already has an entry. A module seen for the first time with a null or
					// empty configuration has no entry yet, so a new map is created for it here.
					Map<String, Boolean> existingConfig = this.defaultSyncConfigMap.getOrDefault(module, new HashMap<>());
					existingConfig.put(configuration, isSyncEnabled);
					this.defaultSyncConfigMap.put(module, existingConfig); // Update the configuration for the existing module
				}
			}
			isCentralizedConfigEnabled = EESettingsHandler.getInstance().isCentralizedConfigSyncEnabled();
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Failed to load configuration manager : " + e.getMessage(), e);
		}
	}

	/**
	 * Get the Configuration Manager for a specific configuration type.
	 *
	 * @param configurationType The type of configuration for which the manager is requested.
	 * @return AbstractCCManager instance for the specified configuration type.
	 * @throws ClassNotFoundException    If the class for the configuration manager is not found.
	 * @throws InstantiationException    If the class cannot be instantiated.
	 * @throws IllegalAccessException    If the class or its no-arg constructor cannot be accessed.
	 */
	public AbstractCCManager getCCManager(String configurationType)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// A module missing from ccManagerMap passes null to Class.forName, which throws instead of
		// returning null. A new instance is made on every call, so no manager state carries over
		// between requests.
		return (AbstractCCManager) Class.forName((String) this.ccManagerMap.get(configurationType)).newInstance();
	}

	
	/**
	 * Returns the singleton instance of the CCHandler.
	 *
	 * <p>This method implements lazy initialization - the instance is created
	 * only when it is first requested. When creating a new instance, it also
	 * initializes the CC_Manager_Map by reading from the CentralizedConfiguration table.</p>
	 *
	 * @return The single CCHandler instance.
	 */
	public static CCHandler getInstance() {
		// If the singleton instance is not yet created, create it
		if (ccHandler == null) {
			ccHandler = new CCHandler(); // This also initializes the map
		}
		return ccHandler;
	}

	
	/**
	 * Processes a request for a given configuration type and action.
	 *
	 * <p>If the action is "add", the data is sent to the probe.
	 * If "update", data is updated and sent to the probe.
	 * If "delete", the data is removed from the probe.</p>
	 *
	 * @param configurationType The type of configuration to process (helps decide which module's logic to use).
	 * @param action The action to perform: "add", "update", or "delete".
	 * @param probeNames The list of probe IDs / Probe names to send data to or delete from.
	 * @param identifiers Additional identifiers (like UID or config names) needed for the operation.
	 * @return "success" if the operation was successful, otherwise an empty string.
	 */
	public String processRequest(String configurationType, String action, String[] probeNames, Map identifiers) {
		try {
			OpManagerLogger.DISTOUT.log("CCHandler :: processRequest :: Going to process the centralized config data.", 4);
			// Get handler for the configuration type
			AbstractCCManager ccManager = (AbstractCCManager) Class
					.forName((String) this.ccManagerMap.get(configurationType)).newInstance();
			Properties apiProps = (Properties) APIThreadLocal.get();
			String user = apiProps != null ? apiProps.getProperty("USERNAME") : "System";
			// Both the instantiation above and the cast throw rather than give null, so this
			// branch is not reached by a module with no handler; such a request ends in the catch
			// and returns "".
			if (ccManager == null) {
				String exception = "No Configuration Manager found for the given configuration type";
				OpManagerLogger.DISTERR.fail(exception, new Exception(exception));
				return "";
			}
			ccManager.setConfigurationType(configurationType);
			ccManager.setOperationType(action);
			ccManager.setConfigurationUID(String.valueOf(identifiers.get("CONFIGURATIONUID")));
			// "allProbes" as the only entry stands for every probe known to OpmeeHandler; the list
			// is expanded to probe names here, so the add, update and delete branches below only
			// ever see real names.
			if(probeNames.length == 1 && probeNames[0].equals("allProbes")) {
				List probeList = OpmeeHandler.getInstance().getProbeList(); // Get the probe list from the Opmee database
				List<String> allProbes = new ArrayList<>();
				String probeId = "", probe = "";
				for( Iterator itr = probeList.iterator(); itr.hasNext();) {
					HashMap probeData = (HashMap)itr.next();
					probeId = probeData.get("PROBEID").toString(); // Get the probe ID from the probe data
					probe = OpmeeHandler.getInstance().getProbeName(probeId); // Get the probe name from probe ID
					allProbes.add(probe);
				}
				probeNames = allProbes.toArray(new String[0]); // Convert the list of probe names to an array
			}
			// Perform the operation based on the action
			if (action.equals("add")) {
				ccManager.setProbes(probeNames);
				if (ccManager.sendDataToProbe(ccManager.getAddData(identifiers))) {
					// Data Sent Successfully
					CCDBUtil.updateCCMEntries(configurationType, probeNames,
							String.valueOf(identifiers.get("CONFIGURATIONUID"))); // Update the Database Entries
					// Add audit entry
					CCDBUtil.addAuditEntry(configurationType, action, probeNames,
							String.valueOf(identifiers.get("CONFIGURATIONUID")), user, "Success", "Sent Successfully");
					return "success";
					
				} else {
					// Data Sent Failure
					CCDBUtil.addAuditEntry(configurationType, action, probeNames,
							String.valueOf(identifiers.get("CONFIGURATIONUID")), user, "Failure", "Sent Failure");
				}
				// Handle add action
			} else if (action.equals("update")) {
				// Probes already mapped to this configuration UID get update data; selected probes
				// not mapped yet get add data. Both sends may happen for one request.
				List<String> probeList = CCDBUtil.getCCMProbeDetails(configurationType,
						String.valueOf(identifiers.get("CONFIGURATIONUID"))); // Get the probe list from the CCM
				String[] addProbeList = this.getAddProbeList(probeNames, probeList); // Get the probes that are not in the CCM
				String result = "success";
				if (addProbeList.length > 0) {
					ccManager.setProbes(addProbeList);
					if (ccManager.sendDataToProbe(ccManager.getAddData(identifiers))) {
						// Data Sent Successfully
						CCDBUtil.updateCCMEntries(configurationType, addProbeList,
								String.valueOf(identifiers.get("CONFIGURATIONUID"))); // Update the Database Entries
						// Add audit entry
						CCDBUtil.addAuditEntry(configurationType, action, addProbeList,
								String.valueOf(identifiers.get("CONFIGURATIONUID")), user, "Success", "Sent Successfully");
					} else {
						// Data Sent Failure
						CCDBUtil.addAuditEntry(configurationType, action, addProbeList,
								String.valueOf(identifiers.get("CONFIGURATIONUID")), user, "Failure", "Sent Failure");
						result = "";
					}
				}
				String[] updateProbeList = this.getUpdateProbeList(probeNames, probeList); // Get the probes that are already in the CCM
				if (updateProbeList.length > 0) {
					ccManager.setProbes(updateProbeList);
					if (ccManager.sendDataToProbe(ccManager.getUpdateData(identifiers))) {
						// Data Sent Successfully
						CCDBUtil.updateCCMEntries(configurationType, updateProbeList,
								String.valueOf(identifiers.get("CONFIGURATIONUID"))); // Update the Database Entries
						// Add audit entry
						CCDBUtil.addAuditEntry(configurationType, action, updateProbeList,
								String.valueOf(identifiers.get("CONFIGURATIONUID")), user, "Success", "Sent Successfully");
						// Once the update send succeeds the method returns at once; a failed send to the
						// unmapped probes (or to the mapped ones, below) makes the result "".
						return result;
					} else {
						// Data Sent Failure
						CCDBUtil.addAuditEntry(configurationType, action, updateProbeList,
								String.valueOf(identifiers.get("CONFIGURATIONUID")), user, "Failure", "Sent Failure");
						result = "";
					}
				}
					return result;
				// Handle update action
			} else if (action.equals("delete")) {
				// Delete always targets the probes recorded for this UID; the probeNames passed in
				// are ignored here.
				List<String> probeList = CCDBUtil.getCCMProbeDetails(configurationType,
						String.valueOf(identifiers.get("CONFIGURATIONUID"))); // Get the probe list from the CCM
				ccManager.setProbes(probeList.toArray(new String[0])); // Set the probes to the CC Manager
				Object data = ccManager.getDeleteData(identifiers);
				// Deletion is cancelled if the manager builds no payload, so the recorded mapping
				// stays as it was.
				if (data == null) {
					OpManagerLogger.DISTERR.fail("CCHandler :: processRequest :: Data for deletion is null for configuration type: " + configurationType + ", UID: " + identifiers.get("CONFIGURATIONUID"),
							new Exception("Invalid request"));
					return "";
				}
				if (ccManager.sendDataToProbe(data)) {
					// Data Sent Successfully
					CCDBUtil.removeCCMEntry(configurationType, probeList.toArray(new String[0]), String.valueOf(identifiers.get("CONFIGURATIONUID")));
					// Add audit entry
					CCDBUtil.addAuditEntry(configurationType, action, probeList.toArray(new String[0]),
							String.valueOf(identifiers.get("CONFIGURATIONUID")), user, "Success", "Sent Successfully");
					return "success";
				} else {
					// Data Sent Failure
					CCDBUtil.addAuditEntry(configurationType, action, probeList.toArray(new String[0]),
							String.valueOf(identifiers.get("CONFIGURATIONUID")), user, "Failure", "Sent Failure");
				} // Handle delete action
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("An error occurred while processing the request :: " + e.getMessage(), e);
		}
		return "";
	}

	
	/**
	 * Returns a list of probes that already exist in the database
	 * and are part of a configuration update.
	 *
	 * <p>Only probes present in the database list are considered.</p>
	 *
	 * @param probeNames A list of probe names/IDs selected for the update.
	 * @param probeList A list of probe names/IDs existing in the database.
	 * @return A filtered list of probes that can be used for updating.
	 */
	private String[] getUpdateProbeList(String[] probeNames, List<String> probeList) {
		List<String> updateProbeList = Arrays.stream(probeNames).filter(probeList::contains)
				.collect(Collectors.toList());
		return updateProbeList.toArray(new String[0]);
	}

	
	/**
	 * Returns a list of probes that are not in the database and need to be added.
	 *
	 * <p>Only probes not present in the database list are considered for addition.</p>
	 *
	 * @param probeNames A list of probe names/IDs selected for the update.
	 * @param probeList A list of probe names/IDs existing in the database.
	 * @return A filtered list of probes that can be used for adding.
	 */
	private String[] getAddProbeList(String[] probeNames, List<String> probeList) {
		List<String> addProbeList = Arrays.stream(probeNames).filter(probe -> !probeList.contains(probe))
				.collect(Collectors.toList());
		return addProbeList.toArray(new String[0]);
	}
	
	
	/**
	 * Builds the two lists the probe picker shows. "selectedProbes" holds the probes mapped to
	 * this UID, and "availableProbes" holds every other known probe. Each entry is a map with NAME
	 * and DISPLAYNAME.
	 */
	public Map getCCMMapperDetails(String configurationType, String configurationUID) {
		Map probeDetails = new HashMap();
		List<String> selectedProbes = CCDBUtil.getCCMProbeDetails(configurationType, configurationUID); // Get the selected probes
		List<String> availableProbes = this.filterAvailableProbes(selectedProbes); // Get the available probes
		// Manager-specific filtering is optional: if no manager can be built, the unfiltered lists
		// are still returned and the failure is only logged.
		try {
			AbstractCCManager ccManager = this.getCCManager(configurationType); // Get the Centralized Configuration Manager
			if(ccManager != null) {
				selectedProbes = ccManager.getFilteredProbeList(selectedProbes, configurationType, configurationUID); // Filter the selected probes if any condition
				availableProbes = ccManager.getFilteredProbeList(availableProbes, configurationType, configurationUID); // Filter the available probes
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error while getting filtered probe list for configuration type: " + configurationType + ", UID: " + configurationUID + " :: " + e.getMessage(), e);
		}
		List selectedProbeMap = selectedProbes.stream().map(probe -> {
			Map<String, String> probeMap = new HashMap<>();
			String probeDisplayName = OpmeeHandler.getInstance().getProbeDisplayName(probe);
			probeMap.put("NAME", probe);
			probeMap.put("DISPLAYNAME", probeDisplayName);
			return probeMap;
		}).collect(Collectors.toList());
		List availableProbeMap = availableProbes.stream().map(probe -> {
			Map<String, String> probeMap = new HashMap<>();
			String probeDisplayName = OpmeeHandler.getInstance().getProbeDisplayName(probe);
			probeMap.put("NAME", probe);
			probeMap.put("DISPLAYNAME", probeDisplayName);
			return probeMap;
		}).collect(Collectors.toList());
		probeDetails.put("availableProbes", availableProbeMap); // Add available probes to the map
		probeDetails.put("selectedProbes", selectedProbeMap); // Add the map of selected probes to the main map
		return probeDetails;
	}

	public List<String> getConfigMappedProbes(String configurationType, String configurationUID) {
		List<String> selectedProbes = CCDBUtil.getCCMProbeDetails(configurationType, configurationUID); // Get the selected probes
		return selectedProbes;
	}
	
	/**
	 * Probe IDs from OpmeeHandler are turned into names before the check, so selectedProbes has to
	 * hold probe names, not IDs.
	 */
	public List<String> filterAvailableProbes(List<String> selectedProbes) {
		// Get the probes that are not already selected
		List availableProbes = new ArrayList<>();
		List probeList = OpmeeHandler.getInstance().getProbeList(); // Get the probe list from the Opmee database
		String probeId = "", probe = "";
		for(Iterator itr = probeList.iterator(); itr.hasNext();) {
			HashMap probeData = (HashMap)itr.next();
			probeId = probeData.get("PROBEID").toString();
			probe = OpmeeHandler.getInstance().getProbeName(probeId);
			// Filter out the probes that are already selected
			if (!selectedProbes.contains(probe)) {
				availableProbes.add(probe);
			}
		}
		return availableProbes; // Return the filtered probe list
	}
	
	public void addCCAuditEntry(String configurationType, String action, String[] probeNames, String ccUniqueID,
			String configurationName, String user, String status, String remarks, String auditTime) {
		try {
			CCDBUtil.addAuditEntry(configurationType, action, probeNames, ccUniqueID, user, status, remarks,
					auditTime);
			// Only the first probe is named in the product audit; an empty probeNames array throws
			// here and is only logged. The audit entry passes configurationName in the ccUniqueID
			// slot.
			this.doAuditEntry(configurationType, configurationName, probeNames[0], action, remarks,
					status); // Add audit entry for centralized configuration
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error while adding audit entry: " + e.getMessage(), e);
		}
	}

	public void removeMapperEntry(String configurationType, String[] probes, String configurationUID) {
		try {
			CCDBUtil.removeCCMEntry(configurationType, probes, configurationUID);
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error while removing mapper entry: " + e.getMessage(), e);
		}
	}

	/*
	 * Simple method to add audit entry for centralized configuration
	 */
	private void doAuditEntry(String configurationType, String ccUniqueID, String probeName, String action,
			String status, String remarks) {
		try {
			AuditUtil.getInstance().doAudit(
					(Long) OpManagerServerUtil.auditOperations.get("opm.audit.centralized.config.proberesponse"),
					MessageFormat.format(NmsUtil.GetString("opm.audit.centralized.config.proberesponse"),
							new Object[] { configurationType, ccUniqueID, probeName, action, status, remarks }),
					3, null);
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error while adding audit entry: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Authorization is left to the manager for the request's configurationType. Any failure,
	 * including an unknown type, denies the request.
	 */
	public boolean isAuthorizedRequest(ScopeValidationData scopeData, HttpServletRequest request) {
		try {
			String configType = request.getParameter("configurationType");
			AbstractCCManager abstractCCManager = this.getCCManager(configType);
			if (abstractCCManager != null) {
				return abstractCCManager.isAuthorizedRequest(scopeData, request);
			}
			OpManagerLogger.DISTERR.fail("No Centralized Configuration Manager found for configuration type: " + configType, new Exception("CCManagerNotFoundException"));
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Exception while getting the CCManager for configuration type: " + request.getParameter("configurationType"), e);
		}
		return false;
	}

	/**
	 * Merges the given sync flags into defaultSyncConfigMap, then stores the whole map in the
	 * database and asks clients to reload. Values may be Boolean or a String parsed with
	 * Boolean.parseBoolean, so any text other than "true" counts as false. Any other type throws,
	 * which makes the method return false after earlier modules may already have been merged in
	 * memory.
	 */
	public synchronized boolean updateCentralizedConfigSettings(Map<String, Map<String, Object>> params) {
		try {
			OpManagerLogger.DISTOUT.log("CCHandler :: updateCentralizedConfigSettings :: Updating centralized configuration settings.", 4);
			for (Map.Entry<String, Map<String, Object>> entry : params.entrySet()) {
				String module = entry.getKey();
				Object value = entry.getValue();

				if (value instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> configMap = (Map<String, Object>) value;
					// When the module has no entry yet, a new map is used and put in place after
					// the loop. An existing inner map is changed where it is.
					Map<String, Boolean> existingConfig = this.defaultSyncConfigMap.getOrDefault(module,
							new HashMap<>());

					for (Map.Entry<String, Object> configEntry : configMap.entrySet()) {
						String configName = configEntry.getKey();
						Object rawValue = configEntry.getValue();
						Boolean isSyncEnabled;

						if (rawValue instanceof Boolean) {
							isSyncEnabled = (Boolean) rawValue;
						} else if (rawValue instanceof String) {
							isSyncEnabled = Boolean.parseBoolean((String) rawValue);
						} else {
							throw new IllegalArgumentException("Unsupported value type for config '" + configName
									+ "' in module '" + module + "': "
									+ (rawValue == null ? "null" : rawValue.getClass().getName()));
						}
						// The value type is checked before this skip, so a MonitoringIntervals
						// entry of an unsupported type still fails the whole call.
						if (configName.equals("MonitoringIntervals")) {
							continue; // Skip MonitoringIntervals
						}
						// Under CONFIGURATIONS, CREDENTIALS and RULEENGINE are kept under their
						// own top-level module keys, each holding one entry named after itself.
						if (module.equals("CONFIGURATIONS") && configName.equals("CREDENTIALS")) {	// Store CREDENTIALS under its own module entry
							Map<String, Boolean> credsConfig = this.defaultSyncConfigMap.getOrDefault("CREDENTIALS", new HashMap<>());
							credsConfig.put(configName, isSyncEnabled);
							this.defaultSyncConfigMap.put("CREDENTIALS", credsConfig);
						} else if (module.equals("CONFIGURATIONS") && configName.equals("RULEENGINE")) {	// Store RULEENGINE under its own module entry
							Map<String, Boolean> reConfig = this.defaultSyncConfigMap.getOrDefault("RULEENGINE", new HashMap<>());
							reConfig.put(configName, isSyncEnabled);
							this.defaultSyncConfigMap.put("RULEENGINE", reConfig);
						} else {
							existingConfig.put(configName, isSyncEnabled);
						}
					}
					this.defaultSyncConfigMap.put(module, existingConfig);
				}
			}
			// Only the central server forwards the raw params to the remote side; the local merge
			// and save happen on every server.
			if(NmsUtil.isCentral) {
				ITOMEEDataTransfer.getInstance().sendData("update", DataObjectUtil.getDataObject(params), 218, null); // Send the data to Remote Server
			}
			CCDBUtil.updateCentralizedConfigSyncStatus(this.defaultSyncConfigMap); // Update the sync status in the database
			this.sendReloadEESetttingsRequestToClient(); // Send the reload EESettings request
			return true;
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error while updating centralized configuration settings: " + e.getMessage(), e);
		}
		return false;
	}

	public Map<String, Map<String, Boolean>> getDefaultSyncConfigMap() {
		return this.defaultSyncConfigMap;
	}

	public Map<String, Boolean> getIsProbeModifiedMap() {
		return this.isProbeModifiedMap;
	}

	public Map<String, Boolean> getIsBannerHideMap() {
		return this.isBannerHide;
	}

	public void reInitializeCCHandler() {
		this.initialize();
	}

	public void initiateCCSync(String probe) {
		try {
			OpManagerLogger.DISTOUT.log("CCHandler :: initiateCCSync :: Initiating Centralized Configuration Sync for probe: " + probe, 3);
			for(Object module : this.ccManagerMap.keySet()) {	// Iterate through each module and get the corresponding CC Manager
				OpManagerLogger.DISTOUT.log("CCHandler :: initiateCCSync :: Module: " + module + ", Handler: " + this.ccManagerMap.get(module), 3);
				String moduleName = String.valueOf(module);
				AbstractCCManager ccManager = this.getCCManager(moduleName);	// Get the CC Manager for the module
				if (ccManager != null) {
					ccManager.initiateSync(probe);	// Initiate the sync for the module for the specified probe
				} else {
					OpManagerLogger.DISTERR.fail("No Centralized Configuration Manager found for module: " + moduleName,	new Exception("CCManagerNotFoundException"));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error while initiating CC Sync for probe: " + probe + " :: " + e.getMessage(),	e);
		}
	}

	/**
	 * The database is updated first, then the maps are reloaded from it, so the reload sees the
	 * new flag before clients are told to refresh.
	 */
	public void updateProbeSpecificModifiedStatus(String module, String configuration, boolean isModified) {
		CCDBUtil.updateProbeSpecificModifiedStatus(module, configuration, isModified); // Update the probe specific
		// modified status in the database
		this.initialize(); // Re-initialize the CCHandler to reflect the changes
		this.sendReloadEESetttingsRequestToClient(); // Send the reload EESettings request
	}

	/**
	 * Send the reload EESettings request to the client
	 */
	public void sendReloadEESetttingsRequestToClient() {
		try {
			// Clients are told to reload only while centralized config sync is on. Sessions whose
			// userType is "Customer" are skipped.
			if (EESettingsHandler.getInstance().isCentralizedConfigSyncEnabled()) {
				Properties prop = new Properties();
				prop.put("isReload", true); // Only for reloading the CC Handler
				JSONObject dataObj = this.propertiesToJSONObject(prop);
				JSONObject notifObj = new JSONObject();
				notifObj.put("opm_sendReloadEESetttingsRequestToClient", dataObj);
				for (Session session : PNSProvider.getAllSessions().values()) {
					// This assumes every push session carries an "httpSession" user property; one
					// without it throws, and the sessions after it are not notified.
					HttpSession httpSession = (HttpSession) session.getUserProperties().get("httpSession");
					if (httpSession.getAttribute("userType") != null
							&& httpSession.getAttribute("userType").equals("Customer")) {
						continue;
					}
					PNSProvider.sendToSession(session, notifObj.toString());
				}
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error while sending reload EE settings request to client: " + e.getMessage(),	e);
		}
	}

	/**
	 * Nested Properties values are converted recursively into nested JSONObjects; other values are
	 * put as they are.
	 */
	public JSONObject propertiesToJSONObject(final Properties prop) throws Exception {
		final JSONObject jsonObj = new JSONObject();
		for (final Map.Entry<Object, Object> entry : prop.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Properties) {
				value = this.propertiesToJSONObject((Properties) value);
			}
			jsonObj.put(entry.getKey().toString(), value);
		}
		return jsonObj;
	}
	
	/**
	 * Reports each locally modified setting to central, except OAuthProvider. Each report also
	 * asks central to disable module sync for that setting.
	 */
	public void updateCentralWithModifiedModules() {
		try {
			Map<String, Boolean> settingsStatusMap = EESettingsSyncUtil.getInstance().getSettingsSyncMap();
			for (Map.Entry<String, Boolean> entry : settingsStatusMap.entrySet()) {
				String settingName = entry.getKey();
				if(settingName.equals("OAuthProvider")) {
					continue;
				}
				Boolean isModified = entry.getValue();
				// This unboxes the value, so a null entry in the status map throws and ends the
				// loop for the settings that remain.
				if (isModified) {
					Map dataMap = new HashMap();
					dataMap.put("module", "SETTINGS");
					dataMap.put("settingName", settingName);
					dataMap.put("isModified", String.valueOf(isModified));
					dataMap.put("isProbeModified", "true");	// Always set the isProbeModified to true	
					dataMap.put("isModuleDisable", "true");	// Always disable the module sync for probe specific modification
					ITOMEEDataTransfer.getInstance().sendData("update", dataMap,
							30, null, 1);
				}
			}
		} catch (Exception exception) {
			OpManagerLogger.DISTERR.fail("Error while updating central server with probe settings status: " + exception.getMessage(), exception);
		}
	}
	
	/**
	 * Turns sync on for these SETTINGS entries through the normal update path, so the save and the
	 * reload notice happen as well.
	 */
	public void enableAllModuleSyncForPPM() {
		List<String> mandatoryModules = Arrays.asList("MailServerSettings", "SMSServerSettings", "OAuthProvider", "ProxyServerSettings", "Rebranding");
		Map<String, Map<String, Object>> params = new HashMap<>();
		Map<String, Object> settingsMap = new HashMap<>();
		for (String module : mandatoryModules) {
			settingsMap.put(module, true);
		}
		params.put("SETTINGS", settingsMap);
		this.updateCentralizedConfigSettings(params);
	}
	
	/**
	 * Only entries under SETTINGS are disabled; failures inside updateCentralizedConfigSettings
	 * are logged there and show only as its false result.
	 */
	public void disableModule(String module) {
		try {
			Map<String, Map<String, Object>> params = new HashMap<>();
			Map<String, Object> settingsMap = new HashMap<>();
			settingsMap.put(module, false); // Disable the specific module
			params.put("SETTINGS", settingsMap);
			this.updateCentralizedConfigSettings(params);
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error while disabling module: " + module + " :: " + e.getMessage(), e);
		}
	}
}
