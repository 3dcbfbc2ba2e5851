/*
 * Tests the startup pass of ProbeDeploymentUtil and its check of uploaded installers against the
 * test database and the real install folders. The first test seeds three deployment rows, a stray
 * file and the installer, then checks the stored checksums, the cleaned-up folders and each row's
 * final status, and finally feeds uploads through validateUploadedInstaller. The second switches
 * the static NmsUtil edition flags to a Plus central, writes an ARM installer with its checksum
 * file, runs performStartupOperations and checks that the installer survives and its upload is
 * accepted. The edition flags and the probeCheckSumUpdateAllowed system property are shared JVM
 * state, so each is restored in a finally block.
 */
package com.me.opmanager.itomee.rd.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;

class ProbeDeploymentUtilTest {
    @Test
    void startupStoresTheChecksumsClosesOpenRowsAndTheUploadCheckUsesThem() throws Exception {
        ProbeWire.central();
        // Only probeDone is registered; the assertions below expect its open row to end at 13,
        // while the unregistered probeLost ends at 11.
        ProbeWire.register("probeDone");
        // Statuses 10 and 8 count as open rows that startup must close; probeOld at 9 is expected
        // to stay untouched.
        TestDatabase.exec("insert into RemoteServerDeploymentStatus (NAME, STATUS, STARTTIME, TYPE) values ('probeDone', 10, 1, 'PROBE'), ('probeLost', 8, 2, 'PROBE'), ('probeOld', 9, 3, 'PROBE')");
        // A one-byte file whose name is not on the whitelist, so startup is expected to delete it.
        File stray = new File(FileConstants.REMOTE_PROBE_INSTALL_DIR, "stray.bin");
        stray.getParentFile().mkdirs();
        Files.write(stray.toPath(), new byte[] {1});

        // The assertions that follow expect the startup work to have run by the time this call
        // returns.
        EEProbeDeployerTest.placeInstaller();

        // The stored value must equal the SHA-256 of the installer bytes, as computed by the
        // sibling test's helper.
        assertEquals(EEProbeDeployerTest.sha256(EEProbeDeployerTest.INSTALLER), value("select CHECKSUM from RemoteInstallerChecksum where NAME = '" + ProbeDeploymentValidation.LIN_OPM_PROBE_X64 + "'"));
        assertNotNull(value("select CHECKSUM from RemoteInstallerChecksum where NAME = 'installer_template.properties'"));
        assertFalse(new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR, "ProbeInstallersChecksum.properties").exists(), "the checksum file is read once");
        assertFalse(stray.exists(), "files outside the whitelist are removed");
        assertEquals("13", value("select STATUS from RemoteServerDeploymentStatus where NAME = 'probeDone'"));
        assertEquals("11", value("select STATUS from RemoteServerDeploymentStatus where NAME = 'probeLost'"));
        assertEquals("9", value("select STATUS from RemoteServerDeploymentStatus where NAME = 'probeOld'"), "finished rows stay as they were");
        // Closing the lost row must also stamp its end time.
        assertNotNull(value("select ENDTIME from RemoteServerDeploymentStatus where NAME = 'probeLost'"));

        // An upload lands in the host's upload folder; it is accepted by content, whatever its name.
        File upload = new File(PureUtils.rootDir, "temp" + File.separator + "waf_fileupload" + File.separator + "upload.bin");
        upload.getParentFile().mkdirs();
        // Identical bytes are accepted, and the method returns the whitelisted installer name
        // rather than the upload's own name.
        Files.write(upload.toPath(), EEProbeDeployerTest.INSTALLER);
        assertEquals(ProbeDeploymentValidation.LIN_OPM_PROBE_X64, ProbeDeploymentUtil.validateUploadedInstaller(upload));
        // Same path, different bytes: the check goes by content, so it returns null.
        Files.write(upload.toPath(), "another file".getBytes(StandardCharsets.UTF_8));
        assertNull(ProbeDeploymentUtil.validateUploadedInstaller(upload));
    }

    /** On a Plus central the ARM Linux installer is kept at startup and its upload is accepted against its recorded checksum. */
    @Test
    void aPlusCentralKeepsItsArmInstallerAndAcceptsItsUpload() throws Exception {
        ProbeWire.central();
        // Saves all three static flags so that the finally block can undo the edition switch for
        // other tests in the same JVM.
        boolean opm = NmsUtil.isOPMCentral, plus = NmsUtil.isOPMPlusCentral, either = NmsUtil.isOPMCentral_OR_OPMPlusCentral;
        NmsUtil.isOPMCentral = false;
        NmsUtil.isOPMPlusCentral = true;
        // The combined flag is set as well, keeping it consistent with the two flags it combines.
        NmsUtil.isOPMCentral_OR_OPMPlusCentral = true;
        try {
            // The file name is taken from the utility itself, so the test follows whatever name
            // this edition uses for the ARM build.
            String name = ProbeDeploymentUtil.getLinuxInstallerFileName("arm");
            byte[] arm = "plus arm installer stand-in".getBytes(StandardCharsets.UTF_8);
            File installer = new File(FileConstants.REMOTE_PROBE_INSTALL_DIR, name);
            File sums = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR, "ProbeInstallersChecksum.properties");
            installer.getParentFile().mkdirs();
            sums.getParentFile().mkdirs();
            Files.write(installer.toPath(), arm);
            // One line in properties form, installer name = SHA-256 hex of its bytes, which
            // startup reads as the recorded checksum.
            Files.write(sums.toPath(), (name + "=" + EEProbeDeployerTest.sha256(arm) + "\n").getBytes(StandardCharsets.UTF_8));
            // The property is set only around the startup call and cleared in finally, so it
            // cannot leak into later tests.
            System.setProperty("probeCheckSumUpdateAllowed", "true");
            try {
                ProbeDeploymentUtil.performStartupOperations();
            } finally {
                System.clearProperty("probeCheckSumUpdateAllowed");
            }
            assertTrue(installer.exists(), "the edition's ARM installer is on the whitelist");
            File upload = new File(PureUtils.rootDir, "temp" + File.separator + "waf_fileupload" + File.separator + "upload.bin");
            upload.getParentFile().mkdirs();
            Files.write(upload.toPath(), arm);
            assertEquals(name, ProbeDeploymentUtil.validateUploadedInstaller(upload));
        } finally {
            NmsUtil.isOPMCentral = opm;
            NmsUtil.isOPMPlusCentral = plus;
            NmsUtil.isOPMCentral_OR_OPMPlusCentral = either;
        }
    }

    /**
     * Returns the first column of the first row as text, or null when the query returns no row;
     * every call opens and closes its own connection.
     */
    private static String value(String sql) throws Exception {
        try (Connection c = TestDatabase.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // getString turns the INTEGER STATUS into text such as "13", which is why the
            // assertions compare strings.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
