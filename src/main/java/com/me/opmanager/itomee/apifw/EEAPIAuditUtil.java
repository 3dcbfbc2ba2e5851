/*
 * Records and reports audit rows for API requests fanned out to probes: one master row per request
 * in EEAPIRequestAudit and one detail row per probe in EEAPIRequestAuditDetail. createMasterAudit
 * and createDetailAudit insert rows and return their generated IDs. updateDetailAudit changes one
 * detail's status, then recounts every detail under its master to refresh the master's counts and
 * end time. getAuditSummary and getAuditDetails read rows back as maps with formatted times. A
 * daemon timer deletes masters whose start time is older than the retention period.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class EEAPIAuditUtil {

    /**
     * Master rows whose START_TIME is older than this many days are deleted by the cleanup.
     */
    private static final int RETENTION_PERIOD_DAYS = 90;

    /**
     * Period between cleanup runs; the first run happens as soon as the schedule starts.
     */
    private static final int CLEANUP_INTERVAL_HOURS = 24;

    /**
     * END_TIME -1 marks the request as unfinished, and INPROGRESS_COUNT starts at probeCount. The
     * module is stored as its display name, and the AUDIT_ID generated on insert is returned.
     */
    public static long createMasterAudit(String moduleName, String requestUrl, String userName, int probeCount) throws Exception {
        Row row = new Row("EEAPIRequestAudit");
        row.set("MODULE_NAME", getDisplayName(moduleName));
        row.set("REQUEST_URL", requestUrl);
        row.set("USER_NAME", userName);
        row.set("START_TIME", System.currentTimeMillis());
        row.set("END_TIME", -1L);
        row.set("INPROGRESS_COUNT", probeCount);

        DataObject insertQuery = DataAccess.constructDataObject();
        insertQuery.addRow(row);
        DataObject dataObject = DataAccess.add(insertQuery);
        return (Long) dataObject.getFirstValue("EEAPIRequestAudit", "AUDIT_ID");
    }

    /**
     * Inserts one probe's row without touching the master counts. The status string is stored as
     * given, but the recount only recognises SUCCESS, FAILURE and IN_PROGRESS.
     */
    public static long createDetailAudit(long auditId, String probeName, String status) throws Exception {
        Row row = new Row("EEAPIRequestAuditDetail");
        row.set("AUDIT_ID", auditId);
        row.set("PROBE_NAME", probeName);
        row.set("STATUS", status);
        row.set("UPDATED_TIME", System.currentTimeMillis());

        DataObject insertQuery = DataAccess.constructDataObject();
        insertQuery.addRow(row);
        DataObject dataObject = DataAccess.add(insertQuery);
        return (Long) dataObject.getFirstValue("EEAPIRequestAuditDetail", "DETAIL_ID");
    }

    public static void updateDetailAudit(long auditDetailId, String status, String remarks) throws Exception {
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("EEAPIRequestAuditDetail");
        updateQuery.setUpdateColumn("STATUS", status);
        updateQuery.setUpdateColumn("UPDATED_TIME", System.currentTimeMillis());
        updateQuery.setUpdateColumn("REMARKS", remarks);

        Criteria criteria = new Criteria(new Column("EEAPIRequestAuditDetail", "DETAIL_ID"), auditDetailId, 0);
        updateQuery.setCriteria(criteria);

        DataAccess.update(updateQuery);

        // After the update, the detail row is read back to find which master it belongs to.
        SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("EEAPIRequestAuditDetail"));
        selectQuery.addSelectColumn(new Column("EEAPIRequestAuditDetail", "AUDIT_ID"));
        selectQuery.addSelectColumn(new Column("EEAPIRequestAuditDetail", "DETAIL_ID"));

        Criteria detailCriteria = new Criteria(new Column("EEAPIRequestAuditDetail", "DETAIL_ID"), auditDetailId, 0);
        selectQuery.setCriteria(detailCriteria);

        DataObject dobj = DataAccess.get(selectQuery);
        // If no detail row matches, auditId stays 0 and the recount below targets AUDIT_ID 0.
        long auditId = 0;

        if (!dobj.isEmpty()) {
            auditId = (Long) dobj.getFirstValue("EEAPIRequestAuditDetail", "AUDIT_ID");
        }
        // Counts are rebuilt from all details rather than incremented, so updating the same detail
        // twice does not double count.
        recalculateMasterCounts(auditId);
    }

    private static void recalculateMasterCounts(long auditId) throws Exception {
        // Example: details SUCCESS, FAILURE and IN_PROGRESS give 1, 1, 1. Once the last becomes
        // SUCCESS they give 2, 1, 0, and END_TIME is set.
        int success = 0, failure = 0, inprogress = 0;

        SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("EEAPIRequestAuditDetail"));
        selectQuery.addSelectColumn(new Column("EEAPIRequestAuditDetail", "STATUS"));
        selectQuery.addSelectColumn(new Column("EEAPIRequestAuditDetail", "DETAIL_ID"));

        Criteria criteria = new Criteria(new Column("EEAPIRequestAuditDetail", "AUDIT_ID"), auditId, 0);
        selectQuery.setCriteria(criteria);

        DataObject result = DataAccess.get(selectQuery);
        Iterator<Row> rows = result.getRows("EEAPIRequestAuditDetail");
        int totalRows = 0;
        while (rows.hasNext()) {
            totalRows++;
            Row row = rows.next();
            Object statusObj = row.get("STATUS");
            // A null STATUS value makes toString throw here, aborting the recount.
            String status = statusObj.toString();

            // Statuses other than the three cases are not counted in any of the master columns.
            switch (status) {
                case "SUCCESS":
                    success++;
                    break;
                case "FAILURE":
                    failure++;
                    break;
                case "IN_PROGRESS":
                    inprogress++;
                    break;
            }
        }
        
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("EEAPIRequestAudit");
        updateQuery.setUpdateColumn("SUCCESS_COUNT", success);
        updateQuery.setUpdateColumn("FAILURE_COUNT", failure);
        updateQuery.setUpdateColumn("INPROGRESS_COUNT", inprogress);

        // All probes have reported, so the request is complete
        if (inprogress == 0) {
            // Every recount that finds zero in progress rewrites END_TIME, so a later status
            // change moves the end time forward.
            updateQuery.setUpdateColumn("END_TIME", System.currentTimeMillis());
        }

        Criteria updateCriteria = new Criteria(new Column("EEAPIRequestAudit", "AUDIT_ID"), auditId, 0);
        updateQuery.setCriteria(updateCriteria);

        DataAccess.update(updateQuery);
    }

    /**
     * Returns one map per master row matching the start and end time criteria, newest start first.
     */
    public static List<Map<String, Object>> getAuditSummary(long startTime, long endTime) throws DataAccessException {
        List<Map<String, Object>> resultList = new ArrayList<>();

        SelectQuery query = new SelectQueryImpl(Table.getTable("EEAPIRequestAudit"));
        query.addSelectColumn(Column.getColumn("EEAPIRequestAudit", "*"));

        Criteria startCriteria = new Criteria(Column.getColumn("EEAPIRequestAudit", "START_TIME"), startTime, 4);
        Criteria endCriteria = new Criteria(Column.getColumn("EEAPIRequestAudit", "END_TIME"), endTime, 6);
        query.setCriteria(startCriteria.and(endCriteria));

        query.addSortColumn(new SortColumn(Column.getColumn("EEAPIRequestAudit", "START_TIME"), false));

        DataObject dobj = DataAccess.get(query);

        Iterator<Row> rows = dobj.getRows("EEAPIRequestAudit");
        while (rows.hasNext()) {
            Row row = rows.next();
            Map<String, Object> map = new HashMap<>();
            map.put("AUDIT_ID", row.get("AUDIT_ID"));
            map.put("MODULE_NAME", row.get("MODULE_NAME"));
            map.put("REQUEST_URL", row.get("REQUEST_URL"));
            map.put("USER_NAME", row.get("USER_NAME"));
            // The cast assumes START_TIME is stored as a Long.
            String formattedStartTime = ReportUtil.getInstance().formatDefaultTime((Long) row.get("START_TIME"));
            map.put("START_TIME", formattedStartTime);
            String endTimeValue = row.get("END_TIME").toString();
            // Compared as text so the -1 sentinel of an unfinished request is passed through
            // instead of being formatted as a time.
            if (endTimeValue.equals("-1")) {
                map.put("END_TIME", "-1");
            } else {
                String formattedEndTime = ReportUtil.getInstance().formatDefaultTime((Long) row.get("END_TIME"));
                map.put("END_TIME", formattedEndTime);
            }
            map.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT"));
            map.put("FAILURE_COUNT", row.get("FAILURE_COUNT"));
            map.put("INPROGRESS_COUNT", row.get("INPROGRESS_COUNT"));
            resultList.add(map);
        }
        return resultList;
    }

    /**
     * "INPROGRESS" is mapped to the stored "IN_PROGRESS", and the filter is uppercased, so
     * "success" matches SUCCESS. A null or blank filter returns every detail of the audit.
     */
    public static List<Map<String, Object>> getAuditDetails(long auditId, String statusFilter) throws DataAccessException {
        List<Map<String, Object>> resultList = new ArrayList<>();

        if ("INPROGRESS".equals(statusFilter)) {
            statusFilter = "IN_PROGRESS";
        }
        String moduleName = null;
        SelectQuery moduleQuery = new SelectQueryImpl(Table.getTable("EEAPIRequestAudit"));
        moduleQuery.addSelectColumn(Column.getColumn("EEAPIRequestAudit", "AUDIT_ID"));
        moduleQuery.addSelectColumn(Column.getColumn("EEAPIRequestAudit", "MODULE_NAME"));
        Criteria moduleCriteria = new Criteria(Column.getColumn("EEAPIRequestAudit", "AUDIT_ID"), auditId, 0);
        moduleQuery.setCriteria(moduleCriteria);
        DataObject moduleDO = DataAccess.get(moduleQuery);
        Row moduleRow = moduleDO.getRow("EEAPIRequestAudit");
        // A missing master leaves moduleName null, and every detail map then carries a null
        // MODULE_NAME.
        if (moduleRow != null) {
            moduleName = (String) moduleRow.get("MODULE_NAME");
        }

        SelectQuery detailQuery = new SelectQueryImpl(Table.getTable("EEAPIRequestAuditDetail"));
        detailQuery.addSelectColumn(Column.getColumn("EEAPIRequestAuditDetail", "*"));

        Criteria auditCriteria = new Criteria(Column.getColumn("EEAPIRequestAuditDetail", "AUDIT_ID"), auditId, 0);

        if (statusFilter != null && !statusFilter.trim().isEmpty()) {
            Criteria statusCriteria = new Criteria(Column.getColumn("EEAPIRequestAuditDetail", "STATUS"), statusFilter.toUpperCase(), 0);
            auditCriteria = auditCriteria.and(statusCriteria);
        }

        detailQuery.setCriteria(auditCriteria);
        // Most recently updated probe first.
        detailQuery.addSortColumn(new SortColumn(Column.getColumn("EEAPIRequestAuditDetail", "UPDATED_TIME"), false));
        DataObject detailDO = DataAccess.get(detailQuery);

        Iterator<Row> rows = detailDO.getRows("EEAPIRequestAuditDetail");

        while (rows.hasNext()) {
            Row row = rows.next();
            Map<String, Object> map = new HashMap<>();
            map.put("DETAIL_ID", row.get("DETAIL_ID"));
            map.put("AUDIT_ID", row.get("AUDIT_ID"));
            map.put("MODULE_NAME", moduleName);
            map.put("PROBE_NAME", row.get("PROBE_NAME"));
            map.put("STATUS", row.get("STATUS"));
            String remarks = (String) row.get("REMARKS");
            // Null or empty remarks are shown as "N/A".
            if (remarks != null && !remarks.isEmpty()) {
                map.put("REMARKS", remarks);
            } else {
                map.put("REMARKS", "N/A");
            }
            String formattedUpdateTime = ReportUtil.getInstance().formatDefaultTime((Long) row.get("UPDATED_TIME"));
            map.put("UPDATED_TIME", formattedUpdateTime);

            resultList.add(map);
        }
        return resultList;
    }

    public void cleanupOldAuditRecords() throws DataAccessException {
        // Cutoff is now minus 90 days, i.e. minus 7,776,000,000 ms.
        long cutoffTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RETENTION_PERIOD_DAYS);

        // Only master rows are deleted by this criteria.
        Criteria masterCriteria = new Criteria(new Column("EEAPIRequestAudit", "START_TIME"), cutoffTime, 7);
        DataAccess.delete(masterCriteria);
    }

    public void startAPIAuditCleanupSchedule() {
        // A daemon timer does not keep the JVM alive. Each call creates a new Timer, so calling
        // this twice schedules two cleanups.
        Timer timer = new Timer(true);
        long intervalMillis = TimeUnit.HOURS.toMillis(CLEANUP_INTERVAL_HOURS);
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Catching here keeps an exception from escaping run, which would end the Timer's
                // thread and stop all later runs.
                try {
                    cleanupOldAuditRecords();
                } catch (Exception e) {
                    OpManagerLogger.EE_APIERR.fail("Error during EEAPIRequestAuditDetail cleanup: " + e.getMessage(), e);
                }
            }
        }, 0, intervalMillis);
    }
    
    /**
     * Maps known module keys to localized labels through NmsUtil.GetString, and several keys share
     * one label. An unknown key is returned as is, and a null key throws in the switch.
     */
    private static String getDisplayName(String module) {
        switch (module) {
            case "MonitoringIntervals":
                return NmsUtil.GetString("webclient.admin.StatusPoll.MonitoringInterval");
            case "CustomFields":
            case "CustomFieldsInterface":
                return NmsUtil.GetString("webclient.commontext.customfields");
            case "ConfigureAvailabilityProtocol":
                return NmsUtil.GetString("opm.topo.statuspolling.disabled.title");
            case "DeviceCategories":
                return NmsUtil.GetString("webclient.common.deviceCategory");
            case "AssociateCredentials":
                return NmsUtil.GetString("webclient.topo.bulkedit.changecredential");
            case "ParentDeviceAssociation":
                return NmsUtil.GetString("opm.advreports.parentDevice");
            case "LiteDevice":
            case "DeleteInterfaces":
            case "DeleteDevice":
                return NmsUtil.GetString("webclient.audit.discovery");
            case "SaveInterfaceThreshold":
            case "SaveInterfaceProps":
            case "ManageDevice":
            case "ManageInterface":
                return NmsUtil.GetString("webclient.tabname.inventory");
            case "HardwareThreshold":
                return NmsUtil.GetString("webclient.audit.hardware");
        }
        return module;
    }
}
