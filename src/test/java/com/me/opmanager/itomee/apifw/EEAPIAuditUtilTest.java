/*
 * Checks that a request's master audit row keeps its success, failure and in-progress counts in
 * step with its detail rows. It also checks that the request gets an end time only once no detail
 * is still in progress. The test makes one master with three details and settles them one at a
 * time. Two helpers read the counts and END_TIME straight from EEAPIRequestAudit.
 */
package com.me.opmanager.itomee.apifw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.me.opmanager.TestDatabase;

class EEAPIAuditUtilTest {
    @Test
    void recomputesTheMasterCountsFromTheDetailRows() throws Exception {
        TestDatabase.use("central");
        // The master is created for three probes before any detail exists; each createDetailAudit
        // returns the detail's id, which the later updates use.
        long auditId = EEAPIAuditUtil.createMasterAudit("Discovery", "/api/json/discovery/addDevice", "admin", 3);
        long a = EEAPIAuditUtil.createDetailAudit(auditId, "probe-a", "IN_PROGRESS");
        long b = EEAPIAuditUtil.createDetailAudit(auditId, "probe-b", "IN_PROGRESS");
        long c = EEAPIAuditUtil.createDetailAudit(auditId, "probe-c", "IN_PROGRESS");

        EEAPIAuditUtil.updateDetailAudit(a, "SUCCESS", "added");
        EEAPIAuditUtil.updateDetailAudit(b, "FAILURE", "unreachable");

        // Two of three settled: SUCCESS for a gives 1, FAILURE for b gives 1, and c still
        // IN_PROGRESS gives 1.
        assertCounts(auditId, 1, 1, 1);
        // END_TIME keeps -1 while any detail is still in progress.
        assertEquals(-1, endTime(auditId));

        EEAPIAuditUtil.updateDetailAudit(c, "SUCCESS", "added");
        // Settling c moves it from in progress to success, so the counts go from 1/1/1 to 2/1/0.
        assertCounts(auditId, 2, 1, 0);
        assertTrue(endTime(auditId) > 0, "the request ends when no probe is in progress");
    }

    private static void assertCounts(long auditId, int success, int failure, int inProgress) throws Exception {
        try (Connection con = TestDatabase.connect(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("select SUCCESS_COUNT, FAILURE_COUNT, INPROGRESS_COUNT from EEAPIRequestAudit where AUDIT_ID = " + auditId)) {
            // The query matches one master row by AUDIT_ID; the columns are read in the order they
            // are selected.
            rs.next();
            assertEquals(success, rs.getInt(1));
            assertEquals(failure, rs.getInt(2));
            assertEquals(inProgress, rs.getInt(3));
        }
    }

    private static long endTime(long auditId) throws Exception {
        try (Connection con = TestDatabase.connect(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("select END_TIME from EEAPIRequestAudit where AUDIT_ID = " + auditId)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
