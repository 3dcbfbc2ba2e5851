/*
 * Handles module 3104 messages that carry the network-detection enable status between the central
 * server and its probes. getInstance builds one listener. Its constructor registers with the
 * communication API for the server's role and then sends the first message: a broadcast to all
 * probes on role 1, or a status check request on role 2. setRequest routes each incoming message
 * by its Action value and by whether this node is a central or a probe, and it acknowledges every
 * message. shutDown deregisters and clears the instance, so a later getInstance registers again.
 */
package com.me.opmanager.itomee.nfa.common;

import com.adventnet.ndr.service.NDRServiceEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class OPMEENDRListener implements ModuleListener {
	
	/**
	 * Created lazily by getInstance and reset to null by shutDown.
	 */
	private static OPMEENDRListener instance = null;
	private static final Logger OPMEENFALOGGER = Logger.getLogger("com.adventnet.opmeenfa");
	
	//Request notification strings
	public static final String ACTION_STRING="Action";
	/**
	 * The Action values are compared without regard to case. The first two are acted on only on a
	 * central server, and the third only on a probe.
	 */
	public static final String ACTION_STATUS_CHECK_FROM_PROBE="NDR_STATUS_CHECK_FROM_PROBE";
	public static final String ACTION_STATUS_FROM_PROBE="NDR_STATUS_FROM_PROBE";
	public static final String ACTION_UPDATE_TRACKED_PROBE="NDR_UPDATE_TRACKED_PROBE";
	public static final String STATUS_STRING="Status";
	public static final String TRACKED_PROBE_ID_STRING="TrackedProbeId";
	public static final String TRACKED_PROBE_NAME_STRING="TrackedProbeName";
	
	private OPMEENDRListener()
	{
		registerForResponse();
	}
	
	public static OPMEENDRListener getInstance()
	{
		// The unlocked check avoids synchronizing once the listener exists. The second null check
		// inside the lock keeps two racing threads from each constructing, and so registering, a
		// listener.
		if(instance!=null)
		{
			return instance;
		}
		else
		{
			synchronized(OPMEENDRListener.class)
			{
				if(instance == null)
				{
					instance = new OPMEENDRListener();
				}
				
			}
			return instance;
		}
	}
	
	/**
	 * Server roles other than 1 or 2 register nothing and send nothing. Any exception is printed
	 * and swallowed, so the constructor still completes.
	 */
	private void registerForResponse()
	{
		try {
			OPMEENFALOGGER.info("Registering OPMEENDRListener for NDR enable status");
			// server role 1 broadcasts to the probes, server role 2 asks for the status
			if(1 == NmsUtil.getServerRole()) {
				// Registration comes before the outgoing message, so a response on module 3104
				// finds this listener already in place.
				SPPNOCHandler.getInstance().registerForNotification(3104, this);
				NDRServiceEEUtil.getInstance().broadcastNDRStatusToAllProbes();
			} else if(2 == NmsUtil.getServerRole()) {
				NOCServerCommAPI.getInstance().registerForNotification(3104, this);
				NDRServiceEEUtil.getInstance().sendNDRStatusCheckRequest();
			} 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Properties setRequest(DataObject dataObject) {
		
		try {

			// Receive the request data object
			HashMap<String, Object> notifyMap = (HashMap<String, Object>) dataObject.getObjectData();
			// String.valueOf turns a missing Action entry into the text "null", which matches no
			// constant, so the message is only acknowledged.
			String action = String.valueOf( notifyMap.get(ACTION_STRING));
			if(NmsUtil.isOPMCentral_OR_OPMPlusCentral  && ACTION_STATUS_CHECK_FROM_PROBE.equalsIgnoreCase(action)){
				handleNDRStatusCheckFrmProbe(dataObject.getRegionID() ,notifyMap);
			}
			else if(NmsUtil.isOPMCentral_OR_OPMPlusCentral && ACTION_STATUS_FROM_PROBE.equalsIgnoreCase(action)) {
				updateNDRStatusFrmProbe(dataObject.getRegionID(), notifyMap);
			} 
			else if (NmsUtil.isOPMProbe_OR_OPMPlusProbe && ACTION_UPDATE_TRACKED_PROBE.equalsIgnoreCase(action)) {
				handleTrackedProbeBroadcast(notifyMap);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The acknowledgement is returned even when a handler threw, because the catch above
		// absorbs the exception.
		return EEFrameworkUtil.sendACKResponse();
	}

	private void handleNDRStatusCheckFrmProbe(String regionId, HashMap<String, Object> notifyMap)
			throws Exception {
		long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(regionId);
		// Long.parseLong throws if the stored NDR_ENABLED_PROBE_ID is missing or not numeric, and
		// setRequest catches that. The tracked probe ID is then broadcast to the single probe that
		// asked.
		Long trackedProbeId = Long.parseLong(NDRServiceEEUtil.getInstance().getFromNDRSystemProperties("NDR_ENABLED_PROBE_ID"));
		NDRServiceEEUtil.getInstance().broadcastNDRStatusToProbes(trackedProbeId, probeID);
	}
	
	private void updateNDRStatusFrmProbe(String regionId, HashMap<String, Object> notifyMap) {
		// parseBoolean is true only for "true" in any case, so a missing Status (read as "null")
		// counts as disabled.
		boolean isEnabled = Boolean.parseBoolean(String.valueOf( notifyMap.get(STATUS_STRING)));
		long probeId = OpmeeHandler.getInstance().getProbeIDForProbeName(regionId);
		NDRServiceEEUtil.getInstance().updateNDRStatusFromProbe(probeId, isEnabled);
	}
	
	private void handleTrackedProbeBroadcast(HashMap<String, Object> notifyMap) {
		// A missing entry reaches the handler as the text "null", not as a null reference.
		String trackedProbeIdStr = String.valueOf( notifyMap.get(TRACKED_PROBE_ID_STRING));
		String trackedProbeNameStr = String.valueOf( notifyMap.get(TRACKED_PROBE_NAME_STRING));
		NDRServiceEEUtil.getInstance().handleNDRStatusUpdateFromCentral(trackedProbeIdStr, trackedProbeNameStr);
	}

	@Override
	public int getModuleID() {
		return 3104;
	}

	@Override
	public void shutDown() {
		if(1 == NmsUtil.getServerRole()){
			SPPNOCHandler.getInstance().deRegister(3104);
		}
		else if(2 == NmsUtil.getServerRole()){
			NOCServerCommAPI.getInstance().deRegister(3104);
		}
		// Resetting the instance lets the next getInstance build a listener and register it again.
		instance = null;
	}

}
