/*
 * Persists configuration pushes, their per-target status rows and service restart actions, and
 * keeps each push's success, failure and in-progress totals in step with its status rows. After a
 * status row changes, that push is recounted: its target/status pairs are read and passed to
 * ConfigNodeUtil.computeCollapsedCounts, and the three totals are written back to ConfigPush. The
 * read, update and settle operations each have two forms: one built on DataAccess query objects
 * (the Mickey path) and one on plain JDBC through a RelationalAPI connection. getPendingStatusRows
 * and updateStatus go straight to raw JDBC when ConfigPushLogUtil.isUpgradeMode() is true.
 * Otherwise they try the Mickey form first and fall back to raw JDBC if it throws.
 */
package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConfigPushDBUtil {

    private ConfigPushDBUtil() {}

    /**
     * Adds one ConfigPush row and returns its PUSH_ID, read back from the DataObject that
     * DataAccess.add returns, so callers can attach status rows through insertStatus. Success and
     * failure start at 0 and in-progress takes the caller's value. These starting totals stand
     * until a status update for this push triggers a recount.
     */
    public static long insertPush(String pushType, String targetName, String configJson,
            boolean restartRequired, String scope, String username, int inprogressCount) throws Exception {
        Row row = new Row("ConfigPush");
        row.set("PUSH_TYPE", pushType);
        row.set("TARGET_NAME", targetName);
        row.set("CONFIGURATION_DATA", configJson);
        row.set("RESTART_REQUIRED", restartRequired);
        row.set("PUSH_SCOPE", scope);
        row.set("USERNAME", username);
        // Timestamps here and elsewhere in this class are epoch milliseconds from
        // System.currentTimeMillis().
        row.set("CREATED_TIME", System.currentTimeMillis());
        row.set("SUCCESS_COUNT", 0);
        row.set("FAILURE_COUNT", 0);
        row.set("INPROGRESS_COUNT", inprogressCount);

        DataObject dObj = DataAccess.constructDataObject();
        dObj.addRow(row);
        DataObject added = DataAccess.add(dObj);
        // Going through Number.longValue accepts whatever numeric type the framework hands back
        // for the key column.
        long pushId = ((Number) added.getFirstValue("ConfigPush", "PUSH_ID")).longValue();
        ConfigPushLogUtil.debug("ConfigPushDBUtil :: inserted ConfigPush id=" + pushId
                + " type=" + pushType + " target=" + targetName);
        return pushId;
    }

    /**
     * Adds a status row for one target of an existing push and returns its STATUS_ID, the handle
     * later passed to updateStatus or updateStatusById. Inserting does not recount the push's
     * totals.
     */
    public static long insertStatus(long pushId, String targetIdentifier, String status) throws Exception {
        Row row = new Row("ConfigPushStatus");
        row.set("PUSH_ID", pushId);
        row.set("TARGET_IDENTIFIER", targetIdentifier);
        row.set("STATUS", status);

        DataObject dObj = DataAccess.constructDataObject();
        dObj.addRow(row);
        DataObject added = DataAccess.add(dObj);
        long statusId = ((Number) added.getFirstValue("ConfigPushStatus", "STATUS_ID")).longValue();
        ConfigPushLogUtil.debug("ConfigPushDBUtil :: inserted ConfigPushStatus id=" + statusId
                + " pushId=" + pushId + " target=" + targetIdentifier + " status=" + status);
        return statusId;
    }

    /**
     * Overwrites STATUS and ERROR_MESSAGE, writing errorMessage even when it is null, and stamps
     * ACKNOWLEDGED_TIME with the current time. It then recounts the owning push. The recount must
     * come after the update so the new status is included in the totals.
     */
    public static void updateStatusById(long statusId, String status, String errorMessage) throws Exception {
        UpdateQueryImpl uq = new UpdateQueryImpl("ConfigPushStatus");
        uq.setUpdateColumn("STATUS", status);
        uq.setUpdateColumn("ERROR_MESSAGE", errorMessage);
        uq.setUpdateColumn("ACKNOWLEDGED_TIME", System.currentTimeMillis());
        uq.setCriteria(new Criteria(new Column("ConfigPushStatus", "STATUS_ID"), statusId, 0));
        DataAccess.update(uq);

        // If no status row has this id, the lookup returns -1 and the recount is skipped. For
        // example, an unknown statusId changes nothing and recounts nothing.
        long pushId = getPushIdForStatus(statusId);
        if (pushId > 0) {
            recalculateCounts(pushId);
        }
        ConfigPushLogUtil.debug("ConfigPushDBUtil :: updated status id=" + statusId + " -> " + status);
    }

    /**
     * Reads the PUSH_ID of one status row, returning -1 when the query finds no row.
     */
    public static long getPushIdForStatus(long statusId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfigPushStatus"));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "PUSH_ID"));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "STATUS_ID"));
        sq.setCriteria(new Criteria(
                Column.getColumn("ConfigPushStatus", "STATUS_ID"), statusId, 0));

        DataObject dObj = DataAccess.get(sq);
        if (dObj.isEmpty()) {
            return -1;
        }
        return ((Number) dObj.getFirstValue("ConfigPushStatus", "PUSH_ID")).longValue();
    }

    /**
     * Rebuilds a push's three totals from all of its status rows. String.valueOf turns a null
     * TARGET_IDENTIFIER or STATUS into the text "null" before the pairs reach
     * computeCollapsedCounts.
     */
    public static void recalculateCounts(long pushId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfigPushStatus"));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "STATUS_ID"));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "TARGET_IDENTIFIER"));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "STATUS"));
        sq.setCriteria(new Criteria(
                Column.getColumn("ConfigPushStatus", "PUSH_ID"), pushId, 0));

        DataObject dObj = DataAccess.get(sq);
        List<String[]> tiStatusPairs = new ArrayList<>();
        java.util.Iterator<Row> rows = dObj.getRows("ConfigPushStatus");
        while (rows.hasNext()) {
            Row r = rows.next();
            tiStatusPairs.add(new String[]{
                    String.valueOf(r.get("TARGET_IDENTIFIER")),
                    String.valueOf(r.get("STATUS"))});
        }

        // The result is used positionally: index 0 becomes SUCCESS_COUNT, index 1 FAILURE_COUNT
        // and index 2 INPROGRESS_COUNT.
        int[] counts = ConfigNodeUtil.computeCollapsedCounts(tiStatusPairs);

        UpdateQueryImpl uq = new UpdateQueryImpl("ConfigPush");
        uq.setUpdateColumn("SUCCESS_COUNT", counts[0]);
        uq.setUpdateColumn("FAILURE_COUNT", counts[1]);
        uq.setUpdateColumn("INPROGRESS_COUNT", counts[2]);
        uq.setCriteria(new Criteria(new Column("ConfigPush", "PUSH_ID"), pushId, 0));
        DataAccess.update(uq);
    }

    /**
     * Records one restart action stamped with the current TRIGGERED_TIME and returns its
     * RESTART_ACTION_ID. Repeated calls for the same target add further rows; getRestartStatusRaw
     * later picks the one with the latest TRIGGERED_TIME.
     */
    public static long insertRestartAction(String targetIdentifier, String actionType,
            String restartStatus) throws Exception {
        Row row = new Row("ServiceRestartAction");
        row.set("TARGET_IDENTIFIER", targetIdentifier);
        row.set("ACTION_TYPE", actionType);
        row.set("RESTART_STATUS", restartStatus);
        row.set("TRIGGERED_TIME", System.currentTimeMillis());

        DataObject dObj = DataAccess.constructDataObject();
        dObj.addRow(row);
        DataObject added = DataAccess.add(dObj);
        long id = ((Number) added.getFirstValue("ServiceRestartAction", "RESTART_ACTION_ID")).longValue();
        ConfigPushLogUtil.debug("ConfigPushDBUtil :: inserted ServiceRestartAction id=" + id
                + " node=" + targetIdentifier + " status=" + restartStatus);
        return id;
    }

    /**
     * Sets RESTART_STATUS on the rows selected by the target identifier. The raw counterpart's SQL
     * updates every row for that target, not only the newest.
     */
    public static void updateRestartStatus(String targetIdentifier, String restartStatus) throws Exception {
        UpdateQueryImpl uq = new UpdateQueryImpl("ServiceRestartAction");
        uq.setUpdateColumn("RESTART_STATUS", restartStatus);
        uq.setCriteria(new Criteria(
                new Column("ServiceRestartAction", "TARGET_IDENTIFIER"), targetIdentifier, 0));
        DataAccess.update(uq);
    }

    /**
     * Lists the pending work for one node, one map per status row, with the same keys from both
     * paths. The Mickey path is skipped entirely in upgrade mode.
     */
    public static List<Map<String, Object>> getPendingStatusRows(String nodeIdentifier) {
        if (!ConfigPushLogUtil.isUpgradeMode()) {
            try {
                return getPendingStatusRowsMickey(nodeIdentifier);
            } catch (Throwable e) {
                ConfigPushLogUtil.error("ConfigPushDBUtil :: Mickey read of pending status "
                        + "rows failed - falling back to raw JDBC.", e);
            }
        }
        return getPendingStatusRowsRaw(nodeIdentifier);
    }

    /**
     * Updates one status row and recounts its push. The early return means the raw path runs only
     * in upgrade mode or after the Mickey update has thrown.
     */
    public static void updateStatus(long statusId, String status, String errorMessage) {
        if (!ConfigPushLogUtil.isUpgradeMode()) {
            try {
                updateStatusById(statusId, status, errorMessage);
                return;
            } catch (Throwable e) {
                ConfigPushLogUtil.error("ConfigPushDBUtil :: Mickey status update failed for statusId "
                        + statusId + " - falling back to raw JDBC.", e);
            }
        }
        // The raw form logs its own exceptions instead of rethrowing them, so a failure here
        // reaches the caller only as a log entry.
        updateStatusRaw(statusId, status, errorMessage);
    }

    /**
     * Unlike the other two wrappers, this one does not consult isUpgradeMode and always tries the
     * Mickey path first.
     */
    public static void markAllPendingFileNodeStatusesSuccess() {
        try {
            markAllPendingFileNodeStatusesSuccessMickey();
            return;
        } catch (Throwable e) {
            ConfigPushLogUtil.error("ConfigPushDBUtil :: Mickey markAll settle failed"
                    + " - falling back to raw JDBC.", e);
        }
        markAllPendingFileNodeStatusesSuccessRaw();
    }

    /**
     * Joins each status row to its push on PUSH_ID and filters on this node and the states PENDING
     * and IN_PROGRESS. It then pairs status rows with push rows in memory, because the DataObject
     * returns each table's rows separately.
     */
    private static List<Map<String, Object>> getPendingStatusRowsMickey(String nodeIdentifier)
            throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfigPushStatus"));
        sq.addJoin(new Join("ConfigPushStatus", "ConfigPush",
                new String[]{"PUSH_ID"}, new String[]{"PUSH_ID"}, 2));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "STATUS_ID"));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "PUSH_ID"));
        // ConfigPush.PUSH_ID is selected so the push rows carry the key they are indexed by below.
        sq.addSelectColumn(Column.getColumn("ConfigPush", "PUSH_ID"));
        sq.addSelectColumn(Column.getColumn("ConfigPush", "PUSH_TYPE"));
        sq.addSelectColumn(Column.getColumn("ConfigPush", "TARGET_NAME"));
        sq.addSelectColumn(Column.getColumn("ConfigPush", "CONFIGURATION_DATA"));
        sq.addSelectColumn(Column.getColumn("ConfigPush", "RESTART_REQUIRED"));

        Criteria nodeCrit = new Criteria(
                Column.getColumn("ConfigPushStatus", "TARGET_IDENTIFIER"),
                nodeIdentifier, 0);
        Criteria statusCrit = new Criteria(
                Column.getColumn("ConfigPushStatus", "STATUS"),
                new Object[]{"PENDING", "IN_PROGRESS"},
                8);
        sq.setCriteria(nodeCrit.and(statusCrit));

        DataObject dObj = DataAccess.get(sq);

        // Indexes push rows by id so each status row can find its push's type, target and
        // configuration in one lookup.
        Map<Long, Row> pushRows = new LinkedHashMap<>();
        java.util.Iterator<Row> pIt = dObj.getRows("ConfigPush");
        while (pIt.hasNext()) {
            Row p = pIt.next();
            pushRows.put(((Number) p.get("PUSH_ID")).longValue(), p);
        }

        List<Map<String, Object>> result = new ArrayList<>();
        java.util.Iterator<Row> sIt = dObj.getRows("ConfigPushStatus");
        while (sIt.hasNext()) {
            Row s = sIt.next();
            long pushId = ((Number) s.get("PUSH_ID")).longValue();
            Row p = pushRows.get(pushId);
            // A status row whose push row is absent from the result is left out rather than
            // producing a partial map.
            if (p == null) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("STATUS_ID", ((Number) s.get("STATUS_ID")).longValue());
            row.put("PUSH_ID", pushId);
            // String.valueOf yields the text "null" for a null column, whereas the raw path keeps
            // a real null from getString.
            row.put("PUSH_TYPE", String.valueOf(p.get("PUSH_TYPE")));
            row.put("TARGET_NAME", String.valueOf(p.get("TARGET_NAME")));
            row.put("CONFIGURATION_DATA", String.valueOf(p.get("CONFIGURATION_DATA")));
            // Both null and any value other than Boolean.TRUE become false, matching JDBC
            // getBoolean's false for SQL NULL on the raw path.
            row.put("RESTART_REQUIRED", Boolean.TRUE.equals(p.get("RESTART_REQUIRED")));
            result.add(row);
        }
        return result;
    }

    /**
     * Marks PENDING or IN_PROGRESS status rows of FILE pushes as SUCCESS for the four fixed node
     * identifiers. It then recounts every push it touched. It selects first to learn which pushes
     * are affected, updates second and recounts last.
     */
    private static void markAllPendingFileNodeStatusesSuccessMickey() throws Exception {
        Object[] pendingStates = new Object[]{"PENDING", "IN_PROGRESS"};
        Object[] nodeIds = new Object[]{"OPM_Primary", "OPM_Secondary", "OPM_DR_PRIMARY", "OPM_DR_Secondary"};

        SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfigPushStatus"));
        sq.addJoin(new Join("ConfigPushStatus", "ConfigPush",
                new String[]{"PUSH_ID"}, new String[]{"PUSH_ID"}, 2));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "STATUS_ID"));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "PUSH_ID"));
        sq.addSelectColumn(Column.getColumn("ConfigPush", "PUSH_ID"));

        Criteria typeCrit = new Criteria(
                Column.getColumn("ConfigPush", "PUSH_TYPE"), "FILE", 0);
        Criteria statusCrit = new Criteria(
                Column.getColumn("ConfigPushStatus", "STATUS"),
                pendingStates, 8);
        Criteria nodeCrit = new Criteria(
                Column.getColumn("ConfigPushStatus", "TARGET_IDENTIFIER"),
                nodeIds, 8);
        sq.setCriteria(typeCrit.and(statusCrit).and(nodeCrit));

        DataObject dObj = DataAccess.get(sq);
        // Collects distinct push ids while counting every matched row. For example, status rows
        // with push ids 7, 7 and 9 give matched = 3 and affectedPushIds = [7, 9], so two recounts
        // follow.
        List<Long> affectedPushIds = new ArrayList<>();
        int matched = 0;
        java.util.Iterator<Row> sIt = dObj.getRows("ConfigPushStatus");
        while (sIt.hasNext()) {
            Row s = sIt.next();
            matched++;
            long pushId = ((Number) s.get("PUSH_ID")).longValue();
            if (!affectedPushIds.contains(pushId)) {
                affectedPushIds.add(pushId);
            }
        }
        // With no matching rows, nothing is updated or recounted.
        if (affectedPushIds.isEmpty()) {
            ConfigPushLogUtil.debug("ConfigPushDBUtil :: markAllPendingFileNodeStatusesSuccess"
                    + " - no pending FILE node statuses to settle.");
            return;
        }

        UpdateQueryImpl uq = new UpdateQueryImpl("ConfigPushStatus");
        uq.setUpdateColumn("STATUS", "SUCCESS");
        uq.setUpdateColumn("ACKNOWLEDGED_TIME", System.currentTimeMillis());

        Criteria updStatusCrit = new Criteria(
                new Column("ConfigPushStatus", "STATUS"),
                pendingStates, 8);
        Criteria updNodeCrit = new Criteria(
                new Column("ConfigPushStatus", "TARGET_IDENTIFIER"),
                nodeIds, 8);
        // Limits the update to the pushes found by the select, alongside the same state and node
        // filters.
        Criteria updPushCrit = new Criteria(
                new Column("ConfigPushStatus", "PUSH_ID"),
                affectedPushIds.toArray(), 8);
        uq.setCriteria(updStatusCrit.and(updNodeCrit).and(updPushCrit));
        DataAccess.update(uq);

        ConfigPushLogUtil.summary("ConfigPushDBUtil :: markAllPendingFileNodeStatusesSuccess (Mickey)"
                + " - settled " + matched + " node-wise FILE status row(s) across "
                + affectedPushIds.size() + " push(es).");
        // Each push is recounted once, after the update, so its totals reflect the new SUCCESS
        // states.
        for (Long pushId : affectedPushIds) {
            recalculateCounts(pushId);
        }
    }

    /**
     * Returns the same map shape as the Mickey read. On any exception it logs and returns whatever
     * rows were gathered before the failure, possibly an empty list but never null.
     */
    public static List<Map<String, Object>> getPendingStatusRowsRaw(String nodeIdentifier) {
        List<Map<String, Object>> result = new ArrayList<>();
        String sql = "SELECT s.STATUS_ID, s.PUSH_ID, p.PUSH_TYPE, p.TARGET_NAME, "
                + "p.CONFIGURATION_DATA, p.RESTART_REQUIRED FROM ConfigPushStatus s, ConfigPush p "
                + "WHERE s.PUSH_ID = p.PUSH_ID AND s.TARGET_IDENTIFIER = ? "
                + "AND s.STATUS IN (?, ?)";
        // Try-with-resources closes the connection and statement on every path, including the
        // exception path.
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, nodeIdentifier);
            ps.setString(2, "PENDING");
            ps.setString(3, "IN_PROGRESS");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("STATUS_ID", rs.getLong("STATUS_ID"));
                    row.put("PUSH_ID", rs.getLong("PUSH_ID"));
                    row.put("PUSH_TYPE", rs.getString("PUSH_TYPE"));
                    row.put("TARGET_NAME", rs.getString("TARGET_NAME"));
                    row.put("CONFIGURATION_DATA", rs.getString("CONFIGURATION_DATA"));
                    row.put("RESTART_REQUIRED", rs.getBoolean("RESTART_REQUIRED"));
                    result.add(row);
                }
            }
        } catch (Exception e) {
            ConfigPushLogUtil.error("ConfigPushDBUtil :: getPendingStatusRowsRaw failed for node "
                    + nodeIdentifier, e);
        }
        return result;
    }

    /**
     * Does the update, the push lookup and the recount on one connection. Any exception, including
     * one from the recount, is logged and swallowed. An earlier successful update is not undone by
     * this code.
     */
    public static void updateStatusRaw(long statusId, String status, String errorMessage) {
        String updateSql = "UPDATE ConfigPushStatus SET STATUS = ?, ERROR_MESSAGE = ?, "
                + "ACKNOWLEDGED_TIME = ? WHERE STATUS_ID = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(updateSql)) {
                ps.setString(1, status);
                ps.setString(2, errorMessage);
                ps.setLong(3, System.currentTimeMillis());
                ps.setLong(4, statusId);
                ps.executeUpdate();
            }
            // Stays -1 when no status row has this id, which skips the recount, the same as in
            // updateStatusById.
            long pushId = -1;
            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT PUSH_ID FROM ConfigPushStatus WHERE STATUS_ID = ?")) {
                ps.setLong(1, statusId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        pushId = rs.getLong(1);
                    }
                }
            }
            if (pushId > 0) {
                recalculateCountsRaw(con, pushId);
            }
        } catch (Exception e) {
            ConfigPushLogUtil.error("ConfigPushDBUtil :: updateStatusRaw failed for statusId "
                    + statusId, e);
        }
    }

    /**
     * Raw counterpart of recalculateCounts. It works on the caller's connection and does not close
     * it; the caller's try-with-resources owns it.
     */
    private static void recalculateCountsRaw(Connection con, long pushId) throws Exception {
        List<String[]> tiStatusPairs = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(
                "SELECT TARGET_IDENTIFIER, STATUS FROM ConfigPushStatus WHERE PUSH_ID = ?")) {
            ps.setLong(1, pushId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // getString returns a real null for NULL columns here, whereas the Mickey
                    // recount passes the text "null".
                    tiStatusPairs.add(new String[]{rs.getString(1), rs.getString(2)});
                }
            }
        }
        int[] counts = ConfigNodeUtil.computeCollapsedCounts(tiStatusPairs);
        try (PreparedStatement ps = con.prepareStatement(
                "UPDATE ConfigPush SET SUCCESS_COUNT = ?, FAILURE_COUNT = ?, INPROGRESS_COUNT = ? "
                        + "WHERE PUSH_ID = ?")) {
            ps.setInt(1, counts[0]);
            ps.setInt(2, counts[1]);
            ps.setInt(3, counts[2]);
            ps.setLong(4, pushId);
            ps.executeUpdate();
        }
    }

    /**
     * Raw counterpart of the FILE settle. The DISTINCT select supplies the push ids to recount.
     * The update is scoped by a subquery on PUSH_TYPE rather than by the collected ids, so its
     * logged row count comes from the update itself.
     */
    public static void markAllPendingFileNodeStatusesSuccessRaw() {
        String selectSql = "SELECT DISTINCT s.PUSH_ID FROM ConfigPushStatus s, ConfigPush p "
                + "WHERE s.PUSH_ID = p.PUSH_ID AND p.PUSH_TYPE = ? "
                + "AND s.STATUS IN (?, ?) "
                + "AND s.TARGET_IDENTIFIER IN (?, ?, ?, ?)";
        String updateSql = "UPDATE ConfigPushStatus SET STATUS = ?, ACKNOWLEDGED_TIME = ? "
                + "WHERE STATUS IN (?, ?) "
                + "AND TARGET_IDENTIFIER IN (?, ?, ?, ?) "
                + "AND PUSH_ID IN (SELECT PUSH_ID FROM ConfigPush WHERE PUSH_TYPE = ?)";
        List<Long> affectedPushIds = new ArrayList<>();
        try {
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                try (PreparedStatement ps = con.prepareStatement(selectSql)) {
                    ps.setString(1, "FILE");
                    ps.setString(2, "PENDING");
                    ps.setString(3, "IN_PROGRESS");
                    ps.setString(4, "OPM_Primary");
                    ps.setString(5, "OPM_Secondary");
                    ps.setString(6, "OPM_DR_PRIMARY");
                    ps.setString(7, "OPM_DR_Secondary");
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            affectedPushIds.add(rs.getLong(1));
                        }
                    }
                }

                if (affectedPushIds.isEmpty()) {
                    ConfigPushLogUtil.debug("ConfigPushDBUtil :: markAllPendingFileNodeStatusesSuccessRaw"
                            + " - no pending FILE node statuses to settle.");
                    // Returning here still closes the connection, because the return is inside the
                    // try-with-resources block.
                    return;
                }

                try (PreparedStatement ps = con.prepareStatement(updateSql)) {
                    ps.setString(1, "SUCCESS");
                    ps.setLong(2, System.currentTimeMillis());
                    ps.setString(3, "PENDING");
                    ps.setString(4, "IN_PROGRESS");
                    ps.setString(5, "OPM_Primary");
                    ps.setString(6, "OPM_Secondary");
                    ps.setString(7, "OPM_DR_PRIMARY");
                    ps.setString(8, "OPM_DR_Secondary");
                    ps.setString(9, "FILE");
                    int updated = ps.executeUpdate();
                    ConfigPushLogUtil.summary("ConfigPushDBUtil :: markAllPendingFileNodeStatusesSuccessRaw"
                            + " - settled " + updated + " node-wise FILE status row(s) across "
                            + affectedPushIds.size() + " push(es).");
                }

                // Recounts reuse the open connection, so all three steps share one connection.
                for (Long pushId : affectedPushIds) {
                    recalculateCountsRaw(con, pushId);
                }
            }
        } catch (Exception e) {
            ConfigPushLogUtil.error("ConfigPushDBUtil :: markAllPendingFileNodeStatusesSuccessRaw failed", e);
        }
    }

    /**
     * Returns the RESTART_STATUS of the target's latest action by TRIGGERED_TIME. It returns null
     * when the target has no action rows or the query fails.
     */
    public static String getRestartStatusRaw(String nodeIdentifier) {
        String sql = "SELECT RESTART_STATUS, TRIGGERED_TIME FROM ServiceRestartAction "
                + "WHERE TARGET_IDENTIFIER = ? ORDER BY TRIGGERED_TIME DESC";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, nodeIdentifier);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("RESTART_STATUS");
                }
            }
        } catch (Exception e) {
            ConfigPushLogUtil.error("ConfigPushDBUtil :: getRestartStatusRaw failed for node "
                    + nodeIdentifier, e);
        }
        return null;
    }

    /**
     * Sets the status on every action row of the target, not just the newest. Failures are logged,
     * not thrown.
     */
    public static void updateRestartStatusRaw(String nodeIdentifier, String restartStatus) {
        String sql = "UPDATE ServiceRestartAction SET RESTART_STATUS = ? "
                + "WHERE TARGET_IDENTIFIER = ?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, restartStatus);
            ps.setString(2, nodeIdentifier);
            ps.executeUpdate();
        } catch (Exception e) {
            ConfigPushLogUtil.error("ConfigPushDBUtil :: updateRestartStatusRaw failed for node "
                    + nodeIdentifier, e);
        }
    }
}
