/*
 * Packages data objects, XML events and files for transfer to other servers, choosing the route
 * from the server role. On server role 2, or on a collector server, `NOCServerCommAPI.sendData`
 * sends each item once with a transfer ID and a priority. On other roles, `sendDataObj` gives each
 * probe its own clone through `SPPNOCHandler`. Most overloads fill in defaults (priority 3, null
 * request fields) and then call a fuller overload. Each one stamps the operation type,
 * notification type and request fields on the object before it is sent. Files go a different way:
 * they are zipped under set size limits and the zip name is queued for transfer.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;
import com.me.opmanager.extranet.remote.communication.https.probe.SPPHttpsRequest;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One shared instance whose only fields are static, so every call works only from its arguments
 * and the static helpers it uses.
 */
public class ITOMEEDataTransfer {
    private static ITOMEEDataTransfer itomeeDataTransfer = null;
    private static final Logger LOGGER=Logger.getLogger("com.adventnet.opmanager.distout");
  
    /**
     * Synchronized, so threads that call this at the same time on first use still get the same
     * single instance.
     */
    public static synchronized ITOMEEDataTransfer getInstance() {
	if(itomeeDataTransfer == null) {
	   itomeeDataTransfer = new ITOMEEDataTransfer();
	}
	return itomeeDataTransfer;
    }

    private ITOMEEDataTransfer() {
    }

    public boolean sendData(com.adventnet.persistence.DataObject dObj, int monitorID) {
	return sendData(dObj, monitorID, 0);
    }

    /**
     * The numeric operation ID is stored on the converted object without change, and the priority
     * defaults to 3.
     */
    public boolean sendData(com.adventnet.persistence.DataObject dObj, int monitorID, int operationID) {
	return sendData(dObj, monitorID, operationID, 3, null, null, null);
    }
    
    public boolean sendData(com.adventnet.persistence.DataObject dObj, int monitorID, int operationID, int priority) {
	return sendData(dObj, monitorID, operationID, priority, null, null, null);
    }
    
