package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;

class EESelfMonitoringUtilTest {
    private static final String SQL_PERIOD = "select PERIOD from PolledData where POLICYNAME = 'EESelfMonitor' and NAME = ?";

    /**
     * On a central's first start: the self-monitor pollers are registered (the one-hour
     * monitors with period 3600, the unprocessed-folder one inactive); an unprocessed-file count
     * above zero raises the alarm once, and a count of 0 clears it.
     */
    @Test
    void pollersAreRegisteredAndTheUnprocessedAlarmRaisedAndCleared() throws Exception {
        TestDatabase.use("central");
        // A first start: the instance another test may have made belongs to an emptied database.
        Field instance = EESelfMonitoringUtil.class.getDeclaredField("eesmUtil");
        // Clearing the private singleton field makes getInstance run its first-start registration
        // against this database. The field is found by name at run time, so renaming eesmUtil
        // breaks only this test, and only when it runs.
        instance.setAccessible(true);
        instance.set(null, null);
        EESelfMonitoringUtil util = EESelfMonitoringUtil.getInstance();

        // The basic monitor polls every 900 seconds, unlike the one-hour monitors below.
        assertEquals("900", ProbeWire.value(SQL_PERIOD, EESelfMonitoringUtil.MONITOR_EE_BASIC));
        assertEquals("3600", ProbeWire.value(SQL_PERIOD, EESelfMonitoringUtil.MONITOR_EE_PROCESSING_DELAY));
        assertEquals("f", ProbeWire.value("select ACTIVE from PolledData where NAME = ?", EESelfMonitoringUtil.MONITOR_EE_UNPROCESSED));
        assertEquals("localhost", ProbeWire.value("select AGENT from PolledData where NAME = ?", EESelfMonitoringUtil.MONITOR_CENTRAL_BCP_ISSUE));

        String entity = "Central_ArchiveFiles_Unprocessed";
        assertTrue(util.createUnProcessedFolderEvent("12"));
        assertTrue(ProbeWire.value("select MESSAGE from Alert where ENTITY = ?", entity) != null);
        // A second positive count returns false because the alarm is raised only once; the count
        // of 0 also returns false.
        assertFalse(util.createUnProcessedFolderEvent("15"));
        assertFalse(util.createUnProcessedFolderEvent("0"));
        // After the count of 0, the entity's alert row reads severity 5.
        assertEquals("5", ProbeWire.value("select SEVERITY from Alert where ENTITY = ?", entity));
    }
}
