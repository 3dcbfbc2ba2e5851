/*
 * Relays topology changes between this server and remote peers in both directions, using XML
 * "Topology" elements whose requestID attribute names the operation. On the outbound side,
 * update() receives topology events and drops notifications it treats as redundant. It serializes
 * either the full property set (add, delete) or only the modified keys (other updates), and hands
 * the element to the subclass's sendData for the region that initialCheck resolves. deleteObject
 * turns a deletion notification into a single "Bulk Delete" message keyed by the parent object. On
 * the inbound side, setRequest dispatches on requestID to bulk delete, parallel bulk add, single
 * add or delete, refresh, or a property update applied to a checked-out, locked object; every path
 * answers with an ACK properties object. A static table of deleted names, shared by all instances,
 * maps each deleted object to the parent key whose deletion covered it.
 */
package com.me.opmanager.extranet.remote.communication.di;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.itom.framework.msp.MSPAllocatedLicenseQueryUtil;
import com.adventnet.me.opmanager.sdwan.wanlink.WANIPCacheDetails;
import com.adventnet.me.opmanager.sdwan.wanlink.WANLinkMonCacheHandler;
import com.adventnet.me.opmanager.sdwan.wanlink.WANLinkMonUtil;
import com.adventnet.me.opmanager.sdwan.wanlink.topoobject.WANLinkMonObject;
import com.adventnet.me.opmanager.sdwan.wanlink.topoobject.WANLinkSiteObject;
import com.adventnet.me.opmanager.server.DeleteDevices;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.availability.AvailabilityRefiner;
import com.adventnet.me.opmanager.server.availabilitynode.AvailabilityNodeDBUtil;
import com.adventnet.me.opmanager.server.businessview.BusinessViewRuntime;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.RMMEndpointsUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.topodb.UPSObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLNode;
import com.manageengine.opmanager.server.diagnostics.EEDataProcessingStatHandler;
import com.me.itom.ndm.conf.logicalentity.LogicalEntityCacheHandler;
import com.me.itom.remotecollector.server.fw.RCDBUtil;
import com.me.itom.remotecollector.server.model.RemoteCollector;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opmanager.server.loadbalancer.topoobject.KempRSObject;
import com.me.opmanager.server.loadbalancer.topoobject.KempVSObject;
import com.me.opmanager.server.loadbalancer.topoobject.LBPMObject;
import com.me.opmanager.server.loadbalancer.topoobject.LBVSObject;
import com.me.opmanager.server.topo.DeviceTopoUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Subclasses decide region resolution, transport, status-time rules and how added objects are
 * stored, through the abstract methods below; this class only filters, serializes, dispatches and
 * keeps license, cache and audit side effects in step.
 */
public abstract class AbstractTopoNotifier implements TopoActionListener, TopoListener, ModuleListener{
    public Vector moCache = new Vector();
    /**
     * Maps a deleted object's name to the key of the parent whose deletion covered it, forming a
     * child-to-parent chain. It is static and shared by every instance, and each constructor call
     * replaces it with an empty table.
     */
    private static Hashtable deletedObjsHash = null;
    private Vector toSendCallback = new Vector();
    /**
     * Splits one bulk-add item "key#opmp#value" into key and value. The first group is greedy, so
     * the last "#opmp#" is the split point: "a#opmp#b#opmp#c" gives key "a#opmp#b" and value "c".
     */
    Pattern p = Pattern.compile("(.*)#opmp#(.*)");
    Pattern modulesPattern = Pattern.compile("ncm|nfa|fwa");
    /**
     * Objects whose class name is in this set, or whose type is in the next set, have most of
     * their state-change updates suppressed in update(); only the state transitions listed there
     * are sent on.
     */
    public Set<String> skipClassNames = new HashSet<>(Arrays.asList("SnmpInterface", "IpAddress", "PortObject", "InetService", "MerakiUplink"));
    public Set<String> skipMOTypes = new HashSet<>(Arrays.asList("SWITCHSTACK", "RAIDController", "RAIDPort", "FCSwitchPort", "RAIDControllerPort", "LibraryTapeDrive","TapeLibraryDrivePort","DISK","HP EVA(SSSU) DISK")); 	//NO I18N
    /**
     * Class names that getNotificationType reports under their own name instead of the generic
     * OtherMO_ bucket.
     */
    private Set<String> eeLoadClassNames = new HashSet<>(Arrays.asList("WANLinkMonObject", "WANLinkSiteObject", "APMObject", "BGPPeerObject", "ExternalObject", "ACITenantsObject", "VlanObject"));
    /**
     * The category sets below are checked by parseCategory in a fixed order: network, wireless,
     * virtual type, server, then storage. A parent category in none of them falls back to
     * "Network".
     */
    private Set<String> networkCateg = new HashSet<>(Arrays.asList("Router", "Switch", "Firewall", "LoadBalancer", "WANAccelerator", "Printer"));
    private Set<String> wirelessCateg = new HashSet<>(Arrays.asList("Wireless", "WirelessLANController", "WirelessAccessPoint", "MerakiController", "MerakiSecurity", "MerakiSwitch","MerakiRadio", "MerakiVision", "MerakiCellularGateway", "MerakiSensor", "SDWAN"));
    private Set<String> serverCateg = new HashSet<>(Arrays.asList("Server", "DomainController", "IPMI"));
    private Set<String> storageCateg = new HashSet<>(Arrays.asList("RAID", "FCSwitch", "TapeLibrary"));
    /**
     * Matched against the object's virtual type, not its category, so a virtual machine whose
     * category is Server is still counted as Virtualization.
     */
    private Set<String> vmTypes = new HashSet<>(Arrays.asList("VMware-vCenter", "VMware-Host", "VMware-VM", "HyperV-Host", "HyperV-VM", "Xen-Host", "Xen-VM", "Nutanix-PrismCentral", "Nutanix-Cluster", "Nutanix-Host", "Nutanix-VM", "Proxmox-Node", "Proxmox-VM", "Proxmox-Container"));

    protected AbstractTopoNotifier() {
        // Replacing the static table here drops every deleted-name entry recorded through any
        // earlier instance.
        deletedObjsHash = new Hashtable();
    }

    /**
     * Called by setRequest after the incoming properties are applied, only when those properties
     * contain statusChangeTime; the returned value is then set on the object.
     */
    public abstract long getStatusChangeTime(ManagedObject mo,String region);
    public abstract long getStatusUpdateTime(ManagedObject mo,String region);
    /**
     * Receives the object's statusPollEnabled value from before the incoming properties were
     * applied and returns the value to store.
     */
    public abstract boolean isStatusPollEnabled(boolean previous);
    /**
     * Gate for every outbound message. It receives the object or parent name and a property bag
     * already holding modifiedKeys and requestID. Callers read "region" back out of that bag
     * afterwards. Returning false makes the caller drop the message.
     */
    public abstract boolean initialCheck(String name,Properties serverProp);

    public abstract void sendData(Element elt,String regionName);
    /**
     * Outbound transport used by update() and deleteObject(). The entity ID is the object name (or
     * the parent key for bulk deletes), and the type is the object type (or "Devices").
     */
    public abstract void sendData(Element elt ,String regionName,String entityID,String type,String requestID);

    public abstract void sendDataAtLast(Element elt,String regionName);
    /**
     * Called for each object that arrives through an "Added..." request or a BulkAdded element,
     * after its name and properties have been set.
     */
    public abstract void addObject(ManagedObject mo,String regionName);
    public abstract DataObject getData(DataObject dataObj);

