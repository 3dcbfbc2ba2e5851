package com.me.opmanager.itomee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.di.noc.NocCCMListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.itomee.cc.CCHandler;

/**
 * Tests the settings-sync round trip from a probe-side change to the central's records.
 */
class EESettingsSyncUtilTest {
    /**
     * The flag is read back as text, and true shows as "t" here.
     */
    private static final String SQL_MODIFIED = "select ISPROBEMODIFIED from CentralizedConfiguration where CONFIGURATIONNAME = ?";

    /**
     * In halves: on the probe (role 2, centralized configuration on) the setting is marked
     * modified in ProbeSettingsStatus and its map (module 30) queued; the captured object handed to
     * the central's back end (role 1) marks the setting probe-modified and drops its mapper entry.
     */
    @Test
    void probeModifiedSettingIsStoredAndReportedToTheCentral() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        String region = NOCServerCommAPI.getInstance().getRegionID();
        // Registered by its creation as a central (a singleton made earlier in the probe role did not).
        NocCCMListener listener = NocCCMListener.getInstance();
        // Registering only when absent keeps a second listener from being added for module 30.
        if (!SPPNOCHandler.getInstance().isNotificationTypeExist(30)) {
            SPPNOCHandler.getInstance().registerForNotification(30, listener);
        }
        // A new database's rows: the probe's setting flags, none modified, and the centralized-configuration modules.
        TestDatabase.defaults();
        // Only DBMaintenance has sync turned on, so it is the one setting the change below
        // affects.
        TestDatabase.exec("update CentralizedConfiguration set ISSYNCENABLED = true where CONFIGURATIONNAME = 'DBMaintenance'");

        // The probe half runs in role 2.
        NmsUtil.setServerRole(2);
        Properties sync = new Properties();
        sync.setProperty("syncBasicSettings", "true");
        EESettingsHandler.getInstance().updateSettingsProps(sync);
        CCHandler.getInstance().reInitializeCCHandler();
        // Drained so that take finds only the object produced by the change below.
        CentralOverHttp.drain(session);
        EESettingsSyncUtil.getInstance().modifySettingsSyncValue("DBMaintenance", true);
        assertEquals("t", ProbeWire.value("select IS_MODIFIED from ProbeSettingsStatus where SETTINGSNAME = ?", "DBMaintenance"));
        DataObject sent = CentralOverHttp.take(session, 30);
        assertNotNull(sent);

        // The central's own rows: not yet marked, the setting still mapped to the probe.
        TestDatabase.exec("update CentralizedConfiguration set ISPROBEMODIFIED = false");
        // The mapper row the central is expected to drop, so its removal can be seen.
        TestDatabase.exec("insert into CENTRALIZEDCONFIGMAPPER values ('SETTINGS', '" + region + "', 'DBMaintenance')");
        CentralOverHttp.deliver(sent);
        assertEquals("t", ProbeWire.value(SQL_MODIFIED, "DBMaintenance"));
        // Null shows the probe's mapper entry for the setting was removed.
        assertNull(ProbeWire.value("select REGIONID from CENTRALIZEDCONFIGMAPPER where CONFIGURATIONUID = ?", "DBMaintenance"));
    }
}
