/*
 * Supplies the probe-specific message keys for each deployment stage and failure that the shared
 * base class reports. Each override takes no input and returns a fixed dotted key. All keys share
 * the webclient.remoteprobe.deployment prefix except installationProgress, which uses the
 * webclient.audit prefix.
 */
package com.me.opmanager.itomee.rd.noc;

import com.me.opmanager.itomee.rd.fw.DeploymentStatusMessageConstants;

/**
 * The instance holds no state, so any caller that expects the base class can use one in its place
 * to get probe wording.
 */
public class ProbeDeploymentStatusMessageConstants extends DeploymentStatusMessageConstants {
    /**
     * Used when a server is already registered; the key refers to a probe instead.
     */
    @Override
    public String serverAlreadyExists() {
        return "webclient.remoteprobe.deployment.probe.already.exists";
    }

    @Override
    public String deploymentStarted() {
        return "webclient.remoteprobe.deployment.started";
    }

    /**
     * The download keys cover three outcomes: in progress, missing file and invalid file.
     * installerDownloadCompleted below covers a finished download.
     */
    @Override
    public String downloadingInstaller() {
        return "webclient.remoteprobe.deployment.downloading.installer";
    }

    @Override
    public String missingInstallerFile() {
        return "webclient.remoteprobe.deployment.missing.installer.file";
    }

    @Override
    public String invalidInstallerFile() {
        return "webclient.remoteprobe.deployment.invalid.installer.file";
    }

    /**
     * The method name speaks of preparing assets, but the returned key speaks of asset validation.
     */
    @Override
    public String preparingDeploymentAssetsFailed() {
        return "webclient.remoteprobe.deployment.assets.validation.failed";
    }

    @Override
    public String installerDownloadCompleted(){
        return "webclient.remoteprobe.deployment.installer.download.completed";
    }

    @Override
    public String assetsUploadCompleted(){
        return "webclient.remoteprobe.deployment.assets.upload.completed";
    }

    /**
     * The method name is kept as it stands, since it overrides the base method of the same name.
     */
    @Override
    public String waitingForToStart(){
        return "webclient.remoteprobe.deployment.waiting.for.start";
    }

    /**
     * The Linux-specific keys cover a missing installer script, failed properties creation and a
     * general Linux error.
     */
    @Override
    public String linuxInstallerScriptNotFound(){
        return "webclient.remoteprobe.deployment.linux.installer.script.not.found";
    }

    /**
     * The auth-key pair covers failure and the creation of a temporary key.
     */
    @Override
    public String authKeyGenerationFailed(){
        return "webclient.remoteprobe.deployment.auth.key.generation.failed";
    }

    @Override
    public String createdTempAuthKey(){
        return "webclient.remoteprobe.deployment.created.temp.auth.key";
    }

    @Override
    public String createdInstallerProperties(){
        return "webclient.remoteprobe.deployment.created.installer.properties";
    }

    @Override
    public String linuxInstallerPropertiesCreationFailed(){
        return "webclient.remoteprobe.deployment.linux.installer.properties.creation.failed";
    }

    /**
     * The remote steps run in pairs of progress and failure keys: folder creation, file upload and
     * installer execution.
     */
    @Override
    public String creatingFolderInRemote(){
        return "webclient.remoteprobe.deployment.creating.folder.in.remote";
    }

    @Override
    public String installationDirCreationFailed(){
        return "webclient.remoteprobe.deployment.installation.dir.creation.failed";
    }

    @Override
    public String uploadingFilesToRemote(){
        return "webclient.remoteprobe.deployment.uploading.files.to.remote";
    }

    @Override
    public String uploadInstallerFilesFailed(){
        return "webclient.remoteprobe.deployment.upload.installer.files.failed";
    }

    @Override
    public String executingInstallerOnRemote(){
        return "webclient.remoteprobe.deployment.executing.installer.on.remote";
    }

    @Override
    public String installerExecutionFailed(){
        return "webclient.remoteprobe.deployment.installer.execution.failed";
    }

    /**
     * installationFailed is the general failure key, and installationFailedWithExitCode below is
     * the one that carries an exit code.
     */
    @Override
    public String installationCompleted(){
        return "webclient.remoteprobe.deployment.installation.completed";
    }

    @Override
    public String installationFailed(){
        return "webclient.remoteprobe.deployment.installation.failed";
    }

    @Override
    public String errorDuringLinuxDeployment(){
        return "webclient.remoteprobe.deployment.error.during.linux.deployment";
    }

    /**
     * The Windows-specific keys cover a missing template, the script being created or failing, and
     * a general Windows error.
     */
    @Override
    public String windowsInstallerTemplateNotFound(){
        return "webclient.remoteprobe.deployment.windows.installer.template.not.found";
    }

    @Override
    public String createdWindowsInstallerScript(){
        return "webclient.remoteprobe.deployment.created.windows.installer.script";
    }

    @Override
    public String windowsInstallerScriptCreationFailed(){
        return "webclient.remoteprobe.deployment.windows.installer.script.creation.failed";
    }

    @Override
    public String installationFailedWithExitCode(){
        return "webclient.remoteprobe.deployment.installation.failed.with.exit.code";
    }

    @Override
    public String errorDuringWindowsDeployment(){
        return "webclient.remoteprobe.deployment.error.during.windows.deployment";
    }

    /**
     * This is the general error key that covers both OS paths.
     */
    @Override
    public String errorDuringProbeDeployment(){
        return "webclient.remoteprobe.deployment.error.during.probe.deployment";
    }

    @Override
    public String startedSuccessfully(){
        return "webclient.remoteprobe.deployment.started.successfully";
    }

    /**
     * This is the only key under the audit prefix instead of the deployment prefix.
     */
    @Override
    public String installationProgress() {
        return "webclient.audit.RemoteProbeDeployment.installation.progress";
    }

}
