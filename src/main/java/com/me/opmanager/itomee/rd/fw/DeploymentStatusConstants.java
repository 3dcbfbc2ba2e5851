/*
 * Defines the integer codes for a remote probe deployment and the tables that tie them together.
 * Each fine-grained status code maps to a UI step (0 to 4, plus -1 for an existing probe and 5 for
 * a started probe) and to a coarse status: progress, success or failure. Each step maps to a
 * resource key for its display name. DeploymentStatusMap extends this class and uses these tables
 * to decide which step entry a code updates and what step it reports. getStatus and
 * getStatusCodesForStatus give lookups in both directions between codes and coarse statuses.
 */
package com.me.opmanager.itomee.rd.fw;

import java.util.ArrayList;
import java.util.HashMap;

public class DeploymentStatusConstants {

    /**
     * Fine-grained codes reported during a deployment, numbered 0 to 15 in the order the steps
     * run; the map tables below key on these values.
     */
    public static class StatusCodeConstants {
        // Step 0 - Download installer
        public static final int REMOTE_SERVER_ALREADY_EXISTS = 0;                                       // 0 // New Installation failed
        public static final int DEPLOYMENT_STARTED = 1;                                                  // 1 // step 0 in progress
        public static final int DOWNLOADING_PROBE_INSTALLER = 2;                                         // 2 // step 0 download in progress
        public static final int MISSING_INSTALLER_FILE = 3;                                              // 3 // Could not download Probe installer
        public static final int INVALID_INSTALLER_FILE = 4;                                              // 4 // Found invalid installer file
        // Step 1 - Prepare assets
        public static final int PREPARING_DEPLOYMENT_ASSETS = 5;                                           // 5 // step 0 completed and step 1 in progress
        public static final int PREPARING_DEPLOYMENT_ASSETS_SUCCESS = 6;                                 // 6 // Prepared deployment assets successfully
        public static final int PREPARING_DEPLOYMENT_ASSETS_FAILED = 7;                                  // 7 // step 1 failed
        // Step 2 - Upload assets
        public static final int UPLOADING_ASSETS = 8;                                                    // 8 // step 2 uploading in progress
        public static final int ASSETS_UPLOAD_FAILED = 9;                                                // 9 // step 2 failed
        // ------Step 3 - Install probe-------
        public static final int INSTALLING_PROBE_IN_REMOTE_SERVER = 10;                                                   // 10 // step 3 in progress (installing)
        public static final int INSTALLATION_FAILED = 11;                                                                // 11 // step 3 failed
        // Step 4 - Start probe
        public static final int DEPLOYMENT_SUCCESS = 12;                                                                // 12 // step 3 success and step 4 in progress (waiting for the probe to start)
        public static final int SUCCESSFULLY_STARTED = 13;                                                               // 13 // step 4 success
        public static final int PROBE_START_FAILED = 14;                                                                 // 14 // step 4 failed
        // ---- Additional status codes ----
        public static final int DEPLOYMENT_IN_PROGRESS = 15;
    }

    /**
     * Step indexes used as keys in DeploymentStatusMap's step cache. PROBE_EXISTS is -1, so it
     * replaces the normal steps, and PROBE_STARTED, at 5, sits just past the last step index 4.
     */
    public static class StepConstants {
        public static final int PROBE_EXISTS = -1;
        public static final int STEP_DOWNLOAD_INSTALLER = 0;
        public static final int STEP_PREPARE_ASSETS = 1;
        public static final int STEP_UPLOAD_ASSETS = 2;
        public static final int STEP_INSTALL_PROBE = 3;
        public static final int STEP_START_PROBE = 4;
        public static final int PROBE_STARTED = 5;

        /**
         * Maps each step index from -1 to 4 to a resource key that DeploymentStatusMap resolves
         * through NmsUtil.GetString. PROBE_STARTED has no entry here, so a lookup for it returns
         * null.
         */
        public static HashMap<Integer, String> stepNameCache = new HashMap<Integer, String>() {
            {
                put(PROBE_EXISTS, "webclient.remoteprobe.deployment.step.probe.exists"); // 0 // Remote server already exists
                put(STEP_DOWNLOAD_INSTALLER, "webclient.remoteprobe.deployment.step.download.installer"); // 1 // Downloading Probe installer
                put(STEP_PREPARE_ASSETS, "webclient.remoteprobe.deployment.step.prepare.assets"); // 2 // Prepare deployment assets
                put(STEP_UPLOAD_ASSETS, "webclient.remoteprobe.deployment.step.upload.assets"); // 3 // Upload Probe files to remote server
                put(STEP_INSTALL_PROBE, "webclient.remoteprobe.deployment.step.install.probe"); // 4 // Install Probe in remote server
                put(STEP_START_PROBE, "webclient.remoteprobe.deployment.step.start.probe"); // 5 // Start Probe in remote server
            }
        };

    }

