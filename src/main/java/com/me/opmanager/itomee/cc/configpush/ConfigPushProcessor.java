package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * ConfigPushProcessor
 *
 * Target-side processing of a config push payload. For every target it
 * persists a node-wise LOCAL row (PROBE_LOCAL/central) + this node's
 * IN_PROGRESS status, applies the config, marks SUCCESS/FAILED, acks central,
 * and, if a restart was requested, after ALL targets are applied + acked,
 * triggers a restart (or flags a deferred restart).
 */
public final class ConfigPushProcessor {

    private static ConfigPushProcessor instance;

    private ConfigPushProcessor() {
    }

    public static synchronized ConfigPushProcessor getInstance() {
        if (instance == null) {
            instance = new ConfigPushProcessor();
        }
        return instance;
    }

    /**
     * Applies one push payload on this node, one target at a time in payload order. Each target
     * gets a local status row, an apply and an ack to central; a failing target is acked FAILED
     * and does not stop the rest.
     */
    public void processRequest(DataObject dataObject) {
        // Wait until any in-progress server startup completes before touching
        // DB/transport config. In the steady state the flag is false and we fall
        // straight through.
        while (Boolean.getBoolean("startupInProgress")) {
            try {
                Thread.sleep(1000);
                OpManagerLogger.DISTOUT.log("ConfigPushProcessor :: waiting for server startup to complete before applying config push.", 3);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and stops waiting, so the push goes ahead even if
                // startup may still be running.
                Thread.currentThread().interrupt();
                break;
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = (Map<String, Object>) dataObject.getObjectData();
            if (payload == null) {
                OpManagerLogger.DISTERR.fail("ConfigPushProcessor :: null payload received.", new Exception("null config push payload"));
                return;
            }

            // A missing flag coerces to false, so an absent restartRequired never triggers a
            // restart.
            boolean restartRequired = toBoolean(payload.get("restartRequired"));
            boolean deferRestart = toBoolean(payload.get("deferRestart"));
            List<Map<String, Object>> targets = (List<Map<String, Object>>) payload.get("targets");
            if (targets == null || targets.isEmpty()) {
                OpManagerLogger.DISTERR.fail("ConfigPushProcessor :: no targets in payload.", new Exception("empty config push targets"));
                return;
            }

            List<String> probeNodes = ConfigNodeUtil.getAllNodeIdentifiers();
            String currentNode = ConfigNodeUtil.getCurrentNodeIdentifier();
            // region used when applying DB targets
            String regionName = NOCServerCommAPI.getInstance().getRegionID();

            boolean anyApplied = false;
            for (Map<String, Object> t : targets) {
                String pushType = (String) t.get("pushType");
                String targetName = (String) t.get("targetName");
                @SuppressWarnings("unchecked")
                Map<String, String> kv = (Map<String, String>) t.get("keyValues");
                // Throws on a missing statusId, and the outer catch then aborts every later
                // target. Targets already applied stay applied and acked.
                long centralStatusId = ((Number) t.get("statusId")).longValue();

                // node-wise local persistence for this node
                long localCurrentStatusId = persistLocalNodeWise(pushType, targetName, kv, restartRequired, currentNode);

                try {
                    if ("FILE".equals(pushType)) {
                        FileConfigApplier.apply(targetName, kv);
                    } else {
                        DbConfigApplier.apply(targetName, kv, regionName);
                    }
                    // Only a positive id means a row for this node was seeded, so zero or -1 skips
                    // the local update.
                    if (localCurrentStatusId > 0) {
                        ConfigPushDBUtil.updateStatusById(localCurrentStatusId, "SUCCESS", null);
                    }
                    // An exception from the local status update lands in the catch below. The same
                    // target is then marked FAILED and acked FAILED even though the apply itself
                    // succeeded.
                    ConfigPushTransport.sendAckToCentral(centralStatusId, "SUCCESS", null);
                    // Only successful applies count toward the restart decision. If every target
                    // fails, no restart happens even when one was requested.
                    anyApplied = true;
                    OpManagerLogger.DISTOUT.log("ConfigPushProcessor :: applied " + pushType + " target [" + targetName + "] on node [" + currentNode + "].", 4);
                } catch (Exception applyEx) {
                    OpManagerLogger.DISTERR.fail("ConfigPushProcessor :: apply failed for " + pushType + " target [" + targetName + "]", applyEx);
                    String reason = ConfigPushLogUtil.failureReason(applyEx);
                    if (localCurrentStatusId > 0) {
                        // Nested try so that a failing status write cannot stop the FAILED ack to
                        // central below.
                        try {
                            ConfigPushDBUtil.updateStatusById(localCurrentStatusId, "FAILED", reason);
                        } catch (Exception ignore) {
                            OpManagerLogger.DISTERR.fail("ConfigPushProcessor :: failed to mark local status FAILED.", ignore);
                        }
                    }
                    ConfigPushTransport.sendAckToCentral(centralStatusId, "FAILED", reason);
                }
            }

            // Runs only after the loop, so every target has been applied and acked before any
            // restart or deferral.
            if (restartRequired && anyApplied) {
                if (deferRestart) {
                    // Fresh-probe baseline: flag a deferred restart instead of
                    // restarting right away.
                    OpManagerLogger.DISTOUT.log("ConfigPushProcessor :: restart required but DEFERRED (fresh-probe baseline) - flagging smart-upgrade restart instead of auto-restart.", 1);
                    ConfigRestartCoordinator.flagDeferredRestart(probeNodes);
                } else {
                    OpManagerLogger.DISTOUT.log("ConfigPushProcessor :: restart required - triggering local restart after ack.", 1);
                    ConfigRestartCoordinator.triggerLocalRestart(probeNodes);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("ConfigPushProcessor :: processRequest failed.", e);
        }
    }

    /**
     * Records a LOCAL push row (PROBE_LOCAL / central) with IN_PROGRESS status
     * rows for the status nodes of the push type.
     *
     * @return the status row id for the current node, or -1 on failure.
     */
    private long persistLocalNodeWise(String pushType, String targetName, Map<String, String> kv,
                                      boolean restartRequired, String currentNode) {
        // -1 is the sentinel for "no status row for this node", whether persistence failed or this
        // node is not among the status nodes.
        long localCurrentStatusId = -1;
        try {
            List<String> statusNodes = ConfigNodeUtil.getStatusNodeIdentifiers(pushType);
            String json = new org.json.JSONObject(kv).toString();
            // if no nodes are targeted, no IN_PROGRESS rows are seeded
            int seedInprogress = statusNodes.isEmpty() ? 0 : 1;
            long localPushId = ConfigPushDBUtil.insertPush(pushType, targetName, json, restartRequired,
                    "PROBE_LOCAL", "central",
                    seedInprogress);
            for (String node : statusNodes) {
                long sid = ConfigPushDBUtil.insertStatus(localPushId, node, "IN_PROGRESS");
                // The row id is kept only for the current node. The other nodes' rows are seeded
                // here but not updated by this method.
                if (node.equals(currentNode)) {
                    localCurrentStatusId = sid;
                }
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("ConfigPushProcessor :: local node-wise persistence failed for target " + targetName, e);
        }
        return localCurrentStatusId;
    }

    /**
     * Coerces a payload value to boolean: Boolean values as-is, anything else
     * via its string form.
     */
    private boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        // Non-Boolean values count as true only for the text "true" in any case. For example,
        // "TRUE" gives true, while "yes" and 1 give false.
        return o != null && Boolean.parseBoolean(String.valueOf(o));
    }
}
