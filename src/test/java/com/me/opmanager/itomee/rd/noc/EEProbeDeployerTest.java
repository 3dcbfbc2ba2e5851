/*
 * Tests enterprise probe deployment on the central and provides helpers the MSP test reuses: the
 * installer bytes, a SHA-256 hex function and placeInstaller. The main test holds an exclusive
 * lock on the status table, so the first Linux deployment blocks at its first status row while a
 * second request is refused with 15. The lock is released once two sessions are waiting on locks.
 * After the deployment ends, the test checks the final status row, the pushes sent to a fake admin
 * web socket session, the installation audit, and the refusal with 0 of an already registered
 * probe.
 */
package com.me.opmanager.itomee.rd.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.nms.util.FileConstants;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentUtil;
import com.me.opmanager.itomee.rd.fw.RemoteServerDeployer;

public class EEProbeDeployerTest {
    /**
     * Public so the MSP deployer test writes the same installer bytes and computes the same
     * checksum.
     */
    public static final byte[] INSTALLER = "installer stand-in".getBytes(StandardCharsets.UTF_8);
    /**
     * Includes the proxy and probe key placeholders on top of the install folder, central and
     * probe name ones.
     */
    static final String TEMPLATE = "INSTALL_DIR=<<InstallDir>>\n<<ProxyPlaceHolder>>\nCENTRAL=<<CentralUrl>>\nPROBE=<<ProbeName>>\nKEY=<<ProbeAuthKey>>\n";