    /**
     * Decides which step a status code belongs to. A success code moves to the next step, as with
     * PREPARING_DEPLOYMENT_ASSETS_SUCCESS (6) going to STEP_UPLOAD_ASSETS (2).
     * INVALID_INSTALLER_FILE (4) is counted under STEP_PREPARE_ASSETS (1) rather than the download
     * step. DEPLOYMENT_IN_PROGRESS (15) has no entry.
     */
    public static HashMap<Integer, Integer> statusCodeToStepMap = new HashMap<Integer, Integer>() {
        {
            // Probe exists or Probe already running
            put(StatusCodeConstants.REMOTE_SERVER_ALREADY_EXISTS, StepConstants.PROBE_EXISTS); // use as error with a currBar/currStep of -1

            // Step 0 - Download installer
            put(StatusCodeConstants.DEPLOYMENT_STARTED, StepConstants.STEP_DOWNLOAD_INSTALLER);
            put(StatusCodeConstants.DOWNLOADING_PROBE_INSTALLER, StepConstants.STEP_DOWNLOAD_INSTALLER);
            // Both the progress codes and the failure code of a step map to the same step, so a
            // failure is shown against the step that was running.
            put(StatusCodeConstants.MISSING_INSTALLER_FILE, StepConstants.STEP_DOWNLOAD_INSTALLER);

            // Step 1 - Prepare assets
            put(StatusCodeConstants.INVALID_INSTALLER_FILE, StepConstants.STEP_PREPARE_ASSETS);
            put(StatusCodeConstants.PREPARING_DEPLOYMENT_ASSETS, StepConstants.STEP_PREPARE_ASSETS);
            put(StatusCodeConstants.PREPARING_DEPLOYMENT_ASSETS_FAILED, StepConstants.STEP_PREPARE_ASSETS);

            // Step 2 - Upload assets
            put(StatusCodeConstants.PREPARING_DEPLOYMENT_ASSETS_SUCCESS, StepConstants.STEP_UPLOAD_ASSETS);
            put(StatusCodeConstants.UPLOADING_ASSETS, StepConstants.STEP_UPLOAD_ASSETS);
            put(StatusCodeConstants.ASSETS_UPLOAD_FAILED, StepConstants.STEP_UPLOAD_ASSETS);

            // Step 3 - Install probe
            put(StatusCodeConstants.INSTALLING_PROBE_IN_REMOTE_SERVER, StepConstants.STEP_INSTALL_PROBE);
            put(StatusCodeConstants.INSTALLATION_FAILED, StepConstants.STEP_INSTALL_PROBE);

            // Step 4 - Start probe
            put(StatusCodeConstants.DEPLOYMENT_SUCCESS, StepConstants.STEP_START_PROBE);
            put(StatusCodeConstants.PROBE_START_FAILED, StepConstants.STEP_START_PROBE);

            // Step 5 - Probe started
            put(StatusCodeConstants.SUCCESSFULLY_STARTED, StepConstants.PROBE_STARTED);
        }};

    /**
     * Coarse outcome of a deployment, separate from the per-step values that DeploymentStatusMap
     * stores in its step entries.
     */
    public static class StatusConstants {
        public static final int STATUS_PROGRESS = 0; // progress as step.
        public static final int STATUS_SUCCESS = 1; // completed (successfully started)
        public static final int STATUS_FAILURE = 2; // failure
    }

