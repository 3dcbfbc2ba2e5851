/*
 * Starts a configuration push. processPush resolves the probes and derives a scope label. For each
 * file target, then each DB target, persistAndStage writes a push row plus IN_PROGRESS status rows
 * and stages work for probes and this central node. Each probe is then sent one payload, and a
 * failed dispatch marks that probe's rows FAILED. When central is in scope, the items staged for
 * the current node are applied locally before any restart. Status ids travel inside the payloads
 * so that later acks can update these rows.
 */
package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConfigPushHandler {

	private static ConfigPushHandler instance;

	private ConfigPushHandler() {
	}

	public static synchronized ConfigPushHandler getInstance() {
		if (instance == null) {
			instance = new ConfigPushHandler();
		}
		return instance;
	}

	public boolean processPush(ConfigPushRequest req) {
		try {
			OpManagerLogger.DISTOUT.log("ConfigPushHandler :: processPush :: starting. files="
					+ req.getFileConfigs().size() + " dbTables=" + req.getDbConfigs().size()
					+ " allProbes=" + req.isAllProbes()
					+ " applyToCentral=" + req.isApplyToCentral()
					+ " restart=" + req.isRestartRequired(), 4);

			final List<String> probeNames = resolveProbes(req);
			// An explicit override wins; otherwise the flags pick the label, e.g.
			// applyToCentral=true and allProbes=false gives "CENTRAL_AND_PROBES", which is stored
			// on every push row of this request.
			final String scope = req.getScopeOverride() != null ? req.getScopeOverride()
					: (req.isApplyToCentral()
							? (req.isAllProbes() ? "CENTRAL_AND_ALL_PROBES" : "CENTRAL_AND_PROBES")
							: (req.isAllProbes() ? "ALL_PROBES" : "SPECIFIC_PROBES"));
			
			final boolean applyToCentral = req.isApplyToCentral();
			final String currentCentralNode = ConfigNodeUtil.getCurrentNodeIdentifier();

			// This also stops the push before any row is written when allProbes is set but no
			// probe name resolves.
			if (probeNames.isEmpty() && !applyToCentral) {
				OpManagerLogger.DISTERR.fail(
						"ConfigPushHandler :: processPush :: no probes and no central scope selected; nothing to do.",
						new Exception("Empty push scope"));
				return false;
			}

			// Seeding an empty list per probe lets persistAndStage add entries without null
			// checks, and the LinkedHashMap keeps resolution order. A name listed twice shares one
			// entry, so that probe gets one payload holding an item per occurrence.
			final Map<String, List<java.util.Map<String, Object>>> probePayloads =
					new LinkedHashMap<String, List<java.util.Map<String, Object>>>();
			for (String probe : probeNames) {
				probePayloads.put(probe, new ArrayList<java.util.Map<String, Object>>());
			}

			final List<CentralApplyItem> centralItems = new ArrayList<CentralApplyItem>();

			for (ConfigPushRequest.Target t : req.getFileConfigs()) {
				persistAndStage("FILE", t, req, scope, probeNames, applyToCentral,
						currentCentralNode, probePayloads, centralItems);
			}
			for (ConfigPushRequest.Target t : req.getDbConfigs()) {
				persistAndStage("DB", t, req, scope, probeNames, applyToCentral,
						currentCentralNode, probePayloads, centralItems);
			}

			// Each probe gets exactly one payload covering all targets, even when the target list
			// is empty.
			for (Map.Entry<String, List<java.util.Map<String, Object>>> entry : probePayloads.entrySet()) {
				final String probeName = entry.getKey();
				final List<java.util.Map<String, Object>> probeTargets = entry.getValue();
				java.util.Map<String, Object> payload = new java.util.HashMap<String, Object>();
				payload.put("restartRequired", req.isRestartRequired());
				payload.put("deferRestart", req.isDeferRestart());
				payload.put("targets", probeTargets);
				boolean dispatched = com.me.opmanager.itomee.cc.configpush.ConfigPushTransport
						.sendPushToProbe(probeName, payload);
				// Only a false return is handled here; an exception from the transport ends
				// processPush through the outer catch, and the remaining probes are not sent
				// anything.
				if (!dispatched) {
					markProbeDispatchFailed(probeName, probeTargets);
				}
			}

			// Probe payloads are all sent before any local apply or restart begins.
			if (applyToCentral) {
					boolean anyCentralApplied = applyOnCentral(centralItems);
					// The restart covers every node from getAllNodeIdentifiers, but only when at
					// least one local item reached SUCCESS.
					if (req.isRestartRequired()) {
						if (anyCentralApplied) {
							ConfigRestartCoordinator.triggerCentralRestart(ConfigNodeUtil.getAllNodeIdentifiers());
						} else {
							OpManagerLogger.DISTOUT.log(
								"ConfigPushHandler :: restart requested but NO central target applied successfully - skipping central restart (same behaviour as probe).", 1);
						}
					}
			}

			OpManagerLogger.DISTOUT.log("ConfigPushHandler :: processPush :: completed initiation.", 4);
			// True means the push was started; per-target outcomes are recorded later in the
			// status rows.
			return true;
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("ConfigPushHandler :: processPush :: failed.", e);
			return false;
		}
	}

	/**
	 * The push row stores how many status rows start IN_PROGRESS. Every central status node gets a
	 * row, but only the node running this code gets a CentralApplyItem; this class never touches
	 * the other nodes' rows again.
	 */
	private void persistAndStage(String pushType, ConfigPushRequest.Target target,
			ConfigPushRequest req, String scope, List<String> probeNames,
			boolean applyToCentral, String currentCentralNode,
			Map<String, List<Map<String, Object>>> probePayloads,
			List<CentralApplyItem> centralItems) throws Exception {
		String configJson = new JSONObject(target.getKeyValues()).toString();
		List<String> centralStatusNodes = applyToCentral
				? ConfigNodeUtil.getStatusNodeIdentifiers(pushType)
				: Collections.<String>emptyList();
		// Central counts once, whatever its node count: 3 probes plus two central status nodes
		// gives 4, and with central off it is just the probe count.
		int inprogressCount = probeNames.size() + (centralStatusNodes.isEmpty() ? 0 : 1);

		long pushId = ConfigPushDBUtil.insertPush(pushType, target.getName(), configJson,
				req.isRestartRequired(), scope, req.getUsername(), inprogressCount);

		for (String probe : probeNames) {
			long statusId = ConfigPushDBUtil.insertStatus(pushId, probe, "IN_PROGRESS");
			Map<String, Object> tp = new HashMap<String, Object>();
			tp.put("pushType", pushType);
			tp.put("targetName", target.getName());
			tp.put("keyValues", new LinkedHashMap<String, String>(target.getKeyValues()));
			// ConfigPushListener.handleAck updates rows by the statusId property, which is how a
			// probe's reply reaches this row.
			tp.put("statusId", statusId);
			probePayloads.get(probe).add(tp);
		}

		for (String node : centralStatusNodes) {
			long statusId = ConfigPushDBUtil.insertStatus(pushId, node, "IN_PROGRESS");
			if (node.equals(currentCentralNode)) {
				centralItems.add(new CentralApplyItem(pushType, target.getName(),
						new LinkedHashMap<String, String>(target.getKeyValues()), statusId));
			}
		}
	}

	/**
	 * Entries without a statusId are skipped, and a failed update is logged without stopping the
	 * loop. The logged count is the list size, not the number of rows actually changed.
	 */
	private void markProbeDispatchFailed(String probeName, List<java.util.Map<String, Object>> probeTargets) {
		for (java.util.Map<String, Object> target : probeTargets) {
			Object sid = target.get("statusId");
			if (sid == null) {
				continue;
			}
			try {
				ConfigPushDBUtil.updateStatusById(((Number) sid).longValue(), "FAILED",
						"Dispatch failed - probe unreachable: " + probeName);
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail(
						"ConfigPushHandler :: failed to mark dispatch-failure status for probe " + probeName, e);
			}
		}
		OpManagerLogger.DISTOUT.log(
				"ConfigPushHandler :: dispatch failed for probe [" + probeName + "] - marked "
						+ probeTargets.size() + " target status row(s) FAILED.", 1);
	}

	/**
	 * A failure affects only its own item. FILE goes to FileConfigApplier and any other type to
	 * DbConfigApplier. If writing SUCCESS throws after a good apply, the catch marks the row
	 * FAILED and the item is not counted. An empty list returns false.
	 */
	private boolean applyOnCentral(List<ConfigPushHandler.CentralApplyItem> items) {
		boolean anyApplied = false;
		for (ConfigPushHandler.CentralApplyItem item : items) {
			try {
				if ("FILE".equals(item.pushType)) {
					FileConfigApplier.apply(item.targetName, item.keyValues);
				} else {
					DbConfigApplier.apply(item.targetName, item.keyValues, null);
				}
				ConfigPushDBUtil.updateStatusById(item.statusId, "SUCCESS", null);
				anyApplied = true;
				OpManagerLogger.DISTOUT.log("ConfigPushHandler :: applied on central node, target=" + item.targetName, 4);
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail("ConfigPushHandler :: central apply failed for target "
						+ item.targetName, e);
				try {
					ConfigPushDBUtil.updateStatusById(item.statusId, "FAILED",
							ConfigPushLogUtil.failureReason(e));
				} catch (Exception ignore) {
					OpManagerLogger.DISTERR.fail("ConfigPushHandler :: failed to mark central status FAILED for target "
							+ item.targetName, ignore);
				}
			}
		}
		return anyApplied;
	}

	/**
	 * With allProbes, each record's PROBEID is mapped to a name and unnamed probes are dropped.
	 * Otherwise the request's names are trimmed and blanks dropped, with no check that they exist.
	 */
	private List<String> resolveProbes(ConfigPushRequest req) {
		List<String> probeNames = new ArrayList<String>();
		if (req.isAllProbes()) {
			java.util.List probeList = OpmeeHandler.getInstance().getProbeList();
			Iterator it = probeList.iterator();
			while (it.hasNext()) {
				HashMap probeData = (HashMap) it.next();
				String probeId = String.valueOf(probeData.get("PROBEID"));
				String probe = OpmeeHandler.getInstance().getProbeName(probeId);
				if (probe != null && !probe.isEmpty()) {
					probeNames.add(probe);
				}
			}
		} else {
			for (String p : req.getProbeNames()) {
				if (p != null && !p.trim().isEmpty()) {
					probeNames.add(p.trim());
				}
			}
		}
		return probeNames;
	}

	/**
	 * Holds what applyOnCentral needs for one target on this node, including the status row to
	 * mark.
	 */
	private static class CentralApplyItem {
		final String pushType;
		final String targetName;
		final LinkedHashMap<String, String> keyValues;
		final long statusId;

		CentralApplyItem(String pushType, String targetName, LinkedHashMap<String, String> keyValues,
				long statusId) {
			this.pushType = pushType;
			this.targetName = targetName;
			this.keyValues = keyValues;
			this.statusId = statusId;
		}
	}
}
