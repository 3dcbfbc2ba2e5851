/*
 * Applies NetFlow group changes that a central server pushes to a probe, over module 3102. The
 * singleton registers with the communication API that matches the server role. On a central
 * server, setRequest acts only on the sync-all request: it sends every group to the region that
 * asked. On a probe, setRequest switches first on the group type and then on the operation type,
 * and passes each change to ProbeGroupReceiver. A full sync also rebuilds the in-memory group
 * lists. Every request path ends with the same acknowledgement.
 */
package com.me.opmanager.itomee.nfa.common;

import com.adventnet.netflow.flow.util.NFGroupManager;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.netflow.utils.AccessPointGroupConfig;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opmeenfa.service.probe.ProbeGroupReceiver;
import com.adventnet.opmeenfa.util.CentralGroupHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Syncs the NetFlow group details between Central and Probe are handled by this class.
 * Whenever a group is added/updated/deleted this class will receive the group details as a Hashtable object from the OPMEE.
 * The sync group details are send as a LinkedHashMap<String, DataObject> object
 */
public class OPMEENFAGroupDetailsListener implements ModuleListener {
	/**
	 * Created lazily by getInstance and reset to null by shutDown.
	 */
	private static OPMEENFAGroupDetailsListener instance = null;
	private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
	
	//request notification strings
	public static final String GROUP_TYPE_STRING="GroupType";
	public static final String OPERATION_TYPE_STRING="OperationType";
	public static final String RESOURCE_OBJECT_STRING="ResourceObject";
	public static final String ADDITIONAL_PARAMETERS_STRING="AdditionalParameters";
	
	//group type constants
	public static final int OPERATION_DEVICE_GROUP_DETAILS=1;
	public static final int OPERATION_INTERFACE_GROUP_DETAILS=2;
	public static final int OPERATION_IP_GROUP_DETAILS=3;
	public static final int OPERATION_ACCESS_POINT_GROUP_DETAILS=4;
	public static final int OPERATION_SSID_GROUP_DETAILS=5;
	public static final int OPERATION_SYNC_ALL_GROUP_REQUEST=6;
	public static final int OPERATION_SYNC_ALL_GROUP_RESPONSE=7;
	
	//operation type constants
	public static final int OPERATION_TYPE_ADD=1;
	public static final int OPERATION_TYPE_UPDATE=2;
	public static final int OPERATION_TYPE_DELETE=3;
	public static final int OPERATION_TYPE_ENABLE=4;
	public static final int OPERATION_TYPE_DISABLE=5;
	public static final int OPERATION_TYPE_ENABLE_ALL=6;
	public static final int OPERATION_TYPE_DISABLE_ALL=7;
	
