/*
 * Manages the probe installer files on the central server and supplies defaults for remote probe
 * deployment. At startup, performStartupOperations first rebuilds a checksum baseline. It takes
 * that baseline from a checksum properties file, or from the inherited cache when the file is
 * absent. It then removes files that are not on the allowed list and deletes any allowed installer
 * or template whose current checksum differs from the baseline. The remaining methods pick
 * installer file names by the central-type flags on NmsUtil and build default URLs, ports, install
 * directories and support details for new probes. Uploaded installers are validated against the
 * full allowed list, which adds generated files to the startup list.
 */
package com.me.opmanager.itomee.rd.noc;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.dbutils.PortCheckerUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

import static com.me.opmanager.itomee.rd.noc.ProbeDeploymentValidation.*;

public class ProbeDeploymentUtil extends RemoteDeploymentUtil {
    
    /**
     * Checksums are reconciled before statuses are updated, so bad files are removed before
     * deployment records are touched.
     */
    public static void performStartupOperations() {
        checkAndUpdateChecksumsOnStartup();
        checkAndUpdateStatusOnStartup();
    }

    public static void checkAndUpdateStatusOnStartup() {
        ProbeDeploymentStatusMessageConstants statusMessageConstants = new ProbeDeploymentStatusMessageConstants();
        // Delegates to the inherited routine with the table name, the key column and two status
        // code and message pairs. The meaning of the codes is defined in the base class.
        RemoteDeploymentUtil.checkAndUpdateStatusOnStartup("RegionalServerInfo", "NAME", 13, statusMessageConstants.installationCompleted(), 11, statusMessageConstants.installationFailed());
    }

