/*
 * Downloads this server's data objects from the central server once at startup and stores them
 * locally. populateDOFromCS sends a StartUpDownloadRequest under module 18, then waits, polling
 * once a second, for setRequest to run as the registered listener callback. setRequest edits the
 * received data object, persists it, registers extra XML files in conf-files.xml, reloads caches
 * and creates DT tables. The two methods coordinate only through the dataPopulated, sendRequest
 * and downloadAttempt fields, with at most two send attempts. A failure that is not retried shuts
 * the region down through showMaintenancePage.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.sms.SMSUtility;
import com.adventnet.me.opmanager.server.util.ProxyUtil;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.manageengine.opmanager.fault.util.EventTypeConfig;
import com.me.itom.ndm.conf.ConfException;
import com.me.itom.ndm.conf.dda.manager.TableDefinitionManager;
import com.me.itom.ndm.conf.dda.model.DTTableDetails;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.EESettingsSyncUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DownloadDOAtStartUp implements ModuleListener {

	/**
	 * Singleton created lazily by getInstance and cleared by shutDown, so a later getInstance
	 * builds and registers a new listener.
	 */
	private static DownloadDOAtStartUp dd = null;
	/**
	 * Set by setRequest once the downloaded data is stored; it ends the wait in populateDOFromCS,
	 * and if it is still false after the attempts the region is shut down.
	 */
	private boolean dataPopulated;
	/**
	 * True while a request must be sent; cleared after each send and set again either by
	 * setRequest on a retryable error reply or by the finally block when the send failed.
	 */
	private boolean sendRequest = true;
	private static final String TRANSFORMER_FACTORY_CLASS = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";

	/**
	 * Counts passes of the send loop; both the loop and the retry decision in setRequest stop at
	 * 2.
	 */
	private int downloadAttempt = 0;

	private DownloadDOAtStartUp() {
		try {
			// Registering for module 18 is what routes replies to the startup request into
			// setRequest; a registration failure is only logged.
			NOCServerCommAPI.getInstance().registerForNotification(
					18, this);
		} catch (Exception exp) {
			log("Error while registering for response for : DOWNLOAD_AT_STARTUP",
					exp);
		}
	}

	/**
	 * Synchronized so concurrent first callers share one instance and register the listener once.
	 */
	public static synchronized DownloadDOAtStartUp getInstance() {
		if (dd == null) {
			dd = new DownloadDOAtStartUp();
		}
		return dd;
	}

	/**
	 * Blocks the caller until the data is stored or the attempts run out. For example, if both
	 * channels fail on each pass, the finally block raises downloadAttempt to 1 and sets
	 * sendRequest, the second pass fails too, downloadAttempt becomes 2, the loop ends and the
	 * region is shut down. A retryable error reply instead sets sendRequest from setRequest, which
	 * breaks the wait and triggers the second pass.
	 */
	public void populateDOFromCS() {

		boolean sendStatus = false;
		while (sendRequest && downloadAttempt < 2) {
			try {
				Document doc = XmlParseUtil.createNewDocument();
				Element root = doc.createElement("StartUpDownloadRequest");
				root.setAttribute("regionID", NOCServerCommAPI.getInstance()
						.getRegionID());
				doc.appendChild(root);
				Element request = doc.createElement("Element");
				request.setAttribute("startupDownloadRequest", "true");
				request.setAttribute("warmstart", "false");
				request.setAttribute("notificationType",
						String.valueOf(18));
				root.appendChild(request);
				// Converts the XML request element into the framework DataObject that
				// ITOMEEDataTransfer sends.
				DataObject dataObject = DataObjectUtil.getDataObject(root);
				// Sends with a third argument of 0 first and, only if that reports failure, once
				// more with 1.
				sendStatus = ITOMEEDataTransfer.getInstance().sendData(
						dataObject,
						18,
						0);
				if (!sendStatus) {
					sendStatus = ITOMEEDataTransfer.getInstance().sendData(
							dataObject,
							18,
							1);
				}
				// Cleared before waiting so that only setRequest or the finally block can start
				// another pass.
				sendRequest = false;
				
				// Wait until the response arrives or a resend is requested
				while (sendStatus && !dataPopulated && !sendRequest ) {
					try {
						
						// There is no timeout here: if a send succeeded but no reply ever arrives,
						// this loop keeps sleeping. Interruptions are ignored and polling
						// continues.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				
			} catch (Exception e) {
				log("Exception occured while creating request for Downloading DO from Central ",
						e);
			} finally {
				// Every pass counts as an attempt, including one that threw, so the outer loop
				// runs at most twice.
				downloadAttempt++;
				// A failed send schedules a resend only while fewer than 2 attempts have been
				// made.
				if (downloadAttempt < 2 && !sendStatus) {
					sendRequest = true;
				}
				OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp :: isDataPopulated ? " + dataPopulated + " downloadAttempts = " + downloadAttempt+ " do we have to send request ? " + sendRequest, 3);
			}
		}
		// Reached with no stored data after both attempts or after a failed retry path, so the
		// region is shut down.
		if(!dataPopulated){
			showMaintenancePage("Exception occured while Downloading DO from Central ");
		}
	}

	@Override
	public int getModuleID() {
		return 18;
	}

	/**
	 * Listener callback for module 18 replies. Data type 1 carries an error element; any other
	 * type carries a persistence DataObject to store. An ACK is returned in every case, after the
	 * region is shut down on an error that is not retried.
	 */
	@Override
	public Properties setRequest(DataObject dataObject) {
		boolean errorInProcess = false;
		String error = null;
		if (dataObject.getDataType() == 1) {
			errorInProcess = true;
			Element elt = dataObject.getElementData();
			Properties prop = XmlParseUtil.getProperties(elt);
			error = prop.getProperty("Error");
			OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp :: Error ? " + error, 3);
			// Only the "Error while Creating DO" reply is retried, and only below 2 attempts;
			// setting sendRequest releases the wait loop in populateDOFromCS, which then sends
			// again.
			if(error.contains("Error while Creating DO") && downloadAttempt < 2){
				sendRequest = true;
				errorInProcess = false;
			}
		} else {
			com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) dataObject
					.getObjectData();
			try {
				// The data object is edited before DataAccess.add so that the added
				// ConfFileToModule rows and the removed script rows are reflected in what is
				// stored.
				appendConfFileToModuleDO(dObj);
				removeRunBookScriptDetailsFromCentralDO(dObj);				
				
				// MSP probes do not take the out-of-box custom scripts from Central
            	if(NmsUtil.isMSPProbe){
            		removeCustomScriptDetailsFromCentralDO(dObj);
            	}
				
				
				DataAccess.add(dObj);
				updateProbeConfFileXml();
				// Set after the add and the conf-file update but before the cache and table setup,
				// so a later exception still ends the wait while also shutting the region down
				// through errorInProcess.
				dataPopulated = true;
				if( EESettingsSyncUtil.isValidProbeForSettingsSync() && NmsUtil.isFreshStart()) {
					OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.setRequest() :: Going to check whether general settings table have been received from central to probe.", 3);
					loadGeneralSettingsCache(dObj);
					
				}
				doConfFWSetup(dObj);
				EventTypeConfig.getInstance().loadEventTypeConfigCache();
				OpManagerLogger.DISTOUT.log("The DO's were downloaded from Central Server ", 4);
			} catch (Exception e) {
				// Any exception during storage or setup replaces the error text with a generic
				// message and leads to the region shutdown below.
				errorInProcess = true;
				OpManagerLogger.DISTERR.fail(
						"Error while populating data for request : DOWNLOAD_AT_STARTUP :: dObj" + dObj, e);
				error = "Error while populating data for request : DOWNLOAD_AT_STARTUP";
			}
		}
		if(errorInProcess){
			showMaintenancePage(error);
		}
		return EEFrameworkUtil.sendACKResponse();
	}

	/**
	 * Returns true only when the table has at least one row in dObj; an exception from getRows is
	 * logged and treated as no data.
	 */
	private boolean checkDataExistsInDO(com.adventnet.persistence.DataObject dObj, String tableName) {
		Iterator tableRows = null;
		try {
			tableRows = dObj.getRows(tableName);
			if (!tableRows.hasNext()) {
				return false;
			} 
		} catch (Exception e) {
			OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.checkDataExistsInDO() : Exception occurred :: " + e.getMessage(), 3);
			return false;
		}
		return true;
	}
	
	/**
	 * Reloads each settings cache only when its tables arrived with rows; exceptions are logged
	 * and not rethrown, so startup continues without the reload.
	 */
	private void loadGeneralSettingsCache(com.adventnet.persistence.DataObject dObj) {
		 try{
			 if(checkDataExistsInDO(dObj, "MailServer")){
				 OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.loadGeneralSettingsCache() :: Data exists in MailServer table, going to load MailServer cache", 3);
				 RelationalMailServer.getInstance().postMailServerConfig(null);
			 }
			 // The SMS cache is reloaded if any one of the three SMS tables has rows.
			 if(checkDataExistsInDO(dObj, "SMPPSettings") || checkDataExistsInDO(dObj, "SMSParams") || checkDataExistsInDO(dObj, "GatewaySMSSettings")){
				 OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.loadGeneralSettingsCache() :: Data exists in either SMPPSettings, SMSParams or GatewaySMSSettings table, going to load SMSServer cache", 3);
				 SMSUtility.getInstance().loadSMSCache();
			 }
			 if(checkDataExistsInDO(dObj, "ProxyServerConfig")){
				 OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.loadGeneralSettingsCache() :: Data exists in ProxyServerConfig table, going to load ProxyServer cache", 3);
				 ProxyUtil.getInstance().updateProxyPostHandle(); 
			 }
		 }catch(Exception e){
			 OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.loadGeneralSettingsCache() : Exception occurred :: " + e.getMessage(), 3);
		 }
	 }


	/**
	 * Adds one ConfFileToModule row per ConfFile row, pairing its FILEID with the local OpManager
	 * module id. For example, ConfFile rows with FILEID 5 and 7 give rows (5, moduleId) and (7,
	 * moduleId); with no OpManager module row, moduleId is 0.
	 */
	private void appendConfFileToModuleDO(
			com.adventnet.persistence.DataObject dObj) throws Exception{
		com.adventnet.persistence.DataObject confFileModuleDO = new WritableDataObject();
		long opManagerModuleId = getOpManagerModuleId();
		
		Iterator confFileFromCentral=dObj.getRows("ConfFile");
		while(confFileFromCentral.hasNext())
		{
			Row confFileRow = (Row)confFileFromCentral.next();

			Row confFileModuleRow = new Row("ConfFileToModule");
			confFileModuleRow.set("FILEID", confFileRow.get("FILEID"));
			confFileModuleRow.set("MODULE_ID", opManagerModuleId);

			confFileModuleDO.addRow(confFileModuleRow);
		}
		// Appending into dObj makes the mapping rows part of the same DataAccess.add as the
		// downloaded data.
		dObj.append(confFileModuleDO);
	}
	
	/**
	 * Collects ten fixed XML names plus one name per ConfFile element in the probe conf-files XML,
	 * then ensures each appears in conf-files.xml. Duplicate names are harmless because
	 * updateMickeyConfFile skips entries already present.
	 */
	private void updateProbeConfFileXml() throws Exception{
		ArrayList<String> files = new ArrayList<String>();
		files.add("CustomFieldType.xml");
		files.add("criteriaoptions.xml");
		files.add("WMIData.xml");
		files.add("ApplicationServices.xml");
		files.add("IntfTemplateDefinition.xml");
		files.add("GraphInfoData.xml");
		files.add("SysLogRules.xml");
		files.add("ProcessTemplates.xml");
		files.add("TrapProcessorDetails.xml");

		// ScriptMonitors
		files.add("ScriptMonitor.xml");

		File confFilesProbeXml = new File(FileConstants.CONF_FILES_PROBE_XML);
		DocumentBuilder docBuilder = XmlUtil.getSafeDocumentBuilder();
		Document doc = docBuilder.parse(confFilesProbeXml);
		NodeList confFileNodes = doc.getElementsByTagName("ConfFile");
		for (int i = 0; i < confFileNodes.getLength(); i++) {
			Node confFileNode = confFileNodes.item(i);
			Node urlAttribute = confFileNode.getAttributes().getNamedItem("url");
			String nodeValue = urlAttribute.getNodeValue();
			// Removes every "do/" occurrence, not only the prefix; for example "do/Foo.xml"
			// becomes "Foo.xml", which updateMickeyConfFile prefixes again as "do/Foo.xml".
			String xmlName = nodeValue.replace("do/", "");
			files.add(xmlName);
		}
		
		OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.updateProbeConfFileXml() -- files ---> "+files, 3);
		updateMickeyConfFile(files);
	}

	/**
	 * Looks up one UVHValues row by its PATTERN and the text "ScriptDetails.SCRIPTID:1", treats
	 * its GENVALUES as a script id, deletes the ScriptDetails rows with that id and then the
	 * UVHValues row itself. With no such row dObj is left unchanged.
	 */
	private void removeRunBookScriptDetailsFromCentralDO(
			com.adventnet.persistence.DataObject dObj) throws DataAccessException {
		Criteria condition = new Criteria(new Column("UVHValues","PATTERN"),"ScriptDetails.SCRIPTID:1",0);
		Row firstRow = dObj.getRow("UVHValues",condition);
		if (firstRow == null) {
			return;
		}
		Object scriptId = firstRow.get("GENVALUES");
		Criteria scriptRow = new Criteria(new Column("ScriptDetails","SCRIPTID"),scriptId,0);
		dObj.deleteRows("ScriptDetails",scriptRow);
		dObj.deleteRow(firstRow);
	}
	
	/**
	 * Deletes ScriptDetails rows from dObj using a criteria on SCRIPTID with comparator 9 and the
	 * ids 101 to 104, before the object is stored.
	 */
	private void removeCustomScriptDetailsFromCentralDO(
			com.adventnet.persistence.DataObject dObj) throws DataAccessException {
	    ArrayList<Long> scriptArr = new ArrayList<Long>();
	    scriptArr.add(Long.valueOf(101));
	    scriptArr.add(Long.valueOf(102));
	    scriptArr.add(Long.valueOf(103));
	    scriptArr.add(Long.valueOf(104));
	    Criteria scriptRow = new Criteria(new Column("ScriptDetails","SCRIPTID"),scriptArr.toArray(),9);
		dObj.deleteRows("ScriptDetails",scriptRow);
	}

	/**
	 * Reads the Module row named OpManager from the local database; returns 0 when that row is
	 * missing.
	 */
	private long getOpManagerModuleId() throws DataAccessException {
		long moduleId = 0;
		com.adventnet.persistence.DataObject dobj = DataAccess.get("Module", new Criteria(
				Column.getColumn("Module", "MODULENAME"),
				"OpManager", 0));
		Row moduleRow = dobj.getFirstRow("Module");
		if(moduleRow!=null)
		{
			moduleId = (Long) moduleRow.get("MODULE_ID");
		}
		return moduleId;
	}

	/**
	 * Reads conf-files.xml under the server.dir system property, appends a ConfFile element with
	 * url "do/<name>" and the DataAccessPopulationHandler class for each name not yet listed, and
	 * rewrites the file only if something was appended. Errors are logged and rethrown wrapped,
	 * which makes setRequest shut the region down.
	 */
	private void updateMickeyConfFile(ArrayList<String> xmlFiles) throws Exception {
		String confFile = System.getProperty("server.dir") + File.separator
				+ "conf" + File.separator + "OpManager"
				+ File.separator + "conf-files.xml";
		FileOutputStream fos = null;
		Document doc = null;
		Element rootElem = null;
		boolean save = false;
		try {
			OpManagerLogger.DISTOUT.log("Entering : DownloadDOAtStartUp.updateMickeyConfFile()", 3);
			doc = XmlUtil.getSafeDocumentBuilder().parse(confFile);
			rootElem = doc.getDocumentElement();
			
			// This list comes from getElementsByTagName and is live, so elements appended in later
			// iterations are also seen by the exists check, preventing duplicate entries.
			NodeList childElementList = rootElem.getElementsByTagName("ConfFile");
			Iterator<String> iterator = xmlFiles.iterator();
			while (iterator.hasNext()) {
				String fileName = iterator.next();
				OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.updateMickeyConfFile() :: fileName ::"+fileName, 3);
				boolean exists = false;
				for (int j = 0; j < childElementList.getLength(); j++) {
					Element confElm = (Element) childElementList.item(j);
					NamedNodeMap nodeMap = confElm.getAttributes();
					for (int i = 0; i < nodeMap.getLength(); i++) {
						Node node = nodeMap.item(i);
						if (node.getNodeName().equals("url")) {
							if (node.getNodeValue().equals("do/" + fileName)) {
								OpManagerLogger.DISTOUT
								.log("DownloadDOAtStartUp.updateMickeyConfFile() [do/"
										+ fileName
										+ "] entry already exists in conf-files.xml",3);
								exists = true;
								break;
							}
						}
					}
					if (exists) {
						break;
					}
				}
				OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.updateMickeyConfFile() :: fileName ::"+fileName+" :: exists in conf-files.xml? "+exists, 3);
				if (!exists) {
					save = true;
					Element procElem = doc.createElement("ConfFile");
					procElem.setAttribute("url", "do/" + fileName);
					procElem.setAttribute("handlerclass",
							"com.adventnet.persistence.xml.DataAccessPopulationHandler");
					rootElem.appendChild(procElem);
				}
			}
			// Only the root element is serialized, with indentation, over the original file.
			if (save) {
				Source src = new DOMSource(rootElem);
				fos = new FileOutputStream(new File(confFile));
				Result dest = new StreamResult(fos);
				Transformer transformer = TransformerFactory.newInstance(
						TRANSFORMER_FACTORY_CLASS, null).newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.transform(src, dest);
			}
			OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.updateMickeyConfFile() :: updated successfully", 3);
		} catch (Exception ex) {
			OpManagerLogger.DISTERR.fail("Error in DownloadDOAtStartUp.updateMickeyConfFile",ex);
			throw new Exception("Error in DownloadDOAtStartUp.updateMickeyConfFile",ex);
		} finally {
			// The stream is closed even when the transform fails; errors from closing are ignored.
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Stops module 18 notifications from reaching this instance and clears the singleton.
	 */
	@Override
	public void shutDown() {
		NOCServerCommAPI.getInstance().deRegister(
				18);
		dd = null;
	}

	private void log(String msg, Exception e) {
		OpManagerLogger.DISTERR.fail(msg, e);
	}
	
	/**
	 * Asks NOCServerCommAPI to shut the region down with the given error, the value 10 and the
	 * EE_STARTUP_DOWNLOAD_FAILED key; a failure here is only logged.
	 */
	private void showMaintenancePage(String error){
		try{
			NOCServerCommAPI.getInstance().shutDownRegion(error, 10, "EE_STARTUP_DOWNLOAD_FAILED");
		}catch(Exception ex){
			OpManagerLogger.DISTERR.fail("Error while populating data for request : DOWNLOAD_AT_STARTUP :: ",
					ex);
		}
	}
	/**
	 * Settings reload errors are swallowed inside loadConfFWSettings, but exceptions from
	 * createDTTables propagate to setRequest and lead to the region shutdown.
	 */
	private void doConfFWSetup(com.adventnet.persistence.DataObject dObj) throws ConfException, SQLException, DataAccessException, MetaDataException, DynamicValueHandlingException{
		OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.doConfFWSetup() :: Started", 3);
		loadConfFWSettings(dObj);
		createDTTables();
		OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.doConfFWSetup() :: Ended", 3);
	}
	
private void loadConfFWSettings(com.adventnet.persistence.DataObject dObj) {
		OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.loadConfFWSettings() :: Started", 3);
		try {
			if(checkDataExistsInDO(dObj, "SystemSettings")){
			OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.loadConfFWSettings() :: Data exists in SystemSettings table, going to reload ConfFWSettings cache", 3);
			// The whole downloaded object is passed to the reload, not only its SystemSettings
			// rows.
			OpenFWUtil.getInstance().reloadConfSettings(dObj);
			}
		} catch(Exception e) {
			OpManagerLogger.DISTERR.log("DownloadDOAtStartUp.loadConfFWSettings() : Exception occurred :: " + e.getMessage(), 3);
		}
	}
/**
 * Merges the DT table and column detail objects, converts them to JSON and parses that into table
 * definitions, then creates each table in list order; an empty list returns without creating
 * anything.
 */
private void createDTTables() throws DataAccessException, DynamicValueHandlingException, ConfException, SQLException, MetaDataException {
		OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.createDTTables() :: Started", 3);
		TableDefinitionManager tdM = new TableDefinitionManager();
		com.adventnet.persistence.DataObject tableDetailsDO = tdM.getDTTableDetailsDO();
		tableDetailsDO.append(tdM.getDTColumnDetailsDO());
		String json = Do2JsonConverter.getJsonString(tableDetailsDO);
		OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.createDTTables() :: Table Details JSON :: " + json, 3);
		List<DTTableDetails> tables = tdM.parseSchema(json);
		if (tables.isEmpty()) {
			OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.createDTTables() :: No table details found to create DDA tables.", 3);
			return;
		}
		OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.createDTTables() :: Going to create tables: " + tables, 3);
		for (DTTableDetails table : tables) {
			OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.createDTTables() :: Creating table: " + table.getTableName(), 3);
			tdM.createTable(table.getTableName(), table.getColumns());
		}
		OpManagerLogger.DISTOUT.log("DownloadDOAtStartUp.createDTTables() :: Ended", 3);
}
}