	private OPMEENFAGroupDetailsListener(){
		registerForResponse();
	}
	public static OPMEENFAGroupDetailsListener getInstance(){
		// Double-checked locking, as in the other listener, so that only one instance registers
		// for module 3102.
		if(instance!=null){
			return instance;
		}
		else{
			synchronized (OPMEENFAGroupDetailsListener.class) {
				if(instance==null){
					instance = new OPMEENFAGroupDetailsListener();
				}
			}
			return instance;
		}
	}
	/**
	 * Roles other than 1 or 2 register nothing. A registration exception is printed and does not
	 * stop construction.
	 */
	private void registerForResponse(){
		try {
			OPMEENFALOGGER.info("Registering OPMEENFAGroupDetailsListener from OPMEE NFA Groups");
			if(1 == NmsUtil.getServerRole()){
				SPPNOCHandler.getInstance().registerForNotification(3102, this);
			}
			else if(2 == NmsUtil.getServerRole()){
				NOCServerCommAPI.getInstance().registerForNotification(3102, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public Properties setRequest(DataObject dataObject) {
		HashMap<String,Object> notifyMap =  (HashMap<String, Object>) dataObject.getObjectData();
		// Casting the Object to int unboxes an Integer. A missing entry throws
		// NullPointerException and a non-Integer value throws ClassCastException, and neither is
		// caught in this method.
		int groupType = (int)notifyMap.get(GROUP_TYPE_STRING);
		int operationType = (int)notifyMap.get(OPERATION_TYPE_STRING);
		// The type of this object depends on the group type. Types 1 to 5 carry a Hashtable. Type
		// 7 carries a LinkedHashMap of persistence DataObjects, which is a different class from
		// the framework DataObject parameter.
		Object groupDetails = notifyMap.get(RESOURCE_OBJECT_STRING);
		OPMEENFALOGGER.info("Received group details for group Type: "+groupType+" and operation type: "+operationType);
		
		if(NmsUtil.isOPMCentral_OR_OPMPlusCentral){
			if(groupType==OPERATION_SYNC_ALL_GROUP_REQUEST){
				// The requester's region ID says where the full group set is sent.
				CentralGroupHandler.getInstance().sendAllGroupDetailsForProbe(dataObject.getRegionID());
			}
			else{
				OPMEENFALOGGER.warning("Central server received invalid group operation: "+groupType);
			}
		}
		else if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
			// A server that is neither a central nor a probe skips both branches and is only
			// acknowledged.
			switch(groupType){
				case OPERATION_DEVICE_GROUP_DETAILS:
					handleDeviceGroupDetails(operationType, (Hashtable)groupDetails);
					break;
				case OPERATION_INTERFACE_GROUP_DETAILS:
					handleInterfaceGroupDetails(operationType, (Hashtable)groupDetails);
					break;
				case OPERATION_IP_GROUP_DETAILS:
					handleIPGroupDetails(operationType, (Hashtable)groupDetails);
					break;
				case OPERATION_ACCESS_POINT_GROUP_DETAILS:
					handleAccessPointGroupDetails(operationType, (Hashtable)groupDetails);
					break;
				case OPERATION_SSID_GROUP_DETAILS:
					handleSSIDGroupDetails(operationType, (Hashtable)groupDetails);
					break;
				case OPERATION_SYNC_ALL_GROUP_RESPONSE:
					handleSyncGroupDetails(operationType, (LinkedHashMap<String, com.adventnet.persistence.DataObject>)groupDetails);
					break;
				default:
					OPMEENFALOGGER.warning("Unknown operation type received: "+operationType);
			}
		}
		// Unknown or unsupported group types also receive this acknowledgement.
		return EEFrameworkUtil.sendACKResponse();
	}
	
	private void handleSyncGroupDetails(int operationType,LinkedHashMap<String, com.adventnet.persistence.DataObject> groupDetails) {
		// Here operationType is only logged. The whole map goes to the receiver in one call.
		OPMEENFALOGGER.info("Received sync group details operation: "+operationType);
		try {
			ProbeGroupReceiver.getInstance().syncGroupDetailsFromCentral(groupDetails);
			OPMEENFALOGGER.info("Group details synchronized successfully from central");
		} 
		catch(Exception e){
			// A failed sync is only printed. The finally block below still rebuilds the caches
			// from whatever state the receiver left.
			e.printStackTrace();
		}
		finally{
			// reload the in-memory group caches whether or not the sync succeeded
			NFGroupManager.getSingletonInstance().reloadNFGroupManager();
			NetFlowUtil.populateBussListToMemory();
			NetFlowUtil.populateAPGrpListToMemory();
			AccessPointGroupConfig.getInstance().initApGrpMem();
			NetFlowExtendedUtil.getInstance().populateDevIPCriteriaList();
		}
	}
	
	@Override
	public int getModuleID() {
		return 3102;
	}

	@Override
	public void shutDown() {
		if(1 == NmsUtil.getServerRole()){
			SPPNOCHandler.getInstance().deRegister(3102);
		}
		else if (2 == NmsUtil.getServerRole()) {
			NOCServerCommAPI.getInstance().deRegister(3102);
		}
		// Resetting the instance lets a later getInstance register for module 3102 again.
		instance=null;
	}
	
	/**
	 * Add and update share one receiver call. operationType is passed through, so the receiver can
	 * tell the two apart.
	 */
	private void handleDeviceGroupDetails(int operationType,Hashtable groupDetails){
		OPMEENFALOGGER.info("Going to handle device group details: "+operationType);
		try{
			switch(operationType){
				case OPERATION_TYPE_ADD:
				case OPERATION_TYPE_UPDATE:
					// The ADD or UPDATE text is used only in the log message.
					String operation = (operationType == OPERATION_TYPE_ADD) ? "ADD" : "UPDATE";
					OPMEENFALOGGER.info("Processing " + operation + " for device group");
					ProbeGroupReceiver.getInstance().addOrUpdateDevGrpFrmCentral(operationType, groupDetails);
					break;
				case OPERATION_TYPE_DELETE:
					ProbeGroupReceiver.getInstance().deleteDevGroupFrmCentral(groupDetails);
					break;
				default:
					OPMEENFALOGGER.warning("Unknown operation type: "+operationType);
					break;
			}
		}
		catch(Exception e){
			// An exception here is printed and not passed up, so setRequest still acknowledges.
			e.printStackTrace();
		}
	}
	private void handleInterfaceGroupDetails(int operationType,Hashtable groupDetails){
		OPMEENFALOGGER.info("Going to handle interface group details: "+operationType);
		try{
			switch(operationType){
				case OPERATION_TYPE_ADD:
				case OPERATION_TYPE_UPDATE:
					ProbeGroupReceiver.getInstance().addOrUpdateIntfGroupFrmCentral(operationType,groupDetails);
					break;
				case OPERATION_TYPE_DELETE:
					ProbeGroupReceiver.getInstance().deleteIntfGroupFrmCentral(groupDetails);
					break;
				default:
					OPMEENFALOGGER.warning("Unknown operation type: "+operationType);
					break;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * IP groups are the only type with separate add and update calls. The four enable and disable
	 * codes share one call that carries operationType to choose among them.
	 */
	private void handleIPGroupDetails(int operationType,Hashtable groupDetails){
		OPMEENFALOGGER.info("Going to handle IP group details: "+operationType);
		try{
			switch(operationType){
				case OPERATION_TYPE_ADD:
					ProbeGroupReceiver.getInstance().addIPGrpFrmCentral(groupDetails);
					break;
				case OPERATION_TYPE_UPDATE:
					ProbeGroupReceiver.getInstance().updateIPGrpFrmCentral(groupDetails);
					break;
				case OPERATION_TYPE_DELETE:
					ProbeGroupReceiver.getInstance().deleteIPGrpFrmCentral(groupDetails);
					break;
				case OPERATION_TYPE_ENABLE:
				case OPERATION_TYPE_DISABLE:
				case OPERATION_TYPE_ENABLE_ALL:
				case OPERATION_TYPE_DISABLE_ALL:
					ProbeGroupReceiver.getInstance().enableOrDisableIpGrpFrmCentral(operationType,groupDetails);
					break;
				default:
					OPMEENFALOGGER.warning("Unknown operation type: "+operationType);
					break;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Same pattern as device groups: a combined add or update call and a separate delete call.
	 */
	private void handleAccessPointGroupDetails(int operationType,Hashtable groupDetails){
		OPMEENFALOGGER.info("Going to handle access point group details: "+operationType);
		try{
			switch(operationType){
				case OPERATION_TYPE_ADD:
				case OPERATION_TYPE_UPDATE:
					ProbeGroupReceiver.getInstance().addOrUpdateAPGrpFrmCentral(operationType,groupDetails);
					break;
				case OPERATION_TYPE_DELETE:
					ProbeGroupReceiver.getInstance().deleteAPGrpFrmCentral(groupDetails);
					break;
				default:
					OPMEENFALOGGER.warning("Unknown operation type: "+operationType);
					break;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * SSID group messages (type 5) are logged and nothing else is done with them on the probe.
	 */
	private void handleSSIDGroupDetails(int operationType,Hashtable groupDetails){
		OPMEENFALOGGER.info("Going to handle SSID group details: "+operationType);
	}
	
}