    public static void checkAndUpdateChecksumsOnStartup() {
        try {
            File checkSum = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "ProbeInstallersChecksum.properties");
            ArrayList<String> allowedFileNames = getAllowedFileNamesAtStartup();

            HashMap<String, String> allowedFileChecksums = new HashMap<>();
            // A shipped checksum file is trusted only on a fresh start, when the ppm-applied.txt
            // marker exists under the root directory, or when either system property is the string
            // "true" (case-insensitive). Otherwise the file is discarded unread.
            boolean isFileLoadAllowed = NmsUtil.isFreshStart() || new File(PureUtils.rootDir + "ppm-applied.txt").exists() || System.getProperty("isPPMFirstStart", "false").equalsIgnoreCase("true") || (System.getProperty("probeCheckSumUpdateAllowed", "false").equalsIgnoreCase("true"));

            if (checkSum.exists() && checkSum.isFile()) {
                if (isFileLoadAllowed) {
                    try (FileInputStream fis = new FileInputStream(checkSum)) {
                        Properties props = new Properties();
                        props.load(fis);

                        // Only the current central type's installers and templates are written to
                        // the baseline. The other type's templates are deleted from the conf
                        // directory, so they cannot be picked up later.
                        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
                            upsertChecksum(WIN_OPM_PROBE_X64, props.getProperty(WIN_OPM_PROBE_X64), allowedFileNames, allowedFileChecksums);
                            upsertChecksum(LIN_OPM_PROBE_X64, props.getProperty(LIN_OPM_PROBE_X64), allowedFileNames, allowedFileChecksums);
                            upsertChecksum(LIN_OPM_PROBE_ARM64, props.getProperty(LIN_OPM_PROBE_ARM64), allowedFileNames, allowedFileChecksums);
                            upsertChecksum(WIN_OPM_PLUS_PROBE_X64, props.getProperty(WIN_OPM_PLUS_PROBE_X64), allowedFileNames, allowedFileChecksums);
                            upsertChecksum(LIN_OPM_PLUS_PROBE_X64, props.getProperty(LIN_OPM_PLUS_PROBE_X64), allowedFileNames, allowedFileChecksums);
                            upsertChecksum(LIN_OPM_PLUS_PROBE_ARM64, props.getProperty(LIN_OPM_PLUS_PROBE_ARM64), allowedFileNames, allowedFileChecksums);
                            upsertChecksum(WIN_OPM_PROBE_TEMPLATE_ISS, props.getProperty(WIN_OPM_PROBE_TEMPLATE_ISS), allowedFileNames, allowedFileChecksums);
                            upsertChecksum(WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS, props.getProperty(WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS), allowedFileNames, allowedFileChecksums);
                            upsertChecksum(WIN_OPM_PLUS_PROBE_TEMPLATE_ISS, props.getProperty(WIN_OPM_PLUS_PROBE_TEMPLATE_ISS), allowedFileNames, allowedFileChecksums);
                            upsertChecksum(WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS, props.getProperty(WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS), allowedFileNames, allowedFileChecksums);
                            checkAndDeleteFileOnStartup(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + WIN_NCM_PROBE_TEMPLATE_ISS);
                            checkAndDeleteFileOnStartup(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS);
                        }
                        else if (NmsUtil.isNCMCentral) {
                            upsertChecksum(WIN_NCM_PROBE_X64, props.getProperty(WIN_NCM_PROBE_X64), allowedFileNames, allowedFileChecksums);
                            upsertChecksum(LIN_NCM_PROBE_X64, props.getProperty(LIN_NCM_PROBE_X64), allowedFileNames, allowedFileChecksums);
                            upsertChecksum(WIN_NCM_PROBE_TEMPLATE_ISS, props.getProperty(WIN_NCM_PROBE_TEMPLATE_ISS), allowedFileNames, allowedFileChecksums);
                            upsertChecksum(WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS, props.getProperty(WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS), allowedFileNames, allowedFileChecksums);
                            checkAndDeleteFileOnStartup(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + WIN_OPM_PROBE_TEMPLATE_ISS);
                            checkAndDeleteFileOnStartup(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS);
                            checkAndDeleteFileOnStartup(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + WIN_OPM_PLUS_PROBE_TEMPLATE_ISS);
                            checkAndDeleteFileOnStartup(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS);
                        }

                        // installer_template.properties is recorded for every central type because
                        // the Linux deployment path validates it whatever the product.
                        upsertChecksum("installer_template.properties", props.getProperty("installer_template.properties"), allowedFileNames, allowedFileChecksums);
                    } catch (Exception e) {
                        OpManagerLogger.DISTERR.fail("Exception in loading checksum from property file", e);
                    }

                    // The properties file is deleted whether or not loading succeeded, so its
                    // checksums are read at most once and later starts fall back to the cache.
                    checkSum.delete();
                }
                else {
                    // When loading is not allowed, allowedFileChecksums stays empty. Each check
                    // below then finds no baseline entry and keeps the file.
                    checkSum.delete();
                }
            }
            else {
                // With no properties file, the baseline comes from the inherited cache, stored
                // under the "checksumToFileCache" key of the returned map.
                allowedFileChecksums = (HashMap) loadCheckSumCache(allowedFileNames).get("checksumToFileCache");
            }

            /* Delete files not in whitelist */
            removeInvalidFilesFromFolder(FileConstants.REMOTE_PROBE_INSTALL_DIR, allowedFileNames);

            // Only the active central type's files are checked. The return values are ignored
            // here, because a mismatching file has already been deleted inside the check.
            if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
                validateChecksumForExistingFiles(WIN_OPM_PROBE_X64, allowedFileNames, allowedFileChecksums);
                validateChecksumForExistingFiles(WIN_OPM_PLUS_PROBE_X64, allowedFileNames, allowedFileChecksums);
                validateChecksumForExistingFiles(LIN_OPM_PROBE_X64, allowedFileNames, allowedFileChecksums);
                validateChecksumForExistingFiles(LIN_OPM_PROBE_ARM64, allowedFileNames, allowedFileChecksums);
                validateChecksumForExistingFiles(LIN_OPM_PLUS_PROBE_X64, allowedFileNames, allowedFileChecksums);
                validateChecksumForExistingFiles(LIN_OPM_PLUS_PROBE_ARM64, allowedFileNames, allowedFileChecksums);

