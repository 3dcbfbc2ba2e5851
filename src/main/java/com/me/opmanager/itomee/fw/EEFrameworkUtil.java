/*
 * Answers edition and mode questions, configures HTTPS hostname verification, and does AES
 * encryption and decryption with keys drawn from the UE key, per-region auth keys or the stored
 * encryption key. It also runs one-off upgrade and startup work: whitelisting probe files,
 * appending performSync to the system properties file, deleting EEPIKDetails rows, and scheduling
 * a delayed config push to probes. The mode predicates share four public static flags. Each
 * predicate reports a flag only when the matching NmsUtil edition flag is set, and returns false
 * otherwise. The crypto methods are independent of each other: each builds its key and cipher
 * afresh on every call and returns null when any step throws.
 */
package com.me.opmanager.itomee.fw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.hnv.ITOMHNVerifier;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.cc.CCMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public class EEFrameworkUtil {
    /**
     * Public mutable mode flags, all false until assigned; the predicates below never read them
     * unless the NmsUtil edition check for central or probe passes.
     */
    public static boolean isOPMEELiteMode = false;
    public static boolean isOPMEEScalabilityMode = false;
    public static boolean isOPMEEUnifiedConsoleView = false;
    public static boolean isOPMEEBasicSyncEnabled = false;

    public static boolean isBasicSyncSettingsEnabledProbe() {
        if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
            return isOPMEEBasicSyncEnabled;
        }
        return false;
    }

    public static boolean isBasicSyncSettingsEnabledCentral() {
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
            return isOPMEEBasicSyncEnabled;
        }
        return false;
    }


    /**
     * An OPM Plus central always reports true whatever the flag holds; a plain OPM central follows
     * isOPMEEUnifiedConsoleView; any other edition gets false.
     */
    public static boolean isUnifiedConsoleViewEnabledCentral() {
        if (NmsUtil.isOPMPlusCentral) {
            return true;
        } else if (NmsUtil.isOPMCentral) {
            return isOPMEEUnifiedConsoleView;
        }
        return false;
    }

    public static boolean isUnifiedConsoleViewEnabledProbe() {
        if (NmsUtil.isOPMPlusProbe) {
            return true;
        } else if (NmsUtil.isOPMProbe) {
            return isOPMEEUnifiedConsoleView;
        }
        return false;
    }

    /**
     * Lite mode follows the shared flag on either central edition; any other install gets false,
     * even when the flag is true.
     */
    public static boolean isLiteModeCentral() {
        if (NmsUtil.isOPMCentral || NmsUtil.isOPMPlusCentral)
            return isOPMEELiteMode;
        return false;
    }

    public static boolean isLiteModeProbe() {
        if (NmsUtil.isOPMProbe || NmsUtil.isOPMPlusProbe)
            return isOPMEELiteMode;
        return false;
    }

    public static boolean isScalabilityModeCentral() {
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
            return isOPMEEScalabilityMode;
        }
        return false;
    }

    public static boolean isScalabilityModeProbe() {
        if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
            return isOPMEEScalabilityMode;
        }
        return false;
    }

    /**
     * Delegates with skipItomHNV false and no region, so the ITOM verifier checks against the
     * CENTRAL_PRIMARY and CENTRAL_SECONDARY names.
     */
    public static void setHNV(URLConnection url) {
        setHNV(url, false, null);
    }

    public static void setHNV(URLConnection url, boolean skipItomHNV) {
        setHNV(url, skipItomHNV, null);
    }


    /**
     * The connection is cast to HttpsURLConnection, so a plain HTTP connection raises
     * ClassCastException. With regionName "R1" the verifier is built with R1_PRIMARY and
     * R1_SECONDARY; with null it gets the CENTRAL pair; skipItomHNV restores the JVM default
     * verifier.
     */
    public static void setHNV(URLConnection url, boolean skipItomHNV, String regionName) {
        if (skipItomHNV) {
            ((HttpsURLConnection) url).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } else {
            ((HttpsURLConnection) url).setHostnameVerifier(new ITOMHNVerifier("Enterprise_Communication", regionName == null ? new String[]{"CENTRAL_PRIMARY", "CENTRAL_SECONDARY"} : new String[]{regionName + "_PRIMARY", regionName + "_SECONDARY"}));
        }
    }

    /**
     * This method is to do advanced encryption and return the encrypted byte[]
     *
     * @param result the byte[] value to encrypt
     * @return encrypted value as byte array
     */
    public static byte[] doAdvancedEncryptionUsingUEKey(byte[] result) {
        try {
            String ueKey = ITOMSecurityUtil.getInstance().getExternalAuthKey("ITOMEE", "UEKey");
            // When no UE key is set, the input comes back unchanged and is not Base64 encoded, so
            // the output format depends on configuration.
            if (ueKey == null || ueKey.isEmpty()) {
                OpManagerLogger.DISTERR.fail("UE Key is not configured in ITOMEE. Please configure the key to use advanced encryption.", null);
                return result;
            }
            // The key bytes use the platform default charset; AES accepts only 16, 24 or 32 bytes,
            // so any other length throws InvalidKeyException, which the catch below turns into
            // null.
            Key key = new SecretKeySpec(ueKey.getBytes(), "AES");
            byte[] iv = new byte[16];

            byte[] inputAuth = ueKey.getBytes();
            // The IV is the first 16 key bytes, zero-padded when shorter: a 10-byte key gives 10
            // key bytes followed by 6 zeros. doAdvancedDecryptionUsingUEKey derives the same IV,
            // so the two stay compatible.
            int len = Math.min(inputAuth.length, iv.length);

            System.arraycopy(inputAuth, 0, iv, 0, len);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);

            String ALGO = "AES/CBC/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(ALGO);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            byte[] outputBytes = cipher.doFinal(result);
            // The ciphertext is returned as Base64 text encoded in UTF-8, which is the form
            // doAdvancedDecryptionUsingUEKey expects to decode.
            String output = Base64.getEncoder().encodeToString(outputBytes);
            return output.getBytes("UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * On a central the IV comes from the auth key of the given region; on a probe it comes from
     * the probe's own NOC auth key. getKey uses the same source, so key and IV always come from
     * one auth key.
     */
    private static IvParameterSpec getIv(final String regionId) throws Exception {
        final String authKey;
        if (NmsUtil.isCentral) {
            // Only the literal text "null" is rejected here; a real null reference is passed on to
            // getAuthKeyForRegion.
            if ("null".equals(regionId)) {
                OpManagerLogger.DISTOUT.log("RegionId received as null ", 3);
                throw new Exception("RegionId is null");
            }

            authKey = ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion(regionId);
        } else {
            authKey = NOCServerCommAPI.getInstance().getAuthKey();
        }

        byte[] iv = new byte[16];

        byte[] inputAuth = authKey.getBytes();
        int len = Math.min(inputAuth.length, iv.length);

        // Fill the iv with the first 16 bytes of the authKey, zero-padded if the key is shorter
        System.arraycopy(inputAuth, 0, iv, 0, len);
        return new IvParameterSpec(iv);
    }

    /**
     * Builds an AES key from the raw bytes of the same auth key that getIv uses, so the auth key
     * must be 16, 24 or 32 bytes for cipher init to succeed.
     */
    private static Key getKey(final String regionId) throws Exception {
        Key key = null;
        final String authKey;
        if (NmsUtil.isCentral) {
            if ("null".equals(regionId)) {
                OpManagerLogger.DISTOUT.log("RegionId received as null ", 3);
                throw new Exception("RegionId is null");
            }

            authKey = ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion(regionId);
        } else {
            authKey = NOCServerCommAPI.getInstance().getAuthKey();
        }
        final String ALGO = "AES";
        byte[] authKeyValue = authKey.getBytes();
        key = new SecretKeySpec(authKeyValue, ALGO);
        return key;
    }

    /**
     * This method generates key
     *
     * @return Key the generated key
     */
    private static Key generateKey() {
        // A missing encryption key makes getBytes throw NullPointerException, which reaches the
        // catch in decryptDataObject and becomes null.
        String decryptedKey = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "encryptionKey");
        String ALGO = "AES";
        byte[] keyValue = decryptedKey.getBytes();
        return new SecretKeySpec(keyValue, ALGO);
    }

    /**
     * This method decrypts a byte[] with the generated key and returns the decrypted bytes
     *
     * @param result the byte[] value to decrypt
     * @return decrypted value as byte array
     */

    public static byte[] decryptDataObject(byte[] result) {
        try {
            Key key = generateKey();
            String ALGO = "AES";
            // A bare "AES" transformation uses the provider's default mode and padding and needs
            // no IV, unlike the CBC methods here.
            Cipher c = Cipher.getInstance(ALGO);
            c.init(Cipher.DECRYPT_MODE, key);
            return c.doFinal(result);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * This method is to do advanced decryption and return the decrypted bytes
     *
     * @param result the byte[] value to decrypt
     * @param regionID Region Name
     * @return decrypted value as byte array
     */

    public static byte[] doAdvancedDecryption(byte[] result, String regionID) {

        try {
            Key key = getKey(regionID);
            AlgorithmParameterSpec ivParameterSpec = getIv(regionID);

            // The input is read as Base64 text using the platform default charset; text that is
            // not valid Base64 throws IllegalArgumentException and yields null.
            String st = new String(result);

            byte[] out = Base64.getDecoder().decode(st);

            String ALGO = "AES/CBC/PKCS5Padding";

            Cipher c = Cipher.getInstance(ALGO);
            c.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

            return c.doFinal(out);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This method is to do advanced decryption using UEKey and return the decrypted bytes
     *
     * @param result the byte[] value to decrypt
     * @return decrypted value as byte array
     */
    public static byte[] doAdvancedDecryptionUsingUEKey(byte[] result) {
        try {
            String ueKey = ITOMSecurityUtil.getInstance().getExternalAuthKey("ITOMEE", "UEKey");
            // Mirrors the encrypt method: with no UE key the input comes back as is, without
            // Base64 decoding or decryption.
            if (ueKey == null || ueKey.isEmpty()) {
                OpManagerLogger.DISTERR.fail("UE Key is not configured in ITOMEE. Please configure the key to use advanced decryption.", null);
                return result;
            }
            Key key = new SecretKeySpec(ueKey.getBytes(), "AES");
            byte[] iv = new byte[16];

            byte[] inputAuth = ueKey.getBytes();
            int len = Math.min(inputAuth.length, iv.length);

            System.arraycopy(inputAuth, 0, iv, 0, len);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            String ALGO = "AES/CBC/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(ALGO);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            // The Base64 decoding is done directly on the bytes, so the input must be the UTF-8
            // Base64 text produced by doAdvancedEncryptionUsingUEKey.
            byte[] out = Base64.getDecoder().decode(result);
            return cipher.doFinal(out);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static void doPPMEEFreshStartOperations() {
        try {
            // The database build check runs before the OS check. Both must hold, so the file work
            // runs only on Windows and only when the previous successful build number is below
            // 127134.
            if (buildCheckForPPMStartup(127134) && System.getProperty("os.name").toLowerCase().contains("windows")) {
                    doPPMFileIntegrityChanges();
            }
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("PPM Fresh start operations failed", ex);
        }

    }


    /**
     * Adds performSync=true to system_properties.conf only when the key is absent, and sets the
     * JVM system property at the same moment, so the current process sees the setting before a
     * restart.
     */
    public static void updatePerformSync() {
        try {
            OpManagerLogger.DISTOUT.log("Checking and setting the perform sync Operation", 3);
            File systemPropFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "system_properties.conf");
            Properties systemProp = new Properties();
            if (systemPropFile.exists()) {
                // If loading fails, the properties stay empty, so the key counts as absent and the
                // line is appended again.
                try (FileInputStream fin = new FileInputStream(systemPropFile)) {
                    systemProp.load(fin);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (!systemProp.containsKey("performSync")) {
                System.setProperty("performSync", "true");
                // The leading line separator keeps the new entry on its own line even when the
                // file does not end with a newline.
                String performSyncValStr = System.lineSeparator() + "performSync=true";
                // APPEND without CREATE throws NoSuchFileException when the file does not exist;
                // the outer catch logs it, but the system property set above remains set.
                Files.write(Paths.get(systemPropFile.getAbsolutePath()), performSyncValStr.getBytes(), StandardOpenOption.APPEND);
                OpManagerLogger.DISTOUT.log("The perform sync Operation is successfully set ", 3);
            } else {
                OpManagerLogger.DISTOUT.log("The perform sync Operation is already present", 3);
            }
        }
        catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Exception occurred while checking / setting performSync", e);
        }
    }

    private static void doPPMFileIntegrityChanges() {
        try {
            OpManagerLogger.DISTOUT.log("FILE INTEGRITY : doing trayicon fileintegrity changes", 3);

            long probeId =  NOCServerCommAPI.getInstance().getProbeID();
            // sum_check.bat is whitelisted only for probes below this ID threshold
            if (probeId < 10000000001L) {
                // This refreshes the checksum of an entry that is already whitelisted, rather than
                // adding a new entry.
                if (new File(FileConstants.BIN_DIR + "sum_check.bat").exists()) {
                    WhitelistHandler.getInstance().updateWhitelistedFileChecksum("/bin", "sum_check.bat");
                    OpManagerLogger.DISTOUT.log("FILE INTEGRITY : sum_check.bat whitelisted", 3);
                } else {
                    OpManagerLogger.DISTOUT.log("FILE INTEGRITY : sum_check.bat not present", 3);
                }
            }



            // MSP and RMM probes use the display name looked up by region ID; OPM probes use the
            // region ID itself; any other install keeps the name empty and looks for
            // "OpManagerProbeTrayIcon-.exe". For example, region "R1" on an OPM Plus probe gives
            // OpManagerNexusProbeTrayIcon-R1.exe.
            String probeName = "";
            if (NmsUtil.isMSPProbe || NmsUtil.isRMMProbe) {
                probeName = OpmeeHandler.getInstance().getProbeDisplayName(NOCServerCommAPI.getInstance().getRegionID());
            } else if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
                probeName = NOCServerCommAPI.getInstance().getRegionID();
            }
            String trayIconName = NmsUtil.isOPMPlusProbe ? "OpManagerNexusProbeTrayIcon-" + probeName + ".exe" : "OpManagerProbeTrayIcon-" + probeName + ".exe";
            if (new File(FileConstants.BIN_DIR + trayIconName).exists()) {
                WhitelistHandler.getInstance().addNewWhitelistedFile("bin", trayIconName, "Whitelisted");
                OpManagerLogger.DISTOUT.log("FILE INTEGRITY : " + trayIconName + " whitelisted", 3);
            } else {
                OpManagerLogger.DISTOUT.log("FILE INTEGRITY : TrayIcon not present", 3);
            }
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("Exception occurred while updating CheckSum On PPM startup", ex);
        }
    }

    /**
     * Reads BUILD_NUMBER from the first row of the successful patch records. With no record the
     * result is false; a stored 127000 against 127134 gives true. A value that does not parse as
     * an int throws NumberFormatException up to the caller.
     */
    private static boolean buildCheckForPPMStartup(int migrationBuildNumber) throws Exception {
        DataObject doForBuildNumber = APIDBUtil.getInstance().getInstalledPatchDetailsDO("SUCCESS");
        if (doForBuildNumber != null) {
            Row installedPatchDetails = doForBuildNumber.getFirstRow("InstalledPatchDetails");
            int previousBuildNumber = Integer.parseInt(installedPatchDetails.get("BUILD_NUMBER").toString());
            if (previousBuildNumber < migrationBuildNumber) {
                return true;
            }
       }

        return false;
    }

    public static Properties sendACKResponse() {
        return sendACKResponse(null);
    }

    /**
     * A null result means success; a non-null reason yields Properties whose only entry is
     * FailureReason.
     */
    public static Properties sendACKResponse(String reason) {
        Properties prop = null;
        if (reason != null) {
            prop = new Properties();
            prop.setProperty("FailureReason", reason);
        }
        return prop;
    }

    public static boolean isNocSuffixedCredential(String credentialName) {
        // The suffix match is case-sensitive: "snmp_noc" gives true and "snmp_NOC" gives false.
        // MSP editions and non-OPM products always get false.
        if ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !NmsUtil.isMSPEdition && credentialName != null && credentialName.endsWith("_noc")) {
            return true;
        }
        return false;
    }

    /**
     * Runs one SQL DELETE for EEPIKDetails rows whose REGIONID matches no RegionalServerInfo NAME.
     * The finally block closes the statement before the connection, so both are released even when
     * the delete fails.
     */
    public static void cleanupOrphanEEPIKDetails() {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            OpManagerLogger.DISTOUT.log("Cleaning up orphan EEPIKDetails entries after PPM upgrade", 3);
            String query = "DELETE FROM EEPIKDetails WHERE REGIONID NOT IN (SELECT NAME FROM RegionalServerInfo)";
            con = RelationalAPI.getInstance().getConnection();
            pstmt = con.prepareStatement(query);
            int deletedCount = pstmt.executeUpdate();
            OpManagerLogger.DISTOUT.log("Orphan EEPIKDetails cleanup completed. Rows deleted: " + deletedCount, 3);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Exception occurred while cleaning up orphan EEPIKDetails", e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Exception occurred while closing DB resources in cleanupOrphanEEPIKDetails", e);
            }
        }
    }

    /**
     * This method removes the installationKey entry from EEPIKDetails table on MSP Central during PPM upgrade.
     */
    public static void removeMSPCentralInstallationKey() {

        try {
            OpManagerLogger.DISTOUT.log("Removing installationKey entry from EEPIKDetails on MSP central after PPM upgrade", 3);
            // Deletes only rows whose REGIONID is the literal "installationKey"; all other region
            // rows are left in place.
            DataAccess.delete("EEPIKDetails", new Criteria(new Column("EEPIKDetails", "REGIONID"), "installationKey", QueryConstants.EQUAL));
            OpManagerLogger.DISTOUT.log("MSP central installationKey removal completed", 3);

        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Exception occurred while removing MSP central installationKey from EEPIKDetails", e);
        }

    }


    /**
     * Same rule as isNocSuffixedCredential, applied to template names.
     */
    public static boolean isNocSuffixedRuleEngine(String templateName) {
        if ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !NmsUtil.isMSPEdition && templateName != null && templateName.endsWith("_noc")) {
            return true;
        }
        return false;
    }

    /**
     * Returns at once. The named thread waits 120000 ms, which is two minutes, then pushes the
     * centralized config. An interrupt during the wait is logged and the push still runs.
     */
    public static void doEEStartupChecks() {
        Thread ccmUtilThread = new Thread(() -> {
            try {
                Thread.sleep(120000);
            } catch (InterruptedException e) {
                OpManagerLogger.DISTERR.fail("Thread interrupted while waiting", e);
            }
            CCMUtil.sendCentralizedConfigToProbes();
        }, "CCTableSyncThread");

        ccmUtilThread.start();
    }
}
