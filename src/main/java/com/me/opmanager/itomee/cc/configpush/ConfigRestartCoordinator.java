package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.admin.ShutDownServer;

import java.util.List;

/**
 * Coordinates restart semantics for the config-push apply endpoints.
 *
 *   • Immediate  → {@link #triggerCentralRestart} / {@link #triggerLocalRestart} -
 *                   records a RESTART_NOW action and asynchronously schedules a
 *                   service restart after a 5 s delay.
 *   • Deferred   → {@link #flagDeferredRestart} - records the action but does
 *                   NOT restart the service itself. It sets the
 *                   <code>isPatchRestartRequired</code> sysprop so the restart
 *                   happens later via the smart-upgrade UI.
 */
public final class ConfigRestartCoordinator {

    private ConfigRestartCoordinator() {
        // utility
    }

    /**
     * Records a RESTART_NOW action for each listed node then asynchronously
     * schedules a restart of the current (central) node.
     */
    public static void triggerCentralRestart(List<String> centralNodeIdentifiers) {
        restartNodes(centralNodeIdentifiers, "central");
    }

    /**
     * Records a RESTART_NOW action for each listed node then asynchronously
     * schedules a restart of the current (probe) node.
     */
    public static void triggerLocalRestart(List<String> probeNodeIdentifiers) {
        restartNodes(probeNodeIdentifiers, "probe");
    }

    /**
     * DEFERRED-restart handler.  Records a PENDING action for each node and
     * sets the <code>isPatchRestartRequired</code> system property, but does
     * NOT schedule a service restart.
     *
     * @param nodeIdentifiers every node whose restart is deferred
     */
    public static void flagDeferredRestart(List<String> nodeIdentifiers) {
        try {
            String current = ConfigNodeUtil.getCurrentNodeIdentifier();
            for (String node : nodeIdentifiers) {
                try {
                    // A failed insert for one node is logged and skipped, so the remaining nodes
                    // are still recorded and the property is still set.
                    ConfigPushDBUtil.insertRestartAction(node, "RESTART_NOW", "PENDING");
                } catch (Exception e) {
                    OpManagerLogger.DISTERR.fail(
                            "ConfigRestartCoordinator :: failed to record deferred restart action for node "
                                    + node, e);
                }
            }
            // Set after the DB rows are recorded.
            System.setProperty("isPatchRestartRequired", "true");
            OpManagerLogger.DISTOUT.log(
                    "ConfigRestartCoordinator :: deferred restart flagged for current node ["
                            + current + "]. isPatchRestartRequired set; awaiting user-initiated restart"
                            + " via the smart-upgrade UI popup.", 1);
        } catch (Exception e) {
            // Any failure, such as resolving the current node, is logged and swallowed; callers
            // never see an exception.
            OpManagerLogger.DISTERR.fail("ConfigRestartCoordinator :: flagDeferredRestart failed", e);
        }
    }

    private static void restartNodes(List<String> nodeIdentifiers, String context) {
        try {
            String current = ConfigNodeUtil.getCurrentNodeIdentifier();
            for (String node : nodeIdentifiers) {
                // Only the row for the node running this code is marked in progress, since it is
                // the one about to restart; the others stay pending.
                String status = node.equals(current)
                        ? "RESTART_IN_PROGRESS"
                        : "PENDING";
                try {
                    // Recording is per node and best-effort; a failed insert does not stop the
                    // restart from being scheduled.
                    ConfigPushDBUtil.insertRestartAction(node, "RESTART_NOW", status);
                } catch (Exception e) {
                    OpManagerLogger.DISTERR.fail(
                            "ConfigRestartCoordinator :: failed to record restart action for node " + node, e);
                }
            }
            // The restart is scheduled even when the list is empty or every insert failed.
            scheduleServiceRestart(context, current);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("ConfigRestartCoordinator :: restartNodes failed (" + context + ")", e);
        }
    }

    private static void scheduleServiceRestart(String context, String current) {
        // The restart runs on a separate thread so the calling request can return before the
        // service goes down.
        Thread restartThread = new Thread(() -> {
            try {
                // If the sleep is interrupted, the interrupt flag is restored and the restart
                // still goes ahead early rather than being cancelled.
                Thread.sleep(5000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            try {
                OpManagerLogger.DISTOUT.log(
                        "ConfigRestartCoordinator :: invoking service restart now (" + context
                                + ") for node [" + current + "].", 1);
                ShutDownServer.restartService();
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail(
                        "ConfigRestartCoordinator :: scheduled service restart failed (" + context + ")", e);
            }
        }, "ConfigPushServiceRestart-" + context);
        // The thread is not a daemon and is never joined; the log below can appear before the
        // restart has run.
        restartThread.start();
        OpManagerLogger.DISTOUT.log(
                "ConfigRestartCoordinator :: restart recorded (" + context + ") for node ["
                        + current + "]; service restart scheduled in 5000 ms.", 1);
    }

}
