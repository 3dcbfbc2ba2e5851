/*
 * Static helpers for MSP probe deployment files: startup checksum upkeep, the allowed file-name
 * lists, default install paths and central URL parsing. At startup, checksums come from a one-time
 * properties file when loading it is permitted, and otherwise from the existing cache. The install
 * folder is then pruned against the five shipped names, and each shipped file is checked against
 * its checksum. The request and deployer use the name and path getters and parseCentralURL.
 * MSPProbeDeploymentValidation takes its allowed names from here.
 */
package com.me.opmanager.itomee.rd.msp;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentUtil;
import com.me.opmanager.itomee.rd.noc.ProbeDeploymentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MSPProbeDeploymentUtil extends ProbeDeploymentUtil {

    public static void performStartupOperations() {
        // Checksums are brought up to date before the stored deployment statuses are corrected.
        checkAndUpdateChecksumsOnStartup();
        checkAndUpdateStatusOnStartup();
    }

    public static void checkAndUpdateStatusOnStartup() {
        MSPProbeDeploymentStatusMessageConstants statusMessageConstants = new MSPProbeDeploymentStatusMessageConstants();
        // Hands the shared startup status fix-up the RegionalServerInfo table and its NAME column,
        // pairing 13 with the completed message and 11 with the failed message.
        RemoteDeploymentUtil.checkAndUpdateStatusOnStartup(
                "RegionalServerInfo",
                "NAME",
                13,
                statusMessageConstants.installationCompleted(),
                11,
                statusMessageConstants.installationFailed());
    }

    public static void checkAndUpdateChecksumsOnStartup() {
        try {
            File checkSum = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR
                    + "ProbeInstallersChecksum.properties");
            ArrayList<String> allowedFileNames = getAllowedFileNamesAtStartup();
            HashMap<String, String> allowedFileChecksums = new HashMap<>();
            // The properties file may seed checksums only on a fresh start, when ppm-applied.txt
            // exists under the root directory, or when the isPPMFirstStart or
            // probeCheckSumUpdateAllowed system property is true (any case).
            boolean isFileLoadAllowed = NmsUtil.isFreshStart()
                    || new File(PureUtils.rootDir + "ppm-applied.txt").exists()
                    || System.getProperty("isPPMFirstStart", "false").equalsIgnoreCase("true")
                    || System.getProperty("probeCheckSumUpdateAllowed", "false").equalsIgnoreCase("true");

            if (checkSum.exists() && checkSum.isFile()) {
                if (isFileLoadAllowed) {
                    // Each of the five shipped names is upserted with its value from the file,
                    // into the map that the checks below use.
                    try (FileInputStream fis = new FileInputStream(checkSum)) {
                        Properties props = new Properties();
                        props.load(fis);
                        upsertChecksum(MSPProbeDeploymentValidation.WIN_MSP_PROBE_X64,
                                props.getProperty(MSPProbeDeploymentValidation.WIN_MSP_PROBE_X64),
                                allowedFileNames, allowedFileChecksums);
                        upsertChecksum(MSPProbeDeploymentValidation.LIN_MSP_PROBE_X64,
                                props.getProperty(MSPProbeDeploymentValidation.LIN_MSP_PROBE_X64),
                                allowedFileNames, allowedFileChecksums);
                        upsertChecksum(MSPProbeDeploymentValidation.WIN_MSP_PROBE_TEMPLATE_ISS,
                                props.getProperty(MSPProbeDeploymentValidation.WIN_MSP_PROBE_TEMPLATE_ISS),
                                allowedFileNames, allowedFileChecksums);
                        upsertChecksum(MSPProbeDeploymentValidation.WIN_MSP_PROBE_MSSQL_TEMPLATE_ISS,
                                props.getProperty(MSPProbeDeploymentValidation.WIN_MSP_PROBE_MSSQL_TEMPLATE_ISS),
                                allowedFileNames, allowedFileChecksums);
                        upsertChecksum(MSPProbeDeploymentValidation.LIN_INSTALLER_TEMPLATE_ISS,
                                props.getProperty(MSPProbeDeploymentValidation.LIN_INSTALLER_TEMPLATE_ISS),
                                allowedFileNames, allowedFileChecksums);
                    } catch (Exception e) {
                        OpManagerLogger.DISTERR.fail("Exception in loading checksum from property file", e);
                    }
                    // The checksum file is deleted after the load attempt in every branch, whether
                    // loading succeeded, failed or was refused.
                    checkSum.delete();
                } else {
                    checkSum.delete();
                }
            } else {
                // Without the file, checksums come from the checksumToFileCache entry of the cache
                // loaded for the five shipped names. When the file exists but loading is refused,
                // the map stays empty, so the checks below find no baseline and keep every file.
                allowedFileChecksums = (HashMap) loadCheckSumCache(allowedFileNames)
                        .get("checksumToFileCache");
            }

            // Pruning is given the five startup names only. The OPMMSPProbe.iss,
            // installer.properties and auth zip names are not in that list.
            removeInvalidFilesFromFolder(FileConstants.REMOTE_PROBE_INSTALL_DIR, allowedFileNames);
            validateChecksumForExistingFiles(MSPProbeDeploymentValidation.WIN_MSP_PROBE_X64,
                    allowedFileNames, allowedFileChecksums);
            validateChecksumForExistingFiles(MSPProbeDeploymentValidation.LIN_MSP_PROBE_X64,
                    allowedFileNames, allowedFileChecksums);
            validateChecksumForExistingFiles(MSPProbeDeploymentValidation.WIN_MSP_PROBE_TEMPLATE_ISS,
                    allowedFileNames, allowedFileChecksums);
            validateChecksumForExistingFiles(MSPProbeDeploymentValidation.WIN_MSP_PROBE_MSSQL_TEMPLATE_ISS,
                    allowedFileNames, allowedFileChecksums);
            validateChecksumForExistingFiles(MSPProbeDeploymentValidation.LIN_INSTALLER_TEMPLATE_ISS,
                    allowedFileNames, allowedFileChecksums);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("MSPProbeDeploymentUtil: baseline init failed", e);
        }
    }

    public static ArrayList<String> getAllowedFileNames() {
        // Seven names: the five shipped files plus OPMMSPProbe.iss and installer.properties. The
        // auth zip name is not among them.
        ArrayList<String> allowedFileNames = getAllowedFileNamesAtStartup();
        allowedFileNames.add(MSPProbeDeploymentValidation.WIN_MSP_PROBE_ISS);
        allowedFileNames.add(MSPProbeDeploymentValidation.LIN_INSTALLER_ISS);
        return allowedFileNames;
    }

    public static ArrayList<String> getAllowedFileNamesAtStartup() {
        // A new list is built on each call, so the additions made in getAllowedFileNames do not
        // leak into later startup lists.
        ArrayList<String> allowedFileNames = new ArrayList<>();
        allowedFileNames.add(MSPProbeDeploymentValidation.WIN_MSP_PROBE_X64);
        allowedFileNames.add(MSPProbeDeploymentValidation.LIN_MSP_PROBE_X64);
        allowedFileNames.add(MSPProbeDeploymentValidation.WIN_MSP_PROBE_TEMPLATE_ISS);
        allowedFileNames.add(MSPProbeDeploymentValidation.WIN_MSP_PROBE_MSSQL_TEMPLATE_ISS);
        allowedFileNames.add(MSPProbeDeploymentValidation.LIN_INSTALLER_TEMPLATE_ISS);
        return allowedFileNames;
    }

    /**
     * The architecture argument is not consulted, and every call returns the 64-bit constant, as
     * the Linux variant below also does.
     */
    public static String getWindowsInstallerFileName(String architecture) {
        //ManageEngine_OpManager_MSP_Probe_64bit_GA.exe
        return MSPProbeDeploymentValidation.WIN_MSP_PROBE_X64;
    }

    public static String getLinuxInstallerFileName(String architecture) {
        //ManageEngine_OpManager_MSP_Probe_64bit_GA.bin
        return MSPProbeDeploymentValidation.LIN_MSP_PROBE_X64;
    }

    public static String getDefaultProductDirName() {
        return "OpManager_MSP_Probe";
    }

    public static String getDefaultWindowsProductPath() {
        // Begins with a backslash and has none at the end, so appending it to a directory without
        // a trailing separator gives a full path, as getDefaultWindowsDirectory does.
        return "\\ManageEngine\\" + getDefaultProductDirName();
    }

    public static String getDefaultLinuxProductPath() {
        return "/ManageEngine/" + getDefaultProductDirName();
    }

    public static String getDefaultWindowsDirectory() {
        return getDefaultWindowsHomePath() + getDefaultWindowsProductPath();
    }

    public static String getDefaultLinuxDirectory() {
        return getDefaultLinuxHomePath() + getDefaultLinuxProductPath();
    }

    /**
     * Validates a single baseline file against the cached checksum. Returns false and deletes
     * the file if its checksum has drifted.
     */
    protected static boolean validateChecksumForExistingFiles(String fileName,
            List<String> allowedFileNames,
            Map<String, String> allowedFileChecksums) {
        try {
            // Names outside the caller's list are rejected without touching any file.
            if (!allowedFileNames.contains(fileName)) {
                OpManagerLogger.DISTOUT.log("File " + fileName + " is not allowed.", 1);
                return false;
            }
            File f;
            // ISS files and the Linux installer template, which ends in .properties, are read from
            // the conf directory, and installers from the install directory.
            if (fileName.endsWith(".iss")
                    || fileName.equals(MSPProbeDeploymentValidation.LIN_INSTALLER_TEMPLATE_ISS)) {
                f = new File(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + fileName);
            } else {
                f = new File(FileConstants.REMOTE_PROBE_INSTALL_DIR + fileName);
            }
            String newChecksum = computeChecksum(f);
            String existingChecksum = allowedFileChecksums.get(fileName);
            // With no cached checksum the file passes unchecked. The comparison ignores case, so
            // upper- and lower-case hex of the same digest match.
            if (existingChecksum == null || existingChecksum.equalsIgnoreCase(newChecksum)) {
                return true;
            }
            OpManagerLogger.DISTOUT.log(
                    "Checksum mismatch for baseline file " + fileName + ". Deleting file.", 1);
            f.delete();
            return false;
        } catch (Exception e) {
            // Any exception is logged and reported as passing, so the file is kept.
            OpManagerLogger.DISTOUT.log(
                    "Skipping baseline for " + fileName + " : " + e.getMessage(), 1);
            return true;
        }
    }

    public static String validateUploadedInstaller(File installerFile) {
        // Checks the upload against all seven allowed names, with null as the third argument.
        return RemoteDeploymentUtil.validateUploadedInstaller(
                installerFile, getAllowedFileNames(), null);
    }

    /**
     * Whitelists a probe installer for remote deployment.
     *
     * @param installerName  the installer file name
     */
    public static void whiteListProbeInstaller(String installerName) {
        RemoteDeploymentUtil.whiteListInstaller("MSPProbeInstaller", installerName);
    }

    /**
     * Parses a central URL string into its component parts.
     *
     * @param centralUrl  a URL such as {@code https://host:443} or {@code https://host}
     * @return a {@link HashMap} with keys {@code protocol}, {@code centralServer}, and {@code port}
     * @throws Exception on parse error
     */
    public static HashMap<String, String> parseCentralURL(String centralUrl) throws Exception {
        HashMap<String, String> result = new HashMap<>();
        String url = centralUrl.replaceAll(" ", "");

        int firstIndex = url.indexOf(":");
        int lastIndex = url.lastIndexOf(":");

        // The protocol is everything before the first colon. Input with no colon throws from
        // substring, because indexOf returns -1.
        String protocol = url.substring(0, firstIndex);
        String centralServer;
        String port;

        if (firstIndex == lastIndex) {
            // No explicit port — derive from protocol
            centralServer = url.substring(url.indexOf("//") + 2);
            port = protocol.equalsIgnoreCase("http") ? "80" : "443";
        } else {
            // The host runs from just after // to the last colon, and the port is everything after
            // that colon.
            centralServer = url.substring(url.indexOf("//") + 2, url.lastIndexOf(":"));
            port = url.substring(url.lastIndexOf(":") + 1);
        }

        // A host of localhost, in any case, is replaced by this machine's host name.
        if (centralServer.equalsIgnoreCase("localhost")) {
            centralServer = InetAddress.getLocalHost().getHostName();
        }

        result.put("protocol", protocol);
        result.put("centralServer", centralServer);
        result.put("port", port);
        return result;
    }
}
