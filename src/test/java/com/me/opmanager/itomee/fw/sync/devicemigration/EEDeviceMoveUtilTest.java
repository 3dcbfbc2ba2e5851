package com.me.opmanager.itomee.fw.sync.devicemigration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.TwoRoles;

/**
 * The central's move request driven through all three parties in one JVM. Each object the
 * central queues for a probe is handed, in role 2 and with that probe's identity, to the probe's
 * DeviceMigrationListener; each object a probe queues for the central is handed back in role 1.
 * Source and target share the test database, so the rows are told apart by name and PROBEID.
 */
class EEDeviceMoveUtilTest {
    private static final String SRC = "probe-src", DST = "probe-dst";
    /**
     * Device ids derive from SRC_ID: a gets MOID 10000000101 and poll id 10000000201; b gets
     * 10000000102 and 10000000202.
     */
    private static final long SRC_ID = 10000000001L, DST_ID = 20000000001L;
    private Properties identity;

    @BeforeEach
    void probesAndDevices() throws Exception {
        TestDatabase.use("central");
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, CLASSNAME, STATUS, MOID, PROBEID, SITEID) values "
                + "('" + SRC + "', 'Source', 'Region', 'RegionalServerInfo', 5, " + SRC_ID + ", " + SRC_ID + ", 1), "
                + "('" + DST + "', 'Target', 'Region', 'RegionalServerInfo', 5, " + DST_ID + ", " + DST_ID + ", 2)");
        TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME, IPADDRESS, TIMEZONE) values ('" + SRC + "', 'Linux', '10.0.0.1', 'UTC'), ('" + DST + "', 'Linux', '10.0.0.2', 'UTC')");
        TestDatabase.exec("insert into CredentialManager (CREDENTIALID, CREDENTIALNAME, TYPE) values (501, 'snmp-public', 'SNMPv2'), (502, 'ssh-b', 'SSH')");
        TestDatabase.exec("insert into MetaTable values ('InstanceData', 'InstanceData', " + (System.currentTimeMillis() - 86400000L) + ", -1)");
        long now = System.currentTimeMillis();
        for (String d : new String[] {"a", "b"}) {
            String name = "sw_" + SRC_ID + "_" + d;
            long moid = SRC_ID + ("a".equals(d) ? 100 : 101), pollid = SRC_ID + ("a".equals(d) ? 200 : 201);
            TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, CLASSNAME, MANAGED, STATUS, MOID, PROBEID, SITEID) values ('"
                    + name + "', 'switch " + d + "', 'Switch', 'OpManagerObject', 'true', 5, " + moid + ", " + SRC_ID + ", 1)");
            TestDatabase.exec("insert into TopoObject values ('" + name + "', '10.1.1." + moid % 10 + "')");
            TestDatabase.exec("insert into OpManagerObject (NAME, CATEGORY) values ('" + name + "', 'Switch')");
            TestDatabase.exec("insert into PolledData (ID, NAME, AGENT, PARENTOBJ, ACTIVE, TIMEVAL) values (" + pollid + ", 'CPU', '" + name + "', '" + name + "', true, " + now + ")");
            TestDatabase.exec("insert into InstanceData values (" + pollid + ", '0', '17', " + (now - 60000) + ")");
            TestDatabase.exec("insert into DeviceToCredentialMapping values ('" + name + "', " + ("a".equals(d) ? 501 : 502) + ")");
        }
        TestDatabase.exec("insert into IpAddress values ('IP-10.1.1.0', '10.1.1.0', 'sw_" + SRC_ID + "_a')");
        TestDatabase.exec("insert into OPMNetwork values ('10.1.1.0')");
        OpmeeHandler.getInstance().reInitializeCache();
        // A copy taken before actAs rewrites the details; restoreIdentity puts it back.
        identity = (Properties) details().clone();
        for (String p : new String[] {SRC, DST}) {
            // Drops whatever is stored for either probe from earlier tests.
            SPPNOCHandler.getInstance().getStoredData(p);
        }
        // The loop body is empty: each call removes one queued object until none is left.
        while (TwoRoles.probeQueued() != null) {
            // Left by earlier tests.
        }
    }

    /** This JVM's probe identity back as it was (other test classes use it). */
    @AfterEach
    void restoreIdentity() throws Exception {
        details().clear();
        details().putAll(identity);
        NmsUtil.setServerRole(1);
    }

    @Test
    void movesTwoDevicesThroughTheWholeProtocol() throws Exception {
        String ids = (SRC_ID + 100) + "," + (SRC_ID + 101);
        List<LogRecord> refresh = new CopyOnWriteArrayList<>();
        Logger log = Logger.getLogger("opm.DEVICEMIGRATION");
        // FINE so the cache refresh messages reach the handler.
        log.setLevel(Level.FINE);
        log.addHandler(new Handler() {
            public void publish(LogRecord r) {
                refresh.add(r);
            }

            public void flush() {
            }

            public void close() {
            }
        });
        assertEquals("Success", EEDeviceMoveUtil.getInstance().moveDevicesCentral("" + SRC_ID, "" + DST_ID, ids, "admin"));

        List<Integer> steps = drive(type -> { });
        // The cache refresh, ten seconds after each insert (the target's and the central's), runs as the target probe; the
        // add-on refresh needs an AddonMap, sent only with add-on rows (none here).
        actAs(DST);
        // Awaits twice to allow a longer wait, since each refresh starts ten seconds after its
        // insert.
        java.util.function.BooleanSupplier refreshed = () -> logged(refresh, "PolledData caches refreshed") == 4;
        assertTrue(TwoRoles.await(refreshed) || TwoRoles.await(refreshed));
        // Gives the network refreshes, logged after the polled data ones, time to finish.
        Thread.sleep(1000);
        assertEquals(4, logged(refresh, "Network cache refreshed"));
        assertEquals(List.of(), refresh.stream().filter(r -> r.getLevel() == Level.WARNING && !r.getMessage().startsWith("Error in refreshing other module cache"))
                .map(r -> r.getMessage() + " " + r.getThrown()).collect(Collectors.toList()));

        // Steps 1 to 4 run once per device, each answered by its 100 + n step, except that 4 is
        // answered by 105. 104 appears only when the target fails to insert.
        assertEquals(List.of(1, 101, 2, 102, 3, 103, 4, 105, 1, 101, 2, 102, 3, 103, 4, 105, 6, 106, 7, 107, 6, 106, 8, 108, 9), steps);
        for (String d : new String[] {"a", "b"}) {
            String moved = "sw_" + DST_ID + "_" + d, old = "sw_" + SRC_ID + "_" + d;
            assertEquals("" + DST_ID, value("select PROBEID from ManagedObject where NAME = ?", moved));
            assertEquals("Switch", value("select CATEGORY from OpManagerObject where NAME = ?", moved));
            assertEquals(moved, value("select AGENT from PolledData where AGENT = ?", moved));
            assertEquals("a".equals(d) ? "501" : "502", value("select CREDENTIALID from DeviceToCredentialMapping where NAME = ?", moved));
            // Keyless history rows: one written by the target probe (7), one by the central (107).
            assertEquals("2", value("select count(*) from InstanceData i join PolledData p on p.ID = i.POLLID where p.AGENT = ?", moved));
            // The source copy stays but is no longer managed.
            assertEquals("false", value("select MANAGED from ManagedObject where NAME = ?", old));
            assertEquals("8", value("select STATUS from DeviceMigrationStatus where MONAME = ?", old));
        }
        // The audit rows of the steps, archived by each party at its end (8, 108, 9) into the current partition.
        for (String step : new String[] {"Ending  MOVE_DEVICE_START_PROCESSING_TOPROBE", "Ending  CENTRAL_DELETE_DEVICES", "Criteria matched [snmp-public] id 501 -> 501",
                "Child nodes of [sw_" + SRC_ID + "_a] for Networks : [10.1.1.0]"}) {
            assertTrue(Long.parseLong(value("select count(*) from DeviceMigrationAudit_1 where DESCRIPTION = ?", step)) > 0, step);
        }
    }

    @Test
    void refusesWhenTheTargetProbeIsDown() throws Exception {
        // Status 1 makes the target count as down; the setup stored 5.
        TestDatabase.exec("update ManagedObject set STATUS = 1 where NAME = '" + DST + "'");
        OpmeeHandler.getInstance().reInitializeCache();

        // On refusal the down probe's name comes back instead of "Success".
        assertEquals(DST, EEDeviceMoveUtil.getInstance().moveDevicesCentral("" + SRC_ID, "" + DST_ID, "" + (SRC_ID + 100), "admin"));

        // Nothing was queued for the source under module 7.
        assertEquals(List.of(), TwoRoles.of(SPPNOCHandler.getInstance().getStoredData(SRC), 7));
        assertEquals("0", value("select count(*) from DeviceMigrationStatus where USERNAME = ?", "admin"));
    }

    /**
     * Device b's credential is missing on the target, which may not add it (insert="false"): the
     * target answers no criteria result, b ends criteria-failed (3) and stays on the source, while
     * a, moved before it, completes with its history.
     */
    @Test
    void aDeviceWhoseCriteriaFailEndsFailedWhileTheOtherCompletes() throws Exception {
        java.nio.file.Path xml = java.nio.file.Paths.get(DeviceMigrationConstants.XMLNameConstants.CRITERIAS_XML);
        String shipped = new String(java.nio.file.Files.readAllBytes(xml), "UTF-8");
        // Every insert="true" becomes false; the finally block writes the shipped bytes back.
        java.nio.file.Files.write(xml, shipped.replace("insert=\"true\"", "insert=\"false\"").getBytes("UTF-8"));
        try {
            String ids = (SRC_ID + 100) + "," + (SRC_ID + 101);
            // An array so the lambda can count.
            int[] criteriaChecks = {0};
            assertEquals("Success", EEDeviceMoveUtil.getInstance().moveDevicesCentral("" + SRC_ID, "" + DST_ID, ids, "admin"));

            // The target probe has no credential 502 (the source read it for b in its step 1 before).
            List<Integer> steps = drive(type -> {
                try {
                    // The second step 2 is b's, since a was listed first. The credential goes
                    // before the target handles it.
                    if (type == 2 && ++criteriaChecks[0] == 2) {
                        TestDatabase.exec("delete from CredentialManager where CREDENTIALID = 502");
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });

            // b stops after 2 and 102; only a goes on to steps 3 and 4.
            assertEquals(List.of(1, 101, 2, 102, 3, 103, 4, 105, 1, 101, 2, 102, 6, 106, 7, 107, 6, 106, 8, 108, 9), steps);
            String failed = "sw_" + SRC_ID + "_b", moved = "sw_" + DST_ID + "_a";
            assertEquals("3", value("select STATUS from DeviceMigrationStatus where MONAME = ?", failed));
            assertEquals("true", value("select MANAGED from ManagedObject where NAME = ?", failed));
            assertEquals(null, value("select NAME from ManagedObject where NAME = ?", "sw_" + DST_ID + "_b"));
            assertEquals("" + DST_ID, value("select PROBEID from ManagedObject where NAME = ?", moved));
            assertEquals("2", value("select count(*) from InstanceData i join PolledData p on p.ID = i.POLLID where p.AGENT = ?", moved));
            assertEquals("8", value("select STATUS from DeviceMigrationStatus where MONAME = ?", "sw_" + SRC_ID + "_a"));
        } finally {
            java.nio.file.Files.write(xml, shipped.getBytes("UTF-8"));
        }
    }

    /**
     * The central's insert of device b, moved first, fails (deleting b's alert there is refused): the
     * batch's processed names are dropped with it, so a, moved next, completes and b ends failed (6),
     * still managed on the source.
     */
    @Test
    void aDeviceTheCentralFailsToInsertStaysManagedOnTheSource() throws Exception {
        String b = "sw_" + SRC_ID + "_b";
        TestDatabase.exec("insert into Alert (ENTITY, SOURCE, CATEGORY, SEVERITY) values ('" + b + "_cpu', '" + b + "', 'Performance', 1)");
        moveWithBRefused("Alert", "before delete on Alert for each row when (OLD.SOURCE = '" + b + "')",
                List.of(1, 101, 2, 102, 3, 103, 4, 105, 1, 5, 101, 2, 102, 3, 103, 4, 105, 6, 106, 7, 107, 6, 106, 8, 108, 9));
    }

    /**
     * The target probe's insert of device b, moved first, fails: the central passes the source no
     * processed names of that batch, so a, moved next, completes and b stays managed on the source.
     */
    @Test
    void aDeviceTheTargetFailsToInsertStaysManagedOnTheSource() throws Exception {
        moveWithBRefused("ManagedObject", "before insert on ManagedObject for each row when (NEW.NAME = 'sw_" + DST_ID + "_b')",
                List.of(1, 101, 2, 102, 3, 103, 4, 104, 1, 101, 2, 102, 3, 103, 4, 105, 6, 106, 7, 107, 6, 106, 8, 108, 9));
    }

    /** Moves b, then a, while a trigger on the table refuses a step of b's; a moves, b ends failed (6) and stays managed on the source. */
    private void moveWithBRefused(String table, String when, List<Integer> expectedSteps) throws Exception {
        TestDatabase.exec("create or replace function refuse_b() returns trigger as $$ begin raise exception 'refused'; end $$ language plpgsql");
        TestDatabase.exec("create trigger refuse_b " + when + " execute function refuse_b()");
        try {
            // b is listed first so that its failure happens before a moves.
            String ids = (SRC_ID + 101) + "," + (SRC_ID + 100);
            assertEquals("Success", EEDeviceMoveUtil.getInstance().moveDevicesCentral("" + SRC_ID, "" + DST_ID, ids, "admin"));
            assertEquals(expectedSteps, drive(type -> { }));
            assertEquals("false", value("select MANAGED from ManagedObject where NAME = ?", "sw_" + SRC_ID + "_a"));
            assertEquals("true", value("select MANAGED from ManagedObject where NAME = ?", "sw_" + SRC_ID + "_b"));
            assertEquals("6", value("select STATUS from DeviceMigrationStatus where MONAME = ?", "sw_" + SRC_ID + "_b"));
        } finally {
            TestDatabase.exec("drop trigger refuse_b on " + table);
            // The cache refreshes run ten seconds after each insert: they end before the next test counts its own.
            Thread.sleep(12000);
        }
    }

    /** Delivers every object queued for the probes and for the central until none is left; answers the steps in order. */
    private List<Integer> drive(java.util.function.IntConsumer beforeProbeStep) throws Exception {
        List<Integer> steps = new ArrayList<>();
        List<DataObject> toCentral = new ArrayList<>();
        // Ends after three rounds in a row that delivered nothing, each followed by a 1 s pause.
        for (int idle = 0; idle < 3;) {
            boolean delivered = false;
            for (String probe : new String[] {SRC, DST}) {
                // Role 1 to read what the central stored for the probe. The hook below also runs
                // before actAs switches role.
                NmsUtil.setServerRole(1);
                for (DataObject d : TwoRoles.of(SPPNOCHandler.getInstance().getStoredData(probe), 7)) {
                    steps.add(type(d));
                    beforeProbeStep.accept(type(d));
                    actAs(probe);
                    DeviceMigrationListener.getInstance().setRequest(d);
                    delivered = true;
                    // A step that answers may do so on a thread: wait for the answer (5 and 9 answer nothing).
                    TwoRoles.await(() -> type(d) == 5 || type(d) == 9 || collect(toCentral));
                    Thread.sleep(300);
                }
            }
            collect(toCentral);
            NmsUtil.setServerRole(1);
            // Iterates over a copy because entries are removed as they are delivered.
            for (DataObject d : new ArrayList<>(toCentral)) {
                toCentral.remove(d);
                // Log batches (1007) are delivered but left out of the step list.
                if (type(d) != 1007) {
                    steps.add(type(d));
                }
                DeviceMigrationListener.getInstance().setRequest(d);
                delivered = true;
                Thread.sleep(300);
            }
            // Any delivery resets the idle count.
            idle = delivered ? 0 : idle + 1;
            if (!delivered) {
                Thread.sleep(1000);
            }
        }
        NmsUtil.setServerRole(1);
        return steps;
    }

    /** Moves what the probe queued for the central into the list; true when a protocol step (not a log batch) is among it. */
    private static boolean collect(List<DataObject> toCentral) {
        for (DataObject d : TwoRoles.of(TwoRoles.probeQueued(), 7)) {
            toCentral.add(d);
        }
        return toCentral.stream().anyMatch(d -> type(d) != 1007);
    }

    private static long logged(List<LogRecord> records, String start) {
        return records.stream().filter(r -> r.getMessage().startsWith(start)).count();
    }

    private static int type(DataObject d) {
        return (Integer) ((HashMap) d.getObjectData()).get("NotificationType");
    }

    /** Role 2 with the probe's identity (the details NOCServerCommAPI read from its file). */
    private static void actAs(String probe) throws Exception {
        NmsUtil.setServerRole(2);
        details().setProperty("regionID", probe);
        NOCServerCommAPI.getInstance().setProbeID(SRC.equals(probe) ? SRC_ID : DST_ID);
        NOCServerCommAPI.getInstance().setSiteID(SRC.equals(probe) ? 1 : 2);
    }

    private static Properties details() throws Exception {
        // The private details field holds the identity read from the probe's file; reflection
        // reaches it.
        Field f = NOCServerCommAPI.class.getDeclaredField("details");
        f.setAccessible(true);
        return (Properties) f.get(NOCServerCommAPI.getInstance());
    }

    private static String value(String sql, String arg) throws Exception {
        return ProbeWire.value(sql, arg);
    }
}
