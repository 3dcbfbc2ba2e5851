/*
 * Receives PolledData change messages from remote regions, applies them to the central poll
 * manager and database, and sends central PolledData changes back to the owning region. setRequest
 * dispatches on the payload. A HashMap tagged PolledDataBulk goes through a parse phase and four
 * processing phases that share one BulkContext. A persistence DataObject is stored as it is, and a
 * PollingObject element updates or deletes PolledData rows by SQL. Any other element is one
 * PolledData change handled inline. Bulk phases try one batch call first and drop to per-item work
 * when it throws, while per-probe, per-protocol change counts build up in a static map until
 * printPolledDataReceivedInCentralServer logs and zeroes them.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.perfGroup.PerfGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.NmsPollException;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollUnitObserver;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoListener;
import com.adventnet.nms.util.NmsException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCSession;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * This is NocPollUnitObserver class which sets the requests from remote Operation Managers 
 * and gets the changes in Perf and Status Polls from persistence of Central Server
 */
public class NocPollUnitObserver implements ModuleListener, PollUnitObserver, TopoListener
{
	/**
	 * Singleton built by getInstance and set back to null by shutDown, so a later getInstance call
	 * builds and registers a fresh instance.
	 */
	public static NocPollUnitObserver pollUnitObserver = null;

	/**
	 * Slot indexes into each four-slot AtomicLongArray of PROBE_PROTOCOL_PD_COUNTS; they must stay
	 * within 0..3 because the arrays are created with length 4.
	 */
	private static final int IDX_ADDED = 0;
	private static final int IDX_MODIFIED = 1;
	private static final int IDX_REMOVED = 2;
	private static final int IDX_REMOVEANDADD = 3;
	/**
	 * Two-level map from probe key to protocol key to the four change counters. The concurrent
	 * maps and atomic array let request threads increment while the stats printer reads and zeroes
	 * them without a lock; entries are only ever added, never removed.
	 */
	private static final ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLongArray>>
			PROBE_PROTOCOL_PD_COUNTS = new ConcurrentHashMap<String, ConcurrentHashMap<String, AtomicLongArray>>();
	private static final String UNKNOWN_PROTOCOL = "UNKNOWN";
	private static final String UNKNOWN_PROBE = "UNKNOWN_PROBE";

	/**
	 * The protocol is trimmed and upper-cased and the probe is only trimmed, with null or blank
	 * values mapped to the UNKNOWN keys. For example, probe " east " with protocol " snmp " counts
	 * under "east" and "SNMP". Nested computeIfAbsent calls create any missing map or array
	 * atomically before the increment.
	 */
	private static void incrementProtocolCount(String probe, String protocol, int typeIdx) {
		String protoKey = (protocol == null || protocol.trim().isEmpty())
				? UNKNOWN_PROTOCOL
				: protocol.trim().toUpperCase();
		String probeKey = (probe == null || probe.trim().isEmpty())
				? UNKNOWN_PROBE
				: probe.trim();
		PROBE_PROTOCOL_PD_COUNTS
				.computeIfAbsent(probeKey, k -> new ConcurrentHashMap<String, AtomicLongArray>())
				.computeIfAbsent(protoKey, k -> new AtomicLongArray(4))
				.incrementAndGet(typeIdx);
	}

	private NocPollUnitObserver() {
	}

	/**
	 * Synchronized so that concurrent first calls create and register only one instance;
	 * initialize finishes inside the lock before any caller gets the object.
	 */
	public static synchronized NocPollUnitObserver getInstance() {
		if (pollUnitObserver == null) {
			pollUnitObserver = new NocPollUnitObserver();
			pollUnitObserver.initialize();
		}
		return pollUnitObserver;
	}

