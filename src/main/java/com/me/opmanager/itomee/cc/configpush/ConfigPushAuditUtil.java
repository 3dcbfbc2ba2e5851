package com.me.opmanager.itomee.cc.configpush;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Queries the configuration-push history tables (ConfigPush / ConfigPushStatus)
 * for the configuration push audit view.
 * <p>
 * Two APIs back the two screens of the view:
 * <ul>
 *   <li>{@link #getAuditSummary(long, long)} — push attempts in a created_time range (summary grid);</li>
 *   <li>{@link #getAuditDetails(long, String)} — per-target acknowledgements for one push (details grid).</li>
 * </ul>
 *
 * Central-node and probe-local status rows are distinguished by
 * {@link ConfigNodeUtil#isCentralNodeIdentifier(String)}.
 */
public final class ConfigPushAuditUtil {

    /** Target identifier used for the single collapsed central row. */
    private static final String CENTRAL_LABEL = "Central";

    private ConfigPushAuditUtil() {
    }

    /**
     * Summary rows (one per push, created_time DESC) with node-aware acknowledgement counts.
     * <p>
     * The matching pushes are fetched first, then the status rows for only those push ids are
     * loaded in a single {@code IN} query and counted in memory via
     * {@link ConfigNodeUtil#computeCollapsedCounts}: central failover nodes count as one row,
     * other rows are counted as-is.
     *
     * @param startTime inclusive lower bound (epoch millis)
     * @param endTime   inclusive upper bound (epoch millis)
     * @return list of summary maps
     * @throws DataAccessException on DB error
     */
    public static List<Map<String, Object>> getAuditSummary(final long startTime, final long endTime)
        throws DataAccessException {
        final List<Map<String, Object>> resultList = new ArrayList<>();

        // Step 1 — fetch the matching pushes.
        final SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigPush"));
        query.addSelectColumn(Column.getColumn("ConfigPush", "*"));
        // Both bounds are inclusive, so a push created exactly at startTime or endTime is listed.
        final Criteria from = new Criteria(Column.getColumn("ConfigPush", "CREATED_TIME"), startTime, QueryConstants.GREATER_EQUAL);
        final Criteria to = new Criteria(Column.getColumn("ConfigPush", "CREATED_TIME"), endTime, QueryConstants.LESS_EQUAL);
        query.setCriteria(from.and(to));
        // false selects descending order, newest push first.
        query.addSortColumn(new SortColumn(Column.getColumn("ConfigPush", "CREATED_TIME"), false));
        final DataObject dObj = DataAccess.get(query);

        final List<Row> pushRows = new ArrayList<>();
        final List<Object> pushIds = new ArrayList<>();
        Iterator<Row> rows = dObj.getRows("ConfigPush");
        while (rows.hasNext()) {
            final Row r = rows.next();
            pushRows.add(r);
            // The raw PUSH_ID objects are kept for the IN query; the map keys are normalised to
            // Long below.
            pushIds.add(r.get("PUSH_ID"));
        }

        // Step 2 — ONE query loads every status row for all matching pushes, grouped by push id.
        final Map<Long, List<String[]>> statusByPush = loadStatusByPush(pushIds);

        // Step 3 — per push, collapsed counts (central nodes -> single row, others raw).
        for (final Row row : pushRows) {
            final long pushId = ((Number) row.get("PUSH_ID")).longValue();
            // The key must be a Long to match loadStatusByPush; a push with no status rows gets
            // null here, which yields {0, 0, 0}.
            final int[] counts = ConfigNodeUtil.computeCollapsedCounts(statusByPush.get(pushId));

            final Map<String, Object> map = new HashMap<>();
            map.put("PUSH_ID", row.get("PUSH_ID"));
            map.put("TARGET", row.get("TARGET_NAME"));
            map.put("TYPE", row.get("PUSH_TYPE"));
            map.put("USERNAME", row.get("USERNAME"));
            map.put("CHANGES", row.get("CONFIGURATION_DATA"));
            map.put("SUCCESS_COUNT", counts[0]);
            map.put("FAILURE_COUNT", counts[1]);
            map.put("INPROGRESS_COUNT", counts[2]);
            map.put("RESTART_REQUIRED", row.get("RESTART_REQUIRED"));
            final Object createdTime = row.get("CREATED_TIME");
            // A missing creation time shows as an empty timestamp with 0 millis instead of
            // throwing.
            final long createdMillis = (createdTime == null) ? 0L : ((Number) createdTime).longValue();
            map.put("TIMESTAMP", (createdTime == null) ? "" : ReportUtil.getInstance().formatDefaultTime(createdMillis));
            map.put("TIMESTAMP_MILLIS", createdMillis);
            resultList.add(map);
        }
        OpManagerLogger.DISTOUT.log("ConfigPushAuditUtil :: getAuditSummary returned " + resultList.size() + " row(s).", 4);
        return resultList;
    }

    /**
     * Per-target acknowledgement rows for one push (acknowledged_time DESC), with any
     * central nodes collapsed into a single grouped row.
     *
     * @param pushId       the push id
     * @param statusFilter "ALL" (default) / "SUCCESS" / "FAILED" / "IN_PROGRESS"
     * @return list of detail maps
     * @throws DataAccessException on DB error
     */
    public static List<Map<String, Object>> getAuditDetails(final long pushId, final String statusFilter)
        throws DataAccessException {
        final List<Map<String, Object>> resultList = new ArrayList<>();
        String targetName = null;
        String pushType = null;
        final SelectQuery pushQuery = new SelectQueryImpl(Table.getTable("ConfigPush"));
        pushQuery.addSelectColumn(Column.getColumn("ConfigPush", "PUSH_ID"));
        pushQuery.addSelectColumn(Column.getColumn("ConfigPush", "TARGET_NAME"));
        pushQuery.addSelectColumn(Column.getColumn("ConfigPush", "PUSH_TYPE"));
        pushQuery.setCriteria(new Criteria(Column.getColumn("ConfigPush", "PUSH_ID"), pushId, QueryConstants.EQUAL));
        final DataObject pushDO = DataAccess.get(pushQuery);
        // An unknown push id leaves target name and type null in every row, but its status rows
        // are still listed.
        Row pushRow = (pushDO.isEmpty()) ? null : pushDO.getRow("ConfigPush");
        if (pushRow != null) {
        	targetName = (String) pushRow.get("TARGET_NAME");
        	pushType = (String) pushRow.get("PUSH_TYPE");
        }
        final SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfigPushStatus"));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ConfigPushStatus", "PUSH_ID"), pushId, QueryConstants.EQUAL));
        // Rows arrive newest-acknowledged first, which fixes where the Central row is later
        // inserted.
        sq.addSortColumn(new SortColumn(Column.getColumn("ConfigPushStatus", "ACKNOWLEDGED_TIME"), false));
        final DataObject dObj = DataAccess.get(sq);

        boolean hasCentral = false;
        final List<String> centralStatuses = new ArrayList<>();
        // -1 marks no central acknowledgement time; real epoch millis are never negative.
        long centralLatestAck = -1L;
        final List<String> centralErrors = new ArrayList<>();
        int centralInsertIndex = -1;

        Iterator<Row> rows = dObj.getRows("ConfigPushStatus");
        while (rows.hasNext()) {
            final Row row = rows.next();
            final String ti = (String) row.get("TARGET_IDENTIFIER");
            final String status = (String) row.get("STATUS");
            final Object ackObj = row.get("ACKNOWLEDGED_TIME");
            final String error = (String) row.get("ERROR_MESSAGE");

            if (ConfigNodeUtil.isCentralNodeIdentifier(ti)) {
                // Collapse every central node into one Central row.
                hasCentral = true;
                if (centralInsertIndex < 0) {
                    // Recording the list size here places the Central row where the newest central
                    // acknowledgement fell among the probe rows.
                    centralInsertIndex = resultList.size();   // position of the first central row
                }
                centralStatuses.add(status);
                if (ackObj != null) {
                    final long t = ((Number) ackObj).longValue();
                    if (t > centralLatestAck) {
                        centralLatestAck = t;
                    }
                }
                // Blank messages are dropped and others trimmed so mergeErrors dedupes by trimmed
                // text.
                if (error != null && !error.trim().isEmpty()) {
                    centralErrors.add(error.trim());
                }
                continue;
            }

            // Probe-local TI row — emitted as-is.
            final Map<String, Object> map = new HashMap<>();
            map.put("TARGET", targetName);
            map.put("TYPE", pushType);
            map.put("TARGET_IDENTIFIER", ti);
            map.put("STATUS", status);
            final long ackMillis = (ackObj == null) ? 0L : ((Number) ackObj).longValue();
            map.put("ACKNOWLEDGED_TIME", (ackObj == null) ? "" : ReportUtil.getInstance().formatDefaultTime(ackMillis));
            map.put("ACKNOWLEDGED_TIME_MILLIS", ackMillis);
            map.put("ERROR_MESSAGE", (error == null) ? "" : error);
            map.put("CENTRAL_APPLIED", "");   // not applicable for probe rows
            resultList.add(map);
        }

        if (hasCentral) {
            final String collapsed = ConfigNodeUtil.collapseCentralStatus(centralStatuses);
            final Map<String, Object> map = new HashMap<>();
            map.put("TARGET", targetName);
            map.put("TYPE", pushType);
            map.put("TARGET_IDENTIFIER", CENTRAL_LABEL);
            map.put("STATUS", collapsed);
            map.put("ACKNOWLEDGED_TIME", (centralLatestAck < 0L) ? "" : ReportUtil.getInstance().formatDefaultTime(centralLatestAck));
            map.put("ACKNOWLEDGED_TIME_MILLIS", (centralLatestAck < 0L) ? 0L : centralLatestAck);
            map.put("ERROR_MESSAGE", mergeErrors(centralErrors));
            // A central push is applied iff ANY central node applied it (OR-collapse).
            map.put("CENTRAL_APPLIED", "SUCCESS".equals(collapsed) ? "Yes" : "No");
            // The index can never exceed the size because rows are only appended, so this guard
            // only covers -1.
            if (centralInsertIndex < 0 || centralInsertIndex > resultList.size()) {
                centralInsertIndex = resultList.size();
            }
            // Inserting shifts later probe rows down by one, keeping the overall newest-first
            // order.
            resultList.add(centralInsertIndex, map);
        }

        // Apply the status filter in the collection.
        final String normalizedFilter = normalizeFilter(statusFilter);
        // The filter runs after collapsing, so a FAILED central node hidden by another node's
        // SUCCESS never appears under the FAILED filter.
        if (normalizedFilter != null) {
            resultList.removeIf(m -> !normalizedFilter.equals(m.get("STATUS")));
        }
        OpManagerLogger.DISTOUT.log("ConfigPushAuditUtil :: getAuditDetails pushId=" + pushId + " returned " + resultList.size() + " row(s).", 4);
        return resultList;
    }

    /**
     * Loads every ConfigPushStatus row for the given push ids in a SINGLE query, grouped by
     * push id. Each entry is a {@code {targetIdentifier, status}} pair.
     *
     * @param pushIds the candidate push ids (PUSH_ID values)
     * @return map of PUSH_ID -&gt; list of {@code {targetIdentifier, status}} pairs
     * @throws DataAccessException on DB error
     */
    private static Map<Long, List<String[]>> loadStatusByPush(final List<Object> pushIds)
        throws DataAccessException {
        final Map<Long, List<String[]>> map = new HashMap<>();
        if (pushIds == null || pushIds.isEmpty()) {
            return map;
        }
        final SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfigPushStatus"));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "STATUS_ID"));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "PUSH_ID"));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "TARGET_IDENTIFIER"));
        sq.addSelectColumn(Column.getColumn("ConfigPushStatus", "STATUS"));
        sq.setCriteria(new Criteria(Column.getColumn("ConfigPushStatus", "PUSH_ID"), pushIds.toArray(), QueryConstants.IN));
        final DataObject dObj = DataAccess.get(sq);
        // Without status rows the map stays empty and every push shows zero counts.
        if (dObj == null || dObj.isEmpty()) {
            return map;
        }
        final Iterator<Row> rows = dObj.getRows("ConfigPushStatus");
        while (rows.hasNext()) {
            final Row r = rows.next();
            // Keys are normalised to Long so lookups by a primitive long, autoboxed, find them
            // whatever Number type the row holds.
            final Long pid = ((Number) r.get("PUSH_ID")).longValue();
            final String ti = (String) r.get("TARGET_IDENTIFIER");
            final String st = (String) r.get("STATUS");
            List<String[]> list = map.get(pid);
            if (list == null) {
                list = new ArrayList<>();
                map.put(pid, list);
            }
            list.add(new String[] {ti, st});
        }
        return map;
    }

    /**
     * Joins the distinct, non-empty central error messages with "; " (or "" if none).
     */
    private static String mergeErrors(final List<String> errors) {
        if (errors == null || errors.isEmpty()) {
            return "";
        }
        // LinkedHashSet removes duplicates but keeps first-seen order; e.g. "a", "b", "a" becomes
        // "a; b".
        final LinkedHashSet<String> distinct = new LinkedHashSet<>(errors);
        final StringBuilder sb = new StringBuilder();
        for (final String e : distinct) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e);
        }
        return sb.toString();
    }

    /**
     * Normalises the optional status filter.
     *
     * @return the upper-cased status to filter on, or null for "no filter" (All/empty)
     */
    private static String normalizeFilter(final String statusFilter) {
        if (statusFilter == null || statusFilter.trim().isEmpty()) {
            return null;
        }
        // Case-insensitive: " failed " becomes "FAILED"; unknown values pass through and then
        // match no row.
        final String f = statusFilter.trim().toUpperCase();
        if ("ALL".equals(f)) {
            return null;
        }
        // Accept the client-friendly "INPROGRESS" as the internal "IN_PROGRESS".
        if ("INPROGRESS".equals(f)) {
            return "IN_PROGRESS";
        }
        return f;
    }

}
