package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers that resolve the failover / multi-node topology for a config push.
 * <p>
 * Every failover call is wrapped in try/catch; on error the node is treated as
 * the active (primary) node, or the feature as not enabled.
 */
public final class ConfigNodeUtil {

    private ConfigNodeUtil() {
    }

    /**
     * Whether any failover is configured at all (classic FOS or Mickey FOS).
     */
    public static boolean isFailoverEnabled() {
        // Mickey FOS is checked first and short-circuits, so the classic FOS manager is only
        // queried when Mickey FOS reports false or its check failed.
        return isMickeyFosEnabled() || isOldFosEnabled();
    }

    /**
     * Guarded Mickey FOS detection; returns {@code false} if the check fails.
     */
    public static boolean isMickeyFosEnabled() {
        try {
            return ITOMFosUtil.getInstance().isMickeyFosEnabled();
        } catch (final Throwable t) { // NOSONAR : assume not enabled
            OpManagerLogger.DISTERR.fail("ConfigNodeUtil :: isMickeyFosEnabled check failed, assuming not enabled.", t);
            return false;
        }
    }

    /**
     * Classic FOS check, used as an extra positive signal in
     * {@link #isFailoverEnabled()}. Returns {@code false} if the check fails.
     */
    private static boolean isOldFosEnabled() {
        try {
            return BEFailOverManager.getInstance().isOpmFos();
        } catch (final Throwable t) { // NOSONAR : assume not enabled
            return false;
        }
    }

    /**
     * Whether this deployment runs in multi-node (Failover) mode.
     */
    public static boolean isMultiNode() {
        try {
            return ITOMFosUtil.getInstance().isMickeyMultiNodeFosEnabled();
        } catch (final Throwable t) { // NOSONAR : assume single-node
            return false;
        }
    }

    /**
     * The ordered list of node identifiers in this deployment (1, 2 or 4
     * entries). The first entry is the primary node.
     */
    public static List<String> getAllNodeIdentifiers() {
        // A fresh mutable list is returned on every call, so callers may add to it without
        // affecting later calls.
        final List<String> nodes = new ArrayList<>();
        if (!isFailoverEnabled()) {
            nodes.add("OPM_Primary");
            return nodes;
        }
        nodes.add("OPM_Primary");
        nodes.add("OPM_Secondary");
        // The DR pair is only added on top of the primary/secondary pair, so the list holds 2 or 4
        // entries under failover and 1 without it, never 3.
        if (isMultiNode()) {
            nodes.add("OPM_DR_PRIMARY");
            nodes.add("OPM_DR_Secondary");
        }
        return nodes;
    }

    /**
     * The node identifiers whose status must be tracked for a push. DB pushes
     * are tracked only for the current node.
     */
    public static List<String> getStatusNodeIdentifiers(final String pushType) {
        // The match is case-sensitive; "db" or null falls through to the full node list.
        if ("DB".equals(pushType)) {
            final List<String> single = new ArrayList<>(1);
            single.add(getCurrentNodeIdentifier());
            return single;
        }
        return getAllNodeIdentifiers();
    }

    /**
     * This node's identifier, resolved from the classic or Mickey failover
     * mechanism. Defaults to {@code OPM_Primary} in single-node deployments and
     * on any resolution failure.
     */
    public static String getCurrentNodeIdentifier() {
        if (!isFailoverEnabled()) {
            return "OPM_Primary";
        }
        // Only classic FOS reaches this branch, and it never yields a DR identifier.
        if (!isMickeyFosEnabled()) {
            // Classic FOS: the standby has the primary server properties file.
            return new File(FileConstants.PRIMARYSERVER_PROPERTIES).exists()
                ? "OPM_Secondary" : "OPM_Primary";
        }
        // Both flags start false, so a failure part-way through the lookup resolves to
        // OPM_Primary, or to OPM_Secondary when standby was read before the DR check failed.
        boolean standby = false;
        boolean dr = false;
        try {
            final ITOMFosUtil fos = ITOMFosUtil.getInstance();
            standby = fos.isInStandbyMode();
            // isDRServer is only consulted in multi-node mode; a single failover pair always maps
            // to OPM_Primary or OPM_Secondary.
            dr = isMultiNode() && fos.isDRServer();
        } catch (final Throwable t) { // NOSONAR : assume primary
            OpManagerLogger.DISTERR.fail("ConfigNodeUtil :: current node resolution failed, defaulting to primary.", t);
        }
        if (dr) {
            return standby ? "OPM_DR_Secondary" : "OPM_DR_PRIMARY";
        }
        return standby ? "OPM_Secondary" : "OPM_Primary";
    }

