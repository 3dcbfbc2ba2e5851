/*
 * Static helpers for remote deployment. They check installer files against stored checksums, keep
 * the checksum table named by RemoteDeploymentValidation.table up to date, delete files not on an
 * allowed list, list deployment status rows as JSON, whitelist an installer, and settle deployment
 * statuses left in progress at startup. Checksums come from WhitelistScanUtil through
 * computeChecksum, which maps a file to a path based on its parent folder. loadCheckSumCache
 * builds the two lookup maps that validateUploadedInstaller and RemoteDeploymentValidation read,
 * and upsertChecksum writes one allowed name to both a caller's map and the table.
 * validateUploadedInstaller, getInstallationAudit, whiteListInstaller and
 * checkAndUpdateStatusOnStartup log and swallow failures, while upsertChecksum and
 * loadCheckSumCache log and rethrow.
 */
package com.me.opmanager.itomee.rd.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RemoteDeploymentUtil {
    /**
     * Returns the allowed file name whose stored checksum equals the checksum of installerFile, or
     * null when nothing matches or anything fails. The map is keyed by checksum. When it is null
     * it is loaded from the table but not handed back, so each call that passes null reads the
     * table again. The match is by content only: an upload with any name whose checksum equals the
     * stored checksum of allowed file X returns X.
     */
    public static String validateUploadedInstaller(File installerFile, ArrayList<String> allowedFileNames,
            HashMap<String, String> fileToChecksumCache) {
        try {
            OpManagerLogger.DISTOUT.log("validateUploadedInstaller: Starting validation for file " + installerFile.getName(), 1);
            if (fileToChecksumCache == null) {
                OpManagerLogger.DISTOUT.log("validateUploadedInstaller: Loading checksum cache from database", 1);
                fileToChecksumCache = (HashMap<String, String>) loadCheckSumCache(allowedFileNames).get("fileToChecksumCache");
                OpManagerLogger.DISTOUT.log("validateUploadedInstaller: Checksum cache loaded with " + fileToChecksumCache.size() + " entries", 1);
            }
            OpManagerLogger.DISTOUT.log("Files to validate against: " + fileToChecksumCache, 1);

            String checkSum = computeChecksum(installerFile);
            OpManagerLogger.DISTOUT.log("validateUploadedInstaller: Computed checksum " + checkSum, 1);
            if (checkSum == null) {
                OpManagerLogger.DISTOUT.log("validateUploadedInstaller: Checksum is null, validation failed", 1);
                return null;
            }

            if (!fileToChecksumCache.containsKey(checkSum)) {
                OpManagerLogger.DISTOUT.log("validateUploadedInstaller: Checksum not found in cache, validation failed", 1);
                return null;
            }

            String fileName = fileToChecksumCache.get(checkSum);
            OpManagerLogger.DISTOUT.log("validateUploadedInstaller: Validation successful, file name " + fileName, 1);
            return fileName;
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error validating uploaded installer " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds the path handed to WhitelistScanUtil from the parent folder name.
     * ITOMEnterpriseService is checked first, then waf_fileupload, and anything else falls under
     * the probe installer folder. Example: a.exe in a folder whose path contains waf_fileupload
     * gives temp, waf_fileupload and a.exe joined with the platform separator. Only the file name
     * is taken from f itself.
     */
    public static String computeChecksum(File f) throws Exception {
        String fileName = "";
        if (f.getParent().contains("ITOMEnterpriseService")) {
            fileName = FileConstants.PROBE_INSTALLER_ITOM_ENTERPRISE_SERVICE_DIR + f.getName();
        }
        else if (f.getParent().contains("waf_fileupload")) {
            fileName = "temp" + File.separator + "waf_fileupload" + File.separator + f.getName();
        } else {
            fileName = FileConstants.PROBE_INSTALLER + f.getName();
        }
        return WhitelistScanUtil.getInstance().getFileChecksum(fileName);
    }

    /**
     * Records checksum for name only when name is allowed and checksum is non-null; otherwise it
     * returns without changes. The caller's name-keyed map is updated before the table, so if the
     * database write fails the map already holds the new value while the exception is rethrown.
     */
    protected static void upsertChecksum(String name, String checksum, ArrayList<String> allowedFileNames,
            HashMap<String, String> checksumCache) throws Exception {
        if (!allowedFileNames.contains(name)) {
            return;
        }

        if (checksum == null) {
            OpManagerLogger.DISTOUT.log("checksum not found for " + name, 1);
            return;
        }
        checksumCache.put(name, checksum);
        
        DataObject dobj = null;
        try {
            try {
                // A failed lookup is treated like a missing row, which leads to the insert branch
                // below.
                dobj = DataAccess.get(RemoteDeploymentValidation.table, new Criteria(
                        new Column(RemoteDeploymentValidation.table, "NAME"), name, QueryConstants.EQUAL));
            } catch (Exception e) {
                // Ignore - row doesn't exist
            }

            if (dobj != null && dobj.size(RemoteDeploymentValidation.table) > 0) {
                // Update existing row
                Row row = dobj.getFirstRow(RemoteDeploymentValidation.table);
                row.set("CHECKSUM", checksum);
                // LASTUPDATED holds epoch milliseconds, in both branches.
                row.set("LASTUPDATED", System.currentTimeMillis());
                dobj.updateRow(row);
                DataAccess.update(dobj);
                OpManagerLogger.DISTOUT.log("Updated checksum for " + name, 1);
            } else {
                // Insert new row
                DataObject newObj = new WritableDataObject();
                Row row = new Row(RemoteDeploymentValidation.table);
                row.set("NAME", name);
                row.set("CHECKSUM", checksum);
                row.set("LASTUPDATED", System.currentTimeMillis());
                newObj.addRow(row);
                DataAccess.add(newObj);
                OpManagerLogger.DISTOUT.log("Created checksum for " + name, 1);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Exception in upserting checksum", e);
            throw e;
        }
    }

    /**
     * Deletes each regular file in folderPath whose name is not in allowedFileNames; subfolders
     * and their contents are left alone. An empty list deletes every file in the folder. A missing
     * path or a non-folder is only logged, and a failed delete is logged while the loop goes on.
     */
    protected static void removeInvalidFilesFromFolder(String folderPath, List<String> allowedFileNames) {
        File folder = new File(folderPath);
        if (!folder.exists() || !folder.isDirectory()) {
            OpManagerLogger.DISTERR.log("Invalid folder path: " + folderPath, 1);
            return;
        }

        File[] files = folder.listFiles();
        if (files == null || files.length == 0) {
            OpManagerLogger.DISTOUT.log("No files found in folder: " + folderPath, 1);
            return;
        }

        for (File file : files) {
            if (file.isFile()) {
                String fileName = file.getName();
                if (!allowedFileNames.contains(fileName)) {
                    if (file.delete()) {
                        OpManagerLogger.DISTOUT.log("Deleted invalid file: " + file.getAbsolutePath(), 1);
                    } else {
                        OpManagerLogger.DISTERR.log("Failed to delete invalid file: " + file.getAbsolutePath(),
                                1);
                    }
                }
            }
        }
    }

    /**
     * Reads every row of the checksum table and keeps only those whose NAME is allowed. It returns
     * two maps: under checksumToFileCache, name to checksum; under fileToChecksumCache, checksum
     * to name. If two allowed names share a checksum, the later row wins in the checksum-keyed
     * map.
     */
    protected static HashMap<String, HashMap> loadCheckSumCache(List<String> allowedFileNames) throws Exception {
        HashMap<String, HashMap> checksumMap = new HashMap();
        HashMap<String, String> checksumToFileCache = new HashMap<>();
        HashMap<String, String> fileToChecksumCache = new HashMap<>();
        try {
            DataObject dobj = null;
            dobj = DataAccess.get(RemoteDeploymentValidation.table, (Criteria) null);
            Iterator<Row> itr = dobj.getRows(RemoteDeploymentValidation.table);
            while (itr.hasNext()) {
                Row row = itr.next();
                String name = (String) row.get("NAME");
                String checksum = (String) row.get("CHECKSUM");
                if (allowedFileNames.contains(name)) {
                    checksumToFileCache.put(name, checksum);
                    fileToChecksumCache.put(checksum, name);
                }
            }
            checksumMap.put("checksumToFileCache", checksumToFileCache);
            checksumMap.put("fileToChecksumCache", fileToChecksumCache);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Exception in loading checksum", e);
            throw e;
        }
        return checksumMap;
    }

    /**
     * Lists RemoteServerDeploymentStatus rows as JSON: all rows when type is null, otherwise only
     * rows with that TYPE. STATUS codes are turned into text by DeploymentStatusConstants, and a
     * missing start or end time is shown as -1 and N/A. On an error, the rows already converted
     * are returned and the error is logged.
     */
    public static JSONArray getInstallationAudit(String type) {     
        JSONArray statusList = new JSONArray();
        try {

            Criteria crt = null;
            if (type != null) {
                crt = new Criteria(new Column("RemoteServerDeploymentStatus", "TYPE"), type, QueryConstants.EQUAL);
            }

            DataObject dobj = DataAccess.get("RemoteServerDeploymentStatus", crt);
            Iterator<Row> rows = dobj.getRows("RemoteServerDeploymentStatus");
            while (rows.hasNext()) {
                Row row = rows.next();
                JSONObject statusMap = new JSONObject();
                statusMap.put("NAME", row.get("NAME"));
                statusMap.put("STATUS", DeploymentStatusConstants.getStatus(((Integer) row.get("STATUS")).intValue()));
                statusMap.put("DESCRIPTION", (String) row.get("DESCRIPTION"));
                statusMap.put("USERNAME", row.get("USERNAME"));

                if (row.get("STARTTIME") != null) {
                    statusMap.put("STARTTIME", (Long) row.get("STARTTIME"));
                    statusMap.put("STARTDATETIME", new Date(((Long) row.get("STARTTIME"))));
                } else {
                    statusMap.put("STARTTIME", -1);
                    statusMap.put("STARTDATETIME", "N/A");
                }

                if (row.get("ENDTIME") != null) {
                    statusMap.put("ENDTIME", (Long) row.get("ENDTIME"));
                    statusMap.put("ENDDATETIME", new Date(((Long) row.get("ENDTIME"))));
                } else {
                    statusMap.put("ENDTIME", -1);
                    statusMap.put("ENDDATETIME", "N/A");
                }
                statusMap.put("OS", row.get("OS"));
                statusMap.put("ARCHITECTURE", row.get("ARCHITECTURE"));
                statusMap.put("TYPE", row.get("TYPE"));
                statusList.put(statusMap);
            }
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("Error during probe status retrieval", ex);
        }
        return statusList;
    }

    /**
     * Registers the installer with the whitelist. When the add fails because the file is already
     * listed, which is recognised only by that exact message text, the stored checksum is
     * refreshed instead. It never throws; other failures are only logged.
     */
    public static void whiteListInstaller(String path, String probeInstallerName) {
        try {
            WhitelistHandler.getInstance().addNewWhitelistedFile(path, probeInstallerName, "Whitelisted");
        } catch (Exception e) {
            if (e.getMessage() != null
                    && e.getMessage().contains("File Integrity Utility :: File already found in FileIntegrity table :")) {
                try {
                    WhitelistHandler.getInstance().updateWhitelistedFileChecksum(path, probeInstallerName);
                } catch (Exception ex) {
                    OpManagerLogger.DISTERR.fail(
                            "Error while updating checksum for existing whitelisted file " + probeInstallerName, ex);
                }
            } else {
                OpManagerLogger.DISTERR.fail("Error while whitelisting installer " + probeInstallerName, e);
            }
        }
    }

    /**
     * Runs the general version against RemoteServerDeploymentStatus. It treats the codes
     * DeploymentStatusConstants gives for status 0 as in progress, matches on NAME, writes
     * DESCRIPTION and stamps ENDTIME.
     */
    public static void checkAndUpdateStatusOnStartup(String parentTable, String parentColumn, int successStatus,
            String successMessage, int failureStatus, String failureMessage) {
        checkAndUpdateStatusOnStartup(parentTable, parentColumn, "RemoteServerDeploymentStatus", "STATUS",
                DeploymentStatusConstants.getStatusCodesForStatus(0),
                successStatus, failureStatus, "NAME", "DESCRIPTION", successMessage, failureMessage, "ENDTIME");
    }

    /**
     * Settles deployments still in progress. Each in-progress name found in parentTable's
     * parentColumn gets successStatus, and every other in-progress name gets failureStatus, each
     * with its message and the current time. Example: in-progress A, B and C with only B in
     * parentTable give B success and A and C failure. Both updates also require the row to still
     * hold an in-progress code, so rows changed since the read stay as they are.
     */
    public static void checkAndUpdateStatusOnStartup(String parentTable, String parentColumn,
            String deploymentStatusTable, String statusColumn, ArrayList<Integer> inProgressStatusCodes,
            int successStatus, int failureStatus, String nameColumn, String descriptionColumn, String successMessage,
            String failureMessage, String endTimeColumn) {
        try {
            successMessage = NmsUtil.GetString(successMessage);
            failureMessage = NmsUtil.GetString(failureMessage);

            Criteria inProgressCrt = new Criteria(new Column(deploymentStatusTable, statusColumn),
                    inProgressStatusCodes.toArray(), QueryConstants.IN);
            DataObject dobj = DataAccess.get(deploymentStatusTable, inProgressCrt);
            Iterator<Row> rows = dobj.getRows(deploymentStatusTable);
            ArrayList<String> inProgressNames = new ArrayList<>();
            while (rows.hasNext()) {
                Row row = rows.next();
                inProgressNames.add((String) row.get(nameColumn));
            }

            Criteria installedCrt = new Criteria(new Column(parentTable, parentColumn), inProgressNames.toArray(),
                    QueryConstants.IN);
            dobj = DataAccess.get(parentTable, installedCrt);
            Iterator<Row> deploymentRows = dobj.getRows(parentTable);
            ArrayList<String> installedServers = new ArrayList<>();
            while (deploymentRows.hasNext()) {
                Row deploymentRow = deploymentRows.next();
                installedServers.add((String) deploymentRow.get(parentColumn));
            }

            if (!installedServers.isEmpty()) {
                // Removal only happens when something was installed; otherwise the whole
                // in-progress list is left for the failure update below.
                inProgressNames.removeAll(installedServers);
                UpdateQueryImpl updateQuery = new UpdateQueryImpl(deploymentStatusTable);
                updateQuery.setUpdateColumn(statusColumn, successStatus);
                updateQuery.setUpdateColumn(descriptionColumn, successMessage);
                updateQuery.setUpdateColumn(endTimeColumn, System.currentTimeMillis());
                Criteria updateCriteria = new Criteria(new Column(deploymentStatusTable, nameColumn),
                        installedServers.toArray(), QueryConstants.IN)
                        .and(new Criteria(new Column(deploymentStatusTable, statusColumn),
                                inProgressStatusCodes.toArray(), QueryConstants.IN));
                updateQuery.setCriteria(updateCriteria);
                DataAccess.update(updateQuery);
            }

            if (!inProgressNames.isEmpty()) {
                UpdateQueryImpl updateQuery = new UpdateQueryImpl(deploymentStatusTable);
                updateQuery.setUpdateColumn(statusColumn, failureStatus);
                updateQuery.setUpdateColumn(descriptionColumn, failureMessage);
                updateQuery.setUpdateColumn(endTimeColumn, System.currentTimeMillis());
                Criteria updateCriteria = new Criteria(new Column(deploymentStatusTable, nameColumn),
                        inProgressNames.toArray(), QueryConstants.IN)
                        .and(new Criteria(new Column(deploymentStatusTable, statusColumn),
                                inProgressStatusCodes.toArray(), QueryConstants.IN));
                updateQuery.setCriteria(updateCriteria);
                DataAccess.update(updateQuery);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error while updating deployment status on startup", e);
        }
    }
}