    /**
     * Topology listener entry point. The method picks the new object (or the old one on deletion),
     * filters out redundant notifications, then lets initialCheck approve the message and supply
     * the region. It builds one "Topology" element whose content depends on the request type, tags
     * it with requestID and sends it through sendData.
     */
    public void update(TopoNotificationEvent evt) {

        ManagedObject obj = evt.getNewManagedObject();
        // Deletion events carry no new object, so the old one supplies the name, type and
        // properties.
        if(obj == null)
        {
            obj = evt.getOldManagedObject();
        }
        String objClassName = obj.getClassname();
        // Region, group, rack, floor and logical-group objects are never forwarded in any request
        // type.
        if(	objClassName.equals("RegionalServerInfo") ||
            objClassName.equals("ManagedGroupObject") ||
            objClassName.equals("RackObject") ||
            objClassName.equals("FloorObject") ||
            objClassName.equals("LogicalGroupObject"))
        {
            return;
        }

        String name = obj.getName();
        String requestID = evt.getUpdateType();
        Vector modifiedKeys = evt.getModifiedPropertyKeys();
        // A "Status Update" goes out only for Interface or IpSlaMonitor objects, when "state" is
        // among the modified keys, or when the object's state is 3. For example, a node update
        // whose only modified key is "status", with state 1, is dropped here.
        if(requestID.equals("Status Update") && (!"Interface".equals(obj.getType()) && !"IpSlaMonitor".equals(obj.getType())) && !modifiedKeys.contains("state") && obj.getState() != 3){ //No I18N
            OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The request type " + requestID + " invoked for name=" + name + ", modifiedKeys=" + modifiedKeys + " is dropped as it is additional notifcation", 3); //No I18N
            return;
        }
        if(requestID.equals("Property Update")) //No I18N
        {
            // A "Property Update" touching status, managed, statusPollEnabled or discover is
            // dropped as a whole, even if other keys changed in the same event.
            if(modifiedKeys.contains("status") || modifiedKeys.contains("managed") || modifiedKeys.contains("statusPollEnabled") || modifiedKeys.contains("discover")){ //No I18N
                OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The request type " + requestID + " invoked for name " + name + " is dropped as it is additional notifcation for special properties", 4); //No I18N
                return;
            }
            else if(obj instanceof  UPSObject) {
                // For UPS objects, a change to any one of these readings drops the entire property
                // update.
                List<String> upsList = new ArrayList<String>(Arrays.asList("outputCurrent", "outputVolts", "lastSelfTestDate", "runtimeRemaining", "linkStatus", "batteryStatus", "lastSelfTestResult", "batteryHealth", "model")); //No I18N
                for(String key : upsList) {
                    if (modifiedKeys.contains(key)) {
                        OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The request type " + requestID + " invoked for name " + name + " is dropped as it is additional notifcation for UPS properties", 4); //No I18N
                        return;
                    }
                }
            }else if(obj instanceof RemoteCollector){
                // Remote collector updates that touch lastUpdateTime are dropped as a whole, just
                // like the UPS readings above.
                List<String> rcList = new ArrayList<String>(Arrays.asList("lastUpdateTime")); //No I18N
                for(String key : rcList){
                    if (modifiedKeys.contains(key)){
                        OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The request type " + requestID + " invoked for name " + name + " is dropped as it is additional notifcation for UPS properties", 4); //No I18N
                        return;
                    }
                }
            }
        }
        // Carries the modified keys and request type into initialCheck, which is expected to put
        // "region" into the same bag for use below.
        Properties serverProp = new Properties();
        serverProp.put("modifiedKeys", modifiedKeys);
        serverProp.setProperty("requestID",requestID);
        if(obj.getWebNMS() != null)
            serverProp.setProperty("webnms",obj.getWebNMS());
        if(!initialCheck(name,serverProp)){
            OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The request type " + requestID + " invoked for name " + name + " is dropped as initial check is failed", 4); //No I18N
            return;
        }
        String regionName = serverProp.getProperty("region");
        Element elt = null;
        // The object's live property set; the add path below writes webNMS and remotePollerID into
        // it before it is serialized.
        Properties prop = obj.getProperties();
        if(obj!= null && requestID.equals("Status Update") && (obj instanceof SnmpNode || obj instanceof Node)){
            OpManagerLogger.DISTOUT.log("AbstractTopoNotifier:: requestID: "+requestID+":: Sending status to central for :: Name: "+obj.getName()
                    +", DisplayName: "+obj.getDisplayName()+", Status: "+obj.getStatus()+", State: "+obj.getState()+", DebounceCount: "+((OpManagerObject)obj).getDebounceCount()+
                    ", Managed : "+obj.getManaged()+", DeviceReachable : "+(obj.getUserProperty("DeviceReachable") != null  ? obj.getUserProperty("DeviceReachable") : "userProps is null"),3);
        }
        // Any request type starting with "Added" sends the full property set plus implClassName,
        // so the receiver can create the same class by reflection in setRequest.
        if(requestID.startsWith("Added")){

            // The audit entry is best effort; if it fails, the error is printed and the add is
            // still sent.
            try {
                if(obj instanceof Node){
                    DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"Add device request sent to central for the device : "+obj.getName());
                    Map auditOperations = OpManagerServerUtil.auditOperations;
                    Properties auditProps = new Properties();
                    auditProps.put("MOID", -1);
                    auditProps.put("LEVEL", 1);
                    auditProps.put("USERNAME","System");
                    auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);
                    auditProps.put("TIME", ""+System.currentTimeMillis());
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.adddevice")+"");
                    auditProps.put("DESCRIPTION","Add device request sent to central for the device : "+obj.getName());
                    AuditUtil.getInstance().auditEntry(auditProps);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

            String webNMS = prop.getProperty("webNMS");

            // Falls back to a webNMS value in serverProp only when the object itself has none, and
            // copies it into the object's properties so it is serialized.
            if (webNMS == null) {
                webNMS = serverProp.getProperty("webNMS");
                if (webNMS != null) {
                    prop.setProperty("webNMS", webNMS);
                }
            }

            // Adds the remote poller ID only when the device is mapped to a real poller; a null ID
            // or -1 leaves the property out.
            if (DiscoveryUtil.getInstance().remotePollerDevMap.containsKey(obj.getMoID())) {
                Long pollerID = (Long) DiscoveryUtil.getInstance().remotePollerDevMap.get(obj.getMoID());
                if (pollerID != null && pollerID != -1L) {
                    prop.setProperty("remotePollerID", "" + pollerID);
                }
            }

            OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: ADDING OBJECT : " + obj.getName(), 4); //No I18N
            elt = XmlParseUtil.createNodeFromProperties(prop, "Topology");
            elt.setAttribute("implClassName", obj.getClass().getName());
            if(obj!= null && obj.getClassname().equals("OpManagerObject")){
                OpManagerLogger.DISTOUT.log("AbstractTopoNotifier:: requestID: "+requestID+":: Sending addObject data to central for :: Name: "+obj.getName()
                        +", DisplayName: "+obj.getDisplayName(),3);
            }

        }
        else if(!requestID.equals("Deleted")){

            Properties toSend = new Properties();

            try {
                // An update type with no modified keys sends nothing. The check ignores case, so
                // "Status Update" and "Property Update" both match; other request types with an
                // empty key list still send just the name.
                int size = modifiedKeys.size(); //checking whether the update  request is really contains changed data or not
                if(size == 0 && requestID.toLowerCase().contains("update")){ //check for occurence of update
                    DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"ABST:UPDATE OBJECT: The request type " + requestID + " invoked for name=" + name + ", modifiedKeys=" + modifiedKeys + " is dropped as there is no modified data"+Arrays.toString(Thread.currentThread().getStackTrace())); //No I18N
                    return;
                }

                ManagedObject oldObj = evt.getOldManagedObject();
                // Applies to the skip-listed classes and types. A state change is sent only when
                // the new state is 2 or 4, or when it is 1 and the old state was 2 or 4. For
                // example, old 2 to new 1 is sent, while old 3 to new 1 and old 1 to new 5 are
                // both dropped.
                boolean isSkipObj = skipClassNames.contains(obj.getClassname()) || skipMOTypes.contains(obj.getType());
                if(isSkipObj && size > 0 && modifiedKeys.contains("state") && oldObj != null && oldObj.getState() != obj.getState() && obj.getState() != 2 && obj.getState() != 4 && !(obj.getState() == 1 && (oldObj.getState() == 2 || oldObj.getState() == 4))){ //No I18N
                    OpManagerLogger.DISTERR.log("ABST:: Interface request type " + requestID + " invoked for " + name + " with state= "+obj.getState()+", modifiedKeys=" + modifiedKeys + " is dropped as it is additional notifcation", 3); //No I18N
                    return;
                }
                for(int i=0;i<size;i++) {
                    String propName = (String)modifiedKeys.elementAt(i);
                    // A key missing from the current properties is sent with an empty string, so
                    // the receiver still gets every modified key.
                    toSend.setProperty(propName, prop.getProperty(propName,""));
                }

                // Attaches the state change time whenever state changed and the time is known (not
                // -1). setRequest strips this key from the properties and applies it separately,
                // but only when it is positive.
                if(size > 0 && modifiedKeys.contains("state")) {
                    long stateChangeTime = obj.getStateChangeTime();
                    if(stateChangeTime != -1){
                        toSend.setProperty("stateChangeTime",String.valueOf(obj.getStateChangeTime()));
                    }
                }

            } catch (Exception ex) {
                // A failure while gathering modified values sends nothing for this event.
                OpManagerLogger.DISTERR.fail("Error in AbstractTopoNotifier.update :  Could not update object props, problem getting the modified properties. The requestID :"+requestID+" for Object : "+obj.getName(), ex);
                return;
            }
            OpManagerLogger.DISTERR.log("ABST:UPDATE OBJECT DEBUG: The requestID " + requestID + " for name " + obj.getName() + " with props " + NmsUtil.getLogMOProps(toSend), 4); //No I18N
            // Added after logging; setRequest looks the object up by this name and rejects any
            // message that has none.
            toSend.setProperty("name", name);
            elt = XmlParseUtil.createNodeFromProperties(toSend, "Topology");
        }else{
            // Deletions send the full properties and implClassName, so the receiver can rebuild
            // the object, learn its type and remove its poll data.
            elt = XmlParseUtil.createNodeFromProperties(prop, "Topology");
            elt.setAttribute("implClassName", obj.getClass().getName());
        }
        
