/*
 * Base for checking installer and template files against checksums stored in a database table,
 * shared through the static table field. allowedFileNames limits which files count.
 * loadCheckSumCache fills two maps from the table: checksumToFileCache maps name to checksum, and
 * fileToChecksumCache maps checksum to name. loadCheckSumCache must run before validation, because
 * validateFile and validateUploadedInstaller only read these maps and reject anything missing from
 * them. Subclasses decide in validateDeploymentAssets what a request needs.
 */
package com.me.opmanager.itomee.rd.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class RemoteDeploymentValidation {

    /**
     * Static, so the String constructor changes the table for every instance and for
     * RemoteDeploymentUtil too.
     */
    public static String table = "RemoteInstallerChecksum";

    public static final String LIN_INSTALLER_TEMPLATE_ISS = "installer_template.properties";
    public static final String LIN_INSTALLER_SCRIPT = "installer.sh_template";
    public static final String LIN_INSTALLER_ISS = "installer.properties";

    protected final Map<String, String> checksumToFileCache = new HashMap<>();
    protected final Map<String, String> fileToChecksumCache = new HashMap<>();
    /**
     * While empty, validateFile rejects every file and loadCheckSumCache loads nothing.
     */
    protected ArrayList<String> allowedFileNames = new ArrayList();

    protected RemoteDeploymentValidation() {
    }

    protected RemoteDeploymentValidation(String tableName) {
        table = tableName;
    }

    /**
     * Passes a non-null checksum-keyed map, so RemoteDeploymentUtil never reloads from the table
     * here; an empty map makes every upload return null.
     */
    public String validateUploadedInstaller(File installerFile) {
        try {
            return RemoteDeploymentUtil.validateUploadedInstaller(installerFile, allowedFileNames,
                    (HashMap<String, String>) fileToChecksumCache);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error validating uploaded installer " + e.getMessage(), e);
            return null;
        }
    }

    public abstract boolean validateDeploymentAssets(RemoteDeploymentRequest request);

    // Loads the stored checksums of the allowed files into both caches
    protected void loadCheckSumCache() throws Exception {
        // putAll adds to the maps without clearing them, so names dropped from the table stay
        // cached across repeated loads.
        try {
            HashMap<String, HashMap> checksumMap = RemoteDeploymentUtil.loadCheckSumCache(allowedFileNames);
            checksumToFileCache.putAll(checksumMap.get("checksumToFileCache"));
            fileToChecksumCache.putAll(checksumMap.get("fileToChecksumCache"));
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Exception in loading checksum", e);
            throw e;
        }
    }

    /**
     * The key is a file name, since checksumToFileCache is keyed by name.
     */
    protected void validateCheckSumAvailableInCache(String key) throws Exception {
        if (!checksumToFileCache.containsKey(key)) {
            throw new Exception("Checksum not found in cache for file: " + key);
        }
    }

    /**
     * Accepts f only when it exists as a regular file, its name is allowed, a baseline is cached
     * for that name, and the computed checksum equals the baseline ignoring case. Example: a
     * baseline of ab12 and a computed AB12 match. Every other path, including any exception,
     * returns false.
     */
    public boolean validateFile(File f) {
        if (f == null) {
            OpManagerLogger.DISTERR.log("File reference is null.", 1);
            return false;
        }
        if (f.exists() && f.isFile()) {
            try {
                // The checksum is computed before the name check, so a read failure on a
                // disallowed file is reported as a checksum error.
                String current = RemoteDeploymentUtil.computeChecksum(f);
                String name = f.getName();
                if (!allowedFileNames.contains(name)) {
                    OpManagerLogger.DISTERR.log("File is not allowed " + f.getAbsolutePath(), 1);
                    return false;
                }
                String baseline = getChecksumFromCache(name);
                if (baseline == null) {
                    // fail closed: no baseline checksum, reject the file
                    OpManagerLogger.DISTERR
                            .log("No baseline checksum found for file " + name + ". Rejecting file.", 1);
                    return false;
                }
                boolean match = baseline.equalsIgnoreCase(current);
                if (!match) {
                    OpManagerLogger.DISTERR.log(
                            "Checksum mismatch for installer " + name + ". Expected=" + baseline + ", Found=" + current,
                            1);
                }
                return match;
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Checksum validation error for file " + f.getName(), e);
                return false;
            }
        } else {
            OpManagerLogger.DISTERR.log("File is missing " + f.getAbsolutePath(), 1);
        }
        return false;
    }

    /**
     * Reads the name-keyed map, so it returns the checksum stored for fileName, or null if there
     * is none.
     */
    public String getChecksumFromCache(String fileName) {
        return checksumToFileCache.get(fileName);
    }
}
