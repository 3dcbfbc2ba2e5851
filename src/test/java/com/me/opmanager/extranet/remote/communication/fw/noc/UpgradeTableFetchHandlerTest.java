package com.me.opmanager.extranet.remote.communication.fw.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.probe.CentralOverHttp;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;

class UpgradeTableFetchHandlerTest {
    @AfterEach
    void release() {
        CentralOverHttp.release();
    }

    /**
     * Every values tuple appended to this must follow the column order named here.
     */
    private static final String ROW = "insert into CentralizedConfiguration (MODULE, CONFIGURATIONNAME, HANDLER, ISSYNCENABLED, ISPROBEMODIFIED, HIDEBANNER) values ";

    /**
     * In halves. Probe (role 2): the fetch request (629) names CentralizedConfiguration
     * only while the probe's table is empty, also after a restart. Central (role 1): the request reaches
     * UpgradeTableFetchHandler, whose reply with the central's rows is queued for the probe.
     * Probe again, on an emptied database: the reply's rows are added to the empty table.
     */
    @Test
    void fetchRequestReturnsTheCentralsRowsAndAddsThemToAnEmptyTable() throws Exception {
        SPPRegionalSession session = CentralOverHttp.connect();
        assertTrue(CentralOverHttp.register(session));
        UpgradeTableFetchHandler handler = UpgradeTableFetchHandler.getInstance();

        NmsUtil.setServerRole(2);
        // With a row present, sendUpgradeFetchRequest must queue no request.
        TestDatabase.exec(ROW + "('Probe', 'local', 'h', true, true, false)");
        handler.sendUpgradeFetchRequest();
        // take drains the whole queue when it finds nothing, so the next take sees only objects
        // queued after this point.
        assertNull(CentralOverHttp.take(session, 629), "a table with rows is not fetched");
        TestDatabase.exec("delete from CentralizedConfiguration");
        // The probe's restart (its first start after an upgrade) leaves the emptied table empty.
        TestDatabase.restart();
        handler.sendUpgradeFetchRequest();
        DataObject request = CentralOverHttp.take(session, 629);
        assertNotNull(request);
        assertEquals("CentralizedConfiguration", request.getObjectData());

        // From here the flag says central, and the rows inserted are the central's, which the
        // reply must carry.
        NmsUtil.setServerRole(1);
        TestDatabase.exec(ROW + "('Alarm', 'Thresholds', 'a.B', true, false, false), ('Mail', 'Server', 'c.D', false, false, true)");
        CentralOverHttp.deliver(request);
        DataObject reply = CentralOverHttp.fetchForProbe(629);
        assertNotNull(reply, "the central's reply is queued for the probe");

        // Back on the probe's database, so the reply's rows are added to a table that is empty.
        TestDatabase.use("probe");
        handler.setRequest(reply);
        assertEquals("a.B", ProbeWire.value("select HANDLER from CentralizedConfiguration where MODULE = ?", "Alarm"));
        assertEquals("c.D", ProbeWire.value("select HANDLER from CentralizedConfiguration where MODULE = ?", "Mail"));
        // Counts every row with a non-empty module: exactly the two rows from the central and
        // nothing else.
        assertEquals("2", ProbeWire.value("select count(*) from CentralizedConfiguration where MODULE <> ?", ""));
    }
}