    /**
     * Sorts every code from 0 to 14 into progress, success or failure. Only SUCCESSFULLY_STARTED
     * counts as success, and DEPLOYMENT_SUCCESS (12) still counts as progress because the probe
     * has not started yet.
     */
    public static HashMap<Integer, Integer> statusCodeToStatusMap = new HashMap<Integer, Integer>() {
        {
            put(StatusCodeConstants.REMOTE_SERVER_ALREADY_EXISTS, StatusConstants.STATUS_FAILURE);
            // Step 0 - Download installer
            put(StatusCodeConstants.DEPLOYMENT_STARTED, StatusConstants.STATUS_PROGRESS);
            put(StatusCodeConstants.DOWNLOADING_PROBE_INSTALLER, StatusConstants.STATUS_PROGRESS);
            put(StatusCodeConstants.MISSING_INSTALLER_FILE, StatusConstants.STATUS_FAILURE);
            // Step 1 - Prepare assets
            put(StatusCodeConstants.INVALID_INSTALLER_FILE, StatusConstants.STATUS_FAILURE);
            put(StatusCodeConstants.PREPARING_DEPLOYMENT_ASSETS, StatusConstants.STATUS_PROGRESS);
            put(StatusCodeConstants.PREPARING_DEPLOYMENT_ASSETS_FAILED, StatusConstants.STATUS_FAILURE);
            // Step 2 - Upload assets
            put(StatusCodeConstants.PREPARING_DEPLOYMENT_ASSETS_SUCCESS, StatusConstants.STATUS_PROGRESS);
            put(StatusCodeConstants.UPLOADING_ASSETS, StatusConstants.STATUS_PROGRESS);
            put(StatusCodeConstants.ASSETS_UPLOAD_FAILED, StatusConstants.STATUS_FAILURE);
            // Step 3 - Install probe
            put(StatusCodeConstants.INSTALLING_PROBE_IN_REMOTE_SERVER, StatusConstants.STATUS_PROGRESS);
            put(StatusCodeConstants.INSTALLATION_FAILED, StatusConstants.STATUS_FAILURE);
            // Step 4 - Start probe
            put(StatusCodeConstants.DEPLOYMENT_SUCCESS, StatusConstants.STATUS_PROGRESS);
            put(StatusCodeConstants.PROBE_START_FAILED, StatusConstants.STATUS_FAILURE);
            // Step 5 - Probe started
            put(StatusCodeConstants.SUCCESSFULLY_STARTED, StatusConstants.STATUS_SUCCESS);
        }};

    public static int getStatus(int status) {
        // Codes with no entry fall back to failure; for example, getStatus(15)
        // (DEPLOYMENT_IN_PROGRESS) returns STATUS_FAILURE, which is 2.
        return statusCodeToStatusMap.getOrDefault(status, StatusConstants.STATUS_FAILURE);
    }

    /**
     * The reverse of statusCodeToStatusMap, listing the codes for each coarse status; the two
     * tables are kept in step by hand.
     */
    public static HashMap<Integer, ArrayList<Integer>> statusToStatusCodeMap = new HashMap<Integer, ArrayList<Integer>>() {
        {
            put(StatusConstants.STATUS_PROGRESS, new ArrayList<Integer>() {
                {
                    add(StatusCodeConstants.DEPLOYMENT_STARTED);  
                    add(StatusCodeConstants.DOWNLOADING_PROBE_INSTALLER);      
                    add(StatusCodeConstants.PREPARING_DEPLOYMENT_ASSETS); 
                    add(StatusCodeConstants.PREPARING_DEPLOYMENT_ASSETS_SUCCESS); 
                    add(StatusCodeConstants.UPLOADING_ASSETS);
                    add(StatusCodeConstants.INSTALLING_PROBE_IN_REMOTE_SERVER); 
                    add(StatusCodeConstants.DEPLOYMENT_SUCCESS); 
                }
            });
            put(StatusConstants.STATUS_FAILURE, new ArrayList<Integer>() {
                {
                    add(StatusCodeConstants.REMOTE_SERVER_ALREADY_EXISTS);          
                    add(StatusCodeConstants.MISSING_INSTALLER_FILE);                
                    add(StatusCodeConstants.INVALID_INSTALLER_FILE);
                    add(StatusCodeConstants.PREPARING_DEPLOYMENT_ASSETS_FAILED);    
                    add(StatusCodeConstants.ASSETS_UPLOAD_FAILED);
                    add(StatusCodeConstants.INSTALLATION_FAILED); 
                    add(StatusCodeConstants.PROBE_START_FAILED); 
                }
            });
            put(StatusConstants.STATUS_SUCCESS, new ArrayList<Integer>() {
                {
                    add(StatusCodeConstants.SUCCESSFULLY_STARTED);  
                }
            });
        }};


    public static ArrayList<Integer> getStatusCodesForStatus(int status) {
        // Returns null for any value other than 0, 1 or 2, and callers get the shared list itself
        // rather than a copy.
        return statusToStatusCodeMap.get(status);
    }
}
