/*
 * Forwards local polled-data changes and polling-object changes to the central server on module
 * 11, and applies polled-data changes that arrive on module 11. Poll API events come in through
 * update, are tagged ADDED, MODIFIED or REMOVED, and are merged per id in an insertion-ordered
 * queue guarded by syncObj. The scheduler runs run() every 60 seconds, or after 100 ms once 200
 * entries are waiting, to drain the queue. Entries go out in batches of 100 or as one XML element
 * each. setRequest shifts timestamps by the region's time difference before adding, modifying or
 * removing the poll. getInstance must be used so that registration and scheduling happen once.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.util.MonitoringUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollUnitObserver;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLNode;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;

public class RegionalPollUnitObserver implements ModuleListener, PollUnitObserver, Runnable
{
	/**
	 * Cleared by shutDown, so the next getInstance builds and initializes a fresh observer.
	 */
	public static RegionalPollUnitObserver observer = null;
	/**
	 * Pending changes keyed by polled-data id, in first-insert order; run swaps in a new map
	 * instead of clearing this one, and every access holds syncObj.
	 */
	private LinkedHashMap<String, Properties> inQ = new LinkedHashMap<String, Properties>();
	private Object syncObj = new Object();
	private Scheduler scheduler = null;
	PollAPI api = null;

	/**
	 * Read once in initialize; run uses it to choose between batched sending and one element per
	 * entry.
	 */
	private static volatile boolean bulkTransferEnabled = true;
	/**
	 * For example, 250 drained entries go out as batches of 100, 100 and 50.
	 */
	private static final int BULK_BATCH_SIZE = 100;
	public static synchronized RegionalPollUnitObserver getInstance() 
	{
		if (observer == null)
		{ 
			observer = new RegionalPollUnitObserver();
			observer.initialize();
		}
		return observer;
	}
	public void initialize()
	{
		try
		{
			// Every step shares one try block, so an exception here also skips starting the
			// scheduler and registering with the poll API.
			bulkTransferEnabled = (Boolean) MonitoringUtil.getInstance().getMonitorSettingsValue("BulkPDTransfer_Enable", "boolean", false);
			NOCServerCommAPI.getInstance().registerForNotification(11, this);
			scheduler = Scheduler.createScheduler("RegionalPollUnitObserver_QHandler", 1);
			scheduler.start();
			// The scheduler must be started before the first drain is queued, 60 seconds out.
			scheduleTask(60000);
			// Registration comes last, so update callbacks cannot reach enqueuePolledData before
			// the scheduler exists.
			registerWithPollAPI();
			MonitoringLogger.printLog(1, "RegionalPDObs :: initialized :: bulkTransferEnabled=" + bulkTransferEnabled);
		}
		catch (Exception exp) 
		{
			exp.printStackTrace();
		}
	}

	public void registerWithPollAPI()
	{
		try
		{
			api = (PollAPI) NmsWrapperUtil.getAPI("PollAPI");
			api.register(this);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	@Override
	public Properties setRequest(DataObject dataObj) 
	{
		Element elt = dataObj.getElementData();
		Properties pdProp = XmlParseUtil.getProperties(elt);
		String parentObj= pdProp.getProperty("parentObj");
		// Changes for a deleted parent are not applied; the reply is still an ACK, carrying the
		// reason.
		if(parentObj != null && RegionalTopoListener.getInstance().isManagedObjectDeleted(parentObj)){
			OpManagerLogger.DISTERR.fail("Parent Object : "+parentObj+" deleted. Hence PolledData updation not handled", null);
			return EEFrameworkUtil.sendACKResponse("11 :: Parent Object : "+parentObj+" deleted. Hence PolledData updation not handled");
		}
		// The type is removed so it is not stored as a PolledData property; if it is null, each
		// type.equals below throws, the exception is caught, and nothing is applied.
		String type = (String) pdProp.remove("type");
		PolledData pd = new PolledData();
		TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		// Stays 0 when the region lookup throws or finds nothing, which leaves timestamps
		// unshifted.
		long timeDiff = 0L;
		RegionalServerInfo rsInfo = null;
		try {
			rsInfo = (RegionalServerInfo)api.getByName(NOCServerCommAPI.getInstance().getRegionID());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(rsInfo != null)
		{
			timeDiff = rsInfo.getTimeDiff();
		}
		String lastTimeValue = pdProp.getProperty("lastTimeValue");
		if(lastTimeValue != null)
		{
			// For example, lastTimeValue 1000 with timeDiff 250 becomes 1250; a non-numeric value
			// throws out of setRequest.
			lastTimeValue= ""+(Long.parseLong(lastTimeValue)+timeDiff);
			pdProp.setProperty("lastTimeValue", lastTimeValue);
		}
		pd.setProperties(pdProp);
		// The plain PolledData is only used to read the flag; multiple entries are rebuilt from
		// the same properties.
		if (pd.getIsMultiplePolledData())
		{
			pd = new MultiplePolledData();
			pd.setProperties(pdProp);
		}
		pd.setSave(false);
		// timeVal is shifted by the same difference as lastTimeValue.
		pd.setTimeVal(pd.getTimeVal()+timeDiff);
		try
		{
			if(type.equals("ADDED"))
			{
				Collector.pollmgr.addPoll(pd);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		try 
		{
			if(type.equals("MODIFIED"))
			{
				// A MODIFIED change for a key the poll manager does not hold is dropped.
				PolledData tmpPD = Collector.pollmgr.getPolledData(pd.getKey());
				if(tmpPD != null){
					Collector.pollmgr.modifyPoll(pd,false);
				}
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		try
		{
			if(type.equals("REMOVED"))
			{
				Collector.pollmgr.removePoll(pd,false);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return EEFrameworkUtil.sendACKResponse();
	}

	public void update(int type, PolledData pd) 
	{
		// Self-monitoring policies are never forwarded.
		if("SelfMonitoring".equals(pd.getPolicyName()) || "FOSSelfMonitor".equals(pd.getPolicyName())){
			return;
		}
		Properties pdProp = pd.getProperties();
		pdProp.setProperty("community","");
		pdProp.setProperty("regionID", NOCServerCommAPI.getInstance().getRegionID());
		String groupId = pd.getGraphID();
		if(groupId != null){
			pdProp.setProperty("GRAPHID", groupId);
		}
		// Only codes 22, 21 and 26 set a type; for any other code enqueuePolledData finds no type
		// and drops the entry, unless getProperties already supplied one.
		if(type == 22)
		{
			pdProp.setProperty("type", "ADDED");
		}
		else if(type == 21)
		{
			pdProp.setProperty("type", "MODIFIED");
		}
		else if(type == 26)
		{
			pdProp.setProperty("type", "REMOVED");
		}
		MonitoringLogger.printLog(4, "RegionalPDObs :: RegionID | "+pdProp.get("regionID")+" | "+pdProp.get("type")+" | "+pdProp.get("id")+" | "+pdProp.get("GRAPHID")+" | "+pdProp.get("name")+"\t"+pdProp.get("agent")+"\t"+pdProp.get("oid"));
		enqueuePolledData(pdProp);
	}

	public void enqueuePolledData(Properties pdProp)
	{
		if(pdProp == null || pdProp.isEmpty())
		{
			OpManagerLogger.printLog(4, "[RegionalPollUnitObserver.enqueuePolledData] : : Ignoring null/empty Properties");
			return;
		}

		String key = pdProp.getProperty("id");
		String type = pdProp.getProperty("type");

		if (key == null || type == null)
		{
			OpManagerLogger.printLog(1, "[RegionalPollUnitObserver.enqueuePolledData] : : Missing key/type in Properties, ignoring. Properties: "+pdProp);
			return;
		}

		OpManagerLogger.printLog(4, "[RegionalPollUnitObserver.enqueuePolledData] : : Enqueueing PD id="+key+" | type="+type+" | name="+pdProp.getProperty("name"));

		boolean shouldFlushImmediately = false;
		synchronized (syncObj)
		{
			// Merging rules: ADDED then MODIFIED stays ADDED with the newer properties; ADDED then
			// REMOVED cancels both, so nothing is sent; any other pair keeps the latest. Replacing
			// an existing key keeps its original queue position.
			Properties existingProp = inQ.get(key);
			if (existingProp != null)
			{
				String existingType = existingProp.getProperty("type");
				if ("ADDED".equals(existingType) && "MODIFIED".equals(type))
				{
					pdProp.setProperty("type", "ADDED");
					inQ.put(key, pdProp);
				}
				else if ("ADDED".equals(existingType) && "REMOVED".equals(type))
				{
					inQ.remove(key);
				}
				else
				{
					inQ.put(key, pdProp);
				}
			}
			else
			{
				inQ.put(key, pdProp);
			}
			// The threshold is read under the lock; the scheduling that follows runs outside it.
			shouldFlushImmediately = inQ.size() >= 200;
		}
		// While the regular 60-second task is pending, the count is 1, so one extra 100 ms drain
		// can be added and later enqueues add no more.
		if (shouldFlushImmediately && scheduler.getNumTasks() < 2)
		{
			scheduleTask(100);
		}
	}

	public void update(int type, PollingObject po)
	{
		OpManagerLogger.DISTOUT.log("RegionalPollUnitObserver >> update call is invoked for type :: "+type, 4);
		// A polling-object deletion (33) is sent at once rather than queued.
		if(type == 33)
		{
			Properties props = new Properties();
			props.setProperty("pollingObjectName", (po.getName()).trim());
			props.setProperty("regionID", NOCServerCommAPI.getInstance().getRegionID());
			props.setProperty("type", "DELETE");
			try {
				Element ele = XmlParseUtil.createNodeFromProperties(props, "PollingObject");
				sendData(ele);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(type == 32)
		{
			// For a change (32), only pollingPeriod is sent, and only when CommonCriteria exists
			// and the period is non-empty.
			try{
				Properties props = new Properties();
				props.setProperty("pollingObjectName", (po.getName()).trim());
				Properties poProps = (Properties)po.getProperties().get("CommonCriteria");
				if(poProps == null){
					return;
				}
				String pollPeriod = poProps.get("pollingPeriod") != null ? (String)poProps.get("pollingPeriod") : null;
				if(pollPeriod != null && !pollPeriod.equals("")){
					props.setProperty("pollingPeriod", pollPeriod);
					props.setProperty("regionID", NOCServerCommAPI.getInstance().getRegionID());
					props.setProperty("type", "updatePO");
					Element ele = XmlParseUtil.createNodeFromProperties(props, "PollingObject");
					sendData(ele);
					OpManagerLogger.DISTOUT.log("PollingObject update call sent to Central :: "+props,4);
				}
			}catch (Exception ex) {
				ex.printStackTrace();           
			}
		}
	}

	/**
	 * Both of these notification forms are ignored.
	 */
	public void update(Vector v) 
	{
	}

	public void update(XMLNode node) 
	{
	}

	@Override
	public int getModuleID() {
		return 11;
	}

	@Override
	public void shutDown() {
		// deRegister stops further update callbacks, and removeTask drops the pending drain;
		// anything still queued is not sent.
		try
		{
			api.deRegister(this);
			scheduler.removeTask(this);
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}
		NOCServerCommAPI.getInstance().deRegister(11);
		observer = null;        
	}
	/**
	 * Wraps the element in a document and sends it on module 11.
	 */
	private void sendData(Element ele)
	{
		Element element = XmlParseUtil.createDocElement(ele);
		DataObject dataObj = DataObjectUtil.getDataObject(element);
		ITOMEEDataTransfer.getInstance().sendData(dataObj, 11, 1);
	}

	/**
	 * Converts a persistence-layer DataObject to the transfer DataObject and sends it on module
	 * 11.
	 */
	public void sendDO(com.adventnet.persistence.DataObject dObj)
	{
		DataObject sendDo=null;
		try
		{
			sendDo = DataObjectUtil.getDataObject(dObj);
		}
		catch(Exception e)
		{
			OpManagerLogger.DISTERR.fail("Unable to send monitor data to CENTRAL_SERVER : "+dObj.toString(),e);
		}
		ITOMEEDataTransfer.getInstance().sendData(sendDo, 11, 1);

	}

	@Override
	public void run() 
	{
		try 
		{
			ArrayList<Properties> processQ = null;
			// The swap under the lock lets enqueues made during sending go to the new map, while
			// this snapshot is sent.
			synchronized(syncObj)
			{
				processQ = new ArrayList<Properties>(inQ.values());
				inQ = new LinkedHashMap<String, Properties>();
			}

			// Returning here still runs the finally block, so the periodic cycle continues.
			if (processQ.isEmpty())
			{
				return;
			}

			if (bulkTransferEnabled)
			{
				int totalSize = processQ.size();
				for (int batchStart = 0; batchStart < totalSize; batchStart += BULK_BATCH_SIZE)
				{
					int batchEnd = Math.min(batchStart + BULK_BATCH_SIZE, totalSize);
					List<Properties> batch = processQ.subList(batchStart, batchEnd);
					sendBulkPolledData(batch);
				}
			}
			else
			{
				MonitoringLogger.printLog(1, "RegionalPDObs :: LegacySend :: count="+processQ.size());
				for (int i = 0; i < processQ.size(); i++)
				{
					try
					{
						// A failed entry is logged and the loop moves on to the rest.
						Element elt = XmlParseUtil.createNodeFromProperties(processQ.get(i), "PolledData");
						sendData(elt);
					}
					catch (Exception ex)
					{
						OpManagerLogger.DISTERR.fail("RegionalPDObs :: LegacySend :: failed for index="+i, ex);
					}
				}
			}
		}
		finally
		{
			// The 60-second cycle is re-armed only when no task is pending, so an early flush
			// queued meanwhile does not lead to a second periodic task.
			if(scheduler.getNumTasks() == 0)
			{
				scheduleTask(60000);
			}
		}
	}

	/**
	 * Groups a batch by type into one map; entries with any other type count toward count but
	 * appear in no list. For example, ADDED, MODIFIED and an unknown type give count 3, Added 1
	 * and Modified 1.
	 */
	private void sendBulkPolledData(List<Properties> batch)
	{
		try
		{
			String regionID = NOCServerCommAPI.getInstance().getRegionID();

			ArrayList<Properties> addedList = new ArrayList<Properties>();
			ArrayList<Properties> modifiedList = new ArrayList<Properties>();
			ArrayList<Properties> removedList = new ArrayList<Properties>();
			ArrayList<Properties> removeAndAddList = new ArrayList<Properties>();

			for (int i = 0; i < batch.size(); i++)
			{
				Properties pdProp = batch.get(i);
				String type = pdProp.getProperty("type");
				if ("ADDED".equals(type))
				{
					addedList.add(pdProp);
				}
				else if ("MODIFIED".equals(type))
				{
					modifiedList.add(pdProp);
				}
				else if ("REMOVED".equals(type))
				{
					removedList.add(pdProp);
				}
				else if ("REMOVEandADD".equals(type))
				{
					removeAndAddList.add(pdProp);
				}
			}

			// Lists that end up empty are left out of the map.
			HashMap<String, Object> bulkData = new HashMap<String, Object>();
			bulkData.put("bulkType", "PolledDataBulk");
			bulkData.put("region", regionID);
			bulkData.put("count", batch.size());
			if (!addedList.isEmpty())
			{
				bulkData.put("Added", addedList);
			}
			if (!modifiedList.isEmpty())
			{
				bulkData.put("Modified", modifiedList);
			}
			if (!removedList.isEmpty())
			{
				bulkData.put("Removed", removedList);
			}
			if (!removeAndAddList.isEmpty())
			{
				bulkData.put("RemoveAndAdd", removeAndAddList);
			}

			DataObject dataObj = DataObjectUtil.getDataObject(bulkData);
			ITOMEEDataTransfer.getInstance().sendData(dataObj, 11, 1);
			MonitoringLogger.printLog(1, "RegionalPDObs :: BulkSend :: RegionID | "+regionID+" | count="+batch.size()+" | added="+addedList.size()+" | modified="+modifiedList.size()+" | removed="+removedList.size()+" | removeAndAdd="+removeAndAddList.size());
		}
		catch (Exception e)
		{
			// Any failure while building or sending the bulk map falls back to sending every entry
			// of this batch as its own PolledData element.
			OpManagerLogger.DISTERR.fail("RegionalPDObs :: BulkSend failed, falling back to individual send. Error: "+e.getMessage(), e);
			for (int i = 0; i < batch.size(); i++)
			{
				try
				{
					Element elt = XmlParseUtil.createNodeFromProperties(batch.get(i), "PolledData");
					sendData(elt);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The scheduler takes an absolute time, so the delay is added to the current clock.
	 */
	private void scheduleTask(long delay)
	{
		scheduler.scheduleTask(this, System.currentTimeMillis() + delay);
	}

}