                validateChecksumForExistingFiles(WIN_OPM_PROBE_TEMPLATE_ISS, allowedFileNames, allowedFileChecksums);
                validateChecksumForExistingFiles(WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS, allowedFileNames, allowedFileChecksums);
                validateChecksumForExistingFiles(WIN_OPM_PLUS_PROBE_TEMPLATE_ISS, allowedFileNames, allowedFileChecksums);
                validateChecksumForExistingFiles(WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS, allowedFileNames, allowedFileChecksums);
            }
            else if (NmsUtil.isNCMCentral) {
                validateChecksumForExistingFiles(WIN_NCM_PROBE_X64, allowedFileNames, allowedFileChecksums);
                validateChecksumForExistingFiles(LIN_NCM_PROBE_X64, allowedFileNames, allowedFileChecksums);
                validateChecksumForExistingFiles(WIN_NCM_PROBE_TEMPLATE_ISS, allowedFileNames, allowedFileChecksums);
                validateChecksumForExistingFiles(WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS, allowedFileNames, allowedFileChecksums);
            }

            validateChecksumForExistingFiles("installer_template.properties", allowedFileNames, allowedFileChecksums);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("ProbeDeploymentValidation: baseline init failed", e);
        }
    }

    /**
     * Returns a fresh list on each call, the 16 startup names plus the three generated .iss files
     * and installer.properties (20 names). Callers can add to it without affecting each other. The
     * extra four are allowed for uploads and removal checks but are never checksummed at startup.
     */
    public static ArrayList<String> getAllowedFileNames() {
        ArrayList<String> allowedFileNames = getAllowedFileNamesAtStartup();
        allowedFileNames.add(WIN_OPM_PROBE_ISS);
        allowedFileNames.add(WIN_OPM_PLUS_PROBE_ISS);
        allowedFileNames.add(WIN_NCM_PROBE_ISS);
        allowedFileNames.add("installer.properties");
        return allowedFileNames;
    }

    public static ArrayList<String> getAllowedFileNamesAtStartup() {
        ArrayList<String> allowedFileNames = new ArrayList<>();
        allowedFileNames.add(WIN_OPM_PROBE_X64);
        allowedFileNames.add(WIN_OPM_PLUS_PROBE_X64);
        allowedFileNames.add(WIN_NCM_PROBE_X64);
        allowedFileNames.add(LIN_OPM_PROBE_X64);
        allowedFileNames.add(LIN_OPM_PROBE_ARM64);
        allowedFileNames.add(LIN_OPM_PLUS_PROBE_X64);
        allowedFileNames.add(LIN_OPM_PLUS_PROBE_ARM64);
        allowedFileNames.add(LIN_NCM_PROBE_X64);
        allowedFileNames.add(LIN_NCM_PROBE_ARM64);
        allowedFileNames.add(WIN_OPM_PROBE_TEMPLATE_ISS);
        allowedFileNames.add(WIN_OPM_PROBE_MSSQL_TEMPLATE_ISS);
        allowedFileNames.add(WIN_OPM_PLUS_PROBE_TEMPLATE_ISS);
        allowedFileNames.add(WIN_OPM_PLUS_PROBE_MSSQL_TEMPLATE_ISS);
        allowedFileNames.add("installer_template.properties");
        allowedFileNames.add(WIN_NCM_PROBE_TEMPLATE_ISS);
        allowedFileNames.add(WIN_NCM_PROBE_MSSQL_TEMPLATE_ISS);
        return allowedFileNames;
    }

    /**
     * Takes a full path, not a bare file name. If the immediate delete fails, deletion is retried
     * when the JVM exits.
     */
    protected static void checkAndDeleteFileOnStartup(String fileName) {
        File f = new File(fileName);
        if (f.exists()) {
            if (!f.delete()) {
                f.deleteOnExit();
            }
        }
    }

    /**
     * Returns false when the name is not allowed or when a baseline checksum exists and differs;
     * in the second case the file is deleted. A missing baseline entry, or any exception such as
     * one from checksum computation, returns true and leaves the file in place.
     */
    protected static boolean validateChecksumForExistingFiles(String fileName, List<String> allowedFileNames, Map<String, String> allowedFileChecksums) {
        try {
            if (!allowedFileNames.contains(fileName)) {
                OpManagerLogger.DISTOUT.log("File " + fileName + " is not allowed.", 1);
                return false;
            }

            File f;
            // Templates and installer_template.properties are kept in the conf directory and
            // installers in the install directory. A name resolved to the wrong folder would be
            // checksummed at a path where it does not live.
            if (fileName.endsWith(".iss") || fileName.equals("installer.sh_template") || fileName.equals("installer_template.properties")) {
                f = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + fileName);
            }
            else {
                f = new File(FileConstants.REMOTE_PROBE_INSTALL_DIR + fileName);
            }
            String newChecksum = computeChecksum(f);
            String existingChecksum = allowedFileChecksums.get(fileName);
            // The comparison ignores case, so upper- and lower-case hex digests of the same
            // content match.
            if (existingChecksum != null && !existingChecksum.equalsIgnoreCase(newChecksum)) {
                OpManagerLogger.DISTOUT.log("Checksum mismatch for baseline file " + fileName + ". Deleting file.", 1);
                f.delete();
                return false;
            }
            return true;
        } catch (Exception e) {
            OpManagerLogger.DISTOUT.log("Skipping baseline for " + fileName + " : " + e.getMessage(), 1);
            return true;
        }
    }

    public static String validateUploadedInstaller(File installerFile) {
        // Validates an upload against the full allowed list, including the generated .iss files
        // and installer.properties, and passes null for the checksum argument.
        return validateUploadedInstaller(installerFile, ProbeDeploymentUtil.getAllowedFileNames(), null);
    }

    /**
     * The architecture argument is ignored because a single 64-bit Windows installer exists per
     * product. isOPMPlusCentral is tested before isOPMCentral, so the Plus name wins if both flags
     * are set. With no flag set, the OPM name is returned.
     */
    public static String getWindowsInstallerFileName(String architecture) {
        if (NmsUtil.isOPMPlusCentral) {
            return WIN_OPM_PLUS_PROBE_X64;
        }
        else if (NmsUtil.isOPMCentral) {
            return WIN_OPM_PROBE_X64;
        }
        else if (NmsUtil.isNCMCentral) {
            return WIN_NCM_PROBE_X64;
        }
        else {
            return WIN_OPM_PROBE_X64;
        }
    }

    public static String getLinuxInstallerFileName(String architecture) {
        // Only the exact word "arm" (any case) selects an ARM build. For example, "aarch64" or
        // "ARM64" returns the x64 name.
        boolean isArm = "arm".equalsIgnoreCase(architecture);
        if (NmsUtil.isOPMPlusCentral) {
            return isArm ? LIN_OPM_PLUS_PROBE_ARM64 : LIN_OPM_PLUS_PROBE_X64;
        }
        else if (NmsUtil.isOPMCentral) {
            return isArm ? LIN_OPM_PROBE_ARM64 : LIN_OPM_PROBE_X64;
        }
        else if (NmsUtil.isNCMCentral) {
            return isArm ? LIN_NCM_PROBE_ARM64 : LIN_NCM_PROBE_X64;
        }
        else {
            return isArm ? LIN_OPM_PROBE_ARM64 : LIN_OPM_PROBE_X64;
        }
    }

    public static String getDefaultCentralURL() {
        String hostName = "localhost";
        try {
            // If host name lookup fails, the URL keeps "localhost".
            hostName = InetAddress.getLocalHost().getHostName();
        } 
        catch (Exception e) {
            // Host name fetching failed
        }
        HashMap portDet = PortCheckerUtil.getInstance().getWebServerPort();
        if (portDet.containsKey("HTTPS_PORT")) {
            return "https://" + hostName + ":" + portDet.get("HTTPS_PORT");
        } 
        else if (portDet.containsKey("HTTP_PORT")) {
            return "http://" + hostName + ":" + portDet.get("HTTP_PORT");
        }
        return "http://" + hostName + ":8060";
    }

    public static HashMap<String, Integer> getDefaultPortDetails() {
        HashMap<String, Integer> portDetails = new HashMap<>();
        portDetails.put("httpsPort", getDefaultHttpsPort());
        portDetails.put("httpPort", getDefaultHttpPort());
        return portDetails;
    }

    public static int getDefaultHttpsPort() {
        return 8061;
    }

    public static int getDefaultHttpPort() {
        return 8060;
    }

    public static String getDefaultWindowsDirectory() {
        // Joins the home path, the vendor folder and the product directory. With isNCMCentral
        // alone, the result is the Program Files path followed by the vendor folder and
        // "NCM_Probe".
        return getDefaultWindowsHomePath() + getDefaultWindowsProductPath();
    }

    public static String getDefaultWindowsHomePath() {
        return "C:\\Program Files";
    }

    public static String getDefaultWindowsProductPath() {
        return "\\ManageEngine\\" + getDefaultProductDirName();
    }

    public static String getDefaultLinuxDirectory() {
        return getDefaultLinuxHomePath() + getDefaultLinuxProductPath();
    }

    public static String getDefaultLinuxHomePath() {
        return "/opt";
    }

    public static String getDefaultLinuxProductPath() {
        return "/ManageEngine/" + getDefaultProductDirName();
    }

    /**
     * Uses the same flag order as the installer name lookups: Plus first, then OPM, then NCM, and
     * the OPM name when no flag is set.
     */
    public static String getDefaultProductDirName() {
        if (NmsUtil.isOPMPlusCentral) {
            return "OpManagerNexus_Probe";
        }
        else if (NmsUtil.isOPMCentral) {
            return "OpManagerProbe";
        }
        else if (NmsUtil.isNCMCentral) {
            return "NCM_Probe";
        }
        else {
            return "OpManagerProbe";
        }
    }

    /**
     * Returns null when customerInfo.txt does not exist, and an empty object when the file is
     * empty or its first line lacks a usable key=value pair. Later lines are then never read.
     */
    public static JSONObject getDefaultSupportInfo() {
        File customerInfo = new File(FileConstants.BLOG_DIR + "customerInfo.txt");
        JSONObject supportInfoJSON = null;
        if (customerInfo.exists()) {
            supportInfoJSON = new JSONObject();
            try (BufferedReader br = new BufferedReader(new FileReader(customerInfo));) {
                String line = br.readLine();
                if (line != null && line.contains("=")) {
                    // Only the first two parts of a split are kept, so "k=a=b" stores "a". A key
                    // that appears again overwrites the earlier value.
                    String[] toRetNew = line.split("=");
                    if (toRetNew.length > 1) {
                        supportInfoJSON.put(toRetNew[0], toRetNew[1]);
                        while ((line = br.readLine()) != null) {
                            toRetNew = line.split("=");
                            if (toRetNew.length > 1) {
                                supportInfoJSON.put(toRetNew[0], toRetNew[1]);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // On a read error the partly filled object is still returned.
                e.printStackTrace();
            }
        }
        return supportInfoJSON;
    }

    public static void whiteListProbeInstaller(String installerName) {
        // Delegates with the fixed category "ProbeInstaller", so probe installers are registered
        // under a name separate from other deployment types.
        whiteListInstaller("ProbeInstaller", installerName);
    }
}