    /**
     * Whether this node is currently the active (non-standby) node. Always
     * {@code true} without failover and on any check failure.
     */
    public static boolean isActiveNode() {
        if (!isFailoverEnabled()) {
            return true;
        }
        // Classic FOS decides by primary role; Mickey FOS decides by standby mode, and the two
        // never both apply.
        if (!isMickeyFosEnabled()) {
            try {
                return BEFailOverManager.getInstance().isPrimaryRole();
            } catch (final Throwable t) { // NOSONAR : assume active
                return true;
            }
        }
        try {
            return !ITOMFosUtil.getInstance().isInStandbyMode();
        } catch (final Throwable t) { // NOSONAR : assume active
            return true;
        }
    }

    /**
     * The standby node identifiers ({@code OPM_Secondary} and
     * {@code OPM_DR_Secondary}) present in this deployment, derived from
     * {@link #getAllNodeIdentifiers()}. Empty in a single-node deployment.
     */
    public static List<String> getStandbyNodeIdentifiers() {
        final List<String> all = getAllNodeIdentifiers();
        final List<String> standbys = new ArrayList<>();
        for (final String n : all) {
            if ("OPM_Secondary".equals(n) || "OPM_DR_Secondary".equals(n)) {
                standbys.add(n);
            }
        }
        // Unlike getAllNodeIdentifiers, this result is read-only; adding to it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(standbys);
    }

    /**
     * Whether {@code targetIdentifier} denotes a central failover node rather
     * than a probe-local target.
     */
    public static boolean isCentralNodeIdentifier(final String targetIdentifier) {
        // Matching is exact and case-sensitive, including the differing case of OPM_DR_PRIMARY;
        // any other spelling counts as a probe-local target.
        return "OPM_Primary".equals(targetIdentifier)
            || "OPM_Secondary".equals(targetIdentifier)
            || "OPM_DR_PRIMARY".equals(targetIdentifier)
            || "OPM_DR_Secondary".equals(targetIdentifier);
    }

    /**
     * OR-collapses a set of central-node statuses into one status:
     * <ul>
     *   <li>any {@code SUCCESS} -&gt; {@code SUCCESS},</li>
     *   <li>{@code FAILED} if no SUCCESS exists and any node failed,</li>
     *   <li>{@code IN_PROGRESS} otherwise.</li>
     * </ul>
     * An empty list yields {@code IN_PROGRESS}.
     */
    public static String collapseCentralStatus(final List<String> nodeStatuses) {
        boolean anyFailed = false;
        // Returns on the first SUCCESS, so statuses after it are never inspected; null or unknown
        // statuses count as neither failed nor successful.
        for (final String s : nodeStatuses) {
            if ("SUCCESS".equals(s)) {
                return "SUCCESS";
            }
            if ("FAILED".equals(s)) {
                anyFailed = true;
            }
        }
        return anyFailed ? "FAILED" : "IN_PROGRESS";
    }

    /**
     * Counts acknowledgement rows per target: central-node rows are collapsed
     * into a single row via {@link #collapseCentralStatus(List)}, all other
     * rows are counted as-is.
     *
     * @param tiStatusPairs raw acknowledgement rows, each {@code {targetIdentifier, status}}
     * @return a 3-element array {@code {successCount, failureCount, inProgressCount}}
     */
    public static int[] computeCollapsedCounts(final List<String[]> tiStatusPairs) {
        int success = 0;
        int failure = 0;
        int inprogress = 0;
        // Null and empty input give all-zero counts; a null pair element or a pair shorter than
        // two would throw below.
        if (tiStatusPairs == null || tiStatusPairs.isEmpty()) {
            return new int[] {0, 0, 0};
        }
        final List<String> nodeStatuses = new ArrayList<>();
        for (final String[] pair : tiStatusPairs) {
            final String ti = pair[0];
            final String st = pair[1];
            // Example: rows {OPM_Primary, FAILED}, {OPM_Secondary, SUCCESS}, {probeA, FAILED} give
            // {1, 1, 0}: the two central rows collapse to one SUCCESS, the probe row adds one
            // failure.
            if (isCentralNodeIdentifier(ti)) {
                nodeStatuses.add(st);
                continue;
            }
            if ("SUCCESS".equals(st)) {
                success++;
            } else if ("FAILED".equals(st)) {
                failure++;
            } else {
                // Anything that is neither SUCCESS nor FAILED, including null, counts as in
                // progress.
                inprogress++;
            }
        }
        // Central rows add at most one to the totals, however many failover nodes reported.
        if (!nodeStatuses.isEmpty()) {
            final String collapsed = collapseCentralStatus(nodeStatuses);
            if ("SUCCESS".equals(collapsed)) {
                success++;
            } else if ("FAILED".equals(collapsed)) {
                failure++;
            } else {
                inprogress++;
            }
        }
        return new int[] {success, failure, inprogress};
    }
}
