/*
 * Checks that settings updates made on the central are stored in the EESettings table and queued
 * for the probes as module 218 data objects, and that a probe's RegionalCCMListener writes the
 * same settings and centralized-configuration switches into its own tables. Both tests work on one
 * test database, chosen through TestDatabase, so rows written for one role are still there when
 * the other role runs. The central half reads the queued batch through
 * SPPNOCHandler.getStoredData, and the probe half is fed that same batch.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalCCMListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.TwoRoles;
import com.me.opmanager.itomee.cc.CCHandler;

class EESettingsHandlerTest {
    @Test
    void storesTheSettingsAndQueuesThemForTheProbes() throws Exception {
        TestDatabase.use("central");
        // Makes probe-a a known probe, so the settings updates below have a region to queue for.
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, STATUS, CLASSNAME, MOID, PROBEID, SITEID) values "
                + "('probe-a', 'Probe A', 'Region', 5, 'RegionalServerInfo', 10000000001, 10000000001, 1)");
        TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME) values ('probe-a', 'Linux')");
        // Reloads the handler's cache so the probe rows inserted straight into the database are
        // seen.
        OpmeeHandler.getInstance().reInitializeCache();

        Properties props = new Properties();
        props.setProperty("scalabilityMode", "true");
        props.setProperty("suppressInterval", "3600000");
        // Two updates in a row; the second tries to turn scalability mode off, and the assertions
        // expect it stored as true all the same.
        EESettingsHandler.getInstance().updateSettingsProps(props);
        Properties reverted = new Properties();
        reverted.setProperty("scalabilityMode", "false");
        EESettingsHandler.getInstance().updateSettingsProps(reverted);

        Map<String, String> stored = new HashMap<>();
        try (Connection c = TestDatabase.connect(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select PROPNAME, PROPVAL from EESettings")) {
            while (rs.next()) {
                stored.put(rs.getString(1), rs.getString(2));
            }
        }
        assertEquals("true", stored.get("scalabilityMode"), "turning scalability mode off is forced back on");
        assertEquals("true", stored.get("liteMode"));
        assertNotNull(stored.get("EE_COMM_AS_END_TIME"));

        // The batch queued for probe-a carries a Vector of DataObjects, and other modules may be
        // mixed in, so the 218 objects are picked by notification type.
        DataObject batch = SPPNOCHandler.getInstance().getStoredData("probe-a");
        Vector<?> queued = (Vector<?>) batch.getObjectData();
        DataObject first = (DataObject) queued.stream().filter(o -> ((DataObject) o).getNotificationType() == 218).findFirst().get();
        Properties sent = (Properties) first.getObjectData();
        assertEquals("true", sent.getProperty("scalabilityMode"));
        // The stored EE_COMM_AS_END_TIME shows the suppression times exist on the central, yet the
        // test expects them to be left out of what is sent.
        assertFalse(sent.containsKey("EE_COMM_AS_START_TIME"), "suppression times stay on the central");
        // One queued 218 object for each of the two updateSettingsProps calls.
        assertEquals(2, queued.stream().filter(o -> ((DataObject) o).getNotificationType() == 218).count());
    }

    /**
     * Module 218 in halves: the central's settings and its centralized-configuration switches, as
     * it sends them to the probes, are stored by the probe's RegionalCCMListener. One database
     * serves both halves, so the central's own rows are undone before the probe half runs.
     */
    @Test
    void theCentralsSettingsAndSwitchesAreStoredOnTheProbe() throws Exception {
        String region = TwoRoles.central();
        // The DBMaintenance switch starts with its flags false, so a true value on the probe can
        // only come from the switch update below.
        TestDatabase.exec("insert into CentralizedConfiguration values ('SETTINGS', 'DBMaintenance', 'com.me.opmanager.itomee.cc.SettingsCCImpl', false, false, false)");
        // Called with its result dropped, so the batch read later holds only what the settings
        // update and the switch update queue.
        SPPNOCHandler.getInstance().getStoredData(region);
        Properties settings = new Properties();
        settings.setProperty("unifiedConsoleView", "false");
        EESettingsHandler.getInstance().updateSettingsProps(settings);
        Map<String, Object> module = new HashMap<>();
        module.put("DBMaintenance", true);
        Map<String, Map<String, Object>> switches = new HashMap<>();
        switches.put("SETTINGS", module);
        assertTrue(CCHandler.getInstance().updateCentralizedConfigSettings(switches));
        DataObject batch = SPPNOCHandler.getInstance().getStoredData(region);
        // Two 218 objects: one for the settings and one for the switches.
        assertEquals(2, TwoRoles.of(batch, 218).size());

        TestDatabase.exec("delete from EESettings");
        // Sync is reset to false so that the "t" checked at the end has to be written by the
        // probe's listener.
        TestDatabase.exec("update CentralizedConfiguration set ISSYNCENABLED = false");
        // Role 2 is the probe role; the listener is obtained only after the switch, before the
        // batch is published.
        NmsUtil.setServerRole(2);
        RegionalCCMListener.getInstance();
        assertTrue(TwoRoles.publishOnProbe(batch));
        assertTrue(TwoRoles.awaitValue("select PROPVAL from EESettings where PROPNAME = ?", "unifiedConsoleView", "false"));
        assertTrue(TwoRoles.awaitValue("select ISSYNCENABLED from CentralizedConfiguration where CONFIGURATIONNAME = ?", "DBMaintenance", "t"));
    }
}