	/**
	 * Registers for module 11 messages with the session handler, then with the poll API, then with
	 * the topology API. Each step catches and prints its own exception, so a failure in one does
	 * not stop the ones after it.
	 */
	public void initialize() {
		try {
			SPPNOCHandler.getInstance().registerForNotification(11, this);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		registerWithPollAPI();
		registerWithTopoAPI();
	}

	/**
	 * Looks up the poll API by name and registers this object as its observer; a failed lookup or
	 * registration is only printed.
	 */
	public void registerWithPollAPI() {
		try {
			PollAPI api = (PollAPI) NmsWrapperUtil.getAPI("PollAPI");
			api.register(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds this object as a topology listener, and a failure is only printed, as above.
	 */
	public void registerWithTopoAPI() {
		try {
			TopoAPI tapi = (TopoAPI) NmsWrapperUtil.getAPI("TopoAPI");
			tapi.addTopoListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * for receiving the DataObject of type Request containing the Changes of polls
	 * in PolledData and StatusPolledData which are to be removed, added or
	 * modified in
	 * remote NOC
	 * 
	 * @param dataObj the received DataObject
	 */
	@Override
	public java.util.Properties setRequest(DataObject dataObj) {
		// Start time for the ENTRY and EXIT duration logs and for the bulk completion log.
		long requestStartTime = System.currentTimeMillis();
		MonitoringLogger.printLog(4,
				"NOCPDObs :: setRequest :: ENTRY :: dataType=" + dataObj.getDataType()
						+ " | regionID=" + dataObj.getRegionID()
						+ " | thread=" + Thread.currentThread().getName());

		// Data type 0 carries a Java object payload read with getObjectData; any other type is
		// read as an XML element with getElementData.
		if (dataObj.getDataType() == 0) {
			Object objData = dataObj.getObjectData();

			if (objData instanceof HashMap) {
				HashMap<String, Object> bulkData = (HashMap<String, Object>) objData;

				// Only the bulkType value "PolledDataBulk" reaches the bulk pipeline; any other
				// map is logged as an error and still answered with a plain ACK.
				if ("PolledDataBulk".equals(bulkData.get("bulkType"))) {
					MonitoringLogger.printLog(1,
							"NOCPDObs :: setRequest :: BULK PolledData received from region="
									+ dataObj.getRegionID());
					Properties result = processBulkPolledData(bulkData, dataObj.getRegionID());
					MonitoringLogger.printLog(1,
							"NOCPDObs :: setRequest :: BULK PolledData COMPLETE | totalDuration="
									+ (System.currentTimeMillis() - requestStartTime) + "ms");
					return result;
				} else {
					OpManagerLogger.DISTERR.fail(
							"NOCPDObs :: setRequest :: Unknown OBJECT HashMap received | bulkType="
									+ bulkData.get("bulkType") + " | regionID=" + dataObj.getRegionID(),
							null);
					return EEFrameworkUtil.sendACKResponse();
				}
			} else if (objData instanceof com.adventnet.persistence.DataObject) {
				com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) objData;
				try {
					// Stores the received persistence DataObject directly. A DataAccessException
					// turns the reply into an ACK that carries error text starting with "11 ::"
					// instead of a plain ACK.
					DataAccess.add(dObj);
					MonitoringLogger.printLog(4,
							"NOCPDObs :: setRequest :: InstanceData saved | duration="
									+ (System.currentTimeMillis() - requestStartTime) + "ms");
				} catch (DataAccessException e) {
					OpManagerLogger.DISTERR.fail(
							NmsUtil.GetString("Unable to save InstanceData from probe : " + dataObj.getRegionID()),
							e);
					return EEFrameworkUtil
							.sendACKResponse("11 :: Unable to save InstanceData from probe : " + e);
				}
				return EEFrameworkUtil.sendACKResponse();
			} else {
				// A null payload or any other object type is logged and acknowledged without being
				// stored.
				OpManagerLogger.DISTERR.fail(
						"NOCPDObs :: setRequest :: Unexpected OBJECT type received"
								+ " | type=" + (objData == null ? "null" : objData.getClass().getName())
								+ " | regionID=" + dataObj.getRegionID(),
						null);
				return EEFrameworkUtil.sendACKResponse();
			}
		} else {
			Element elt = dataObj.getElementData();
			// The trimmed tag decides the path: "PollingObject" is handled specially, and every
			// other tag is treated as a single PolledData change.
			String elementTagName = elt.getTagName().trim();
			if (elementTagName.equals("PollingObject")) {
				java.util.Properties props = XmlParseUtil.getProperties(elt);
				OpManagerLogger.DISTOUT.log("PollingObject update call received in Central :: " + props, 4);
				String policyName = props.getProperty("pollingObjectName");
				String webnms = props.getProperty("regionID");
				String type = props.getProperty("type");
				// For updatePO, the request returns here whether the update succeeds or throws; it
				// never reaches the PolledData delete below.
				if ("updatePO".equals(type)) {
					PreparedStatement updatePOPS = null;
					try {
						String pollPeriod = props.getProperty("pollingPeriod");
						// Turns the region name into a probe ID so that the update touches only
						// PolledData whose AGENT is a ManagedObject of that probe.
						long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(webnms);
						ArrayList psStmtValues = new ArrayList();
						ArrayList<Integer> psStmtValTypes = new ArrayList<>();
						String poUpdQuery = "update PolledData set PERIOD = ? where POLICYNAME like ? and AGENT in (select NAME from ManagedObject where PROBEID = ?)";
						// The value and type lists are parallel and follow placeholder order:
						// period as INT, policy name as STRING, probe ID as LONG.
						psStmtValues.add(pollPeriod);
						psStmtValTypes.add(TopoDBUtil.INT);
						psStmtValues.add(policyName);
						psStmtValTypes.add(TopoDBUtil.STRING);
						psStmtValues.add(probeID);
						psStmtValTypes.add(TopoDBUtil.LONG);
						TopoDBUtil.execute(updatePOPS, poUpdQuery, psStmtValues, psStmtValTypes);
						return EEFrameworkUtil.sendACKResponse();
					} catch (Exception ex) {
						ex.printStackTrace();
						return EEFrameworkUtil
								.sendACKResponse("11 :: Unable to update PollingObject period : " + ex);
					} finally {
						// Runs on both the success return and the error return inside the try, so
						// the statement is closed either way.
						OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, updatePOPS);
					}
				}
				// Any PollingObject message other than updatePO deletes the matching
				// PolledData of that policy and region.
				PreparedStatement deletePDPS = null;
				try {
					ArrayList psStmtValues = new ArrayList();
					ArrayList<Integer> psStmtValTypes = new ArrayList<>();
					// Deletes PolledData whose policy name and webnms column match the message's
					// pollingObjectName and regionID.
					String query = "delete  from PolledData where policyname  like ? and webnms like ?";
					psStmtValues.add(policyName);
					psStmtValTypes.add(TopoDBUtil.STRING);
					psStmtValues.add(webnms);
					psStmtValTypes.add(TopoDBUtil.STRING);
					TopoDBUtil.execute(deletePDPS, query, psStmtValues, psStmtValTypes);
				} catch (Exception e) {
					// A failed delete is only logged; the request still ends with a plain ACK.
					MonitoringLogger.printErr(1,
							"NOCPDObs :: setRequest :: Exception while deleting PolledDatas"
									+ " | policyName=" + policyName + " | webnms=" + webnms
									+ " | error=" + e.getMessage(),
							e);
				} finally {
					OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, deletePDPS);
				}

			} else {
				MonitoringLogger.printLog(4, "NOCPDObs :: setRequest :: SINGLE PolledData received | tag=" + elementTagName);
				java.util.Properties pdProp = XmlParseUtil.getProperties(elt);
				String parentObj = pdProp.getProperty("parentObj");

				// A change whose parent object the topology listener reports as deleted is
				// dropped, and the ACK text gives the reason.
				if (parentObj != null) {
					if (NocTopoListener.getInstance().isManagedObjectDeleted(parentObj)) {
						OpManagerLogger.DISTERR.fail("Parent Object : " + parentObj
								+ " deleted. Hence PolledData updation not handled", null);
						return EEFrameworkUtil.sendACKResponse("Parent Object : " + parentObj
								+ " deleted. Hence PolledData updation not handled");
					}
				}

				// The cloned properties are used only for logging, with the community value taken
				// out so it never reaches the log.
				Properties debugProps = (Properties) pdProp.clone();
				debugProps.remove("community");

				MonitoringLogger.printLog(4,
						"NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | " + debugProps.get("type")
								+ " | " + debugProps.get("id") + " | " + debugProps.get("GRAPHID") + " | "
								+ debugProps.get("name") + "\t" + debugProps.get("agent") + "\t"
								+ debugProps.get("oid") + " | Props | " + debugProps);

				// type, id, GRAPHID and regionID are removed before the PolledData is built, so
				// they are not copied in as PD properties; the id is set explicitly. A missing or
				// non-numeric id makes Long.parseLong throw out of setRequest.
				String type = (String) pdProp.remove("type");

				long id = Long.parseLong((String) pdProp.remove("id"));
				String graphId = (String) pdProp.remove("GRAPHID");

				String regionID = pdProp.remove("regionID").toString().trim();

				// Time-difference in ItomEE-Central's time and Region's time
				SPPNOCSession session = SPPNOCHandler.getInstance().getSession(regionID);
				// With no session for the region the offset stays 0, and timestamps are used
				// unchanged.
				long timeDiff = 0;
				if (session != null) {
					timeDiff = session.getTimeDiff();
				}

				// Take care of lastTimeValue settings
				String lastTimeValue = pdProp.getProperty("lastTimeValue");
				// Shifts the region's timestamp onto the central clock. For example, a
				// lastTimeValue of 1000 with a timeDiff of 250 becomes 1250.
				// createPolledDataFromProps applies the same shift to timeVal.
				if (lastTimeValue != null) {
					lastTimeValue = "" + (Long.parseLong(lastTimeValue) + timeDiff);
					pdProp.setProperty("lastTimeValue", lastTimeValue);
				}

				PolledData pd = createPolledDataFromProps(pdProp, id, timeDiff);

				// Count incoming PD changes per probe+protocol for the periodic receive summary
				if ("ADDED".equals(type)) {
					incrementProtocolCount(regionID, pd.getProtocol(), IDX_ADDED);
				} else if ("MODIFIED".equals(type)) {
					incrementProtocolCount(regionID, pd.getProtocol(), IDX_MODIFIED);
				} else if ("REMOVED".equals(type)) {
					incrementProtocolCount(regionID, pd.getProtocol(), IDX_REMOVED);
				} else if ("REMOVEandADD".equals(type)) {
					incrementProtocolCount(regionID, pd.getProtocol(), IDX_REMOVEANDADD);
				}

				try {
					// For ADDED, the PD is added first and then a GRAPHTOPOLLMAP row links the
					// graph ID to the poll ID. A failure storing that row is logged and does not
					// undo the add.
					if (type.equals("ADDED")) {
						Collector.pollmgr.addPDBlindly(pd);
						if (graphId != null) {
							Row row = new Row("GRAPHTOPOLLMAP");
							row.set("GRAPHID", Long.parseLong(graphId));
							row.set("POLLID", id);
							com.adventnet.persistence.DataObject dO = new WritableDataObject();
							try {
								dO.addRow(row);
								DataAccess.add(dO);
							} catch (DataAccessException e1) {
								MonitoringLogger.printErr(1,
										"NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | "
												+ debugProps.get("type") + " | " + debugProps.get("id") + " | "
												+ debugProps.get("GRAPHID") + " | " + debugProps.get("name")
												+ "\t" + debugProps.get("agent") + "\t" + debugProps.get("oid")
												+ " | Exception while persisting GRAPHTOPOLLMAP",
										e1);
							}
						}
					}
				} catch (Exception e) {
					MonitoringLogger.printErr(1,
							"NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | " + debugProps.get("type")
									+ " | " + debugProps.get("id") + " | " + debugProps.get("GRAPHID") + " | "
									+ debugProps.get("name") + "\t" + debugProps.get("agent") + "\t"
									+ debugProps.get("oid") + " | Exception while adding",
							e);

					// re-adding the PolledData if a PD with the same id but a different key already exists
					if (e.getMessage() != null && e.getMessage().contains("duplicate key")) {
						try {
							Properties matchProp = new Properties();
							matchProp.setProperty("id", String.valueOf(pd.getId()));
							// Only the first stored PD with this id is compared. When its key
							// equals the incoming key, or none is found, the error stays logged
							// and nothing more happens.
							Vector<PolledData> pds = Collector.pollmgr.getObjects("PolledData", matchProp);
							PolledData tempPD = pds != null && !pds.isEmpty() ? pds.get(0) : null;
							if (tempPD != null && !pd.getKey().equals(tempPD.getKey())) {
								MonitoringLogger.printLog(4,
										"NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | " + debugProps.get("type")
												+ " | " + pd.getId() + " | " + debugProps.get("GRAPHID") + " | "
												+ pd.getKey() + " | " + tempPD.getKey() + " | trying to re-add the PD");
								// remove by poll id, since the existing PD's key differs
								removeAndAddPolleddata(type, pd, graphId, true);
							}
						} catch (Exception e1) {
							MonitoringLogger.printErr(1,"NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | " + debugProps.get("type")
									+ " | " + pd.getId() + " | " + debugProps.get("GRAPHID") + " | "
									+ pd.getKey() + " | re-add PD failed.", e1);
						}
					}
				}
				try {
					// MODIFIED is applied only when a PD with the same key already exists;
					// otherwise the change is dropped without a log. The bulk path adds a missing
					// PD instead.
					if (type.equals("MODIFIED")) {
						PolledData tmpPD = Collector.pollmgr.getPolledData(pd.getKey());
						if (tmpPD != null) {
							Collector.pollmgr.modifyPDBlindly(pd);
						}
					}
				} catch (Exception e) {
					MonitoringLogger.printErr(1,
							"NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | "
									+ debugProps.get("type") + " | " + debugProps.get("id") + " | "
									+ debugProps.get("GRAPHID") + " | " + debugProps.get("name") + "\t"
									+ debugProps.get("agent") + "\t" + debugProps.get("oid")
									+ " | Exception while modifying",
							e);
				}
				try {
					// REMOVED removes the poll, and for a multiple PolledData it also deletes the
					// InstanceData rows stored under its poll ID.
					if (type.equals("REMOVED")) {
						Collector.pollmgr.removePoll(pd, false);
						if (pd.getIsMultiplePolledData()) {
							deleteInstanceData(pd.getId());
						}
					}
				} catch (Exception e) {
					MonitoringLogger.printErr(1,
							"NOCPDObs :: RegionID | " + debugProps.get("regionID") + " | "
									+ debugProps.get("type") + " | " + debugProps.get("id") + " | "
									+ debugProps.get("GRAPHID") + " | " + debugProps.get("name") + "\t"
									+ debugProps.get("agent") + "\t" + debugProps.get("oid")
									+ " | Exception while removing",
							e);
				}
				// usePollID defaults to false, which removes by the PD itself; "true" in any
				// letter case removes by poll ID through SQL.
				if ("REMOVEandADD".equals(type)) {
					removeAndAddPolleddata(type, pd, graphId,
							"true".equalsIgnoreCase(pdProp.getProperty("usePollID", "false")));
				}
			}

		}
		MonitoringLogger.printLog(4,
				"NOCPDObs :: setRequest :: EXIT :: totalDuration="
						+ (System.currentTimeMillis() - requestStartTime) + "ms");

		// The element path always answers with a plain ACK, even when a step above failed and was
		// only logged.
		return EEFrameworkUtil.sendACKResponse();
	}

	/**
	 * Mutable state shared by the four bulk-processing phases.
	 */
	private static class BulkContext {
		/**
		 * Lists with the same prefix are parallel and share indexes: addedList[i] pairs with
		 * addedGraphIds[i], and the modified and remove-and-add lists line up the same way. Graph
		 * ID entries may be null.
		 */
		final List<PolledData> addedList = new ArrayList<>();
		final List<String> addedGraphIds = new ArrayList<>();
		final List<PolledData> modifiedList = new ArrayList<>();
		final List<String> modifyKeys = new ArrayList<>();
		final List<String> modifiedGraphIds = new ArrayList<>();
		final List<PolledData> removedList = new ArrayList<>();
		final List<PolledData> removeAndAddList = new ArrayList<>();
		final List<String> removeAndAddGraphIds = new ArrayList<>();
		final List<Properties> removeAndAddPdProps = new ArrayList<>();

		/**
		 * successCount sums every success across phases. failCount counts both parse failures and
		 * per-item failures, while skippedParentDeleted counts items dropped because their parent
		 * was deleted.
		 */
		int successCount = 0;
		int failCount = 0;
		int addedCount = 0;
		int modifiedCount = 0;
		int removedCount = 0;
		int removeAndAddCount = 0;
		int skippedParentDeleted = 0;

		/**
		 * Probe key used for the protocol counters and in log lines.
		 */
		final String region;

		BulkContext(String region) {
			this.region = region;
		}
	}

	/**
	 * Processes bulk PolledData sent by remote OpManager.
	 * Partitions by type, does one bulk lookup for modifies,
	 * and inserts added PDs with one bulk add call.
	 */
	private Properties processBulkPolledData(HashMap<String, Object> bulkData, String fallbackRegionID) {
		long bulkStartTime = System.currentTimeMillis();

		// The region named in the bulk map wins, and the DataObject's region ID is used only when
		// the map has none. count is used only in log lines.
		String region = (String) bulkData.get("region");
		if (region == null) {
			region = fallbackRegionID;
		}
		int count = bulkData.get("count") != null ? ((Integer) bulkData.get("count")).intValue() : 0;

		// Get time difference for this region
		SPPNOCSession bulkSession = SPPNOCHandler.getInstance().getSession(region);
		// One time offset is read once and applied to every item in the batch.
		long bulkTimeDiff = bulkSession != null ? bulkSession.getTimeDiff() : 0;

		MonitoringLogger.printLog(1,
				"NOCPDObs :: BulkReceive :: START :: RegionID=" + region
						+ " | count=" + count + " | timeDiff=" + bulkTimeDiff + "ms"
						+ " | thread=" + Thread.currentThread().getName());

		BulkContext ctx = new BulkContext(region);

		// Phase 1: Parse and partition
		parseGroupFromList((List<Properties>) bulkData.get("Added"), "ADDED", bulkTimeDiff, ctx);
		parseGroupFromList((List<Properties>) bulkData.get("Modified"), "MODIFIED", bulkTimeDiff, ctx);
		parseGroupFromList((List<Properties>) bulkData.get("Removed"), "REMOVED", bulkTimeDiff, ctx);
		parseGroupFromList((List<Properties>) bulkData.get("RemoveAndAdd"), "REMOVEandADD", bulkTimeDiff, ctx);

		MonitoringLogger.printLog(1,
				"NOCPDObs :: BulkReceive :: PARTITIONED"
						+ " :: ADDED=" + ctx.addedList.size()
						+ " | MODIFIED=" + ctx.modifiedList.size()
						+ " | REMOVED=" + ctx.removedList.size()
						+ " | REMOVEandADD=" + ctx.removeAndAddList.size()
						+ " | skippedParentDeleted=" + ctx.skippedParentDeleted
						+ " | parseFailed=" + ctx.failCount);

		// Phase 2-5: Process each group
		processBulkModified(ctx);
		processBulkAdded(ctx);
		processBulkRemoved(ctx);
		processBulkRemoveAndAdd(ctx);

		long totalDuration = System.currentTimeMillis() - bulkStartTime;
		// Total counts processed items plus failures and skips. For example, 3 added, 2 modified,
		// 1 failed and 1 skipped give 7, and 70 ms over 7 items logs avgPerItem 10 using integer
		// division. Modified PDs that were added as missing count under ADDED.
		int total = ctx.addedCount + ctx.modifiedCount + ctx.removedCount + ctx.removeAndAddCount;
		total += ctx.failCount + ctx.skippedParentDeleted;

		MonitoringLogger.printLog(1,
				"NOCPDObs :: BulkReceive :: COMPLETE :: RegionID=" + region
						+ " | total=" + total + " | success=" + ctx.successCount
						+ " | failed=" + ctx.failCount
						+ " | skippedParentDeleted=" + ctx.skippedParentDeleted
						+ " | ADDED=" + ctx.addedCount
						+ " | MODIFIED=" + ctx.modifiedCount
						+ " | REMOVED=" + ctx.removedCount
						+ " | REMOVEandADD=" + ctx.removeAndAddCount
						+ " | totalDuration=" + totalDuration + "ms"
						+ " | avgPerItem=" + (total > 0 ? totalDuration / total : 0) + "ms");

		// Always a plain ACK; item failures show only in the logs.
		return EEFrameworkUtil.sendACKResponse();
	}

	/**
	 * Parses a list of PolledData Properties objects and groups them by PD type.
	 */
	private void parseGroupFromList(List<Properties> pdPropsList, String type, long bulkTimeDiff, BulkContext ctx) {
		if (pdPropsList == null || pdPropsList.isEmpty()) {
			return;
		}

		for (int i = 0, len = pdPropsList.size(); i < len; i++) {
			try {
				Properties pdProp = pdPropsList.get(i);

				// regionID is dropped because the batch region comes from the bulk header.
				pdProp.remove("regionID");
				String parentObj = pdProp.getProperty("parentObj");
				// A skipped item counts under skippedParentDeleted, not failCount, and is not
				// counted by protocol.
				if (parentObj != null && NocTopoListener.getInstance().isManagedObjectDeleted(parentObj)) {
					ctx.skippedParentDeleted++;
					OpManagerLogger.DISTERR.fail("BulkPD :: Parent Object : " + parentObj
							+ " deleted. Hence PolledData updation not handled", null);
					continue;
				}

				// Any exception from here on, such as a bad id, counts the item as failed and logs
				// its 1-based position, for example [4/10].
				long id = Long.parseLong((String) pdProp.remove("id"));
				String graphId = (String) pdProp.remove("GRAPHID");
				// The per-item type property is discarded; the list the item came from decides its
				// group.
				pdProp.remove("type");

				String lastTimeValue = pdProp.getProperty("lastTimeValue");
				if (lastTimeValue != null) {
					lastTimeValue = "" + (Long.parseLong(lastTimeValue) + bulkTimeDiff);
					pdProp.setProperty("lastTimeValue", lastTimeValue);
				}

				PolledData pd = createPolledDataFromProps(pdProp, id, bulkTimeDiff);

				// Any type other than the first three lands in the remove-and-add lists.
				if ("ADDED".equals(type)) {
					ctx.addedList.add(pd);
					ctx.addedGraphIds.add(graphId);
					incrementProtocolCount(ctx.region, pd.getProtocol(), IDX_ADDED);
				} else if ("MODIFIED".equals(type)) {
					ctx.modifiedList.add(pd);
					ctx.modifyKeys.add(pd.getKey());
					ctx.modifiedGraphIds.add(graphId);
					incrementProtocolCount(ctx.region, pd.getProtocol(), IDX_MODIFIED);
				} else if ("REMOVED".equals(type)) {
					ctx.removedList.add(pd);
					incrementProtocolCount(ctx.region, pd.getProtocol(), IDX_REMOVED);
				} else {
					// REMOVEandADD
					ctx.removeAndAddList.add(pd);
					ctx.removeAndAddGraphIds.add(graphId);
					// Keeps the stripped properties so that processBulkRemoveAndAdd can read
					// usePollID later at the same index.
					ctx.removeAndAddPdProps.add(pdProp);
					incrementProtocolCount(ctx.region, pd.getProtocol(), IDX_REMOVEANDADD);
				}
			} catch (Exception e) {
				ctx.failCount++;
				MonitoringLogger.printErr(1,
						"NOCPDObs :: BulkReceive :: HASHMAP PARSE FAILED"
								+ " [" + (i + 1) + "/" + len + "] | type=" + type
								+ " | region=" + ctx.region + " | error=" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Processes MODIFIED PolledData: bulk lookup existing PDs, update found ones,
	 * and fall back to ADD for PDs not found in Central.
	 */
	private void processBulkModified(BulkContext ctx) {
		if (ctx.modifiedList.isEmpty()) {
			return;
		}

		long lookupStart = System.currentTimeMillis();
		try {
			// One lookup by PD key for the whole group, returning found PDs keyed by key. For
			// example, 5 keys with 3 found gives 3 bulk modifies and 2 PDs added as new.
			Map<String, PolledData> existingPDs = Collector.pollmgr.getPolledDataBulk(ctx.modifyKeys);
			long lookupDuration = System.currentTimeMillis() - lookupStart;
			MonitoringLogger.printLog(1,
					"NOCPDObs :: BulkModify :: LOOKUP DONE :: count=" + ctx.modifyKeys.size()
							+ " | found=" + existingPDs.size() + " | lookupDuration=" + lookupDuration + "ms");

			// Partition into: found-for-modify vs not-found (fallback to add)
			List<PolledData> toModifyBulk = new ArrayList<>();
			List<PolledData> skippedForAdd = new ArrayList<>();
			List<String> skippedGraphIds = new ArrayList<>();
			int modifySkipped = 0;

			// Loops by index so that modifiedGraphIds.get(i) stays paired with the same PD in the
			// skipped list.
			for (int i = 0; i < ctx.modifiedList.size(); i++) {
				PolledData pd = ctx.modifiedList.get(i);
				PolledData existingPD = existingPDs.get(pd.getKey());
				if (existingPD != null) {
					toModifyBulk.add(pd);
				} else {
					modifySkipped++;
					skippedForAdd.add(pd);
					skippedGraphIds.add(ctx.modifiedGraphIds.get(i));
					MonitoringLogger.printLog(4,
							"NOCPDObs :: BulkModify :: SKIPPED_FOR_ADD :: id=" + pd.getId()
									+ " | key=" + pd.getKey() + " | reason=PD not found in Central, will add as new");
				}
			}

			// ── Modify existing PDs via bulk batch ──
			if (!toModifyBulk.isEmpty()) {
				MonitoringLogger.printLog(1,
						"NOCPDObs :: BulkModify :: UPDATING :: count=" + toModifyBulk.size()
								+ " | skipped=" + modifySkipped);

				long updateStart = System.currentTimeMillis();
				Collector.pollmgr.modifyPDBlindlyBulk(toModifyBulk);
				long updateDuration = System.currentTimeMillis() - updateStart;

				// Plain assignment is enough because this is the first phase, while modifiedCount
				// is still zero.
				ctx.modifiedCount = toModifyBulk.size();
				ctx.successCount += toModifyBulk.size();

				MonitoringLogger.printLog(1,
						"NOCPDObs :: BulkModify :: SUCCESS :: count=" + toModifyBulk.size()
								+ " | lookupDuration=" + lookupDuration + "ms"
								+ " | updateDuration=" + updateDuration + "ms"
								+ " | totalDuration=" + (System.currentTimeMillis() - lookupStart) + "ms");
			}

			// ── Fall back to ADD for PDs not found in Central ──
			if (!skippedForAdd.isEmpty()) {
				MonitoringLogger.printLog(1,
						"NOCPDObs :: BulkModify :: FALLBACK_ADD :: STARTING :: count=" + skippedForAdd.size());
				long addStart = System.currentTimeMillis();
				try {
					// PDs missing in Central are inserted in bulk with their graph mappings and
					// counted as added, not modified.
					Collector.pollmgr.addPDBlindlyBulk(skippedForAdd);
					handlePostInsertBulk(skippedForAdd, skippedGraphIds);
					ctx.addedCount += skippedForAdd.size();
					ctx.successCount += skippedForAdd.size();
					MonitoringLogger.printLog(1,
							"NOCPDObs :: BulkModify :: FALLBACK_ADD :: SUCCESS :: count=" + skippedForAdd.size()
									+ " | duration=" + (System.currentTimeMillis() - addStart) + "ms");
				} catch (Exception addEx) {
					MonitoringLogger.printErr(1,
							"NOCPDObs :: BulkModify :: FALLBACK_ADD :: BULK FAILED, falling back to individual adds"
									+ " | error=" + addEx.getMessage(), addEx);
					// Per-item fallback for skipped add candidates
					processIndividualAddFallback(skippedForAdd, skippedGraphIds, ctx, "ADDED");
				}
			}
		} catch (Exception e) {
			MonitoringLogger.printErr(1,
					"NOCPDObs :: BulkModify :: BULK FAILED, falling back to individual"
							+ " | error=" + e.getMessage(), e);
			// Fallback: process each modified PD individually
			// If PD not found in Central, fall back to ADD (same recovery logic as bulk path)
			for (int i = 0; i < ctx.modifiedList.size(); i++) {
				PolledData pd = ctx.modifiedList.get(i);
				String gId = ctx.modifiedGraphIds.get(i);
				try {
					PolledData tmpPD = Collector.pollmgr.getPolledData(pd.getKey());
					if (tmpPD != null) {
						Collector.pollmgr.modifyPDBlindly(pd);
						ctx.modifiedCount++;
						ctx.successCount++;
					} else {
						// PD not found — fall back to ADD (same recovery logic)
						processIndividualAddFallback(Collections.singletonList(pd),
								Collections.singletonList(gId), ctx, "ADDED");
						MonitoringLogger.printLog(4,
								"NOCPDObs :: BulkModify :: FALLBACK :: ADDED missing PD :: id=" + pd.getId()
										+ " | key=" + pd.getKey());
					}
				} catch (Exception ex) {
					// Only an exception here counts as a failure; a missing PD is counted by the
					// add fallback.
					ctx.failCount++;
					MonitoringLogger.printErr(1,
							"NOCPDObs :: BulkModify :: FALLBACK FAILED"
									+ " :: id=" + pd.getId() + " | key=" + pd.getKey()
									+ " | error=" + ex.getMessage(), ex);
				}
			}
			MonitoringLogger.printLog(1,
					"NOCPDObs :: BulkModify :: FALLBACK COMPLETE :: modified=" + ctx.modifiedCount
							+ " | duration=" + (System.currentTimeMillis() - lookupStart) + "ms");
		}
	}

	/**
	 * Processes ADDED PolledData via a single bulk INSERT.
	 */
	private void processBulkAdded(BulkContext ctx) {
		if (ctx.addedList.isEmpty()) {
			return;
		}

		MonitoringLogger.printLog(1, "NOCPDObs :: BulkAdd :: STARTING :: count=" + ctx.addedList.size());

		try {
			// One bulk insert, then one batch of GRAPHTOPOLLMAP rows. If either throws, the whole
			// list is retried one PD at a time.
			Collector.pollmgr.addPDBlindlyBulk(ctx.addedList);
			handlePostInsertBulk(ctx.addedList, ctx.addedGraphIds);

			ctx.addedCount += ctx.addedList.size();
			ctx.successCount += ctx.addedList.size();

			MonitoringLogger.printLog(1,
					"NOCPDObs :: BulkAdd :: BULK SUCCESS :: added=" + ctx.addedCount);
		} catch (Exception e) {
			MonitoringLogger.printErr(1,
					"NOCPDObs :: BulkAdd :: BULK addPDBlindlyBulk FAILED, falling back to individual adds"
							+ " | error=" + e.getMessage(), e);
			// Fallback: process each added PD individually
			processIndividualAddFallback(ctx.addedList, ctx.addedGraphIds, ctx, "ADDED");
		}
	}

	/**
	 * Processes REMOVED PolledData via a single bulk DELETE.
	 */
	private void processBulkRemoved(BulkContext ctx) {
		if (ctx.removedList.isEmpty()) {
			return;
		}

		MonitoringLogger.printLog(1, "NOCPDObs :: BulkRemove :: STARTING :: count=" + ctx.removedList.size());

		try {
			// removedCount takes the count that removePollBulk returns, not the size of the list.
			int bulkRemovedCount = Collector.pollmgr.removePollBulk(ctx.removedList);
			ctx.removedCount = bulkRemovedCount;
			ctx.successCount += bulkRemovedCount;

			// Post-delete: delete instance data for multi-PD
			for (PolledData pd : ctx.removedList) {
				try {
					if (pd.getIsMultiplePolledData()) {
						deleteInstanceData(pd.getId());
					}
				} catch (Exception ex) {
					MonitoringLogger.printErr(1,
							"NOCPDObs :: BulkRemove :: POST-DELETE deleteInstanceData FAILED"
									+ " :: id=" + pd.getId()
									+ " | error=" + ex.getMessage(), ex);
				}
			}

			MonitoringLogger.printLog(1,
					"NOCPDObs :: BulkRemove :: BULK SUCCESS :: removed=" + ctx.removedCount);
		} catch (Exception e) {
			MonitoringLogger.printErr(1,
					"NOCPDObs :: BulkRemove :: BULK removePollBulk FAILED, falling back to individual removes"
							+ " | error=" + e.getMessage(), e);
			// Fallback: remove each individually
			for (PolledData pd : ctx.removedList) {
				try {
					Collector.pollmgr.removePoll(pd, false);
					if (pd.getIsMultiplePolledData()) {
						deleteInstanceData(pd.getId());
					}
					ctx.removedCount++;
					ctx.successCount++;
				} catch (Exception ex) {
					ctx.failCount++;
					MonitoringLogger.printErr(1,
							"NOCPDObs :: BulkRemove :: REMOVE FAILED"
									+ " :: id=" + pd.getId() + " | key=" + pd.getKey()
									+ " | error=" + ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Processes REMOVEandADD PolledData with bulk removal followed by bulk add.
	 * PDs with usePollID=false are removed by key, and PDs with usePollID=true
	 * are deleted by poll id with a DB query.
	 */
	private void processBulkRemoveAndAdd(BulkContext ctx) {
		if (ctx.removeAndAddList.isEmpty()) {
			return;
		}

		MonitoringLogger.printLog(1,
				"NOCPDObs :: BulkRemoveAndAdd :: STARTING :: count=" + ctx.removeAndAddList.size());
		long raaStartTime = System.currentTimeMillis();

		// Partition into usePollID=true vs usePollID=false
		List<PolledData> usePollIdList = new ArrayList<>();
		List<PolledData> useKeyList = new ArrayList<>();

		// The stored properties share indexes with removeAndAddList, so the same index picks the
		// PD's usePollID flag.
		for (int i = 0; i < ctx.removeAndAddList.size(); i++) {
			Properties pdProp = ctx.removeAndAddPdProps.get(i);
			boolean usePollID = "true".equalsIgnoreCase(pdProp.getProperty("usePollID", "false"));
			if (usePollID) {
				usePollIdList.add(ctx.removeAndAddList.get(i));
			} else {
				useKeyList.add(ctx.removeAndAddList.get(i));
			}
		}

		MonitoringLogger.printLog(1,
				"NOCPDObs :: BulkRemoveAndAdd :: PARTITIONED"
						+ " :: usePollID=" + usePollIdList.size()
						+ " | useKey=" + useKeyList.size());

		// Step 1: Bulk remove usePollID=true PDs by POLLID (DB delete) + PerfGroupUtil deletion
		if (!usePollIdList.isEmpty()) {
			// Builds one placeholder per PD. For 3 PDs the statement is "delete from PolledData
			// where id in (?,?,?);", with ids bound at positions 1 to 3 below.
			StringBuffer deleteQuery = new StringBuffer();
			deleteQuery.append("delete from PolledData where id in (");
			StringBuilder idsForLog = new StringBuilder();
			for (int i = 0; i < usePollIdList.size(); i++) {
				if (i > 0) {
					deleteQuery.append(",");
					idsForLog.append(",");
				}
				deleteQuery.append("?");
				idsForLog.append(usePollIdList.get(i).getId());
			}
			deleteQuery.append(");");
			MonitoringLogger.printLog(1,
					"NOCPDObs :: BulkRemoveAndAdd :: usePollID DELETE"
							+ " :: count=" + usePollIdList.size()
							+ " | ids=[" + idsForLog + "]");
			try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(deleteQuery.toString())) {
				for (int i = 0; i < usePollIdList.size(); i++) {
					ps.setLong(i + 1, usePollIdList.get(i).getId());
				}
				ps.executeUpdate();
				// Also delete poll-to-perfgroup mapping for each deleted PD
				for (PolledData pd : usePollIdList) {
					try {
						PerfGroupUtil.getInstance().deleteFromPerfGroupToPollMapForPD(pd);
					} catch (Exception pgEx) {
						MonitoringLogger.printErr(1,
								"NOCPDObs :: BulkRemoveAndAdd :: usePollID PerfGroup cleanup FAILED"
										+ " :: id=" + pd.getId() + " | error=" + pgEx.getMessage(), pgEx);
					}
				}
				MonitoringLogger.printLog(1,
						"NOCPDObs :: BulkRemoveAndAdd :: usePollID BULK REMOVE SUCCESS"
								+ " :: count=" + usePollIdList.size());
			} catch (Exception bulkEx) {
				MonitoringLogger.printErr(1,
						"NOCPDObs :: BulkRemoveAndAdd :: usePollID BULK REMOVE FAILED, falling back to individual"
								+ " | count=" + usePollIdList.size() + " | error=" + bulkEx.getMessage(), bulkEx);
				// Per-item fallback
				String singleDeleteQuery = "delete from PolledData where id=?;";
				for (PolledData pd : usePollIdList) {
					try (PreparedStatement ps1 = NmsUtil.relapi.getConnection()
							.prepareStatement(singleDeleteQuery)) {
						ps1.setLong(1, pd.getId());
						ps1.executeUpdate();
						// Also delete poll-to-perfgroup mapping for this PD
						PerfGroupUtil.getInstance().deleteFromPerfGroupToPollMapForPD(pd);
					} catch (Exception ex) {
						MonitoringLogger.printErr(1,
								"NOCPDObs :: BulkRemoveAndAdd :: usePollID INDIVIDUAL REMOVE FAILED"
										+ " :: id=" + pd.getId() + " | error=" + ex.getMessage(), ex);
					}
				}
			}
		}

		// usePollID=false: batch removal via removePollBulk
		if (!useKeyList.isEmpty()) {
			try {
				Collector.pollmgr.removePollBulk(useKeyList);
				MonitoringLogger.printLog(1,
						"NOCPDObs :: BulkRemoveAndAdd :: useKey REMOVE SUCCESS"
								+ " :: count=" + useKeyList.size());
			} catch (Exception e) {
				MonitoringLogger.printErr(1,
						"NOCPDObs :: BulkRemoveAndAdd :: useKey BULK REMOVE FAILED, falling back to individual"
								+ " | error=" + e.getMessage(), e);
				// Per-item fallback for usePollID=false
				for (PolledData pd : useKeyList) {
					try {
						Collector.pollmgr.removePoll(pd, false);
					} catch (Exception ex) {
						MonitoringLogger.printErr(1,
								"NOCPDObs :: BulkRemoveAndAdd :: useKey INDIVIDUAL REMOVE FAILED"
										+ " :: id=" + pd.getId() + " | key=" + pd.getKey()
										+ " | error=" + ex.getMessage(), ex);
					}
				}
			}
		} // Step 2: Bulk add all PDs
		// Every PD in the group is added here, whichever removal path it took and whether that
		// removal threw. Only this step moves the removeAndAdd and success counters.
		try {
			Collector.pollmgr.addPDBlindlyBulk(ctx.removeAndAddList);
			handlePostInsertBulk(ctx.removeAndAddList, ctx.removeAndAddGraphIds);

			ctx.removeAndAddCount += ctx.removeAndAddList.size();
			ctx.successCount += ctx.removeAndAddList.size();

			MonitoringLogger.printLog(1,
					"NOCPDObs :: BulkRemoveAndAdd :: BULK ADD SUCCESS :: count=" + ctx.removeAndAddList.size());
		} catch (Exception e) {
			MonitoringLogger.printErr(1,
					"NOCPDObs :: BulkRemoveAndAdd :: BULK ADD FAILED, falling back to individual"
							+ " | error=" + e.getMessage(), e);
			// Passing "REMOVEandADD" makes each successful fallback add count under
			// removeAndAddCount.
			processIndividualAddFallback(ctx.removeAndAddList, ctx.removeAndAddGraphIds, ctx, "REMOVEandADD");
		}

		MonitoringLogger.printLog(1,
				"NOCPDObs :: BulkRemoveAndAdd :: COMPLETE"
						+ " :: count=" + ctx.removeAndAddList.size()
						+ " | duration=" + (System.currentTimeMillis() - raaStartTime) + "ms");
	}

	/**
	 * Helper: handle graphId persistence after a PD is added (single PD version).
	 */
	private void handleGraphPersist(PolledData pd, String graphId) throws DataAccessException {
		// A null graph ID is a no-op. A DataAccessException is logged and rethrown so the caller
		// decides, and a non-numeric graph ID throws from Long.parseLong.
		if (graphId == null) {
			return;
		}
		Row row = new Row("GRAPHTOPOLLMAP");
		row.set("GRAPHID", Long.parseLong(graphId));
		row.set("POLLID", pd.getId());
		com.adventnet.persistence.DataObject dO = new WritableDataObject();
		try {
			dO.addRow(row);
			DataAccess.add(dO);
		} catch (DataAccessException e1) {
			MonitoringLogger.printErr(1,
					"NOCPDObs :: BulkAdd :: id=" + pd.getId()
							+ " | GRAPHTOPOLLMAP persist FAILED | graphId=" + graphId, e1);
			throw e1;
		}
	}

	/**
	 * Post-add handling: persists GRAPHTOPOLLMAP entries for added PDs
	 * that carry a graph id.
	 */
	private void handlePostInsertBulk(List<PolledData> pds, List<String> graphIds) {
		// Keeps only pairs whose graph ID is not null, preserving the PD-to-ID pairing; graphIds
		// is read at the same indexes as pds.
		if (pds == null || pds.isEmpty()) {
			return;
		}
		List<PolledData> graphMapPds = new ArrayList<>();
		List<String> graphMapIds = new ArrayList<>();
		for (int i = 0; i < pds.size(); i++) {
			String gId = graphIds.get(i);
			if (gId != null) {
				graphMapPds.add(pds.get(i));
				graphMapIds.add(gId);
			}
		}

		// Persist all GRAPHTOPOLLMAP rows in one DataAccess.add() call
		handleGraphPersistBulk(graphMapPds, graphMapIds);
	}

	/**
	 * Bulk persists GRAPHTOPOLLMAP entries in a single DataAccess.add() call.
	 * Falls back to per-item on failure.
	 */
	private void handleGraphPersistBulk(List<PolledData> pds, List<String> graphIds) {
		if (pds == null || pds.isEmpty()) {
			return;
		}
		// All rows go into one DataObject and one DataAccess.add call. Only a DataAccessException
		// leads to the per-row retry.
		com.adventnet.persistence.DataObject dO = new WritableDataObject();
		try {
			for (int i = 0; i < pds.size(); i++) {
				Row row = new Row("GRAPHTOPOLLMAP");
				row.set("GRAPHID", Long.parseLong(graphIds.get(i)));
				row.set("POLLID", pds.get(i).getId());
				dO.addRow(row);
			}
			DataAccess.add(dO);
			MonitoringLogger.printLog(1,
					"NOCPDObs :: handleGraphPersistBulk :: GRAPHTOPOLLMAP inserted"
							+ " :: count=" + pds.size());
		} catch (DataAccessException e1) {
			MonitoringLogger.printErr(1,
					"NOCPDObs :: handleGraphPersistBulk :: GRAPHTOPOLLMAP bulk insert FAILED, falling back to individual"
							+ " :: count=" + pds.size() + " | error=" + e1.getMessage(), e1);
			// Fallback: individual persist
			for (int i = 0; i < pds.size(); i++) {
				try {
					handleGraphPersist(pds.get(i), graphIds.get(i));
				} catch (Exception ex) {
					MonitoringLogger.printErr(1,
							"NOCPDObs :: handleGraphPersistBulk :: INDIVIDUAL FALLBACK FAILED"
									+ " :: id=" + pds.get(i).getId()
									+ " | graphId=" + graphIds.get(i)
									+ " | error=" + ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Removes either by poll ID (an SQL delete plus perf group mapping cleanup) or by the PD
	 * through removePoll. The re-add and graph mapping run only when the removal did not throw,
	 * and errors are logged, not thrown.
	 */
	private void removeAndAddPolleddata(String requestType, PolledData pd, String graphId,
			boolean usePollID) {
		boolean isPolledDataRemoved = false;
		try {
			if(usePollID) {
				Collector.pollmgr.execute("delete from PolledData where id="+pd.getId());
				PerfGroupUtil.getInstance().deleteFromPerfGroupToPollMapForPD(pd);
			}else {
				Collector.pollmgr.removePoll(pd, false);
			}
			isPolledDataRemoved = true;
			MonitoringLogger.printLog(1,
					"NOCPDObs :: removeAndAddPolleddata :: PD:" + pd.getId() + "-" + pd.getKey()
							+ " has been removed. Request_type :" + requestType);
		} catch (Exception e) {
			MonitoringLogger.printErr(1,
					"NOCPDObs :: Exception while removing the PD:" + pd.getId() + "-" + pd.getKey(), e);
		}
		if(!isPolledDataRemoved){
			MonitoringLogger.printLog(1,
					"NOCPDObs :: removeAndAddPolleddata :: Skipping re-add since remove failed for PD:" + pd.getId() + "-" + pd.getKey()
							+ ". Request_type :" + requestType);
			return;
		}
		try {
			Collector.pollmgr.addPDBlindly(pd);
			handleGraphPersist(pd, graphId);
				MonitoringLogger.printLog(1,
						"NOCPDObs :: PD:" + pd.getId() + "-" + pd.getKey() + " has been added. Request_type :"
								+ requestType);
		} catch (Exception e) {
			MonitoringLogger.printErr(1,
					"NOCPDObs :: Exception while Re-Adding the PD:" + pd.getId() + "-" + pd.getKey(), e);
		}
	}

	/**
	 * A plain PolledData is built first only to read the multiple flag from the properties. When
	 * the flag is set, it is rebuilt as MultiplePolledData from the same properties.
	 */
	private PolledData createPolledDataFromProps(Properties pdProp, long id, long timeDiff) {
		PolledData pd = new PolledData();
		pd.setProperties(pdProp);
		if (pd.getIsMultiplePolledData()) {
			pd = new MultiplePolledData();
			pd.setProperties(pdProp);
		}
		pd.setId(id);
		pd.setSave(true);
		// Shifts the region's timeVal onto the central clock, so 5000 with a timeDiff of -200
		// becomes 4800.
		pd.setTimeVal(pd.getTimeVal() + timeDiff);
		pd.setActive(false);

		return pd;
	}

	private void deleteInstanceData(long id) throws DataAccessException {
		// Deletes the InstanceData rows selected by a criteria on POLLID built with this poll ID.
		Criteria criteria = new Criteria(new Column("InstanceData", "POLLID"), (Object) id, 0);
		DataAccess.delete("InstanceData", criteria);
	}

	/**
	 * for updating the status or the addition/removal/modification of the poll
	 * after
	 * central persistence update to remote operation manager.
	 * 
	 * @param type denoting the type of change
	 * @param pd   the changed PolledData
	 */
	public void update(int type, PolledData pd) {
		// Codes 22, 21 and 26 set type to ADDED, MODIFIED and REMOVED. Any other code sends the
		// properties with no type set, and the id property is removed before the XML is built.
		Properties pdProp = pd.getProperties();
		String id = (String) pdProp.remove("id");
		String regionID = pd.getWebNMS();
		if (type == 22) {
			pdProp.setProperty("type", "ADDED");
		} else if (type == 21) {
			pdProp.setProperty("type", "MODIFIED");
		} else if (type == 26) {
			pdProp.setProperty("type", "REMOVED");
		}
		Element elt = XmlParseUtil.createNodeFromProperties(pdProp, "PolledData");
		Element element = XmlParseUtil.createDocElement(elt);
		DataObject dataObj = DataObjectUtil.getDataObject(element);
		// Sent to the region named by the PD's webnms value, under the same module ID 11 used for
		// registration.
		ITOMEEDataTransfer.getInstance().sendData(regionID, dataObj, 11);
	}

	/**
	 * PollingObject changes are not forwarded; this method does nothing.
	 */
	public void update(int type, PollingObject po) {
	}

	/**
	 * Vector updates are ignored.
	 */
	public void update(Vector v) {
	}

	/**
	 * XMLNode updates are ignored.
	 */
	public void update(XMLNode node) {

	}

	@Override
	public int getModuleID() {
		// Module ID shared with registration in initialize, deregistration in shutDown and sending
		// in update.
		return 11;
	}

	@Override
	public void shutDown() {
		// Deregisters module 11 and clears the singleton, so the next getInstance builds and
		// registers a new observer.
		SPPNOCHandler.getInstance().deRegister(11);
		pollUnitObserver = null;
	}

	public boolean deleteObject(XMLNode node) throws RemoteException, NmsException {
		try {
			// An NmsPollException is logged and reported as false; RemoteException and
			// NmsException from the poll manager propagate to the caller.
			return Collector.pollmgr.deleteObject(node);
		} catch (NmsPollException e) {
			OpManagerLogger.DISTERR.fail(
					NmsUtil.GetString("Exception while processing bulk delete request "), e);
		}
		return false;
	}

	/**
	 * Prints and resets the per-probe PolledData receive statistics.
	 * Shows a breakdown of PD changes received per probe and protocol:
	 * added / modified / removed / remove+add.
	 * Counters are cleared after each print so each log line shows only
	 * the delta since the previous run.
	 */
	public void printPolledDataReceivedInCentralServer() {
		// Per-probe breakdown
		StringBuilder probeStats = new StringBuilder();
		// Appends one line per probe, listing each protocol's four counters in the order ADD, MOD,
		// REM, R&A, then logs everything as a single INFO entry.
		for (Map.Entry<String, ConcurrentHashMap<String, AtomicLongArray>> probeEntry
				: PROBE_PROTOCOL_PD_COUNTS.entrySet()) {
			probeStats.append("\n  probe=").append(probeEntry.getKey());
			for (Map.Entry<String, AtomicLongArray> protoEntry : probeEntry.getValue().entrySet()) {
				AtomicLongArray c = protoEntry.getValue();
				probeStats.append(" | protocol=").append(protoEntry.getKey())
						.append(" [ADD=").append(c.get(IDX_ADDED))
						.append(" MOD=").append(c.get(IDX_MODIFIED))
						.append(" REM=").append(c.get(IDX_REMOVED))
						.append(" R&A=").append(c.get(IDX_REMOVEANDADD))
						.append("]");
			}
		}
		DefaultLogger.EE_REQUEST.printLog(Level.INFO,
				"NOCPDObs :: HOURLY PD RECEIVE STATS [PER-PROBE] :: " + probeStats);
		// Reset
		for (ConcurrentHashMap<String, AtomicLongArray> probeMap : PROBE_PROTOCOL_PD_COUNTS.values()) {
			for (AtomicLongArray counts : probeMap.values()) {
				counts.getAndSet(IDX_ADDED, 0L);
				counts.getAndSet(IDX_MODIFIED, 0L);
				counts.getAndSet(IDX_REMOVED, 0L);
				counts.getAndSet(IDX_REMOVEANDADD, 0L);
			}
		}
	}

	/**
	 * Fallback for a failed bulk add: adds the PDs one at a time, re-adding by poll id
	 * on duplicate keys, and persists their GRAPHTOPOLLMAP entries individually.
	 */
	private void processIndividualAddFallback(List<PolledData> pds, List<String> graphIds,
			BulkContext ctx, String requestType) {
		// A size mismatch is only logged, and the loop still runs over every PD using the same
		// index into graphIds.
		if (graphIds != null && graphIds.size() != pds.size()) {
			MonitoringLogger.printErr(1,
					"NOCPDObs :: " + requestType + " Fallback :: pds-graphIds SIZE MISMATCH"
							+ " :: pds.size=" + pds.size() + " | graphIds.size=" + graphIds.size()
							+ " | GRAPHTOPOLLMAP entries will be incomplete for unmatched PDs", null);
		}
		for (int i = 0; i < pds.size(); i++) {
			PolledData pd = pds.get(i);
			String graphId = graphIds != null ? graphIds.get(i) : null;
			try {
				Collector.pollmgr.addPDBlindly(pd);
			} catch (Exception ex) {
				MonitoringLogger.printErr(1,
						"NOCPDObs :: " + requestType + " Fallback :: ADD FAILED"
								+ " :: id=" + pd.getId() + " | key=" + pd.getKey()
								+ " | error=" + ex.getMessage(), ex);
				// On a duplicate key, the stored PD with the same id is fetched. When its key
				// differs, the PD is removed by poll ID and re-added, which counts as success;
				// when the key is the same or no PD is found, it counts as a failure.
				if (ex.getMessage() != null && ex.getMessage().contains("duplicate key")) {
					try {
						Properties matchProp = new Properties();
						matchProp.setProperty("id", String.valueOf(pd.getId()));
						Vector<PolledData> dbPds = Collector.pollmgr.getObjects("PolledData", matchProp);
						PolledData tempPD = dbPds != null && !dbPds.isEmpty() ? dbPds.get(0) : null;
						if (tempPD != null && !pd.getKey().equals(tempPD.getKey())) {
							removeAndAddPolleddata(requestType, pd, graphId, true);
							incrementContextCounters(ctx, requestType);
						} else {
							ctx.failCount++;
						}
					} catch (Exception e1) {
						ctx.failCount++;
						MonitoringLogger.printErr(1,
								"NOCPDObs :: " + requestType + " Fallback :: RE-ADD FAILED"
										+ " :: id=" + pd.getId() + " | key=" + pd.getKey(), e1);
					}
				} else {
					ctx.failCount++;
				}
				// Skips the mapping step below: the re-add path has already stored the graph
				// mapping, and a failed add has nothing to map.
				continue;
			}
			// ADD succeeded — persist GRAPHTOPOLLMAP individually
			try {
				// A mapping failure is logged, but the PD still counts as added because its insert
				// succeeded.
				handleGraphPersist(pd, graphId);
			} catch (Exception ex) {
				MonitoringLogger.printErr(1,
						"NOCPDObs :: " + requestType + " Fallback :: GRAPHTOPOLLMAP FAILED"
								+ " :: id=" + pd.getId() + " | graphId=" + graphId
								+ " | error=" + ex.getMessage(), ex);
			}
			incrementContextCounters(ctx, requestType);
		}
	}

	/**
	 * Every call adds one success. "REMOVEandADD" raises removeAndAddCount, and any other request
	 * type raises addedCount.
	 */
	private void incrementContextCounters(BulkContext ctx, String requestType) {
		ctx.successCount++;
		if ("REMOVEandADD".equals(requestType)) {
			ctx.removeAndAddCount++;
		} else {
			ctx.addedCount++;
		}
	}
}
