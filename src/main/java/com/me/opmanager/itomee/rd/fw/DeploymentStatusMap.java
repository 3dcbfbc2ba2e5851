/*
 * Keeps the progress view of one probe deployment and pushes it to the web UI. Status codes arrive
 * through addStatus or updateStatus. updateStatusCache then uses statusCodeToStepMap to set the
 * current step and changes one or two per-step entries in stepsCache, marking the previous step
 * done and the next one running. The download and upload steps also carry transfer figures
 * (percent, sizes, speed, time left) through ProgressStatusEntry. sendStatusTOUI turns the whole
 * state into JSON with getStatusCacheAsJSON and sends it to every push-notification session whose
 * user is a complete-access admin. The 7-argument addStatus only updates state, while the
 * 8-argument form and updateStatus also send.
 */
package com.me.opmanager.itomee.rd.fw;

import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.server.pns.PNSProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeploymentStatusMap extends DeploymentStatusConstants {

    /**
     * Header fields for the deployment. The times are kept as Date.toString text, and description
     * is the latest overall message.
     */
    String probeName, os, architecture, startTime, endTime, description;
    DeploymentStatusMessageConstants statusMapConstants;
    /**
     * Current step index from statusCodeToStepMap. It ranges from -1 to 5 and is sent to the UI as
     * "status".
     */
    int step;

    class StatusEntry {

        /**
         * The value here is either a StatusConstants code or a percentage: this class writes 0 for
         * running, 100 for done, -1 for failure and transfer percentages in between.
         */
        protected int status = StatusConstants.STATUS_PROGRESS;
        protected int stepNumber;
        protected String description, stepName;
        
        public StatusEntry(String stepName, int stepNumber) {
            // Stored one-based for display, so step index 0 is shown as step 1, and the
            // probe-exists entry (-1) is shown as 0.
            this.stepNumber = stepNumber + 1;
            this.description = NmsUtil.GetString(DeploymentStatusMessageConstants.YET_TO_START);
            this.stepName = NmsUtil.GetString(stepName);
        }

        public void updateStatus(int status, String description) {
            this.status = status;
            this.description = description;
        }

        public JSONObject toJSON() {
            JSONObject obj = new JSONObject();
            obj.put("status", this.status);
            obj.put("description", this.description);
            obj.put("stepName", this.stepName);
            obj.put("stepNumber", this.stepNumber);
            return obj;
        }

        public String getStepName() {
            return this.stepName;
        }
    }

    /**
     * Entry for steps that move files. Its status field holds the transfer percentage, and it
     * keeps the transfer figures for the description text.
     */
    class ProgressStatusEntry extends StatusEntry {

        String totalSize, downloaded, speedMBps, fileName;
        int remainingSeconds;
        boolean isDownloadStarted = false;

        ProgressStatusEntry(String stepName, int stepNumber) {
            super(stepName, stepNumber);
            this.totalSize = "0.0";
            this.downloaded = "0.0";
            this.speedMBps = "0.0";
            this.remainingSeconds = 0;
            this.fileName = "";
            this.isDownloadStarted = false;
        }

        @Override
        public void updateStatus(int status, String description) {
            this.status = status;
            this.description = description;
            // A plain status change turns off the transfer view, so toJSON goes back to the single
            // description until transfer figures arrive again.
            this.isDownloadStarted = false;
        }

        public void updateStatus(int percent, String totalSize, String downloaded, String speedMBps, int remainingSeconds, String fileName, String description) {
            // The percentage goes into the same status field the UI reads for plain entries.
            this.status = percent;
            this.description = description;
            this.isDownloadStarted = true;
            this.totalSize = totalSize;
            this.downloaded = downloaded;
            this.speedMBps = speedMBps;
            this.fileName = fileName;
            this.remainingSeconds = remainingSeconds;
            this.isDownloadStarted = true;
        }

        @Override
        public JSONObject toJSON() {
            JSONObject obj = new JSONObject();
            obj.put("status", this.status);
            obj.put("stepName", this.stepName);
            obj.put("stepNumber", this.stepNumber);
            // With transfer data the text is split into two fields. Time left is shown in seconds
            // under 60, in minutes and seconds under 3600, and otherwise in hours, minutes and
            // seconds.
            if (this.isDownloadStarted) {
                String desc1 = this.description + " - File: " + this.fileName;
                String desc2 = this.speedMBps + "MB/s - " + this.downloaded + "MB of " + this.totalSize + "MB downloaded, ";
                if (this.remainingSeconds < 60) {
                    desc2 += (this.remainingSeconds + " seconds left.");
                } else if (this.remainingSeconds < 3600) {
                    int minutes = this.remainingSeconds / 60;
                    int seconds = this.remainingSeconds % 60;
                    desc2 += (minutes + " minutes " + seconds + " seconds left.");
                } else {
                    // Example: 3725 seconds gives 3725/3600 = 1 hour, (3725%3600)/60 = 125/60 = 2
                    // minutes and 3725%60 = 5 seconds.
                    int hours = this.remainingSeconds / 3600;
                    int minutes = (this.remainingSeconds % 3600) / 60;
                    int seconds = this.remainingSeconds % 60;
                    desc2 += (hours + " hours " + minutes + " minutes " + seconds + " seconds left.");
                }
                obj.put("description", desc1);
                obj.put("description2", desc2);
                return obj;
            } else {
                obj.put("description", this.description);
                return obj;
            }
        }
    }

    /**
     * Number of normal step entries, indexed 0 to 4; a step index of 5 means the probe has
     * started.
     */
    int totalSteps = 5; // statically defined
    private Map<Integer, StatusEntry> stepsCache = null; // this is the cache of the step status entries

    public DeploymentStatusMap(DeploymentStatusMessageConstants statusMapConstants) {
        this.statusMapConstants = statusMapConstants;
        this.stepsCache = new HashMap<>();
        // The download and upload steps are built as ProgressStatusEntry because
        // updateTransferStatus casts their entries to that type; the other three steps are plain
        // entries.
        this.stepsCache.put(StepConstants.STEP_DOWNLOAD_INSTALLER, new ProgressStatusEntry(StepConstants.stepNameCache.get(StepConstants.STEP_DOWNLOAD_INSTALLER), StepConstants.STEP_DOWNLOAD_INSTALLER));
        this.stepsCache.put(StepConstants.STEP_PREPARE_ASSETS, new StatusEntry(StepConstants.stepNameCache.get(StepConstants.STEP_PREPARE_ASSETS), StepConstants.STEP_PREPARE_ASSETS));
        this.stepsCache.put(StepConstants.STEP_UPLOAD_ASSETS, new ProgressStatusEntry(StepConstants.stepNameCache.get(StepConstants.STEP_UPLOAD_ASSETS), StepConstants.STEP_UPLOAD_ASSETS));
        this.stepsCache.put(StepConstants.STEP_INSTALL_PROBE, new StatusEntry(StepConstants.stepNameCache.get(StepConstants.STEP_INSTALL_PROBE), StepConstants.STEP_INSTALL_PROBE));
        this.stepsCache.put(StepConstants.STEP_START_PROBE, new StatusEntry(StepConstants.stepNameCache.get(StepConstants.STEP_START_PROBE), StepConstants.STEP_START_PROBE));
    }

    public void updateTransferStatus(HashMap transferStatusMap, int statusCode, String description) {
        // The statusCode argument is used as a step key. Only steps 0 and 2 hold a
        // ProgressStatusEntry, and "percent" and "remainingSeconds" must be Integer values because
        // they are unboxed.
        ProgressStatusEntry downloadEntry = (ProgressStatusEntry) this.stepsCache.get(statusCode);
        int percent = (Integer) transferStatusMap.get("percent");
        String totalSize = (String) transferStatusMap.get("totalSize");
        String downloaded = (String) transferStatusMap.get("downloaded");
        String speedMBps = (String) transferStatusMap.get("speedMBps");
        int remainingSeconds = (Integer) transferStatusMap.get("remainingSeconds");
        String fileName = (String) transferStatusMap.get("fileName");
        downloadEntry.updateStatus(percent, totalSize, downloaded, speedMBps, remainingSeconds, fileName, description);
    }

    // when status code is diff from previous status code
    public synchronized void addStatus(String probeName, int status, String description, Long startTime, Long endTime, String os, String architecture, HashMap transferStatusMap) {
        // The state is updated first, so updateStatusCache resets the entry before the transfer
        // figures are applied, and then a single message is sent.
        addStatus(probeName, status, description, startTime, endTime, os, architecture);
        // step code update along with transfer status update (only applicable for download and upload steps)
        if (transferStatusMap != null) {
            // The code is turned into its step, for example DOWNLOADING_PROBE_INSTALLER (2) gives
            // step 0 and UPLOADING_ASSETS (8) gives step 2, which are the two entries that can
            // take transfer figures.
            int step = statusCodeToStepMap.get(status);
            updateTransferStatus(transferStatusMap, step, description);
        }

        sendStatusTOUI();
        
    }

    // when status code is diff from previous status code
    public synchronized void addStatus(String probeName, int status, String description, Long startTime, Long endTime, String os, String architecture) {
        
        // A null probe name leaves all state untouched.
        if(probeName == null) return;
        this.probeName = probeName;
        this.os = os;
        this.architecture = architecture;
        // startTime is unboxed and must not be null. A null endTime keeps any end time already
        // stored.
        this.startTime = new Date(startTime).toString();
        if (endTime != null) {
            this.endTime = new Date(endTime).toString();
        }
        updateStatusCache(status, description);
    }

    // when status code is same but status changed
    public synchronized void updateStatus(int status, String description) {
        // Used when the code repeats with a new message, and unlike the 7-argument addStatus it
        // also sends to the UI.
        updateStatusCache(status, description);
        sendStatusTOUI(); 
    }

    private void updateStatusCache(int statusCode, String description) {
        // The step and the overall description change for every code before the per-code entry
        // updates below.
        this.step = statusCodeToStepMap.get(statusCode);
        this.description = description;

        StatusEntry entry = null;
        switch(statusCode){
            case StatusCodeConstants.REMOTE_SERVER_ALREADY_EXISTS:
                // A probe that already exists replaces the whole cache with a single entry keyed
                // -1. getStatusCacheAsJSON then reports only that entry, and its step name comes
                // from that entry because -1 is below totalSteps.
                this.stepsCache = new HashMap<>();
                entry = new StatusEntry(StepConstants.stepNameCache.get(this.step), this.step);
                entry.updateStatus(-1, description);
                this.stepsCache.put(this.step, entry);
                break;

            case StatusCodeConstants.DEPLOYMENT_STARTED:
                entry = this.stepsCache.get(StepConstants.STEP_DOWNLOAD_INSTALLER);
                // Both opening codes only mark the download entry as running. Transfer figures, if
                // any, are applied afterwards by the 8-argument addStatus.
                entry.updateStatus(StatusConstants.STATUS_PROGRESS, description);
                break;

            case StatusCodeConstants.DOWNLOADING_PROBE_INSTALLER:
                entry = this.stepsCache.get(StepConstants.STEP_DOWNLOAD_INSTALLER);
                entry.updateStatus(StatusConstants.STATUS_PROGRESS, description);
                break;

            case StatusCodeConstants.MISSING_INSTALLER_FILE:
                entry = this.stepsCache.get(StepConstants.STEP_DOWNLOAD_INSTALLER);
                entry.updateStatus(-1, description);
                break;

            case StatusCodeConstants.INVALID_INSTALLER_FILE:
                entry = this.stepsCache.get(StepConstants.STEP_DOWNLOAD_INSTALLER);
                // The download step is marked with -2 and a download-completed message, and the
                // failure is shown on the prepare step.
                entry.updateStatus(-2, NmsUtil.GetString(this.statusMapConstants.installerDownloadCompleted()));
                entry = this.stepsCache.get(StepConstants.STEP_PREPARE_ASSETS);
                entry.updateStatus(-1, description);
                break;

            case StatusCodeConstants.PREPARING_DEPLOYMENT_ASSETS:
                entry = this.stepsCache.get(StepConstants.STEP_DOWNLOAD_INSTALLER);
                // Starting the prepare step also marks the download as 100, so the UI shows it
                // done even if no earlier code did.
                entry.updateStatus(100, NmsUtil.GetString(this.statusMapConstants.installerDownloadCompleted()));
                entry = this.stepsCache.get(StepConstants.STEP_PREPARE_ASSETS);
                entry.updateStatus(StatusConstants.STATUS_PROGRESS, description);
                break;

            case StatusCodeConstants.PREPARING_DEPLOYMENT_ASSETS_FAILED:
                entry = this.stepsCache.get(StepConstants.STEP_DOWNLOAD_INSTALLER);
                entry.updateStatus(100, NmsUtil.GetString(this.statusMapConstants.installerDownloadCompleted()));
                entry = this.stepsCache.get(StepConstants.STEP_PREPARE_ASSETS);
                entry.updateStatus(-1, description);
                break;

            case StatusCodeConstants.PREPARING_DEPLOYMENT_ASSETS_SUCCESS:
                // if this is success, present step will be upload assets
                entry = this.stepsCache.get(StepConstants.STEP_PREPARE_ASSETS);
                entry.updateStatus(100, description);
                break;

            case StatusCodeConstants.UPLOADING_ASSETS:
                entry = this.stepsCache.get(StepConstants.STEP_UPLOAD_ASSETS);
                // The upload entry starts at 1, and percentages from updateTransferStatus then
                // replace it.
                entry.updateStatus(1, description);
                break;

            case StatusCodeConstants.ASSETS_UPLOAD_FAILED:
                entry = this.stepsCache.get(StepConstants.STEP_UPLOAD_ASSETS);
                entry.updateStatus(-1, description);
                break;

            case StatusCodeConstants.INSTALLING_PROBE_IN_REMOTE_SERVER:
                // if this is installing, present step will be install probe
                entry = this.stepsCache.get(StepConstants.STEP_UPLOAD_ASSETS);
                // Moving to installation marks the upload as 100 with the upload-completed message
                // before the install entry starts at 1.
                entry.updateStatus(100, NmsUtil.GetString(this.statusMapConstants.assetsUploadCompleted()));
                entry = this.stepsCache.get(StepConstants.STEP_INSTALL_PROBE);
                entry.updateStatus(1, description);
                break;

            case StatusCodeConstants.INSTALLATION_FAILED:
                entry = this.stepsCache.get(StepConstants.STEP_INSTALL_PROBE);
                entry.updateStatus(-1, description);
                break;

            case StatusCodeConstants.DEPLOYMENT_SUCCESS:
                // if this is success, present step will be start probe
                entry = this.stepsCache.get(StepConstants.STEP_INSTALL_PROBE);
                entry.updateStatus(100, description);
                entry = this.stepsCache.get(StepConstants.STEP_START_PROBE);
                // The install step is marked done and the start step shows the waiting message,
                // because DEPLOYMENT_SUCCESS only means installation finished.
                entry.updateStatus(StatusConstants.STATUS_PROGRESS, NmsUtil.GetString(this.statusMapConstants.waitingForToStart()));
                break;

            case StatusCodeConstants.SUCCESSFULLY_STARTED:
                // if this is success, present step will be probe started
                entry = this.stepsCache.get(StepConstants.STEP_START_PROBE);
                entry.updateStatus(100, description);
                break;
            case StatusCodeConstants.PROBE_START_FAILED:
                entry = this.stepsCache.get(StepConstants.STEP_START_PROBE);
                entry.updateStatus(-1, description);
                break;
        }
    }
    

    /**
     * "status" carries the step index rather than an entry's status, and "description" is the
     * overall message.
     */
    public JSONObject getStatusCacheAsJSON() {
        JSONObject m = new JSONObject();
        m.put("probeName", this.probeName);
        m.put("os", this.os);
        m.put("architecture", this.architecture);
        m.put("startTime", this.startTime);
        m.put("endTime", this.endTime);
        m.put("status", this.step);
        m.put("description", this.description); // global description
        m.put("totalSteps", totalSteps);

        // Step 5 (SUCCESSFULLY_STARTED) has no entry, so the completed text is used instead of a
        // step name.
        if (this.step < totalSteps) {
            m.put("stepName", this.stepsCache.get(this.step).getStepName());
        } else {
            m.put("stepName", NmsUtil.GetString("webclient.remoteprobe.deployment.completed"));
        }

        JSONArray stepsObj = new JSONArray();

        // The probe-exists entry, when present, is sent as the only step; otherwise steps 0 to 4
        // are sent in order.
        if (this.stepsCache.get(StepConstants.PROBE_EXISTS) != null) {
            StatusEntry stepsObjEntry = this.stepsCache.get(StepConstants.PROBE_EXISTS);
            stepsObj.put(stepsObjEntry.toJSON());
        } else {
            for (int i = 0; i < totalSteps; i++) {
                StatusEntry stepsObjEntry = this.stepsCache.get(i);
                stepsObj.put(stepsObjEntry.toJSON());
            }
        }
        m.put("steps", stepsObj);

        return m;
    }

    public void sendStatusTOUI() {
        try {

            JSONObject notifyObj1 = new JSONObject();
            // After clear sets stepsCache to null, an empty JSON object is still sent.
            if (this.stepsCache != null) {
                JSONObject notifyObj = new JSONObject();
                notifyObj.put("statusMapList", this.getStatusCacheAsJSON());
                notifyObj1.put("showProbeDeploymentStatus", notifyObj);
            }
            sendPNSMessage(notifyObj1);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error while sending probe deployment status to UI", e);
        }
    }

    /**
     * Drops the step entries and the header fields. The step index and totalSteps are kept.
     */
    public void clear() {
        if (this.stepsCache != null) {
            this.stepsCache.clear();
            this.stepsCache = null;
        }
        this.statusMapConstants = null;
        this.probeName = null;
        this.os = null;
        this.architecture = null;
        this.startTime = null;
        this.endTime = null;
        this.description = null;
    }

    private void sendPNSMessage(JSONObject notifyObj1) throws Exception {

        String message = notifyObj1.toString();

        // The same message string goes to each session whose HTTP session "userId", parsed as a
        // long, belongs to a complete-access admin user.
        for (final Session session : PNSProvider.getAllSessions().values()) {
            HttpSession httpSession = (HttpSession) session.getUserProperties().get("httpSession");
            if (UserUtil.getInstance().isOPMCompleteAccessAdminUser(Long.parseLong((String) httpSession.getAttribute("userId")))) {
                PNSProvider.sendToSession(session, message);
            }
        }
    }

}
