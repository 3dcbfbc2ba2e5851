/*
 * Runs MSP probe deployment on a central database with the msp setting on. It checks the result
 * code and status row for three probes: one created but not installed, one never created and one
 * already up. Before any request, the test seeds ManagedObject and RegionalServerInfo rows,
 * reloads the cache, writes the Linux installer, template and checksum file into the install
 * folders, and runs the startup operations. The first request goes on in the background, so the
 * test polls until it ends before reading status rows and the probe zip. Settings are switched
 * back to the plain central database in finally.
 */
package com.me.opmanager.itomee.rd.msp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.InstanceSettings;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.rd.fw.RemoteServerDeployer;
import com.me.opmanager.itomee.rd.noc.EEProbeDeployerTest;

class MSPProbeDeployerTest {
    @Test
    void deploysAProbeCreatedOnTheCentralAndRefusesAnUnknownOrInstalledOne() throws Exception {
        Properties settings = TestDatabase.use("central");
        settings.setProperty("msp", "true");
        InstanceSettings.use(settings);
        NmsUtil.setServerRole(1);
        try {
            // An MSP probe as the central's probe creation leaves it: a region not installed yet (status 7).
            TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, STATUS, MOID, PROBEID, SITEID) values ('mspProbe', 'mspProbe', 'Region', 7, 30000000001, 30000000001, 1), "
                    + "('mspUp', 'mspUp', 'Region', 5, 40000000001, 40000000001, 1)");
            // Each probe gets a RegionalServerInfo row beside its ManagedObject row, and the cache
            // is reloaded after both inserts.
            TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME, IPADDRESS, TIMEZONE) values ('mspProbe', 'Linux', '127.0.0.1', 'UTC'), ('mspUp', 'Linux', '127.0.0.2', 'UTC')");
            OpmeeHandler.getInstance().reInitializeCache();
            // A template with InstallDir, CentralUrl and ProbeName placeholders; its checksum must
            // match the entry written below.
            byte[] template = "INSTALL_DIR=<<InstallDir>>\nCENTRAL=<<CentralUrl>>\nPROBE=<<ProbeName>>\n".getBytes(StandardCharsets.UTF_8);
            File installer = new File(FileConstants.REMOTE_PROBE_INSTALL_DIR, MSPProbeDeploymentValidation.LIN_MSP_PROBE_X64);
            installer.getParentFile().mkdirs();
            new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR).mkdirs();
            Files.write(installer.toPath(), EEProbeDeployerTest.INSTALLER);
            Files.write(new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR, MSPProbeDeploymentValidation.LIN_INSTALLER_TEMPLATE_ISS).toPath(), template);
            // Lists the installer and the template by file name with their SHA-256 hex digests, in
            // the name=value form of a properties file.
            Files.write(new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR, "ProbeInstallersChecksum.properties").toPath(),
                    (MSPProbeDeploymentValidation.LIN_MSP_PROBE_X64 + "=" + EEProbeDeployerTest.sha256(EEProbeDeployerTest.INSTALLER) + "\n"
                            + MSPProbeDeploymentValidation.LIN_INSTALLER_TEMPLATE_ISS + "=" + EEProbeDeployerTest.sha256(template) + "\n").getBytes(StandardCharsets.UTF_8));
            // Set only around the startup operations and cleared right after, so it is off during
            // the deployments.
            System.setProperty("probeCheckSumUpdateAllowed", "true");
            MSPProbeDeploymentUtil.performStartupOperations();
            System.clearProperty("probeCheckSumUpdateAllowed");
            Properties user = new Properties();
            user.setProperty("USERNAME", "admin");
            // Sets admin as the acting user for the three requests; it is removed once they are
            // done.
            APIThreadLocal.set(user);

            // The created probe gets 1 and its deployment continues; the loop waits up to 200 ×
            // 100 ms, about 20 seconds, while a deployment is in progress or mspProbe's row has no
            // ENDTIME.
            assertEquals(1, new MSPProbeDeployer().initiateProbeDeployment(request("mspProbe")));
            for (int i = 0; i < 200 && (RemoteServerDeployer.isDeploymentInProgress() || endTime("mspProbe") == null); i++) {
                Thread.sleep(100);
            }
            // A name with no ManagedObject row gets 16, and the probe with status 5 gets 0; the
            // same codes show up in their status rows below.
            assertEquals(16, new MSPProbeDeployer().initiateProbeDeployment(request("mspUnknown")));
            assertEquals(0, new MSPProbeDeployer().initiateProbeDeployment(request("mspUp")));
            APIThreadLocal.remove();

            // Each row reads as STATUS, DESCRIPTION and TYPE joined by spaces; mspProbe ends with
            // code 9 at the remote folder step.
            assertEquals("9 webclient.remoteprobe.deployment.installation.dir.creation.failed MSPPROBE", row("mspProbe"), "stops at the SSH client's licence");
            assertEquals("16 webclient.msp.remoteprobe.not.created MSPPROBE", row("mspUnknown"), "a probe the central never created");
            assertEquals("0 webclient.remoteprobe.deployment.probe.already.exists MSPPROBE", row("mspUp"), "a probe already installed");
            // The probe's key file made for the upload names the probe and the central.
            try (ZipFile zip = new ZipFile(new File(FileConstants.REMOTE_PROBE_INSTALL_DIR, MSPProbeDeploymentValidation.MSP_PROBE_ZIP))) {
                Properties p = new Properties();
                p.load(zip.getInputStream(zip.getEntry("probe.properties")));
                assertEquals("mspProbe", p.getProperty("PROBE_NAME"));
                // 8443 matches the port in the request's central URL.
                assertEquals("8443", p.getProperty("CENTRAL_PORT"));
            }
        } finally {
            // Switches back to the central database settings whether or not the assertions passed.
            TestDatabase.use("central");
        }
    }

    /**
     * A Linux x64 request that passes the name twice and points at a central on port 8443.
     */
    private static MSPProbeDeploymentRequest request(String name) throws Exception {
        return new MSPProbeDeploymentRequest("linux", "x64", name, name, "Default", "ops@example.com", "127.0.0.1", "root", "secret", "/opt", "https://127.0.0.1:8443");
    }

    /**
     * Asserts that a row exists, so a missing row fails with the probe's name as the message.
     */
    private static String row(String name) throws Exception {
        try (Connection c = TestDatabase.connect(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select STATUS, DESCRIPTION, TYPE from RemoteServerDeploymentStatus where NAME = '" + name + "'")) {
            assertTrue(rs.next(), name);
            return rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3);
        }
    }

    /**
     * Returns null both when there is no row and when ENDTIME is still unset, which keeps the wait
     * loop going.
     */
    private static Object endTime(String name) throws Exception {
        try (Connection c = TestDatabase.connect(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select ENDTIME from RemoteServerDeploymentStatus where NAME = '" + name + "'")) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
