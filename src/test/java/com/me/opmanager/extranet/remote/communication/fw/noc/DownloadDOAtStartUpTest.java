/*
 * Runs the probe's startup download end to end on one test database by switching the server role.
 * The probe's populateDOFromCS queues request 18 and blocks; the central answers; the answer,
 * replayed into the probe session on an emptied database, fills the probe's tables. The seeded
 * central rows are chosen so that each table has rows that should arrive and rows the assertions
 * expect to be filtered out.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.InstanceSettings;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;

class DownloadDOAtStartUpTest {
    /**
     * Puts the shared state back for later tests: the connection is released, the shutdown flag
     * cleared and the role set back to 1, the central.
     */
    @AfterEach
    void restore() {
        CentralOverHttp.release();
        SPPRegionalSession.SHUTDOWN = false;
        NmsUtil.setServerRole(1);
    }

    /**
     * In halves. Probe (role 2): populateDOFromCS queues the startup download request (18)
     * and waits. Central (role 1): the request reaches StartUpDownloadHandler.constructDO, whose
     * answer is queued for the probe. Probe again, on an emptied database: the answer handed to
     * the session reaches DownloadDOAtStartUp, which fills the probe's tables and ends the wait.
     */
    @Test
    void freshProbeFillsItsTablesFromTheCentralsDownload() throws Exception {
        // A probe session connected to the central and registered before any data moves.
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        // What the host launcher sets: the product home holding conf/OpManager/conf-files.xml.
        System.setProperty("server.dir", InstanceSettings.home());
        // Kept and dropped rows side by side: theme, script 1 with its UVHValues row, Other.xml,
        // interface type 273, threshold mem mapped to probe 5, and alarm profile 2 with 7 are the
        // rows expected to be missing afterwards.
        TestDatabase.exec("insert into SystemSettings values ('enableScriptDiscovery', 'true'), ('theme', 'dark')");
        TestDatabase.exec("insert into MailServer values (1, 'smtp.example', 25, 'opm@example')");
        TestDatabase.exec("insert into ScriptDetails values (1, 'runbook'), (7, 'custom')");
        TestDatabase.exec("insert into UVHValues values ('ScriptDetails', 'ScriptDetails.SCRIPTID:1', '1', null)");
        TestDatabase.exec("insert into ConfFile values (5, 'conf/OpManager/do/WMIData.xml'), (6, 'conf/OpManager/do/Other.xml')");
        TestDatabase.exec("insert into InterfaceIDMapper values (1), (273)");
        TestDatabase.exec("insert into InterfaceDefinitionTemplate values (1, 'ethernet'), (273, 'skipped')");
        TestDatabase.exec("insert into ThresholdObjects values ('cpu'), ('mem')");
        TestDatabase.exec("insert into ThresholdToProbeIDMap values ('cpu', 0), ('mem', 5)");
        TestDatabase.exec("insert into AlarmProfile values (1, 'default', -1), (2, 'probe', 7)");

        // The download has to run as the probe, role 2.
        NmsUtil.setServerRole(2);
        // populateDOFromCS blocks until the answer arrives, so it runs on its own daemon thread,
        // which cannot keep the JVM alive if it never ends.
        Thread download = new Thread(() -> DownloadDOAtStartUp.getInstance().populateDOFromCS(), "startup-download");
        download.setDaemon(true);
        download.start();
        DataObject request = null;
        // Polls up to 100 times at 100 ms, about 10 seconds, for the type 18 request to be queued.
        for (int i = 0; i < 100 && request == null; i++) {
            Thread.sleep(100);
            request = CentralOverHttp.take(session, 18);
        }
        assertNotNull(request, "the probe queued its startup download request");

        // The request goes to the central back end, and its answer is read back from the central's
        // queue for the probe.
        CentralOverHttp.deliver(request);
        DataObject answer = CentralOverHttp.fetchForProbe(18);
        assertNotNull(answer, "the central queued the download for the probe");

        TestDatabase.use("probe");
        // Module 3 has to exist on the emptied probe database for ConfFile 5 to be mapped to it.
        TestDatabase.exec("insert into Module values (3, 'OpManager')");
        session.publish(answer);
        // Waits at most 10 seconds; the thread should end once the answer has been applied.
        download.join(10000);
        assertFalse(download.isAlive(), "the download ended");
        assertFalse(SPPRegionalSession.SHUTDOWN, "no maintenance shutdown");

        // Of the system settings only enableScriptDiscovery is synced.
        assertNull(ProbeWire.value("select PROPVAL from SystemSettings where PROPNAME = ?", "theme"));
        assertEquals("true", ProbeWire.value("select PROPVAL from SystemSettings where PROPNAME = ?", "enableScriptDiscovery"));
        assertEquals("smtp.example", ProbeWire.value("select SERVERNAME from MailServer where FROMADDRESS = ?", "opm@example"));
        // Script 1, which has a UVHValues row, is not copied, while script 7 is.
        assertNull(ProbeWire.value("select NAME from ScriptDetails where NAME = ?", "runbook"));
        assertEquals("custom", ProbeWire.value("select NAME from ScriptDetails where NAME = ?", "custom"));
        // WMIData.xml (file 5) is mapped to module 3, and Other.xml is not copied.
        assertEquals("3", ProbeWire.value("select MODULE_ID from ConfFileToModule where FILEID = ?::bigint", "5"));
        assertNull(ProbeWire.value("select URL from ConfFile where URL = ?", "conf/OpManager/do/Other.xml"));
        assertEquals("ethernet", ProbeWire.value("select NAME from InterfaceDefinitionTemplate where TYPEID = ?::bigint", "1"));
        // Interface type 273 is not copied, while type 1 is.
        assertNull(ProbeWire.value("select NAME from InterfaceDefinitionTemplate where TYPEID = ?::bigint", "273"));
        assertEquals("cpu", ProbeWire.value("select NAME from ThresholdObjects where NAME = ?", "cpu"));
        // Threshold cpu, mapped to 0, is copied, while mem, mapped to probe 5, is not.
        assertNull(ProbeWire.value("select NAME from ThresholdObjects where NAME = ?", "mem"));
        assertEquals("default", ProbeWire.value("select NAME from AlarmProfile where NAME = ?", "default"));
        // Alarm profile default, with -1, is copied, while the one with 7 is not.
        assertNull(ProbeWire.value("select NAME from AlarmProfile where NAME = ?", "probe"));
    }
}
