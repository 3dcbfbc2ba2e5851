/*
 * Starts a real central and probe as two child JVMs through the host launcher, each on its own new
 * PostgreSQL database. It checks registration through those databases, the probe's
 * NOCServerDetails.xml and the process logs. The central starts first; the test polls its database
 * for the installation key and passes that key, with the central's port, into the probe's
 * settings. Once the probe has registered and logged its start, it is stopped and relaunched
 * without the key to check that it registers again and the central records its build. The finally
 * block force-kills any process still running and drops both databases, even when an assertion
 * fails.
 */
package com.me.opmanager.itomee.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.me.opmanager.extranet.utils.common.XmlParseUtil;

/** A central and a probe started by the host launcher in two JVMs; the probe registers and keeps its auth key, both stop cleanly. */
class ITOMEnterpriseServiceTest {
    /**
     * The local PostgreSQL server; a database name is appended for each connection, and every
     * connection uses user postgres with an empty password.
     */
    private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

    @Test
    void centralAndProbeStartAsTwoProcessesAndTheProbeRegisters() throws Exception {
        // A random 10-character hex tag keeps the database names distinct between runs, for
        // example opm_t_<tag>_c and opm_t_<tag>_p.
        String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        String centralDb = "opm_t_" + tag + "_c", probeDb = "opm_t_" + tag + "_p";
        Path dir = Files.createTempDirectory("opm-start");
        // freePort closes its socket before returning, so each port is only free at the moment it
        // was picked.
        int centralPort = freePort(), probePort = freePort();
        Process central = null, probe = null;
        try {
            central = launch(dir, "central", centralDb, centralPort, "");
            String installationKey = null;
            // Polls up to 120 × 500 ms = 60 s. query returns null both when the row is missing and
            // when the database cannot be reached yet, so the loop waits through startup.
            for (int i = 0; i < 120 && installationKey == null; i++) {
                Thread.sleep(500);
                installationKey = query(centralDb, "select AUTHKEY from EEPIKDetails where REGIONID = ?", "installationKey");
            }
            assertNotNull(installationKey, "the central issued no installation key: " + log(dir, "central"));
            // The extra lines are appended to the probe's settings file: the central's port and
            // the issued installation key.
            probe = launch(dir, "probe", probeDb, probePort, "central.port=" + centralPort + "\ncentral.installation.key=" + installationKey + "\n");
            String authKey = null;
            for (int i = 0; i < 120 && authKey == null; i++) {
                Thread.sleep(500);
                authKey = query(centralDb, "select AUTHKEY from EEPIKDetails where REGIONID = ?", "probe1");
            }
            assertNotNull(authKey, "the probe did not register: " + log(dir, "probe"));
            assertEquals("Region", query(centralDb, "select TYPE from ManagedObject where NAME = ?", "probe1"));
            assertNotNull(query(centralDb, "select STARTID from RegionalServerInfo where NAME = ?", "probe1"));
            // Registration can finish before the probe completes its start, so the log is polled
            // separately for the start line.
            for (int i = 0; i < 120 && !log(dir, "probe").contains("RemoteProbe : started"); i++) {
                Thread.sleep(500);
            }
            assertTrue(log(dir, "probe").contains("RemoteProbe : started"), log(dir, "probe"));
            File details = dir.resolve("probe-home/conf/NOCServerDetails.xml").toFile();
            assertEquals(authKey, XmlParseUtil.getXmlDocument(details).getAttribute("authKey"));
            // The probe's tables hold its central and its key; the central's start stored the default
            // settings, which the probe keeps from its registration reply.
            assertEquals(String.valueOf(centralPort), query(probeDb, "select NOCSERVERPORT from CentralDetails where NOCSERVERNAME = ?", "127.0.0.1"));
            assertEquals(authKey, query(probeDb, "select AUTHKEY from EEPIKDetails where REGIONID = ?", "probe1"));
            for (String db : new String[] {centralDb, probeDb}) {
                assertEquals("true", query(db, "select PROPVAL from EESettings where PROPNAME = ?", "syncBasicSettings"), db);
            }
            // A restarted probe registers again and the central records its build.
            probe.destroy();
            assertTrue(probe.waitFor(60, TimeUnit.SECONDS));
            // Relaunched with no extra settings but the same home and database, so it starts from
            // what its first run stored.
            probe = launch(dir, "probe", probeDb, probePort, "");
            String build = null;
            // The build number is read through a join from ProbeDetails to the probe's
            // ManagedObject row.
            for (int i = 0; i < 120 && build == null; i++) {
                Thread.sleep(500);
                build = query(centralDb, "select BUILD_NUMBER from ProbeDetails join ManagedObject on ProbeDetails.PROBEID = ManagedObject.MOID where NAME = ?", "probe1");
            }
            assertNotNull(build, log(dir, "central"));
            for (Process p : new Process[] {probe, central}) {
                // destroy() asks for normal termination, so each server gets to log "Server
                // stopped", which is checked below.
                p.destroy();
                assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            }
            assertTrue(log(dir, "probe").contains("Server stopped"), log(dir, "probe"));
            assertTrue(log(dir, "central").contains("Server stopped"), log(dir, "central"));
        } finally {
            for (Process p : new Process[] {probe, central}) {
                if (p != null && p.isAlive()) {
                    p.destroyForcibly().waitFor();
                }
            }
            // "with (force)" drops each database even if sessions to it are still open.
            try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement st = c.createStatement()) {
                st.execute("drop database if exists " + centralDb + " with (force)");
                st.execute("drop database if exists " + probeDb + " with (force)");
            }
        }
    }

    /** Starts the host launcher in a child JVM with settings for one instance under dir. */
    private static Process launch(Path dir, String role, String db, int port, String extra) throws Exception {
        Path settings = dir.resolve(role + ".properties");
        // stringtype=unspecified is a PostgreSQL JDBC option that sends string parameters untyped,
        // so the server infers their column types.
        String text = "role=" + role + "\nname=" + role + "\nhome=" + dir.resolve(role + "-home") + "\ndb.url=" + SERVER + db
            + "?stringtype=unspecified\ndb.user=postgres\ndb.password=\nweb.port=" + port + "\nproduct=OPM\n" + extra;
        Files.write(settings, text.getBytes(StandardCharsets.UTF_8));
        // The child runs on the same java binary and classpath as the test, with stderr merged
        // into stdout in role.log.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "com.adventnet.nms.startup.HostLauncher", settings.toString())
            .redirectErrorStream(true).redirectOutput(dir.resolve(role + ".log").toFile()).start();
    }

    private static String log(Path dir, String role) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(role + ".log")), StandardCharsets.UTF_8);
    }

    private static String query(String db, String sql, String arg) throws Exception {
        // Returns the first column of the first row, or null when there is no row or any
        // SQLException occurs.
        try (Connection c = DriverManager.getConnection(SERVER + db, "postgres", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, arg);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (java.sql.SQLException e) {
            return null;
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 makes the system choose an unused port, which is read before the socket
        // closes.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