    /** The installer and the Linux template in the install folders, their checksums in the file the startup reads, then the startup operations. */
    static File placeInstaller() throws Exception {
        File installer = new File(FileConstants.REMOTE_PROBE_INSTALL_DIR, ProbeDeploymentValidation.LIN_OPM_PROBE_X64);
        File template = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR, "installer_template.properties");
        installer.getParentFile().mkdirs();
        template.getParentFile().mkdirs();
        Files.write(installer.toPath(), INSTALLER);
        Files.write(template.toPath(), TEMPLATE.getBytes(StandardCharsets.UTF_8));
        // The checksums are computed from the exact bytes just written, so the startup operations
        // find them matching.
        String sums = ProbeDeploymentValidation.LIN_OPM_PROBE_X64 + "=" + sha256(INSTALLER) + "\ninstaller_template.properties=" + sha256(TEMPLATE.getBytes(StandardCharsets.UTF_8)) + "\n";
        Files.write(new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR, "ProbeInstallersChecksum.properties").toPath(), sums.getBytes(StandardCharsets.UTF_8));
        // Set only for performStartupOperations and cleared in finally, even when the startup
        // throws.
        System.setProperty("probeCheckSumUpdateAllowed", "true");
        try {
            ProbeDeploymentUtil.performStartupOperations();
        } finally {
            System.clearProperty("probeCheckSumUpdateAllowed");
        }
        return installer;
    }

    public static String sha256(byte[] b) throws Exception {
        // Lowercase hex of the SHA-256 digest, 64 characters for any input.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    static ProbeDeploymentRequest linuxRequest(String name) throws Exception {
        return new ProbeDeploymentRequest("linux", "x64", name, "Default", "ops@example.com", "127.0.0.1", "root", "secret", 8443, "/opt", "http://127.0.0.1:8060");
    }

    @Test
    void linuxDeploymentStopsAtTheSshLicenceAndRefusesASecondOrAnExistingProbe() throws Exception {
        ProbeWire.central();
        // Registers probeExisting so the final request has an installed probe to be refused for.
        ProbeWire.register("probeExisting");
        placeInstaller();
        Properties user = new Properties();
        user.setProperty("USERNAME", "admin");
        APIThreadLocal.set(user);
        // An administrator's browser session, so the status pushes are recorded.
        HttpSession http = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class},
                (p, m, a) -> "getAttribute".equals(m.getName()) ? "1" : null);
        Map<String, Object> props = new HashMap<>(Map.of("httpSession", http));
        // The socket proxy exposes the HTTP session through getUserProperties and answers hashCode
        // with 1, because a null result there could not be unboxed to int.
        Session ws = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Session.class},
                (p, m, a) -> "getUserProperties".equals(m.getName()) ? props : "hashCode".equals(m.getName()) ? 1 : null);
        // Stored under admin, the user set in APIThreadLocal, and removed once the deployment has
        // ended.
        PNSProvider.getAllSessions().put("admin", ws);
        PNSProvider.SENT.clear();
        try (Connection lock = TestDatabase.connect(); Statement st = lock.createStatement()) {
            // Holds the deployment thread at its first status row until the second request has been refused.
            lock.setAutoCommit(false);
            // With autocommit off, the exclusive lock lasts until the rollback in the release
            // thread.
            st.execute("lock table RemoteServerDeploymentStatus in exclusive mode");
            Thread release = new Thread(() -> {
                try {
                    // Polls until two sessions in this database wait on a lock, then rolls back to
                    // drop the table lock.
                    while (waiting() < 2) {
                        Thread.sleep(50);
                    }
                    lock.rollback();
                } catch (Exception e) {
                    // Rethrows unchecked, which ends only the release thread.
                    throw new IllegalStateException(e);
                }
            });
            release.start();
            // Returns 1 while the deployment thread is blocked on the locked table.
            assertEquals(1, new EEProbeDeployer().initiateProbeDeployment(linuxRequest("probeLin")));
            // A second request made during that deployment is refused with 15.
            assertEquals(15, new EEProbeDeployer().initiateProbeDeployment(linuxRequest("probeOther")));
            // Waits at most 20 seconds for the release thread before the lock connection is
            // closed.
            release.join(20000);
        }
        // Polls up to 200 × 100 ms until no deployment is in progress and probeLin's latest row
        // has an ENDTIME.
        for (int i = 0; i < 200 && (RemoteServerDeployer.isDeploymentInProgress() || status("probeLin") == null || status("probeLin")[1] == null); i++) {
            Thread.sleep(100);
        }
        PNSProvider.getAllSessions().remove("admin");
        // Runs after the admin session is removed, so its refusal with 0 adds no push for the
        // check below.
        assertEquals(0, new EEProbeDeployer().initiateProbeDeployment(linuxRequest("probeExisting")));
        APIThreadLocal.remove();

        Object[] row = status("probeLin");
        // The row holds STATUS, ENDTIME and DESCRIPTION, so index 0 is the code and index 2 the
        // description key.
        assertEquals(9, row[0], "the upload step fails: the SSH client refuses without a licence");
        assertEquals("webclient.remoteprobe.deployment.installation.dir.creation.failed", row[2]);
        assertFalse(new File(FileConstants.REMOTE_PROBE_INSTALL_DIR, "installer.properties").exists(), "the answer file is removed after the attempt");
        // The status map pushed at each step: deployment started, temporary key, answer file, creating the folder, refused.
        List<JSONObject> pushes = PNSProvider.SENT.stream().map(JSONObject::new).filter(j -> j.has("showProbeDeploymentStatus"))
                .map(j -> j.getJSONObject("showProbeDeploymentStatus").getJSONObject("statusMapList"))
                .filter(j -> "probeLin".equals(j.optString("probeName"))).collect(Collectors.toList());
        // Only showProbeDeploymentStatus messages whose statusMapList names probeLin are kept, and
        // their descriptions must come in this order.
        assertEquals(List.of("webclient.remoteprobe.deployment.started", "webclient.remoteprobe.deployment.created.temp.auth.key",
                "webclient.remoteprobe.deployment.created.installer.properties", "webclient.remoteprobe.deployment.creating.folder.in.remote",
                "webclient.remoteprobe.deployment.installation.dir.creation.failed"),
                pushes.stream().map(j -> j.getString("description")).collect(Collectors.toList()));
        // Reads the step list from the last push, the one sent for the refusal.
        JSONArray steps = pushes.get(pushes.size() - 1).getJSONArray("steps");
        assertEquals(100, steps.getJSONObject(1).getInt("status"), "assets prepared");
        assertEquals(-1, steps.getJSONObject(2).getInt("status"), "upload failed");

        // Keeps the last STATUS per name from the audit and checks that every entry was made by
        // admin; all three requests appear with status 2.
        Map<String, Integer> history = new HashMap<>();
        JSONArray audit = RemoteDeploymentUtil.getInstallationAudit("PROBE");
        for (int i = 0; i < audit.length(); i++) {
            history.put(audit.getJSONObject(i).getString("NAME"), audit.getJSONObject(i).getInt("STATUS"));
            assertEquals("admin", audit.getJSONObject(i).getString("USERNAME"));
        }
        assertEquals(Map.of("probeLin", 2, "probeOther", 2, "probeExisting", 2), history);
        assertEquals(15, status("probeOther")[0]);
        assertEquals(0, status("probeExisting")[0]);
        assertNotNull(status("probeOther")[1]);
    }

    /**
     * Counts sessions in the current database that are waiting on a lock; the release thread waits
     * for two.
     */
    private static int waiting() throws Exception {
        try (Connection c = TestDatabase.connect(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select count(*) from pg_stat_activity where datname = current_database() and wait_event_type = 'Lock'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** STATUS, ENDTIME and DESCRIPTION of the probe's latest deployment row, or null. */
    static Object[] status(String name) throws Exception {
        // Only the first row of the descending STARTTIME order is read.
        try (Connection c = TestDatabase.connect(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select STATUS, ENDTIME, DESCRIPTION from RemoteServerDeploymentStatus where NAME = '" + name + "' order by STARTTIME desc")) {
            return rs.next() ? new Object[] {rs.getInt(1), rs.getObject(2), rs.getString(3)} : null;
        }
    }
}
