/*
 * Applies this node's pending config rows straight from the database, outside the live push
 * handled by ConfigPushProcessor. It records SUCCESS or FAILED per row plus a node-level restart
 * status. applyPendingForCurrentNode reads the current node's pending rows and routes FILE rows to
 * FileConfigApplier and all others to DbConfigApplier.applyRaw. It then either restarts the
 * service or marks the node COMPLETED. Two upgrade entry points deal only with pending FILE rows:
 * one marks them SUCCESS when a flag file exists, the other applies them for one node. The three
 * worker methods catch Throwable and only log it.
 */
package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * ConfigPushStartupApplier
 *
 * The LOCAL, DB-direct pick-up path for pending (IN_PROGRESS) config rows of
 * this node:
 *
 *   1. read this node's IN_PROGRESS rows
 *   2. for each: FILE -> FileConfigApplier, DB -> DbConfigApplier (region
 *      filter applied on probes), persist SUCCESS/FAILED
 *   3. if any applied row required a restart, call
 *      ShutDownServer.restartService().
 */
public final class ConfigPushStartupApplier {

    private ConfigPushStartupApplier() {
    }

    /**
     * Fire {@link #applyPendingForCurrentNode()} on a background (non-daemon)
     * thread and return immediately.
     */
    public static void applyPendingForCurrentNodeAsync() {
        // Non-daemon, so the JVM does not exit while pending rows are still being applied, even
        // after the starting thread has finished.
        Thread t = new Thread(ConfigPushStartupApplier::applyPendingForCurrentNode, "ConfigPushStartupApplier");
        t.setDaemon(false);
        t.start();
    }

    /**
     * Applies this node's pending config rows, records the outcome and, if any
     * applied row required it, restarts the service.
     */
    public static void applyPendingForCurrentNode() {
        try {
            // make sure the registry is initialised before applying
            ConfigSyncRegistry.getInstance();
            String node = ConfigNodeUtil.getCurrentNodeIdentifier();
            List<Map<String, Object>> pending = ConfigPushDBUtil.getPendingStatusRows(node);
            if (pending.isEmpty()) {
                // no config to apply -> mark completed immediately.
                ConfigPushLogUtil.debug("ConfigPushStartupApplier :: no pending config for node [" + node + "].");
                // Even with nothing to apply, the node's restart status is moved to COMPLETED, so
                // a start with no work still closes it out.
                ConfigPushDBUtil.updateRestartStatusRaw(node, "COMPLETED");
                return;
            }
            ConfigPushLogUtil.summary("ConfigPushStartupApplier :: applying " + pending.size() + " pending config target(s) for node [" + node + "].");
            // The region filter is used only on probes. On other nodes, or when the region lookup
            // throws, DbConfigApplier.applyRaw receives null.
            String filterValue = NmsUtil.isOPMProbe_OR_OPMPlusProbe ? safeRegionId() : null;
            boolean restartNeeded = false;
            for (Map<String, Object> row : pending) {
                long statusId = ((Number) row.get("STATUS_ID")).longValue();
                String pushType = String.valueOf(row.get("PUSH_TYPE"));
                String targetName = String.valueOf(row.get("TARGET_NAME"));
                // String.valueOf turns a null column into the text "null". parseJson cannot parse
                // that, so it logs the error and returns an empty map.
                String configJson = String.valueOf(row.get("CONFIGURATION_DATA"));
                // Only an actual Boolean TRUE counts, so the string "true" or a null column reads
                // as false.
                boolean rr = Boolean.TRUE.equals(row.get("RESTART_REQUIRED"));
                LinkedHashMap<String, String> kv = parseJson(configJson);
                // A failure on one row is recorded as FAILED and the loop continues. restartNeeded
                // is set only by rows that applied successfully and asked for a restart.
                try {
                    if ("FILE".equals(pushType)) {
                        FileConfigApplier.apply(targetName, kv);
                    } else {
                        DbConfigApplier.applyRaw(targetName, kv, filterValue);
                    }
                    ConfigPushDBUtil.updateStatus(statusId, "SUCCESS", null);
                    if (rr) {
                        restartNeeded = true;
                    }
                    ConfigPushLogUtil.debug("ConfigPushStartupApplier :: applied " + pushType + " target [" + targetName + "] on node [" + node + "].");
                } catch (Exception e) {
                    ConfigPushLogUtil.error("ConfigPushStartupApplier :: failed to apply " + pushType + " target [" + targetName + "] on node [" + node + "]", e);
                    ConfigPushDBUtil.updateStatus(statusId, "FAILED", ConfigPushLogUtil.failureReason(e));
                }
            }
            // The restart happens at most once, after every row is processed. RESTART_IN_PROGRESS
            // is written before restartService, because the restart can end this process before
            // any later write.
            if (restartNeeded) {
                ConfigPushLogUtil.summary("ConfigPushStartupApplier :: restart required after startup-apply on node [" + node + "] - restarting.");
                ConfigPushDBUtil.updateRestartStatusRaw(node, "RESTART_IN_PROGRESS");
                ShutDownServer.restartService();
            } else {
                ConfigPushDBUtil.updateRestartStatusRaw(node, "COMPLETED");
            }
        } catch (Throwable t) {
            // Catching Throwable keeps errors on the background thread in the log. In that case
            // the node's restart status is not updated.
            ConfigPushLogUtil.error("ConfigPushStartupApplier :: applyPendingForCurrentNode failed.", t);
        }
    }