    /**
     * Converts the persistence object, stamps the operation type and request fields, and sends
     * only on server role 2 or a collector server. On any other role, or if conversion or sending
     * throws, the result is false.
     */
    public boolean sendData(com.adventnet.persistence.DataObject dObj, int monitorID, int operationID,int priority, String requestor, String entityType, String requestType) {
	DataObject sendDo = null;
	try {
	    sendDo = DataObjectUtil.getDataObject(dObj);
	    sendDo.setOperationType(operationID);
	    setRequestParams(sendDo, requestor, entityType, requestType);
	    if(NmsUtil.getServerRole() == 2 || NFAEEUtil.getInstance().isCollectorServer()) {
		return NOCServerCommAPI.getInstance().sendData(sendDo, monitorID,priority);
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	return false;
    }
    
    /**
     * `setOperationType` runs here and again inside `sendDataObj`. The result is the same because
     * both use the same operation string.
     */
    public boolean sendData(String operation, DataObject dataObj, int moduleID, String probe) {
	setOperationType(operation, dataObj);
	return sendDataObj(operation, dataObj, moduleID, probe,3, null, null, null);
    }
    
    public boolean sendData(String operation, DataObject dataObj, int moduleID, String probe,int priority) {
	setOperationType(operation, dataObj);
	
	return sendDataObj(operation, dataObj, moduleID, probe, priority, null, null, null);
    }
        
        
    /**
     * Goes through the private `sendDataObj`, which sends only on server role 1. The `regionID` is
     * used as the target probe name.
     */
    public boolean sendData(String regionID, DataObject dataObj, int moduleID) {
	return sendData(regionID, dataObj, moduleID, false);
    }
    
    public boolean sendData(String regionID, DataObject dataObj, int moduleID, boolean sendImmediately) {
	return sendDataObj(regionID, dataObj, moduleID, sendImmediately, null, null, null);
    }
        
        
        
    /**
     * Accepts any object that `DataObjectUtil` can convert. Any exception from converting or
     * sending is printed and gives false.
     */
    public boolean sendData(String operation, Object dataObj, int moduleID, String probe){
	DataObject sendDo = null;
            try {
        sendDo = DataObjectUtil.getDataObject(dataObj);
        return sendDataObj(operation, sendDo, moduleID, probe, 3, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
	 return false;
    }
     public boolean sendData(String operation, Object dataObj, int moduleID, String probe,int priority){
	DataObject sendDo ;
            try {
        sendDo = DataObjectUtil.getDataObject(dataObj);
        return sendDataObj(operation, sendDo, moduleID, probe, priority, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
	 return false;
    }
   
         
    /**
     * Wraps one column description in an `AlterTable` root with a single `Element` child. A null
     * `fieldLength` becomes the text "null" through `String.valueOf`. Conversion happens outside
     * the try, so an exception thrown there reaches the caller.
     */
    public boolean sendData(String operation, String tableName, String aliasName, String dataType, Integer fieldLength, int moduleID, String probeVec, String level, String requestor, String entityType, String requestType) {    
	Document doc = XmlParseUtil.createNewDocument();
    	org.w3c.dom.Element root = doc.createElement("AlterTable");
    	doc.appendChild(root);
		
		org.w3c.dom.Element request = doc.createElement("Element");
		request.setAttribute("aliasName", aliasName);
		request.setAttribute("fieldLength", String.valueOf(fieldLength));
		request.setAttribute("dataType", dataType);
		request.setAttribute("tableName", tableName);	
		request.setAttribute("Level", level);
		root.appendChild(request);                
         DataObject sendDo = DataObjectUtil.getDataObject(root);      
            try {
        setOperationType(operation, sendDo);
        return sendDataObj(operation, sendDo, moduleID, probeVec,3, requestor, entityType, requestType);
            } catch (Exception e) {
                e.printStackTrace();
            }
	return false;
    }

    public boolean sendData(DataObject dObj, int transferId, int priority) {
	return sendData(dObj, transferId, priority, null, null, null);
    }
    
    /**
     * Sends an object that is already built, without converting it and without changing its
     * operation type. It sends only on server role 2 or a collector server.
     */
    public boolean sendData(DataObject dObj, int transferId, int priority, String requestor, String entityType, String requestType) {
	setRequestParams(dObj, requestor, entityType, requestType);
		if(NmsUtil.getServerRole() == 2 || NFAEEUtil.getInstance().isCollectorServer()) {			
		    return NOCServerCommAPI.getInstance().sendData(dObj, transferId, priority);
		}
	return false;
    }
    /**
     * Always uses operation type 1 with priority 2, whatever the role, and goes through the full
     * conversion overload.
     */
    public boolean updateData(com.adventnet.persistence.DataObject dObj, int monitorID) {
	return sendData(dObj, monitorID, 1, 2, null, null, null);
    }
    
    public boolean sendDeleteCriteria(Criteria dObj, int monitorID) {
	return sendDeleteCriteria(dObj, monitorID, 3);
    }
    
    public boolean sendDeleteCriteria(Criteria dObj, int monitorID, int priority) {
	return sendDeleteCriteria(dObj, monitorID, priority, null, null, null);
    }
    
    /**
     * Uses operation type 4 and sends only on server role 2; a collector server alone returns
     * false. A `NotSerializableException` from conversion is rethrown wrapped in a
     * `RuntimeException` instead of giving false.
     */
    public boolean sendDeleteCriteria(Criteria dObj, int monitorID, int priority, String requestor, String entityType, String requestType) {
		DataObject sendDo = null;
           try {
        sendDo = DataObjectUtil.getDataObject(dObj);
        sendDo.setOperationType(4);
        setRequestParams(sendDo, requestor, entityType, requestType);
            if(NmsUtil.getServerRole() == 2) {
        return NOCServerCommAPI.getInstance().sendData(sendDo, monitorID,priority);
            }
           } catch (NotSerializableException e) {
            throw new RuntimeException(e);
           }
	return false;
    }
    
    /**
     * Both branches set the `Operation` user property, the operation type, the notification type
     * (equal to `moduleId`) and the request fields. The first branch sends to every named probe.
     * The other branch also stamps the local region ID and sends once with the given priority.
     */
    public boolean sendDataObj(String operation, DataObject dataObject, int moduleId, String probe,int priority, String requestor, String entityType, String requestType) {
	// Neither polling nor collector server: forward the data to each probe
	if(NmsUtil.getServerRole() != 2 && !NFAEEUtil.getInstance().isCollectorServer()) {
	    String probeStr = "";
	    boolean dataTransfer = false;
	    // A null probe means every known probe. For example, probes `p1` and `p2` give "p1,p2",
	    // and no probes give "", so the loop below sends nothing and returns false.
	    if(probe == null) {
		Vector probeVec = OpmeeHandler.getInstance().getAllProbeNames();
		probeStr = probeVec.isEmpty() ? "" : tokenizeVector(probeVec);
	    }
	    else {
		probeStr = probe;
	    }
	    // An existing `Properties` object is reused, so any other user properties stay, and only
	    // `Operation` is replaced.
	    Properties p = dataObject.getUserProperties();
	    if(p == null) {
		p = new Properties();
	    }
            p.setProperty("Operation",operation);
	    dataObject.setUserProperties(p);
	    setOperationType(operation, dataObject);
	    dataObject.setNotificationType(moduleId);
        setRequestParams(dataObject, requestor, entityType, requestType);
        
	    try {
		StringTokenizer strTok = new StringTokenizer(probeStr, ",");
		while(strTok.hasMoreTokens()) {
		    String probeName = strTok.nextToken();
		    // Each probe gets a separate clone of the prepared object. `dataTransfer` is
		    // overwritten on each pass.
		    dataTransfer = SPPNOCHandler.getInstance().sendDataToPeer(probeName, dataObject.clone(), moduleId, true);
		}
		// Returns the result of the final send only; with "p1,p2" this is the result for `p2`.
		return dataTransfer;
	    } catch(Exception ex) {
		ex.printStackTrace();
		return false;
	    }
	}
	else {
            Properties p = dataObject.getUserProperties();
            if(p == null) {
                p = new Properties();
            }
              p.setProperty("Operation",operation);
            dataObject.setUserProperties(p);
	    setOperationType(operation, dataObject);
	    dataObject.setNotificationType(moduleId);
        setRequestParams(dataObject, requestor, entityType, requestType);
        dataObject.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
	    return NOCServerCommAPI.getInstance().sendData(dataObject, moduleId,priority);
	}
    }

	/**
	 * Sends only on server role 1, as an "Add" with priority 2. The `regionID` is passed on as the
	 * probe list, so it may hold several comma-separated names. `sendImmediately` is not read
	 * here.
	 */
	private boolean sendDataObj(String regionID, DataObject dataObj, int moduleID, boolean sendImmediately, String requestor, String entityType, String requestType) {
		setRequestParams(dataObj, requestor, entityType, requestType);
		if(NmsUtil.getServerRole() == 1) {
			return sendDataObj("Add" ,dataObj, moduleID, regionID,2, requestor, entityType, requestType);
		}
		return false;
	}
    
    /**
     * Joins the elements' string forms with commas and then drops the trailing comma. For example,
     * [a, b] builds "a,b," and returns "a,b"; an empty vector gives "".
     */
    private String tokenizeVector(Vector vec) {
	String probeStr = "";
	Enumeration e = vec.elements();
	while(e.hasMoreElements()) {
	    probeStr = probeStr + e.nextElement() + ",";
	}
	probeStr = probeStr.equals("") ? "" : probeStr.substring(0, probeStr.length()-1);
	return probeStr;
    }
    
    public boolean sendUpdateQuery(UpdateQuery dObj, int monitorID) {
	return sendUpdateQuery(dObj, monitorID,3);
    }
    
    public boolean sendUpdateQuery(UpdateQuery dObj, int monitorID,int priority) {
	return sendUpdateQuery(dObj, monitorID, priority, null, null, null);
    }
   
    /**
     * Sends only on server role 2. The query is sent as operation type 2, the same code
     * `setOperationType` gives "updateQuery".
     */
    public boolean sendUpdateQuery(UpdateQuery dObj, int monitorID, int priority,String requestor, String entityType, String requestType) {
	if(NmsUtil.getServerRole() == 2) {		
           
            try {
                DataObject sendDo = DataObjectUtil.getDataObject(dObj);
                sendDo.setOperationType(2);   
                setRequestParams(sendDo, requestor, entityType, requestType);
                return NOCServerCommAPI.getInstance().sendData(sendDo, monitorID,priority);
            } catch (Exception e) {
                e.printStackTrace();
            }
	}
	return false;
    }
    
    /**
     * Runs only on server role 1, going to the single probe named by `regionID` with priority 2.
     */
    public boolean sendUpdateQuery(UpdateQuery dObj, int monitorID, String regionID) {
	if(NmsUtil.getServerRole() == 1) {
            try {
                DataObject sendDo = DataObjectUtil.getDataObject(dObj);
                sendDo.setOperationType(2);
                // The region is set on the object here and also passed to sendDataObj as the
                // target probe name.
                sendDo.setRegionID(regionID);
                return sendDataObj("updateQuery", sendDo, monitorID, regionID, 2, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
	}
	return false;
    }
    
    /**
     * Sent only on server role 2. The root carries this server's batch start ID as `probeID` and
     * the local region ID. Target devices are joined into one comma-separated attribute, and the
     * event goes with transfer ID 332 and priority 3.
     */
    public boolean sendIPSLAViewCreationEvent(String mapName, String sourceDevice, List targetDeviceList, String type, String customerID, String requestor, String entityType, String requestType) {
	if(NmsUtil.getServerRole() == 2) {
	    Document doc = XmlParseUtil.createNewDocument();
	    org.w3c.dom.Element root = doc.createElement("IPSLAViewCreationEvent");
	    root.setAttribute("probeID", ""+NmsUtil.getBatch_StartID());
	    root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
	    doc.appendChild(root);
	    
	    org.w3c.dom.Element request = doc.createElement("Element");
	    request.setAttribute("mapName", mapName);
	    request.setAttribute("sourceDevice", sourceDevice);
	    String deviceList = convertListToString(targetDeviceList);
	    request.setAttribute("targetDeviceList", deviceList);
	    request.setAttribute("type", type);	
	    request.setAttribute("customerID", customerID);
	    root.appendChild(request);
            
                DataObject sendDo = DataObjectUtil.getDataObject(root);
                setRequestParams(sendDo, requestor, entityType, requestType);
		return NOCServerCommAPI.getInstance().sendData(sendDo, 332, 3);
            
	}
	return false;
    }
    
    /**
     * Same joining as `tokenizeVector`. For example, [r1, r2, r3] gives "r1,r2,r3" and an empty
     * list gives "". Each element's `toString` is called, so a null element throws.
     */
    private String convertListToString(List deviceList) {
	Iterator it = deviceList.iterator();
	StringBuffer sbuff = new StringBuffer();
	while(it.hasNext()) {
	    sbuff.append(it.next().toString() + ",");
	}
	String s = sbuff.toString();
	s = s.isEmpty() ? "" : s.substring(0,s.length()-1);
	return s;
    }

    /**
     * Same envelope as the creation event. The `symbol` attribute is left out completely when it
     * is null, rather than written empty.
     */
    public boolean sendIPSLADeleteEvent(String mapName, String symbol, String requestor, String entityType, String requestType) {
	if(NmsUtil.getServerRole() == 2) {		
				Document doc = XmlParseUtil.createNewDocument();
	    org.w3c.dom.Element root = doc.createElement("IPSLAViewDeleteEvent");
	    root.setAttribute("probeID", ""+NmsUtil.getBatch_StartID());
	    root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
	    doc.appendChild(root);
	    
	    org.w3c.dom.Element request = doc.createElement("Element");
	    request.setAttribute("mapName", mapName);
	    if(symbol != null) {
		request.setAttribute("symbol", symbol);	
	    }		
			root.appendChild(request);
            
            DataObject sendDo = DataObjectUtil.getDataObject(root);
            setRequestParams(sendDo, requestor, entityType, requestType);
		return NOCServerCommAPI.getInstance().sendData(sendDo, 332, 3);
	}
	return false;
    }

    /**
     * Sent only on server role 2. `String.valueOf` on a null `id` writes the text "null" as
     * `MonitorId`.
     */
    public boolean sendFileFolderAlarm(Long id, long devId,int transferID, String requestor, String entityType, String requestType) {
	if(NmsUtil.getServerRole() == 2) {
	    Document doc = XmlParseUtil.createNewDocument();
	    org.w3c.dom.Element root = doc.createElement("AlarmDeleteEvent");
	    root.setAttribute("probeID", ""+NmsUtil.getBatch_StartID());
	    root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
	    doc.appendChild(root);
	    
	    org.w3c.dom.Element request = doc.createElement("Element");
	    request.setAttribute("MonitorId", String.valueOf(id));
	    request.setAttribute("DeviceId", String.valueOf(devId));
	    root.appendChild(request);
	    
            DataObject sendDo = DataObjectUtil.getDataObject(root);
            setRequestParams(sendDo, requestor, entityType, requestType);

	    return NOCServerCommAPI.getInstance().sendData(sendDo, transferID, 3);
            
	}
	return false;
    }
    
   
    public boolean sendQueryEvent(String query, int transferID) {
	return sendQueryEvent(query, transferID,3,null,null,null);
    }
 
    /**
     * Sent only on server role 2. The query text goes as one attribute in the same `probeID` and
     * `regionID` envelope the IPSLA events use.
     */
    public boolean sendQueryEvent(String query, int transferID,int priority,String requestor, String entityType, String requestType) {
	if(NmsUtil.getServerRole() == 2) {
	    Document doc = XmlParseUtil.createNewDocument();
	    org.w3c.dom.Element root = doc.createElement("QueryEvent");
	    root.setAttribute("probeID", ""+NmsUtil.getBatch_StartID());
	    root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
	    doc.appendChild(root);
	    
	    org.w3c.dom.Element request = doc.createElement("Element");
	    request.setAttribute("Query", query);
	    root.appendChild(request);
            DataObject sendDo;
            sendDo = DataObjectUtil.getDataObject(root);
            setRequestParams(sendDo, requestor, entityType, requestType);
	    return NOCServerCommAPI.getInstance().sendData(sendDo, transferID,priority);
	}
	return false;
    }

    /**
     * Matching ignores case, so "ADD" gives 0, "Update" gives 1 and "updatequery" gives 2. Any
     * other text, such as "delete", gives 4. A null operation throws `NullPointerException`.
     */
    public void setOperationType(String operation, DataObject dObj) {
	if(operation.equalsIgnoreCase("add")) {
	    dObj.setOperationType(0);
	}
	else if(operation.equalsIgnoreCase("update")) {
	    dObj.setOperationType(1);	    
	}
        else if(operation.equalsIgnoreCase("updateQuery")) {
	    dObj.setOperationType(2);	    
	}        
	else {
	    dObj.setOperationType(4);
	}
    }
    /**
     * A null argument leaves that field as it was on the object. A non-null argument is cut to 50
     * characters first.
     */
    public void setRequestParams(DataObject dataObject, String entityId,String entityType,String requestType){
        if(entityId != null){
            entityId = trimString(entityId);
            dataObject.setEntityId(entityId);
        }
        if(entityType != null){
            entityType = trimString(entityType);
            dataObject.setEntityType(entityType);
        }
        if(requestType != null){
            requestType = trimString(requestType);
            dataObject.setRequestType(requestType);
        }
    }
    /**
     * Keeps at most the first 50 characters: a 70-character value keeps characters 0 to 49, and a
     * 10-character value is returned whole.
     */
    private String trimString(String toBeTrimmed){
        return toBeTrimmed.substring(0, Math.min(toBeTrimmed.length(), 50));
    }
    
    /**
     * Fails fast with `CommunicationException` when `SPPRegionalSession.centralStatus` is false.
     * Otherwise it writes the object synchronously and returns the reply object from `write`.
     */
    public DataObject sendOnDemandData(DataObject dObj, int transferID,String requestor,String entityType,String requestType) throws CommunicationException {
	if (!SPPRegionalSession.centralStatus) {
		    throw new CommunicationException("Central is Down");
		}
	String protocol = NOCServerCommAPI.getInstance().getNOCProtocol();
	String serverName = NOCServerCommAPI.getInstance().getNOCServerName();
	int serverPort= NOCServerCommAPI.getInstance().getNOCServerPort();

	SPPRegionalCommIfc connObject = null;
	// Only the exact text "http" picks the HTTP request. Any other value, null included, uses
	// HTTPS.
	if ("http".equals(protocol)) {
	    connObject = new com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest(serverName,serverPort);
	}
	else {
	    connObject = new com.me.opmanager.extranet.remote.communication.https.probe.SPPHttpsRequest(serverName,serverPort);
	}
	
	dObj.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
	dObj.setNotificationType(transferID);
	// The priority is set to 0 here, whatever priority the object already had.
	dObj.setDataPriority(0);
	connObject.initialize(null);
	return connObject.write(dObj);
    }


	public boolean sendFilesFromRegion(String file, Properties prop, int notificationType) {
		return sendFilesFromRegion(file, prop, notificationType, null);
	}
	
	/**
	 * Sends only on server role 2. A directory is first zipped into the temp folder, so a single
	 * file is always sent. That file is wrapped with a `File.properties` entry in a NOC zip and
	 * queued. The result is false when the role does not match, the checks fail or an exception is
	 * thrown.
	 */
	public boolean sendFilesFromRegion(String file, Properties prop, int notificationType, String regionID) {
		if(NmsUtil.getServerRole() == 2) {
			try {
				File orginalFile = null;
				File transferFile = new File(file);
				
				if(transferFile.isDirectory()) {
					orginalFile = new File(file);
                                        // The temp zip takes the directory's name plus ".zip". The
                                        // canonical check below rejects a name that would resolve
                                        // outside the temp folder.
                                        File tempFile = new File(FileConstants.OPM_TEMP_DIR + File.separator + transferFile.getName()+".zip");

    // Validate the path to prevent path traversal
    if (!tempFile.getCanonicalPath().startsWith(new File(FileConstants.OPM_TEMP_DIR).getCanonicalPath())) {
                OpManagerLogger.DISTOUT.log("File is outside extraction target directory: " + tempFile.getName(), 3);
                return false;
    }

					// Each child is added at the zip root under its plain name.
					File[] files = transferFile.listFiles();
					try (FileOutputStream fos = new FileOutputStream(tempFile); ZipOutputStream zout = new ZipOutputStream(fos)) {
						for(File f:files) {
							addFileToZip(zout, f, f.getName());
						}
						zout.finish();
						// The directory is replaced by the temp zip only after `finish` succeeds,
						// so the size check and wrapping below apply to the zip.
						transferFile = tempFile;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				String nocDir =  FileHandler.getFilePath("files"+File.separator+"noc");

				// The setting is in megabytes. For example, "10" gives 10 × 1024 × 1024 = 10485760
				// bytes. A value that is not a number throws, and the outer catch turns that into
				// false.
				long maxSizeInBytes= Long.parseLong(EESettingsHandler.getInstance().getPropertyVal("TRANSFER_FILE_MAX_SIZE"))*1024*1024;
				
				if(transferFile.length()>maxSizeInBytes){
					OpManagerLogger.DISTOUT.log("File size is too big to transfer max size is "+maxSizeInBytes,3);
					return false;
				}
				
				// The "NOC_" prefix names both the queued file and the lock key. Two transfers of
				// files with the same name therefore share one lock and one target file.
				String nocFileName = "NOC_"+transferFile.getName();
				FileHandler nocFile = new FileHandler(nocDir + File.separator+nocFileName);

				// Writing the zip and queueing it happen under the same per-name lock, so a name
				// is queued only after its file is fully written.
				synchronized (SPPRegionalSession.getNocFileLock(nocFileName)) {
					OutputStream os = nocFile.getOutputStream(); 
					if(os == null) {
						return false;
					}

						try (ZipOutputStream zipOutputStream = new ZipOutputStream(os)) {
							addFileToZip(zipOutputStream, transferFile, transferFile.getName());
							// `notificationType` and the optional `regionID` are written into the
							// caller's own `Properties`, so the caller sees these keys afterwards.
							prop.setProperty("notificationType", ""+notificationType);
							if(regionID != null){
								prop.setProperty("regionID", regionID);
							}
							addInMemoryPropertiesFileToZip(zipOutputStream, "File.properties", prop);
							zipOutputStream.finish(); 
						} catch (Exception e) {
							e.printStackTrace();
							// A failed write removes the partial NOC file before returning false,
							// so nothing half-written stays behind.
							nocFile.delete();
							return false;
						} 
					

					NOCServerCommAPI.getInstance().queueNocFile(nocFileName);
				}

				// Only the directory case sets `orginalFile`. When immediate deletion fails,
				// deletion is put off until the JVM exits, and the call still returns true.
				if(orginalFile != null) {
					boolean isDeleted = orginalFile.delete();
						if (!isDeleted) {
							orginalFile.deleteOnExit();
							return true;
						}
				}
						
				return true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Copies the file in 1024-byte chunks into a new entry. The entry is closed after the input
	 * stream is closed, and any read failure reaches the caller.
	 */
	private void addFileToZip(ZipOutputStream zipOutputStream, File file, String zipEntryName) throws Exception {
		zipOutputStream.putNextEntry(new ZipEntry(zipEntryName));
		try (FileInputStream fis = new FileInputStream(file)) {
			byte[] buffer = new byte[1024]; int length;
			while ((length = fis.read(buffer)) > 0) {
				zipOutputStream.write(buffer, 0, length);
			}
		}
		zipOutputStream.closeEntry();
	}

	/**
	 * `Properties.store` writes the comment line and a date line before the key-value pairs. It
	 * writes into the zip stream without closing it.
	 */
	private void addInMemoryPropertiesFileToZip(ZipOutputStream zipOutputStream, String fileName, Properties properties) throws Exception {
		zipOutputStream.putNextEntry(new ZipEntry(fileName));
		properties.store(zipOutputStream, "Properties File");
		zipOutputStream.closeEntry();
	}
        
    /**
     * A null `regionID` means all known probes, joined with commas. Each probe gets its own zip
     * under `filedata/<probe>` with the same name, and `destFileName + ".zip"` is queued on that
     * probe's session. A failed zip throws at once, so probes earlier in the list are already
     * queued.
     */
    public void sendFileToRegion(List<String> srcFileName, Properties fileProps, String destFileName, int notificationType, String regionID, boolean deleteSrc) throws IOException {
	if(regionID==null){ 
            Vector probeVec = OpmeeHandler.getInstance().getAllProbeNames();
            regionID = probeVec.isEmpty() ? "" : tokenizeVector(probeVec);
	}
	StringTokenizer strTok = new StringTokenizer(regionID, ",");
        
        // The same properties object, with `FileName` and `notificationType` set, goes into every
        // probe's zip.
        fileProps = updateFileProperties(fileProps, destFileName, notificationType);
        
	while(strTok.hasMoreTokens()) {
            String probeName = strTok.nextToken();
            String regionFilePath = getRegionFilePath(probeName);

            if (createZip(regionFilePath, destFileName, srcFileName, fileProps) == null) {
                throw new IOException("Zip file creation failed: " + destFileName);
            }
            Logger.getLogger("rcout").log(Level.INFO,

                "Zipped file created at: {0} sending zip to Probe",destFileName);

            SPPNOCHandler.getInstance().getSession(probeName).addFileToQueue(destFileName + ".zip");
        }
    }
    
    /**
     * Creates properties when null and sets two keys, replacing any values the caller already had
     * under those keys.
     */
    private Properties updateFileProperties(Properties fileProps, String destFileName, int notificationType){
        if(fileProps == null){
            fileProps = new Properties();
        }
        fileProps.setProperty("FileName", destFileName);
        fileProps.setProperty("notificationType", String.valueOf(notificationType));
        LOGGER.log(Level.INFO, "File properties updated: {0}", fileProps);
        return fileProps;
    }
    
    /**
     * Builds the per-region folder and creates it when missing. A failure to create it is ignored
     * here, and the zip write later fails instead.
     */
    private String getRegionFilePath(String regionID) {
        String regionFilePath = FileHandler.getFilePath("filedata" + File.separator + regionID);
        FileHandler regionDir = new FileHandler(regionFilePath);
        if (!regionDir.exists()) {
            try {
                regionDir.mkdirs();
            } catch (Exception e) {
            }
        }
        
        return regionFilePath;
    }
    
    /**
     * Returns the zip path on success and null on failure; the limits are applied per file in list
     * order. Missing files, directories and hidden files are skipped. A file outside the root
     * directory, a file name not on the allowed list, or a file breaking a size or count limit
     * aborts the whole zip. For example, three 140 MB files total 420 MB, so a fourth 100 MB file
     * would reach 520 MB, above 500 MB, and abort.
     */
    private String createZip(String regionFilePath, String zipName, List<String> sourceFiles, Properties fileProps) throws IOException {
        final int BUFFER_SIZE = 4096;
        final int MAX_FILES = 15;
        // 140 × 1024 × 1024 = 146800640 and 500 × 1024 × 1024 = 524288000; both fit in an int, so
        // the products do not overflow.
        final long MAX_FILE_SIZE = 140 * 1024 * 1024; // 140MB
        final long MAX_TOTAL_SIZE = 500 * 1024 * 1024; // 500MB

        byte[] buffer = new byte[BUFFER_SIZE];
        long totalZippedSize = 0;
        int fileCount = 0;
        String zipFileName = regionFilePath + File.separator + zipName + ".zip";
        // Backslashes become forward slashes, so the path checks and writes below use one
        // separator style.
        zipFileName = zipFileName.replace('\\', '/');
        boolean isZipSuccessful = false;
        boolean zipStarted = false;

        try {
            // A name holding "..", "/" or "\" is rejected before any path is built into a file, so
            // the zip stays directly inside `regionFilePath`.
            if (!(zipName.contains("..") || zipName.contains("/") || zipName.contains("\\"))) {
                String canonicalDestinationDirPath = new FileHandler(regionFilePath).getCanonicalPath();
                String canonicalDestinationfilePath = new FileHandler(zipFileName).getCanonicalPath();

                // Adding the separator stops a sibling prefix from matching. For example, folder
                // /a/b must not accept /a/bc/x.zip.
                if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                    LOGGER.warning("Entry is outside of the target directory: " + zipFileName);
                    return null;
                }

                // Set before any write, so the `finally` block removes a zip that this call
                // started and did not finish.
                zipStarted = true;
                FileHandler zipFileHandler = new FileHandler(zipFileName);
                // A leftover zip from an earlier run is removed first. If that fails, only a
                // warning is logged, and the stream below overwrites the file.
                if (zipFileHandler.exists() && !zipFileHandler.delete()) {
                    LOGGER.warning("Failed to delete existing zip file: " + zipFileName);
                }

                try (FileOutputStream fos = new FileOutputStream(zipFileName);
                     ZipOutputStream zos = new ZipOutputStream(fos)) {

                    zos.setLevel(Deflater.DEFAULT_COMPRESSION); // Enable compression

                    for (String sourcePath : sourceFiles) {
                        File file = new File(sourcePath);

                        if (!file.exists() || file.isDirectory() || file.isHidden()) {
                            LOGGER.log(Level.SEVERE, "Skipping invalid file: {0} ", new Object[]{sourcePath});
                            continue;
                        }

                        // Check if the file is within the root directory
                        String fileCanonicalPath = file.getCanonicalPath();
                        // Every source must sit strictly under `PureUtils.rootDir` after symlinks
                        // and ".." are resolved.
                        String rootCanonicalPath = new File(PureUtils.rootDir).getCanonicalPath();
                        if (!fileCanonicalPath.startsWith(rootCanonicalPath + File.separator)) {
                            LOGGER.warning("Skipping file outside of base directory: "
                                    + sourcePath);
                            throw new IOException("File is outside the base directory: " + sourcePath);
                        }

                        if (!isFormatAllowed(file)) {
                            LOGGER.warning("Unsupported file format: " + file.getName());
                            throw new IOException("Unsupported file format: " + file.getName());
                        }

                        long fileSize = file.length();
                        if (fileSize > MAX_FILE_SIZE) {
                            LOGGER.warning("Skipping large file: " + file.getName() + " (" + fileSize + " bytes)");
                            throw new IOException("File size exceeds limit: " + file.getName() + " (" + fileSize + " bytes)");
                        }

                        if (fileCount >= MAX_FILES) {
                            LOGGER.warning("File count limit reached: " + MAX_FILES);
                            throw new IOException("File count limit reached: " + MAX_FILES);
                        }

                        // The limit is checked against raw file sizes, not compressed sizes, so
                        // the 500 MB cap applies to the input.
                        if (totalZippedSize + fileSize > MAX_TOTAL_SIZE) {
                            LOGGER.warning("Total zip size exceeded while adding: " + file.getName());
                            throw new IOException("Total zip size exceeded while adding: " + file.getName());
                        }

                        try (FileInputStream in = new FileInputStream(file)) {
                            ZipEntry entry = new ZipEntry(file.getName());
                            zos.putNextEntry(entry);

                            int len;
                            while ((len = in.read(buffer)) > 0) {
                                zos.write(buffer, 0, len);
                            }

                            zos.closeEntry();
                            fileCount++;
                            totalZippedSize += fileSize;
                        }
                    }

                    if (fileProps != null) {
                        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                            fileProps.store(baos, null);
                            byte[] propsBytes = baos.toByteArray();

                            // The properties entry counts toward both limits. With 15 files
                            // already zipped it is left out, with a warning, instead of failing
                            // the zip.
                            if (totalZippedSize + propsBytes.length <= MAX_TOTAL_SIZE && fileCount < MAX_FILES) {
                                ZipEntry propsEntry = new ZipEntry("File.properties");
                                zos.putNextEntry(propsEntry);
                                zos.write(propsBytes);
                                zos.closeEntry();
                                totalZippedSize += propsBytes.length;
                                fileCount++;
                            } else {
                                LOGGER.warning("Skipping File.properties due to size or file count limit.");
                            }
                        }
                    }

                    isZipSuccessful = true;
                }

                // The zip path is returned. sendFileToRegion queues destFileName + ".zip" only
                // when the result is not null.
                return zipFileName;
            } else {
                LOGGER.warning("Invalid zip file name: " + zipName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error creating zip file", e);
        } finally {
            // Only a zip that this call started to write is deleted. The invalid-name and
            // outside-directory paths leave any existing file at zipFileName untouched.
            if (zipStarted && !isZipSuccessful) {
                FileHandler zipFileHandler = new FileHandler(zipFileName);
                if (zipFileHandler.exists() && !zipFileHandler.delete()) {
                    LOGGER.warning("Failed to delete incomplete zip file: " + zipFileName);
                }
            }
        }

        return null;
    }
        /**
         * Compares the lower-cased file name exactly with three allowed names, so
         * "Um_Instance.Config" passes but any other name fails.
         */
        private boolean isFormatAllowed(File file) {
            String name = file.getName().toLowerCase();
            return name.equals("remote_collector_deployer.ppm")
                    || name.equals("um_instance.config")
                    || name.equals("manageengine.keystore");
        }
}
