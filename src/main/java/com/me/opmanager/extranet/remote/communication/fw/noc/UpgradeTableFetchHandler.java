package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetches upgrade specific tables from Central and persists them on the probe.
 * <p>
 * The per-table work — <i>what to fetch</i> and <i>how to persist it</i> — is not hard-coded
 * here; it is driven by the registry declared in <b>conf/OpManager/upgrade-fetch-do.xml</b>
 * and dispatched <b>in document order</b> to a per-table handler implementing
 * {@link UpgradeFetchCriteria}. With an empty registry {@link #sendUpgradeFetchRequest()}
 * requests nothing and {@link #constructDO(String)} emits an empty data object.
 * </p>
 * <p>
 * The Central side ({@link #handleRequestFromProbe(DataObject, String)},
 * {@link #constructDO(String)}) builds the requested tables and replies to the requesting
 * region on the same request type (629).
 * </p>
 */
public class UpgradeTableFetchHandler implements ModuleListener {

	private static UpgradeTableFetchHandler instance = null;

	/** Insertion-ordered registry: tableName -> its declarative per-table handler. */
	private final Map<String, UpgradeFetchCriteria> upgradeFetchRegistry;

	private UpgradeTableFetchHandler() {
		this.upgradeFetchRegistry = loadRegistryFromXml();
		// 629 is received by this handler: requests on the central, replies on the probe.
		try {
			if (NmsUtil.getServerRole() == 2) {
				NOCServerCommAPI.getInstance().registerForNotification(629, this);
			} else {
				SPPNOCHandler.getInstance().registerForNotification(629, this);
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("UpgradeTableFetchHandler :: Unable to register for 629", e);
		}
	}

	@Override
	public Properties setRequest(DataObject dataObject) {
		if (NmsUtil.getServerRole() == 2) {
			return persistResponse(dataObject);
		}
		handleRequestFromProbe(dataObject, dataObject.getRegionID());
		return EEFrameworkUtil.sendACKResponse();
	}

	@Override
	public int getModuleID() {
		return 629;
	}

	@Override
	public void shutDown() {
		if (NmsUtil.getServerRole() == 2) {
			NOCServerCommAPI.getInstance().deRegister(629);
		} else {
			SPPNOCHandler.getInstance().deRegister(629);
		}
		instance = null;
	}
	
	public static synchronized UpgradeTableFetchHandler getInstance() {
		if (instance == null) {
			instance = new UpgradeTableFetchHandler();
		}
		return instance;
	}
	
	// ---------------- registry loading (conf/OpManager/upgrade-fetch-do.xml) ----------------
	
	/**
	 * Parses <b>conf/OpManager/upgrade-fetch-do.xml</b> into the ordered registry. Every
	 * {@code <Table name handler>} entry is validated and its handler class instantiated by
	 * reflection (each attribute {@code trim()}-ed). An invalid / missing entry is logged and
	 * skipped; a missing or malformed file yields an empty registry and never prevents startup.
	 */
	private static Map<String, UpgradeFetchCriteria> loadRegistryFromXml() {
		Map<String, UpgradeFetchCriteria> registry = new LinkedHashMap<String, UpgradeFetchCriteria>();
		String fileLoc = FileConstants.CONF_DIR + "upgrade-fetch-do.xml";
		File file = new File(fileLoc);
		if (!file.exists()) {
			OpManagerLogger.DISTERR.log("UpgradeTableFetchHandler.loadRegistryFromXml :: conf/OpManager/upgrade-fetch-do.xml not present; upgrade table fetch is inactive.",
					1);
			return registry;
		}
		try {
			Element root = XmlParseUtil.getXmlDocument(file);
			NodeList tableNodes = root.getElementsByTagName("Table");
			for (int i = 0; i < tableNodes.getLength(); i++) {
				Node node = tableNodes.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element tableElem = (Element) node;
				String tableName = tableElem.getAttribute("name").trim();
				String handlerClass = tableElem.getAttribute("handler").trim();
				if (tableName.equals("") || handlerClass.equals("")) {
					OpManagerLogger.DISTERR.log("UpgradeTableFetchHandler.loadRegistryFromXml :: Skipping <Table> entry with missing name/handler (name="
							+ tableName + ").", 1);
					continue;
				}
				try {
					UpgradeFetchCriteria handler = (UpgradeFetchCriteria) Class.forName(handlerClass)
							.newInstance();
					registry.put(tableName, handler);
				} catch (Exception e) {
					OpManagerLogger.DISTERR.fail("UpgradeTableFetchHandler.loadRegistryFromXml :: Could not instantiate handler "
							+ handlerClass + " for table " + tableName + "; skipping the table.", e);
				}
			}
			OpManagerLogger.DISTOUT.log("UpgradeTableFetchHandler.loadRegistryFromXml :: registry (in order) = "
					+ registry.keySet(), 1);
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("UpgradeTableFetchHandler.loadRegistryFromXml :: Error parsing upgrade-fetch-do.xml; upgrade table fetch is inactive.",
					e);
		}
		return registry;
	}
	
	// ---------------- probe-initiated fetch from Central ----------------
	
	/**
	 * Probe-initiated request to Central: walks the registry <b>in order</b>, asks each handler
	 * whether its fetch criteria are met, and sends ONE request (629) carrying a
	 * comma-separated list of the table names that are due. If no table is due, nothing is
	 * requested.
	 */
	public void sendUpgradeFetchRequest() {
		try {
			List<String> tablesToFetch = new ArrayList<String>();
			for (Map.Entry<String, UpgradeFetchCriteria> entry : upgradeFetchRegistry.entrySet()) {
				if (entry.getValue().shouldFetch(entry.getKey())) {
					tablesToFetch.add(entry.getKey());
				}
			}
			if (tablesToFetch.isEmpty()) {
				OpManagerLogger.DISTOUT.log("UpgradeTableFetchHandler.sendUpgradeFetchRequest :: No table met its fetch criteria; nothing to request from Central.",
						1);
				return;
			}
			// Table names are joined with no escaping, so a registered name that contains a comma
			// would be split into two names on the Central side and then match no registry entry.
			String tablesCsv = String.join(",", tablesToFetch);
			OpManagerLogger.DISTOUT.log("UpgradeTableFetchHandler.sendUpgradeFetchRequest :: Requesting tables from Central : "
					+ tablesToFetch, 1);
			
			DataObject requestDO = DataObjectUtil.getDataObject(tablesCsv);
			
			// The null target region together with request type 629 sends this to Central; Central
			// answers on the same type 629, and that reply is passed to persistResponse.
			ITOMEEDataTransfer.getInstance().sendData("ADD", requestDO, 629, null, 1);
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("UpgradeTableFetchHandler.sendUpgradeFetchRequest :: Error requesting upgrade tables from Central (non-fatal)",
					e);
		}
	}
	
	/**
	 * Handles Central's reply to the upgrade table fetch. An {@code "Error"} reply is logged and
	 * dropped. Otherwise, <b>per table</b>, Central's rows are handed to the registry handler's
	 * {@link UpgradeFetchCriteria#persistTableDO(String, com.adventnet.persistence.DataObject)},
	 * only for tables that were returned and are registered, in registry order; returned tables
	 * without a registered handler are logged and skipped. Always returns an ACK response.
	 */
	public Properties persistResponse(DataObject dataObject) {
		try {
			// Data type 1 means an XML element that carries an "Error" property, the shape that
			// constructDO builds when it fails. Every other type is treated as a serialized
			// persistence DataObject.
			if (dataObject.getDataType() == 1) {
				Properties prop = XmlParseUtil.getProperties(dataObject.getElementData());
				OpManagerLogger.DISTERR.log("UpgradeTableFetchHandler.persistResponse :: Central returned error for upgrade table fetch : "
						+ prop.getProperty("Error"), 1);
			} else {
				com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) dataObject.getObjectData();
				// An empty or null reply still returns an ACK, so Central sees no difference
				// between "nothing was due" and "nothing was served".
				if (dObj == null || dObj.isEmpty()) {
					return EEFrameworkUtil.sendACKResponse();
				}
				// Hand each registered table present in Central's reply to its handler, in registry order.
				List returnedTables = dObj.getTableNames();
				for (Map.Entry<String, UpgradeFetchCriteria> entry : upgradeFetchRegistry.entrySet()) {
					String tableName = entry.getKey();
					if (!returnedTables.contains(tableName)) {
						continue;
					}
					try {
						// Each handler receives a fresh object that holds only its own table's
						// rows. A handler therefore never sees rows from other tables in the same
						// reply.
						com.adventnet.persistence.DataObject tableDO = new WritableDataObject();
						Iterator itr = dObj.getRows(tableName);
						while (itr.hasNext()) {
							tableDO.addRow((Row) itr.next());
						}
						entry.getValue().persistTableDO(tableName, tableDO);
					} catch (Exception e) {
						OpManagerLogger.DISTERR.fail("UpgradeTableFetchHandler.persistResponse :: Error processing table "
								+ tableName + " from Central (non-fatal; continuing with remaining tables)", e);
					}
				}
				// Log returned tables that have no registered handler.
				for (Object returnedTable : returnedTables) {
					if (!upgradeFetchRegistry.containsKey(String.valueOf(returnedTable))) {
						OpManagerLogger.DISTERR.log("UpgradeTableFetchHandler.persistResponse :: Central returned unregistered table "
								+ returnedTable + "; skipping it.", 1);
					}
				}
				OpManagerLogger.DISTOUT.log("UpgradeTableFetchHandler.persistResponse :: Processed upgrade tables from Central : "
						+ returnedTables, 1);
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("UpgradeTableFetchHandler.persistResponse :: Error persisting upgrade tables from Central (non-fatal)",
					e);
		}
		// The ACK is returned even after an error reply or an exception, so the sender gets no
		// signal that anything failed.
		return EEFrameworkUtil.sendACKResponse();
	}
	
	// ---------------- Central side (probe-initiated request processing) ----------------
	
	/**
	 * Central-side: a 629 request from a probe arrived. Builds the DO of the requested tables
	 * (via {@link #constructDO(String)}) and sends it back to the requesting region.
	 */
	public void handleRequestFromProbe(DataObject requestDO, String regionID) {
		try {
			// The cast assumes the probe sent the plain CSV string built in
			// sendUpgradeFetchRequest; any other payload throws ClassCastException, which the
			// catch below logs, and no reply is sent.
			String requestedTablesCsv = (String) requestDO.getObjectData();
			
			DataObject responseDO = constructDO(requestedTablesCsv);
			
			ITOMEEDataTransfer.getInstance().sendData("ADD", responseDO, 629, regionID, 1);
			OpManagerLogger.DISTOUT.log("UpgradeTableFetchHandler.handleRequestFromProbe :: Served upgrade tables to region "
					+ regionID + " for request : " + requestedTablesCsv, 1);
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("UpgradeTableFetchHandler.handleRequestFromProbe :: Error serving upgrade tables to region "
					+ regionID + " (non-fatal)", e);
		}
	}
	
	/**
	 * Central-side: build the DO to return for the requested tables. The request is a
	 * comma-separated list of table names; it is intersected with the registry (only registered
	 * tables are served) and each served table is populated by its
	 * {@link UpgradeFetchCriteria#constructTableDO(String)}, preserving registry order.
	 * <p>
	 * A single table whose {@code constructTableDO} throws is logged and skipped; the remaining
	 * tables are still served. Any other failure is logged and returns a DO containing an
	 * {@code "Error"} property rather than throwing.
	 * </p>
	 */
	public DataObject constructDO(String requestedTablesCsv) {
		String error = null;
		try {
			// A set is used so that duplicate names in the request, such as "A,A", serve the table
			// only once. Trimming means "A, B" matches both A and B.
			Set<String> requested = new HashSet<String>();
			// A null or blank request gives an empty set, so the reply is an empty DataObject
			// rather than an error.
			if (requestedTablesCsv != null && !requestedTablesCsv.trim().equals("")) {
				for (String t : Arrays.asList(requestedTablesCsv.split(","))) {
					if (t != null && !t.trim().equals("")) {
						requested.add(t.trim());
					}
				}
			}
			com.adventnet.persistence.DataObject dObj = new WritableDataObject();
			for (Map.Entry<String, UpgradeFetchCriteria> entry : upgradeFetchRegistry.entrySet()) {
				String tableName = entry.getKey();
				if (!requested.contains(tableName)) {
					continue;
				}
				try {
					com.adventnet.persistence.DataObject tableDO = entry.getValue().constructTableDO(tableName);
					// An empty or null table result is left out, so the probe sees that table as
					// not returned and never calls its persist handler.
					if (tableDO != null && !tableDO.isEmpty()) {
						dObj.append(tableDO);
					}
				} catch (Exception e) {
					OpManagerLogger.DISTERR.fail("UpgradeTableFetchHandler.constructDO :: Error constructing DO for table "
							+ tableName + " (non-fatal; continuing with remaining tables)", e);
				}
			}
			OpManagerLogger.DISTOUT.log("UpgradeTableFetchHandler.constructDO() :: requested=" + requested
					+ " served tables=" + dObj.getTableNames(), 4);
			return DataObjectUtil.getDataObject(dObj);
		} catch (Exception e) {
			// error is always assigned before it is used, so the null fallback on the next line is
			// never taken.
			error = "Error while creating DO for upgrade table fetch : " + e.getMessage();
			OpManagerLogger.DISTERR.fail(error, e);
			Properties toRet = new Properties();
			toRet.setProperty("Error", error == null ? "Error while creating DO for upgrade table fetch" : error);
			Element elt = XmlParseUtil.createNodeFromProperties(toRet, "Error");
			Element element = XmlParseUtil.createDocElement(elt);
			return DataObjectUtil.getDataObject(element);
		}
	}
}