    /**
     * Settles all pending FILE node statuses to SUCCESS on the first start
     * after an upgrade, when Mickey/FOS is enabled and the
     * ppm-applied.txt flag file is present.
     */
    public static void settlePendingFileStatusesOnFirstStartAfterUpgrade() {
        try {
            // Rows are marked SUCCESS without applying anything here. Nothing in this method
            // removes the flag file, so every call settles again while the file exists.
            if (!ConfigNodeUtil.isMickeyFosEnabled()) {
                return;
            }
            // PureUtils.rootDir is joined by plain concatenation, so it must end with a path
            // separator for the file to be looked up inside that directory.
            if (!new File(PureUtils.rootDir + "ppm-applied.txt").exists()) {
                return;
            }
            ConfigPushLogUtil.summary("ConfigPushStartupApplier :: first start after upgrade (ppm-applied.txt present) - settling all pending FILE node statuses cluster-wide (NEW failover).");
            ConfigPushDBUtil.markAllPendingFileNodeStatusesSuccess();
        } catch (Throwable t) {
            ConfigPushLogUtil.error("ConfigPushStartupApplier :: settlePendingFileStatusesOnFirstStartAfterUpgrade failed.", t);
        }
    }

    /**
     * Post-upgrade settlement of pending FILE configs.
     *
     * @param newFailoverModel true: NEW (Mickey/FOS) model, settlement is
     *        deferred to settlePendingFileStatusesOnFirstStartAfterUpgrade;
     *        false: OLD model, the pending FILE configs of
     *        {@code currentNodeId} are applied here.
     * @param currentNodeId this node's identifier.
     */
    public static void settlePendingFileConfigsForUpgrade(boolean newFailoverModel, String currentNodeId) {
        // Upgrade mode is switched on before either branch, so even the NEW-model early return
        // logs with it on.
        ConfigPushLogUtil.enableUpgradeMode();
        try {
            if (newFailoverModel) {
                ConfigPushLogUtil.summary("ConfigPushStartupApplier :: upgrade settling (NEW failover) - skipped here; deferred to the first post-upgrade service start (see settlePendingFileStatusesOnFirstStartAfterUpgrade).");
                return;
            }
            if (currentNodeId == null || currentNodeId.trim().isEmpty()) {
                ConfigPushLogUtil.error("ConfigPushStartupApplier :: upgrade settling (OLD failover) skipped - current node id is null.", new Exception("null currentNodeId"));
                return;
            }
            // OLD failover: apply the pending FILE config for THIS node now.
            List<Map<String, Object>> pending = ConfigPushDBUtil.getPendingStatusRows(currentNodeId);
            // Counts only successful applies. Failed rows appear as FAILED in the database but not
            // in the summary count.
            int applied = 0;
            for (Map<String, Object> row : pending) {
                String pushType = String.valueOf(row.get("PUSH_TYPE"));
                // Non-FILE rows are skipped and left in their pending state, neither applied nor
                // marked.
                if (!"FILE".equals(pushType)) {
                    continue; // only FILE pushes are settled here
                }
                long statusId = ((Number) row.get("STATUS_ID")).longValue();
                String targetName = String.valueOf(row.get("TARGET_NAME"));
                String configJson = String.valueOf(row.get("CONFIGURATION_DATA"));
                try {
                    FileConfigApplier.apply(targetName, parseJson(configJson));
                    ConfigPushDBUtil.updateStatus(statusId, "SUCCESS", null);
                    applied++;
                    ConfigPushLogUtil.debug("ConfigPushStartupApplier :: upgrade settling (OLD failover) applied FILE target [" + targetName + "] on node [" + currentNodeId + "].");
                } catch (Exception e) {
                    ConfigPushLogUtil.error("ConfigPushStartupApplier :: upgrade settling failed to apply FILE target ["
                            + targetName + "] on node [" + currentNodeId + "]", e);
                    ConfigPushDBUtil.updateStatus(statusId, "FAILED", ConfigPushLogUtil.failureReason(e));
                }
            }
            // Unlike applyPendingForCurrentNode, this path ignores RESTART_REQUIRED and writes no
            // node restart status.
            ConfigPushLogUtil.summary("ConfigPushStartupApplier :: upgrade settling (OLD failover) - applied " + applied + " pending FILE target(s) for node [" + currentNodeId + "].");
        } catch (Throwable t) {
            ConfigPushLogUtil.error("ConfigPushStartupApplier :: settlePendingFileConfigsForUpgrade failed.", t);
        }
    }

    /**
     * Any Throwable from the region lookup yields null, so probe startup still applies DB rows,
     * just without a region filter.
     */
    private static String safeRegionId() {
        try {
            return NOCServerCommAPI.getInstance().getRegionID();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Never returns null. Blank input or unparseable JSON gives an empty map, with the parse error
     * logged. For example {"port":8080} becomes {port="8080"}.
     */
    private static LinkedHashMap<String, String> parseJson(String json) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (json == null || json.trim().isEmpty()) {
            return map;
        }
        try {
            JSONObject o = new JSONObject(json);
            for (String key : o.keySet()) {
                Object v = o.get(key);
                map.put(key, v == null ? "" : String.valueOf(v));
            }
        } catch (Exception e) {
            ConfigPushLogUtil.error("ConfigPushStartupApplier :: failed to parse configuration JSON: " + json, e);
        }
        return map;
    }
}