        // setRequest dispatches on this attribute, so its value has to be one of the request types
        // that method recognizes.
        elt.setAttribute("requestID",requestID); //No I18N
        Element element = XmlParseUtil.createDocElement(elt);
        try{
        	// parseLogMO removes community strings from the logged key list; a logging failure is
        	// printed and does not stop the send.
        	DefaultLogger.EE_REQUEST.printLog(Level.INFO,"ABT.update() >> Region :: "+regionName+" >> Request ID ::: " + requestID +" >> MO Name ::: " + name+">> modifiedKeys :: "+parseLogMO(modifiedKeys));		
        }
    	catch (Exception ex){
    		ex.printStackTrace();    	
      	}
        sendData(element,regionName,name,obj.getType(),requestID);
    }

    /**
     * Turns a deletion notification node into one "Bulk Delete" message for the parent object. It
     * scans the children for PROPS, LEVEL and DATA, and the first occurrence of each wins; PROPS
     * attributes take precedence over DATA. It returns true when there is nothing to send or after
     * sending, and false only when initialCheck rejects the parent key.
     */
    public boolean deleteObject(XMLNode node){
        Hashtable attributes = null;
        Hashtable tempAttributes = null;
        String parentKey = null;
        String level =  null;
        Vector childNodes = node.getChildNodes();
        for(Enumeration en = childNodes.elements();en.hasMoreElements();){
            XMLNode child = (XMLNode)en.nextElement();
            if(child == null){
                continue;
            }
            else if(child.getNodeName().equalsIgnoreCase("PROPS")){ //No I18N
                if(attributes  == null){
                    attributes = child.getAttributeList();
                }
                OpManagerLogger.DISTERR.log("ABST: DELETE OBJECT DEBUG: The attribute of PROPS child: " + attributes, 4); //No I18N
                continue;
            }
            else if(child.getNodeName().equalsIgnoreCase("LEVEL")){ //No I18N
                if(level  == null){
                    level =  (String)child.getAttribute("level");
                }
                continue;
            }
            else if(child.getNodeName().equalsIgnoreCase("DATA")){ //No I18N
                if(tempAttributes  == null){
                    tempAttributes = child.getAttributeList();
                }
                continue;
            }
        }
        // DATA attributes are used only when no PROPS child supplied any.
        if(attributes == null){
            attributes = tempAttributes;
        }
        if(attributes == null){
            return (true);
        }
        String parentNet = (String)attributes.get("parentNet"); //No I18N
        // When parentNet is present, a parent key is taken only if isNode is "true"; otherwise
        // parentKey stays null and the method returns true below without sending anything.
        if(parentNet != null){
            String isNode = (String)attributes.get("isNode"); //No I18N
            if(isNode != null && isNode.equals("true")){ //No I18N
                parentKey = parentNet;
                OpManagerLogger.DISTERR.log("ABST: DELETE OBJECT DEBUG: Node deletion notification of nw deletion " + parentKey, 4); //No I18N
            }
        }
        else{
            // Without parentNet, the parent is looked up from parentkey, then groupNames, then
            // parentObjectKey, stopping at the first one that is present.
            parentKey = (String)attributes.get("parentkey"); //No I18N
            if(parentKey == null){
                parentKey = (String)attributes.get("groupNames");
            }
            if(parentKey == null){
                parentKey = (String)attributes.get("parentObjectKey"); //No I18N
            }
        }
        if(parentKey == null){
            return (true);
        }

        // Fixed request type, handled by the "Bulk Delete" branch of setRequest on the receiving
        // side.
        String requestID = "Bulk Delete"; //No I18N
        Properties serverProp = new Properties();
        // An empty key list keeps the bag in the same shape update() passes to initialCheck.
        serverProp.put("modifiedKeys" , new Vector());	 //No I18N
        serverProp.setProperty("requestID",requestID); //No I18N
        if(!initialCheck(parentKey,serverProp)){
            OpManagerLogger.DISTERR.log("ABST: DELETE OBJECT DEBUG:  Initial check failed returning", 4); //No I18N
            return false;
        }
        String regionName = serverProp.getProperty("region");
        Properties toSend = new Properties();
        toSend.setProperty("parentKey", parentKey);	 //No I18N

        // Forwarded as text; the receiver parses it as an int for deleteObjectAndSubElements, so a
        // non-numeric value fails there.
        if(level != null){
            toSend.setProperty("level", level);	 //No I18N
        }

        // Tells the receiver to put parentKey into the same set while it deletes, so that custom
        // fields survive the delete.
        if(WLCTopoUtil.stopAdvanceMonitoringAPS != null && WLCTopoUtil.stopAdvanceMonitoringAPS.contains(parentKey)){
            OpManagerLogger.DISTERR.log("ABST: DELETE OBJECT DEBUG: Bulk delete send, adding skipCustomFieldsDeleton for the device -- "+parentKey, 4); //No I18N
            toSend.setProperty("skipCustomFieldsDeletion", "true"); //No I18N
        }

        Element elt = XmlParseUtil.createNodeFromProperties(toSend, "Topology");
        elt.setAttribute("requestID",requestID);
        if(requestID.equals("Bulk Delete Callback Response")){ //No I18N
            OpManagerLogger.DISTERR.log("ABST: DELETE OBJECT DEBUG: Bulk delete call back send, the regionName " + regionName, 4); //No I18N
            Element element = XmlParseUtil.createDocElement(elt);
            sendDataAtLast(element,regionName);
        }
        else{
            OpManagerLogger.DISTERR.log("ABST: DELETE OBJECT DEBUG: Bulk delete send, the regionName" + regionName, 4); //No I18N
            Element element = XmlParseUtil.createDocElement(elt);
            // The parent key doubles as the entity ID, with "Devices" as the entity type.
            String eeEntityID = toSend.getProperty("parentKey","Devices");
            sendData(element,regionName,eeEntityID,"Devices",requestID);
        }

        // Audited after the send; any audit failure is printed and does not change the return
        // value.
        try {
            if(parentKey!=null && !parentKey.equals("")){
                DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"Delete device request sent to central for the device : "+(toSend != null ? toSend.toString() : "null")); //No I18N
                Map auditOperations = OpManagerServerUtil.auditOperations;
                Properties auditProps = new Properties();
                auditProps.put("MOID", -1); //No I18N
                auditProps.put("LEVEL", 1); //No I18N
                auditProps.put("USERNAME","System"); //No I18N
                auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);//No I18N
                auditProps.put("TIME", ""+System.currentTimeMillis());//No I18N
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletedevice")+""); //No I18N
                auditProps.put("DESCRIPTION","Delete request sent to central for the device : "+(toSend != null ? toSend.toString() : "null"));
                AuditUtil.getInstance().auditEntry(auditProps);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        OpManagerLogger.DISTOUT.log("AbstractTopoNotifier:: requestID: "+requestID+": Delete Request sent to central for: "+(toSend!= null ? toSend.toString() : "null") ,   3);

        return (true);
    }

    /**
     * Records that name key was covered by the deletion of parent value. Synchronizing on the
     * shared table keeps concurrent writers apart. Hashtable rejects null keys and values, and
     * that exception is caught and printed.
     */
    private void populateDBHash(String key,String value){
        synchronized (deletedObjsHash) {
            try {
                deletedObjsHash.put(key,value);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bulk form of the above; each key is put in its own try, so one bad entry does not stop the
     * rest of the vector.
     */
    private static void populateDBHash(Vector keys,String value){
        synchronized (deletedObjsHash) {
            int size = keys.size();
            for(int i=0;i<size;i++) {
                try
                {
                    deletedObjsHash.put((String)keys.elementAt(i),value);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Records the given child names only when their parent value is already in the table as a key.
     * For example, with "net1" recorded, keys [n1, n2] and value "net1" add n1 and n2; with "net1"
     * absent, nothing changes.
     */
    public static void populateDeletedObjectsCache(Vector keys,String value){

        try
        {
            if(deletedObjsHash.containsKey(value)){
                populateDBHash(keys,value);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works on a clone so that the caller's modified-key vector, which is also sent in the
     * message, keeps its community entries; they are removed only from the logged copy.
     */
    private Vector parseLogMO(Vector moKeys){
    	Vector<Object> clonedMO = (Vector)moKeys.clone();
        clonedMO.remove("community");
        clonedMO.remove("writeCommunity");
    	return clonedMO;
    }

    /**
     * Reduces a request type to a statistics label. Anything containing "add" becomes "Add", then
     * anything containing "delete" becomes "Delete", and the three fixed updates drop their space,
     * so "Manage Update" becomes "ManageUpdate". Everything else, such as "Refresh", stays
     * "PropertyUpdate".
     */
    private String parseRequestID(String requestID){
    	String reqID = "PropertyUpdate";
    	try {
            if (requestID.toLowerCase().contains("add")){
            	reqID = "Add";
            }else if(requestID.toLowerCase().contains("delete")){
            	reqID = "Delete";
            }else if("Manage Update".equals(requestID) || "State Update".equals(requestID) || "Status Update".equals(requestID)){
            	reqID = requestID.substring(0,requestID.indexOf(" "))+"Update";
            }				
    	}catch (Exception ex){
    		ex.printStackTrace();
    	}
    	return reqID;
    }

    /**
     * Uses the parent category from CategoryHandler, or the object's own category when there is
     * none. The set order matters: a parent category of "Router" returns Network before the
     * virtual type is ever checked, but a Server with a listed virtual type returns
     * Virtualization.
     */
    private String parseCategory(ManagedObject mObj){
        String categoryName = ((OpManagerObject)mObj).getCategory();
        String parentCategory = CategoryHandler.getInstance().getParentCategory(categoryName);
        parentCategory = parentCategory == null ? categoryName : parentCategory.trim();
        if(networkCateg.contains(parentCategory))
            return "Network";
        else if(wirelessCateg.contains(parentCategory))
            return "Wireless";
        else if(vmTypes.contains(((OpManagerObject)mObj).getVirtualType()))
            return "Virtualization";
        else if(serverCateg.contains(parentCategory))
            return "Server";
        else if(storageCateg.contains(parentCategory))
            return "Storage";
        else
            return "Network"; //Handling Unknown Device categories
    }

    /**
     * Builds the statistics bucket for addEEDataRequest. A node gives category_Device_reqID, for
     * example "Server_Device_Add", except that storage nodes give "StorageMO" with no request
     * part. Addresses give Interface_reqID, load-balancer children share one fixed label, and
     * listed classes use their class name. Anything else, or any exception, keeps "OtherMO_" plus
     * reqID.
     */
    private String getNotificationType(String reqID,ManagedObject mObj){
        String notificationType = "OtherMO_"+reqID;
        try{
            if(mObj instanceof Node){
                String category = parseCategory(mObj);
                notificationType = "Storage".equals(category) ? "StorageMO" : category+"_Device_"+reqID;
            }
            else if(mObj instanceof IpAddress){
                notificationType = "Interface_"+reqID;
            }
            else if(mObj instanceof KempVSObject || mObj instanceof KempRSObject || mObj instanceof LBVSObject || mObj instanceof LBPMObject){
                notificationType = "LoadBalancer_Child";
            }
            else if(eeLoadClassNames.contains(mObj.getClassname())){
                notificationType = mObj.getClassname();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return notificationType;
    }

    /**
     * Records one handled inbound request: elapsed time since startTime, a "MODATA_"-prefixed
     * type, and the log line (written only when the stat handler enables it). It then increments
     * the per-probe count, and callers pass the region as the probe name. Failures are printed and
     * never reach the caller.
     */
    private void addEEDataRequest(String probeName,String notificationType,long startTime, StringBuilder logMsg){
        try{
            long processedTime = System.currentTimeMillis() - startTime;
            notificationType = "MODATA_"+notificationType;
            logMsg.append(" >StartTime: ");logMsg.append(startTime);
            logMsg.append(" >ProcessedTime: ");logMsg.append(processedTime);
            logMsg.append(" >NotificationType: ");logMsg.append(notificationType);
            if(EEDataProcessingStatHandler.getInstance().getLogEERequest()){
                DefaultLogger.EE_REQUEST.printLog(Level.INFO,logMsg);
            }
            DataCollectionAudit.getInstance().increamentModuleDataCount(probeName, notificationType, processedTime);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Inbound entry point. It reads the element's properties and its region and requestID
     * attributes, then dispatches: BulkDelete, Bulk Delete, its callback, BulkAdded, Added,
     * Deleted, Refresh, and finally a generic update of an existing object. Each branch answers
     * with an ACK, and most failures are reported in the ACK text instead of being thrown.
     */
    @Override
    public Properties setRequest(DataObject dataObj) {
        // Data type 0 carries no element to parse, so it is acknowledged at once with no other
        // processing.
        if(dataObj.getDataType()==0)
            return EEFrameworkUtil.sendACKResponse("AbstractTopoNotifier :: Received DO is object");
        long startTime = System.currentTimeMillis();
        Element elt = dataObj.getElementData();
        Properties prop = XmlParseUtil.getProperties(elt);
        String name = prop.getProperty("name");	 //No I18N
        String region = elt.getAttribute("region");
        String requestID = elt.getAttribute("requestID");	 //No I18N
        String parsedReqID = parseRequestID(requestID);
        // stateChangeTime is removed from the properties so it is not written as an ordinary
        // property; the add and update paths apply it separately, and only when it is greater than
        // zero.
        String stateChangeTimeInProps = prop.getProperty("stateChangeTime");	//No I18N
        long stateChangeTime = -1;
        if(stateChangeTimeInProps != null){
            stateChangeTime = Long.valueOf(stateChangeTimeInProps);
        }
        prop.remove("stateChangeTime");	//No I18N

        StringBuilder logMsg = new StringBuilder();
        // The log copy drops userName in addition to what getLogMOProps already masks.
        logMsg.append("#0ABT.setReq() >Region: ");logMsg.append(region);logMsg.append(" >RequestID: ");logMsg.append(requestID);logMsg.append(" >MOName: ");logMsg.append(name);logMsg.append(" >Props: ");Properties clonedLogProps = NmsUtil.getLogMOProps(prop);clonedLogProps.remove("userName");logMsg.append(clonedLogProps);
        ManagedObject obj = null;
        boolean isInterface = false;

        // Shared base for every audit entry below; each branch adds TIME, OPERATIONID and
        // DESCRIPTION before writing.
        Map auditOperations = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        auditProps.put("MOID", -1);
        auditProps.put("LEVEL", 1);
        auditProps.put("USERNAME","System");
        auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);

        // "BulkDelete" (no space) carries device names joined by "#opmpp#". An empty list is
        // acknowledged with a message, and a missing list throws inside the try and is answered
        // through the catch below.
        if(requestID.equals("BulkDelete")){ //No I18N
            try{
                String deviceList = prop.getProperty("deviceList");
                if(deviceList.isEmpty()){
                    DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier.Call from set request >> requestID :: "+requestID+" is returned due to empty ::"+deviceList+":: devices");
                    logMsg.append(" >Return: Device List is Empty.");
                    addEEDataRequest(region,"BulkDelete",startTime, logMsg);
                    return EEFrameworkUtil.sendACKResponse(requestID+ " :: Device List is Empty.");
                }
                // For example, "dev1#opmpp#dev2" gives two device names.
                String[] devices = deviceList.split("#opmpp#");
                // Endpoint and license counts are adjusted before DeleteDevices runs; the two
                // central modes are exclusive here, because the license path excludes RMM.
                if(NmsUtil.isRMMCentral && devices.length > 0){
                    RMMEndpointsUtil.getInstance().updateEndpointCountOnBulkDeletion(devices);
                }
                if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && devices.length > 0){
                    MSPAllocatedLicenseQueryUtil.getInstance().handleBulkDelete(requestID,devices);
                }
                new DeleteDevices().delete(devices);

                if(NmsUtil.isOPMPlusCentral){
                    OpManagerLogger.LICENSE_OUT.log("AbstractTopoNotifier :: reload License Cache after delete devices ",4);// No I18N
                    /**
                     * called the below method to reload known count for devices
                     *
                     */

                    LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
                }

                try{
                    DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier:: Call from set request :: requestID : "+requestID+" :: Invoked delete device for the devices :: "+deviceList);

                    auditProps.put("TIME", ""+System.currentTimeMillis());
                    // Strips the brackets from Arrays.toString, so "[dev1, dev2]" becomes "dev1,
                    // dev2" for the multi-device audit entry.
                    String devList = Arrays.toString(devices);
                    devList = devList.substring(1, devList.length()-1);
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletedevice")+"");
                    DiscoveryUtil.getInstance().doAuditEntryForMultipleDevices(auditProps, devList, "webclient.audit.deletedevice.success");
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }catch(Exception ex){
                ex.printStackTrace();
                logMsg.append(" >Return: Exception : ");logMsg.append(ex.getMessage());
                addEEDataRequest(region,"BulkDelete",startTime, logMsg);
                return EEFrameworkUtil.sendACKResponse(requestID+ " :: Exception : " + ex.getMessage());
            }
            addEEDataRequest(region,"BulkDelete",startTime, logMsg);
            return EEFrameworkUtil.sendACKResponse();
        }
        // "Bulk Delete" is the message deleteObject sends. A null parentKey skips all work but
        // still returns a plain ACK, while an empty key returns an ACK with a message.
        if(requestID.equals("Bulk Delete")){ //No i18

            String parentKey = prop.getProperty("parentKey");
            String level =  prop.getProperty("level");		//No I18N
            String  skipCustomFieldsDeletion =  prop.getProperty("skipCustomFieldsDeletion");	//No I18N
            if (parentKey!=null) {
                if(parentKey.isEmpty()){
                    DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier.Call from set request >> requestID :: "+requestID+" is returned due to empty ::"+parentKey+":: parentKey");
                    logMsg.append(" >Return: Due to empty parent key");
                    addEEDataRequest(region,"BulkDelete",startTime, logMsg);
                    return EEFrameworkUtil.sendACKResponse(requestID+" :: is returned due to empty");
                }
                Long siteId = null;
                try {
                    // Marks the parent in the shared set while it is deleted; the finally block
                    // below removes it again whether or not the delete succeeds.
                    if (skipCustomFieldsDeletion != null && "true".equals(skipCustomFieldsDeletion)) { //No I18N
                        WLCTopoUtil.stopAdvanceMonitoringAPS.add(parentKey);
                    }

                    // Read before the delete below so that the site ID, type and managed flag are
                    // still available afterwards for endpoint and license counts.
                    if(NmsUtil.isMSPCentral){
                        obj = NmsWrapperUtil.getTopoAPI().getByName(parentKey); //fetching the mo details from local DB
                        siteId = obj.getSiteID();
                    }

                    Vector containers = NmsWrapperUtil.getContainersOfNetwork(parentKey);
                    if (containers.size() > 0) {
                        OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: Bulk Delete No. of containers: " + containers.size() + "Containers list: " + containers, 4); //No I18N
                    }

                    Long moid=-1L;
                    String category=null;
                    Map interfaceMoNames=null;
                    boolean isDevice = false;
                    // Interface names, category and moID are captured before deletion, because the
                    // group status update afterwards needs them once the device is gone; moid
                    // stays -1 when the device is not in the cache.
                    if(parentKey!=null){
                        isDevice = DeviceTopoUtil.getInstance().isDevice(parentKey,true);
                        if(isDevice){
                            interfaceMoNames= InterfaceHandlingDBUtil.getInstance().getInterfaceMoNames(parentKey);
                            DeviceCache deviceProp=DeviceCacheHandler.getInstance().getDevice(parentKey);
                            if(deviceProp!=null){
                                category=deviceProp.getCategory();
                                moid=deviceProp.getMoID();
                            }
                        }
                    }
                    if(level!=null){
                        DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier:: Call from setRequest :: requestID: "+requestID+":: Going to delete object and sub elements with parentkey and level :: parentKey : "+parentKey+" ,level : "+level);
                        // A non-numeric level throws NumberFormatException; the catch below prints
                        // it and skips the remaining count updates, but the finally block and the
                        // ACK still run.
                        NmsWrapperUtil.getTopoAPI().deleteObjectAndSubElements(parentKey, Integer.parseInt(level));
                    } else{
                        DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier:: requestID: "+requestID+":: Going to delete object and sub elements with parentkey alone :: parentKey : "+parentKey);
                        NmsWrapperUtil.getTopoAPI().deleteObjectAndSubElements(parentKey);
                    }
                    if(NmsUtil.isOPMCentral_OR_OPMPlusCentral && isDevice){
                        LogicalGroupUtil.getInstance().handleGroupStatusAfterMoDeletion(parentKey,category,String.valueOf(moid),interfaceMoNames);
                    }
                    if(NmsUtil.isRMMCentral && siteId != null && obj.getManaged()){
                        RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(0, siteId,moid);
                    }
                    // Decrements license element counts by object kind. Availability-only nodes
                    // are counted under their own label instead of their device type.
                    if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
                        if(obj instanceof OpManagerObject) {
                            OpManagerObject opmObj = (OpManagerObject) obj;
                            if(AvailabilityNodeDBUtil.getInstance().isAvailabilityNode(obj.getMoID())){
                                MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID,obj.getSiteID(),"AvailabilityOnlyNode",null,-1);
                            }else {
                                MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID, obj.getSiteID(), opmObj.getType(), opmObj.getCategory(), -1);
                            }
                        }
                        if(obj instanceof UrlObject || obj instanceof WANLinkMonObject) {
                            MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID,siteId,obj.getType(),null,-1);
                        }
                        if(obj instanceof ManagedObject && "NetworkPath".equals(obj.getType())){
                            MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID,siteId,obj.getType(),null,-1);
                        }
                    }

                    if(NmsUtil.isOPMPlusCentral){
                        OpManagerLogger.LICENSE_OUT.log("AbstractTopoNotifier :: reload License Cache called after Bulk delete devices ",4);// No I18N
                        /**
                         * called the below method to reload known count for devices
                         *
                         */

                        LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
                    }

                    try{
                        auditProps.put("TIME", ""+System.currentTimeMillis());
                        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletedevice")+"");
                        auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.deletedevice.success"),parentKey));
                        AuditUtil.getInstance().auditEntry(auditProps);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Runs on every exit from the try, so the shared set never keeps this parent
                    // key.
                    if(WLCTopoUtil.stopAdvanceMonitoringAPS.contains(parentKey)) {
                        WLCTopoUtil.stopAdvanceMonitoringAPS.remove(parentKey);
                    }
                }
            }
            addEEDataRequest(region,"BulkDelete",startTime, logMsg);
            return EEFrameworkUtil.sendACKResponse();
        }
        // The callback is only logged and counted.
        if(requestID.equals("Bulk Delete Callback Response")){ //No I18N
            String parentKey = prop.getProperty("parentKey");
            if(parentKey != null){
                OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: Bulk Delete Callback received for parentKey : " + parentKey, 4); //No I18N
            }
            addEEDataRequest(region,"BulkDelete",startTime, logMsg);
            return EEFrameworkUtil.sendACKResponse();
        }
        else if(requestID.equals("BulkAdded")){ //No I18N

            NodeList nodeList = elt.getElementsByTagName("Topology"); //No I18N
            int length = nodeList.getLength();
            // Uses 10 threads, plus 10 more for each full 254 elements once there are more than
            // 200, capped at 300 and never more than the element count. For example, 150 elements
            // give 10, 300 give 20, 600 give 30, 5 give 5, and 8000 reach 320, which is capped to
            // 300.
            int threadCount = 10;
            if(length > 200){
                threadCount += (length/254) * 10;
            }
            threadCount = threadCount > 300 ? 300 : threadCount;
            threadCount = length < threadCount ? length : threadCount;

            final Scheduler discoverySchedule = Scheduler.createScheduler("NetworkDiscovery_"+String.valueOf(System.currentTimeMillis()),threadCount); // threadCount max threads
            discoverySchedule.start();
            // Counts down as tasks finish; whichever task finishes last stops and cleans up the
            // scheduler, so it shuts down even when some adds fail. The ACK below is sent before
            // the tasks finish.
            final AtomicInteger pendingTasks = new AtomicInteger(length);

            for (int i = 0; i < length; i++){
                Element elem = (Element)nodeList.item(i);
                final Runnable addTask = new BulkAddRunnable(elem,region);
                discoverySchedule.scheduleTask(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            addTask.run();
                        } finally {
                            if (pendingTasks.decrementAndGet() == 0) {
                                discoverySchedule.stopThis();
                                discoverySchedule.cleanUp();
                            }
                        }
                    }
                },System.currentTimeMillis());
            }
            // With no elements no task would ever reach zero, so the scheduler is shut down here
            // instead.
            if (length == 0) {
                discoverySchedule.stopThis();
                discoverySchedule.cleanUp();
            }
            addEEDataRequest(region,"BulkAdd",startTime, logMsg);
            return EEFrameworkUtil.sendACKResponse();
        }
        // Every remaining request type locates its object by name.
        if(name == null){
            OpManagerLogger.DISTERR.fail("Invalid MO being sent : " + elt, null); //No I18N
            logMsg.append(" >Return: Invalid MO being sent");
            addEEDataRequest(region,parsedReqID,startTime, logMsg);
            return EEFrameworkUtil.sendACKResponse("AbstractTopoNotifier :: Invalid MO being sent");
        }
        if(requestID.startsWith("Added")){
            try {
                // Creates the sender's class through its no-argument constructor. A missing class
                // or constructor returns an error ACK without adding anything.
                obj = (ManagedObject)Class.forName(elt.getAttribute("implClassName")).newInstance();
                OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: Added request type received for name : " + name, 4); //No I18N
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Error while adding Object : " + name , null);
                logMsg.append(" >Return: Error while adding Object : ");logMsg.append(e.getMessage());
                addEEDataRequest(region,parsedReqID,startTime, logMsg);
                return EEFrameworkUtil.sendACKResponse(requestID+" :: Error while adding Object : " + e.getMessage());
            }
            obj.setName(name);
            // Set before setProperties; prop no longer holds stateChangeTime, so applying the
            // properties does not overwrite it.
            if(stateChangeTime > 0){
                obj.setStateChangeTime(stateChangeTime);
            }
            obj.setProperties(prop);
            addObject(obj,region);
            try {
                if(obj instanceof Node){
                    DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier:: Call from setRequest :: requestID : "+requestID+" :: Added Object :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
                    auditProps.put("TIME", ""+System.currentTimeMillis());
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.adddevice")+"");
                    auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"),((TopoObject) obj).getIpAddress()));
                    AuditUtil.getInstance().auditEntry(auditProps);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // On an MSP central the device and logical-entity caches are filled here; the matching
            // removals are in the Deleted branch.
            if(NmsUtil.isMSPCentral && obj instanceof OpManagerObject){
                DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier:: requestID: "+requestID+":: Going to add object to cache in MSPCentral :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
                DeviceCacheHandler.getInstance().addDevice((OpManagerObject)obj,region);
            }

            if(NmsUtil.isMSPCentral && obj instanceof ManagedObject){
                DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier:: requestID: "+requestID+":: Going to add logical entity to cache in MSPCentral :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
                LogicalEntityCacheHandler.getInstance().addLogicalEntity(obj,region);
            }
            // Site objects take part only when their module is "WANIPs"; monitor objects always
            // do.
            if((obj instanceof WANLinkMonObject) || (obj instanceof WANLinkSiteObject && "WANIPs".equals(((WANLinkSiteObject) obj).getModule()))){ //No i18N
                DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier:: requestID: "+requestID+":: Going to add object to cache in MSPCentral :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
                if(NmsUtil.isMSPCentral || NmsUtil.isCentral) { //No i18N
                    WANLinkMonCacheHandler.getInstance().addCache(obj, region);
                }
                if(NmsUtil.isCentral && !NmsUtil.isRMMCentral) {
                    if (obj instanceof WANLinkMonObject) {
                        auditProps.put("TIME", "" + System.currentTimeMillis());
                        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.wanlinkmon.add") + ""); //No i18N
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.wanlinkmon.add.success"), obj.getDisplayName() + "|" + ((WANLinkMonObject) obj).getTargetIP()));
                        AuditUtil.getInstance().auditEntry(auditProps);
                    } else if (obj instanceof WANLinkSiteObject) {
                        auditProps.put("TIME", "" + System.currentTimeMillis());
                        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.wanlinksite.add") + "");
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.wanlinksite.add.success"), obj.getName() + ";" + obj.getDisplayName()));
                        AuditUtil.getInstance().auditEntry(auditProps);
                    }
                }
            }
            // Endpoint counts rise only for managed objects of these kinds; the Deleted branch and
            // Manage Update make the matching changes.
            if(NmsUtil.isRMMCentral && obj.getManaged() && (obj instanceof OpManagerObject || obj.getType().equals("DISK") || obj.getType().equals("IpSlaMonitor"))){
                RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(1, Long.valueOf(obj.getSiteID()));
            }
            try{
                // License counts increase by one only for managed objects; each kind check is
                // independent, and a failure is printed without affecting the ACK.
                if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && obj.getManaged()){
                    if(obj instanceof OpManagerObject) {
                        OpManagerObject opmObj = (OpManagerObject) obj;
                        MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID, obj.getSiteID(), obj.getType(), opmObj.getCategory(), 1);
                    }
                    if(obj instanceof UrlObject || obj instanceof WANLinkMonObject){
                        MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID, obj.getSiteID(), obj.getType(), null, 1);
                    }
                    if(obj instanceof ManagedObject && "NetworkPath".equals(obj.getType())){
                        MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID, obj.getSiteID(), obj.getType(), null, 1);
                    }
                }
            }catch(Exception excp){
                excp.printStackTrace();
            }
            if(NmsUtil.isOPMPlusCentral && (obj instanceof OpManagerObject || obj.getType().equals("DISK"))){
                OpManagerLogger.LICENSE_OUT.log("AbstractTopoNotifier :: reload License Cache called after adding devices /disk ",4);// No I18N
                /**
                 * called the below method to reload known count for devices whenever a new device is added
                 *
                 */

                LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
            }
            if(obj instanceof RemoteCollector){
                RCDBUtil.getInstance().refreshPollerCache();
            }

            BusinessViewRuntime bvRuntime = BusinessViewRuntime.getInstance();
            bvRuntime.addMapSymbols(obj);
            // The notification type is derived from the object that was just added, so
            // per-category statistics reflect its class and category.
            addEEDataRequest(region,getNotificationType(parsedReqID,obj),startTime, logMsg);
            return EEFrameworkUtil.sendACKResponse();
        }
        if(requestID.equals("Deleted")){ //No I18N
            // An empty name is acknowledged without any error text and without deleting anything.
            if(name.isEmpty()){
                DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier.Call from set request >> requestID :: "+requestID+" is returned due to empty ::"+name+":: name");
                logMsg.append(" >Return: Due to empty name");
                addEEDataRequest(region,parsedReqID,startTime, logMsg);
                return EEFrameworkUtil.sendACKResponse();
            }
            try {
                // The object is created only to carry the sent properties and reveal its type; an
                // Interface type changes how poll data is removed below.
                obj = (ManagedObject)Class.forName(elt.getAttribute("implClassName")).newInstance();
                if("Interface".equals(obj.getType())) {
                    isInterface = true;
                }
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Error while deleting Object : " + name,e);
                logMsg.append(" >Return: Error while deleting Object : ");logMsg.append(e.getMessage());
                addEEDataRequest(region,parsedReqID,startTime, logMsg);
                return EEFrameworkUtil.sendACKResponse(name+" :: Error while deleting Object : "+e.getMessage());
            }
            obj.setName(name);
            obj.setProperties(prop);
            try{
                // Locks with mode 3 and the topology database timeout before deleting; a lock
                // failure returns an error ACK and nothing is deleted.
                NmsWrapperUtil.getTopoAPI().lock(obj, 3, DBServer.topodb.getLockTimeout());
            }catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Locking failed for : " + name,null);
                logMsg.append(" >Return: Error while deleting Object : ");logMsg.append(e.getMessage());
                addEEDataRequest(region,parsedReqID,startTime, logMsg);
                return EEFrameworkUtil.sendACKResponse(name+" :: Locking failed : "+e.getMessage());
            }
            try {
                // Nodes and other objects are deleted with different first flags, and only nodes
                // get a delete audit entry.
                if(obj instanceof Node){
                    NmsWrapperUtil.getTopoAPI().deleteObject(obj,false,true);
                    try{
                        DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier:: requestID: "+requestID+":: Deleted Node :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
                        auditProps.put("TIME", ""+System.currentTimeMillis());
                        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletedevice")+"");
                        auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.deletedevice.success"),((TopoObject) obj).getIpAddress()));
                        AuditUtil.getInstance().auditEntry(auditProps);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else{
                    NmsWrapperUtil.getTopoAPI().deleteObject(obj,true,true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(obj instanceof Node){
                DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier:: requestID: "+requestID+":: Going to delete PD for MO :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
            }
            deletePDForMO(name,isInterface);

            if(NmsUtil.isMSPCentral && obj instanceof OpManagerObject){
                DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier:: requestID: "+requestID+":: Going to remove object from MSPCentral's cache :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
                DeviceCacheHandler.getInstance().removeDevice(obj);
            }

            if(NmsUtil.isMSPCentral && obj instanceof ManagedObject){
                DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier:: requestID: "+requestID+":: Going to remove logical entity from MSPCentral's cache :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
                LogicalEntityCacheHandler.getInstance().removeLogicalEntity(obj);
            }
            if ((obj instanceof WANLinkMonObject) || (obj instanceof WANLinkSiteObject && "WANIPs".equals(((WANLinkSiteObject) obj).getModule()))){ //No i18N
                DefaultLogger.DISCOVERY_EE_DEBUG.printLog(Level.INFO,"AbstractTopoNotifier:: requestID: "+requestID+":: Going to remove object from MSPCentral's cache :: moName : "+obj.getName()+", displayName : "+obj.getDisplayName());
                WANIPCacheDetails wanipCache = null;
                // WAN caches, audit and dependent details are cleaned up only on a central that is
                // not RMM, even though the cache add above also runs on an MSP central.
                if(NmsUtil.isCentral && !NmsUtil.isRMMCentral) {
                    if (obj instanceof WANLinkMonObject) {
                        wanipCache = WANLinkMonCacheHandler.getInstance().removeCache(obj.getMoID());
                        auditProps.put("TIME", "" + System.currentTimeMillis());
                        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.wanlinkmon.delete") + "");
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.wanlinkmon.delete.success"), obj.getDisplayName() + "|" + ((WANLinkMonObject) obj).getTargetIP()));
                        AuditUtil.getInstance().auditEntry(auditProps);
                    } else if (obj instanceof WANLinkSiteObject) {
                        // A site's cache entry is read, not removed, and its WAN IP site data is
                        // cleared through the cache handler.
                        wanipCache = WANLinkMonCacheHandler.getInstance().getCache(obj.getMoID());
                        if (wanipCache != null) {
                            WANLinkMonCacheHandler.getInstance().clearWANIPSite(wanipCache);
                        }
                        auditProps.put("TIME", "" + System.currentTimeMillis());
                        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.wanlinksite.delete") + "");
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.wanlinksite.delete.success"), obj.getName() + ";" + obj.getDisplayName()));
                        AuditUtil.getInstance().auditEntry(auditProps);
                    }
                    WANLinkMonUtil.getInstance().removeDependentDetails(obj.getName());
                }
            }
            // Managed state, site and moID come from the properties the sender included in the
            // delete message.
            if(NmsUtil.isRMMCentral && (obj instanceof OpManagerObject || obj.getType().equals("IpSlaMonitor")) && obj.getManaged()){
                RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(0, Long.valueOf(obj.getSiteID()), Long.valueOf(obj.getMoID()));
            }
            try{
                if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && obj.getManaged()){
                    if(obj instanceof OpManagerObject) {
                        OpManagerObject opmObj = (OpManagerObject) obj;
                        MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID,obj.getSiteID(),obj.getType(),opmObj.getCategory(),-1);
                    }
                    if(obj instanceof UrlObject || obj instanceof WANLinkMonObject) {
                        MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID,obj.getSiteID(),obj.getType(),null,-1);
                    }
                    if(obj instanceof ManagedObject && "NetworkPath".equals(obj.getType())){
                        MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID,obj.getSiteID(),obj.getType(),null,-1);
                    }
                }
            }
            catch(Exception excp){
                excp.printStackTrace();
            }
            if(NmsUtil.isOPMPlusCentral && (obj instanceof OpManagerObject || obj.getType().equals("DISK"))){
                OpManagerLogger.LICENSE_OUT.log("AbstractTopoNotifier :: reload License Cache called after deleting devices /disk ",4);// No I18N
                /**
                 * called the below method to reload known count for devices
                 *
                 */

                LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
            }
            if(obj instanceof RemoteCollector){
                RCDBUtil.getInstance().refreshPollerCache();
            }
            addEEDataRequest(region,getNotificationType(parsedReqID,obj),startTime, logMsg);
            return EEFrameworkUtil.sendACKResponse();
        }
        // Generic update path. The object is checked out with the database lock timeout, and the
        // finally block below unlocks on every exit, including early returns, even when obj is
        // still null; unlock swallows any error.
        try{
            try {
                obj = DBServer.topodb.checkOut(name,DBServer.topodb.getLockTimeout());
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Error while retrieving Object : " + name, e);
                logMsg.append(" >Return: Error while retrieving Object : ");logMsg.append(e.getMessage());
                addEEDataRequest(region,parsedReqID,startTime, logMsg);
                return EEFrameworkUtil.sendACKResponse(name+" :: Error while retrieving Object : "+e.getMessage());
            }
            if(obj == null){
                OpManagerLogger.DISTERR.fail("Invalid MO being sent : " + name, null);
                logMsg.append(" >Return: Invalid MO null obj");
                addEEDataRequest(region,parsedReqID,startTime, logMsg);
                return EEFrameworkUtil.sendACKResponse(name+" :: Invalid MO");
            }

            // Any rediscover, or an update that carries a category, refreshes the business view
            // symbols; the cast assumes the object is an OpManagerObject.
            if(requestID.toLowerCase().indexOf("rediscover") != -1 || (requestID.toLowerCase().indexOf("update") != -1 && prop != null && prop.getProperty("category") != null)) {
                BusinessViewRuntime.getInstance().addBusinessViewSymbolsToCache(obj,((OpManagerObject)obj).getCategory());
            }
            if(stateChangeTime > 0){
                obj.setStateChangeTime(stateChangeTime);
            }
            // Refresh replaces the properties and calls refreshObject. A false result is only
            // logged, and this branch answers without recording addEEDataRequest statistics.
            if(requestID.equals("Refresh")){
                OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: refresh received for name : " + name, 4); //No I18N
                // Cloned before setProperties so the error logs show exactly what the sender sent.
                Properties propToLog = (Properties)prop.clone();
                obj.setProperties(prop);
                boolean status = false;
                try {
                    status = NmsWrapperUtil.getTopoAPI().refreshObject(obj);
                } catch (Exception e) {
                    OpManagerLogger.DISTERR.fail("Error while refreshing Object : " + propToLog, e);
                    return EEFrameworkUtil.sendACKResponse(requestID+" :: Error while refreshing Object : "+e.getMessage());
                }
                if (!status) {
                    OpManagerLogger.DISTERR.fail("Refresh Node Operation failed for : " + propToLog, null);
                }
                return EEFrameworkUtil.sendACKResponse();
            }
            // Removing name leaves only real properties for the comparison and the managed size
            // checks below.
            prop.remove("name"); //No I18N
            OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: " + requestID + "  received for name : " + name + " with props " + NmsUtil.getLogMOProps(prop), 4); //No I18N
            // When every incoming value already equals the local one, nothing is written. This
            // also holds when no properties remain, because the comparison returns true for an
            // empty set.
            if(areSameObjects(prop, obj.getProperties())) {
                OpManagerLogger.DISTOUT.log("Central Sync Skipped as both are same objects : " + name, 1);
                logMsg.append(" >Return: Central Sync Skipped as both are same objects");
                addEEDataRequest(region,getNotificationType(parsedReqID,obj),startTime, logMsg);
                return EEFrameworkUtil.sendACKResponse();
            }
            boolean previous = obj.getStatusPollEnabled();
            boolean managed = obj.getManaged();
            // Checks that use size 3 treat a message with exactly three remaining properties, one
            // of them status, as a pure manage or unmanage notification.
            if(prop.containsKey("managed")){ //No I18N

                String managedStrFromPeer = prop.getProperty("managed");
                boolean managedFromPeer = new Boolean(managedStrFromPeer).booleanValue();

                // When the managed value already matches, a pure notification is acknowledged with
                // no write, which stops it echoing back; otherwise managed is removed and the
                // other properties are applied.
                if(managed == managedFromPeer){
                    if(prop.size() == 3){
                        logMsg.append(" >Return: To avoid circular notification for Manage/Unmanage");
                        addEEDataRequest(region,getNotificationType(parsedReqID,obj),startTime, logMsg);
                        return EEFrameworkUtil.sendACKResponse();
                    }
                    prop.remove("managed");
                }
                else{
                    // A pure notification that differs calls setManaged and then updateStatus with
                    // the sent status. A missing or non-numeric status throws, and the exception
                    // is printed after setManaged has already run.
                    if(prop.size() == 3){

                        try{
                            NmsWrapperUtil.getTopoAPI().setManaged(name, managedFromPeer);
                            OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: going to update status for name : " + name, 4); //No I18N
                            NmsWrapperUtil.getTopoAPI().updateStatus(name, Integer.parseInt( prop.getProperty("status") ) );
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                        addEEDataRequest(region,getNotificationType(parsedReqID,obj),startTime, logMsg);
                        return EEFrameworkUtil.sendACKResponse();
                    }
                    else if(requestID.equals("Manage Update") && obj instanceof Network){
                        Vector nodes = new Vector();
                        Vector interfaces = new Vector();
                        try {
                            nodes = NmsWrapperUtil.getTopoAPI().getNodesOfNetwork(name);
                            interfaces = NmsWrapperUtil.getTopoAPI().getInterfacesOfNetwork(name);
                        } catch (Exception e) {
                            OpManagerLogger.DISTERR.fail("Error while obtaining interface/Node list using TopoAPI "+name,null);
                        }
                        try {
                            NmsWrapperUtil.getTopoAPI().setManagedAll((Network)obj, managedFromPeer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        addEEDataRequest(region,getNotificationType(parsedReqID,obj),startTime, logMsg);
                        return EEFrameworkUtil.sendACKResponse();
                    }
                }
            }

            try{
                if(requestID.equals("ReSyncMO") || requestID.equals("AvailReSyncMO")){
                    OpManagerLogger.DISTOUT.log("ReSync MO >>> Probe Props ::: "+ NmsUtil.getLogMOProps(prop),1);
                    OpManagerLogger.DISTOUT.log("ReSync MO >>> Central Props ::: "+ NmsUtil.getLogMOProps(obj.getProperties()),1);
                }

            }catch(Exception ex){}

            // Properties are applied before the subclass hooks run, so getStatusChangeTime and
            // getStatusUpdateTime see the new values.
            obj.setProperties(prop);
            obj.setStatusPollEnabled(isStatusPollEnabled(previous));
            if(prop.containsKey("statusChangeTime")){	//No I18N
                obj.setStatusChangeTime(getStatusChangeTime(obj, region));
            }
            if(prop.containsKey("statusUpdateTime")){	//No I18N
                obj.setStatusUpdateTime(getStatusUpdateTime(obj, region));
            }
            try{
                // Persists the object; a failure returns an error ACK through the catch below, and
                // unlock still runs in the finally block.
                NmsWrapperUtil.getTopoAPI().updateObject(obj,false,true);
                try{
                    // Availability resync writes a refiner audit with moID, state, probe and
                    // status details; any failure in this audit is ignored.
                    if(requestID.equals("AvailReSyncMO")){
                        DefaultLogger.REFINEAVAIL_DEBUG.printLog(Level.INFO,"#ATN#setRequest() >> MO updated in Central ::: " + obj.getName());
                        HashMap availAudit = new HashMap();
                        availAudit.put("moid", obj.getMoID());
                        availAudit.put("state", obj.getState());
                        availAudit.put("probeID", obj.getProbeID());
                        availAudit.put("actionCode", "AVAILMO_SYNC");
                        String refMsg = " #Status = "+obj.getStatus()+" #DebounceCount = "+((OpManagerObject)obj).getDebounceCount();
                        availAudit.put("refMsg", refMsg);
                        AvailabilityRefiner.getInstance().auditRefiner(availAudit);
                    }
                }catch(Exception ex){}
                // On RMM, a Manage Update moves the endpoint count to 1 or 0 according to the
                // object's managed value after the write.
                if(NmsUtil.isRMMCentral && requestID.equals("Manage Update") && (obj instanceof OpManagerObject || obj.getType().equals("IpSlaMonitor") || obj.getType().equals("DISK"))){
                    RMMEndpointsUtil.getInstance().updateManagedEndpointsCount(obj.getManaged() ? 1 : 0, Long.valueOf(obj.getSiteID()), Long.valueOf(obj.getMoID()));
                }
                try{
                    // Any update adjusts license counts by +1 for a managed object or −1 for an
                    // unmanaged one, using the value after the write; checkAndUpdateElementCount
                    // receives requestID so it can decide whether the change counts.
                    if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral){
                        if(obj instanceof OpManagerObject) {
                            OpManagerObject opmObj = (OpManagerObject) obj;
                            if(AvailabilityNodeDBUtil.getInstance().isAvailabilityNode(obj.getMoID())){
                                MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID,obj.getSiteID(),"AvailabilityOnlyNode",null,obj.getManaged() ? 1 : -1);
                            }else {
                                MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID, obj.getSiteID(), obj.getType(), opmObj.getCategory(), obj.getManaged() ? 1 : -1);
                            }
                        }
                        if(obj instanceof UrlObject || obj instanceof WANLinkMonObject) {
                            MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID,obj.getSiteID(),obj.getType(),null,obj.getManaged() ? 1 : -1);
                        }
                        if(obj instanceof ManagedObject && "NetworkPath".equals(obj.getType())){
                            MSPAllocatedLicenseQueryUtil.getInstance().checkAndUpdateElementCount(requestID,obj.getSiteID(),obj.getType(),null,obj.getManaged() ? 1 : -1);
                        }
                    }
                }
                catch(Exception excp){
                    excp.printStackTrace();
                }
            	if(NmsUtil.isOPMPlusCentral && requestID.equals("Manage Update") && (obj instanceof OpManagerObject || obj.getType().equals("DISK"))){
            		OpManagerLogger.LICENSE_OUT.log("AbstractTopoNotifier :: reload License Cache called after manage/unmanage action ",4);// No I18N 
            		/**
            		 * called the below method to reload known count for devices whenever device is managed or unmanaged
            		 *
            		 */

            		LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
            	}
                OpManagerLogger.DISTOUT.log("Sync Object updated in Central : " + name, 1);
            } catch (Exception e) {
                e.printStackTrace();
                logMsg.append(" >Return: Exception e: ");logMsg.append(e.getMessage());
                addEEDataRequest(region,getNotificationType(parsedReqID,obj),startTime, logMsg);
                return EEFrameworkUtil.sendACKResponse("Abstract Topo Notifier :: "+e.getMessage());
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            logMsg.append(" >Return: Exception ex: ");logMsg.append(ex.getMessage());
            addEEDataRequest(region,getNotificationType(parsedReqID,obj),startTime, logMsg);
            return EEFrameworkUtil.sendACKResponse("Abstract Topo Notifier :: "+ex.getMessage());
        }
        finally{
            unlock(obj);
        }
        // Success ACK, sent after the finally block has released the lock.
        addEEDataRequest(region,getNotificationType(parsedReqID,obj),startTime, logMsg);
        return EEFrameworkUtil.sendACKResponse();
    }

    /**
     * Releases a lock taken by checkOut; a failure, including one caused by a null object, is
     * printed and not rethrown.
     */
    private void unlock(ManagedObject mo){
        try {
            DBServer.topodb.unlock(mo);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Removes the poll data stored under the object name; the interface flag is passed through to
     * deletePoll, and failures are logged instead of thrown.
     */
    private void deletePDForMO(String name,boolean isInterface) {
        PollAPI api = (PollAPI) NmsUtil.getAPI("PollAPI"); //No I18N
        try {
            api.deletePoll(name,isInterface);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Unable to delete PolledData for the deleted MO : "+name,e);
            e.printStackTrace();
        }
    }

    /**
     * Reports whether an ancestor is already recorded as deleted, using parentNet for addresses,
     * any parent net for nodes, and the parent key for everything else. On a match it records this
     * object under that parent, so its own children also match later. An empty table returns false
     * at once.
     */
    private boolean isParentObjectDeleted(ManagedObject obj){
        boolean toRet = false;
        if(deletedObjsHash.size() == 0){
            return false;
        }
        if(obj instanceof IpAddress){
            String parentNet = ((IpAddress)obj).getParentNet();
            if(parentNet != null){
                if(deletedObjsHash.containsKey(parentNet)){
                    populateDBHash(obj.getName(), parentNet);
                    return true;
                }
            }
        }else if(obj instanceof Node){
            Vector parentNets = ((Node)obj).getParentNets();
            if(isDeletedAll(parentNets, obj.getName())){
                return true;
            }
        }else {
            String parentObjectKey = obj.getParentKey();
            try {
                if (parentObjectKey != null) {
                    if (deletedObjsHash.containsKey(parentObjectKey)) {
                        populateDBHash(obj.getName(), parentObjectKey);
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any one parent net is in the table, after recording the node under
     * that net; nodes with no parent nets return false.
     */
    private boolean isDeletedAll(Vector parentNets,String nodeName) {
        for(Enumeration en = parentNets.elements();en.hasMoreElements();){
            String parentNet = (String)en.nextElement();
            if(deletedObjsHash.containsKey(parentNet)){
                populateDBHash(nodeName, parentNet);
                return true;
            }
        }
        return false;
    }

    /**
     * Answers only for names that were added as keys; parents that appear only as values are not
     * matched.
     */
    public boolean isManagedObjectDeleted(String objName){
        try{
            if(deletedObjsHash.size() == 0){
                return false;
            }
            return deletedObjsHash.containsKey(objName);
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes a key, then recursively removes every entry whose value is that key, clearing the
     * whole recorded subtree. For example, with n1→net and if1→n1, clearing "net" removes n1 and
     * then if1.
     */
    private void clearDeletedObjectCache(String objKey){
        try{
            deletedObjsHash.remove(objKey);

            if(deletedObjsHash.containsValue(objKey)){
                for(Enumeration en = deletedObjsHash.keys();en.hasMoreElements();){
                    String key = (String)en.nextElement();
                    String value = (String)deletedObjsHash.get(key);
                    if(value.equals(objKey)){
                        clearDeletedObjectCache(key);
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each name is updated on its own, so a failure on one is printed and the rest are still
     * processed.
     */
    public static void setManaged(String[] objs,boolean isManaged){

        for(int i = 0;i < objs.length;i++){
            String objName = objs[i];
            try {
                NmsWrapperUtil.getTopoAPI().setManaged(objName, isManaged);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void shutDown() {
    }

    /**
     * True only when every key sent by the peer exists locally with an equal value. Extra local
     * keys are ignored, and an empty peer set counts as the same object.
     */
    private boolean areSameObjects(Properties propsFromPeer,Properties objProps){

        for(Enumeration en = propsFromPeer.keys();en.hasMoreElements();){
            String key = (String)en.nextElement();
            String valueHere = objProps.getProperty(key);
            if(valueHere == null){
                return false;
            }
            if(!propsFromPeer.getProperty(key).equals(valueHere)){
                return false;
            }
        }
        return true;
    }

    /**
     * One element of a BulkAdded request, run on the scheduler created in setRequest; it uses the
     * enclosing notifier's pattern p and addObject.
     */
    class BulkAddRunnable implements Runnable{
        Element elem;
        String region;

        BulkAddRunnable(Element elem,String region){
            this.elem = elem;
            this.region = region;
        }

        @Override
        public void run() {
            ManagedObject obj = null;
            Properties objProp = new Properties();
            try {
                // The "Properties" attribute holds items joined by "#opmpp#", each of the form
                // "key#opmp#value". For example, "name#opmp#dev1#opmpp#type#opmp#Router" gives
                // name=dev1 and type=Router, and items without the separator are skipped.
                obj = (ManagedObject)Class.forName(elem.getAttribute("implClassName")).newInstance();
                String objPropStr = elem.getAttribute("Properties");
                String[] items = objPropStr.split("#opmpp#");
                int propLength = items.length;
                for(int j=0; j<propLength; j++)
                {
                    String moProp = items[j];
                    Matcher m = p.matcher(moProp);
                    if(m.find())
                    {
                        objProp.put(m.group(1), m.group(2));
                    }
                }
                OpManagerLogger.DISTERR.log("ABST: setRequest DEBUG: Added request type received for name : " + objProp.getProperty("name"), 4); //No I18N
            } catch (Exception e) {
                // A failure skips only this element; the other tasks still run, and the countdown
                // in setRequest still fires through its finally block.
                OpManagerLogger.DISTERR.fail("Error while adding Object : " + objProp.getProperty("name") , null);
                return;
            }
            // The name comes from the parsed properties; an element without a "name" item sets a
            // null name.
            obj.setName(objProp.getProperty("name"));
            obj.setProperties(objProp);
            addObject(obj,region);
            try {
                if(obj instanceof Node){
                    Properties auditProps = new Properties();
                    Map auditOperations = OpManagerServerUtil.auditOperations;
                    auditProps.put("MOID", -1);
                    auditProps.put("LEVEL", 1);
                    auditProps.put("USERNAME","System");
                    auditProps.put("CLIENTADDRESS",NmsUtil.localHostName);//No I18N
                    auditProps.put("TIME", ""+System.currentTimeMillis());
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.adddevice")+"");
                    auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"),((TopoObject) obj).getIpAddress()));
                    AuditUtil.getInstance().auditEntry(auditProps);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // Adds map symbols just as the single-add path does, and the audit step above has
            // already run, so both bulk and single adds reach the same state.
            BusinessViewRuntime bvRuntime = BusinessViewRuntime.getInstance();
            bvRuntime.addMapSymbols(obj);
        }
    }
}
