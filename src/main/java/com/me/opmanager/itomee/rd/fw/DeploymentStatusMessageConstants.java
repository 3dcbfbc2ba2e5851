/*
 * Supplies the resource keys for deployment status messages. The static constants are fixed keys,
 * and subclasses return the rest through the abstract methods. DeploymentStatusMap passes the
 * results of installerDownloadCompleted, assetsUploadCompleted and waitingForToStart to
 * NmsUtil.GetString, so these methods return lookup keys rather than display text. It also reads
 * YET_TO_START for every new step entry.
 */
package com.me.opmanager.itomee.rd.fw;

public abstract class DeploymentStatusMessageConstants {
    
    // globalDescription status messages
    public static final String YET_TO_START = "webclient.remoteprobe.deployment.yet.to.start";
    /**
     * The abstract methods let each subclass choose its own key for the message named by each
     * method.
     */
    public abstract String serverAlreadyExists();
    public abstract String deploymentStarted();
    public static final String DOWNLOADING = "webclient.downloading";
    public abstract String downloadingInstaller();
    public abstract String missingInstallerFile();
    public abstract String invalidInstallerFile();
    public abstract String preparingDeploymentAssetsFailed();
    public abstract String installerDownloadCompleted();
    public static final String UPLOADING = "webclient.uploading";
    public abstract String assetsUploadCompleted();
    public abstract String waitingForToStart();
    public abstract String linuxInstallerScriptNotFound();
    public abstract String authKeyGenerationFailed();
    public abstract String createdTempAuthKey();
    public abstract String createdInstallerProperties();
    public abstract String linuxInstallerPropertiesCreationFailed();
    public abstract String creatingFolderInRemote();
    public abstract String installationDirCreationFailed();
    public abstract String uploadingFilesToRemote();
    public abstract String uploadInstallerFilesFailed();
    public abstract String executingInstallerOnRemote();
    public abstract String installerExecutionFailed();
    public abstract String installationCompleted();
    public abstract String installationFailed();
    public abstract String errorDuringLinuxDeployment();
    public abstract String windowsInstallerTemplateNotFound();
    public abstract String createdWindowsInstallerScript();
    public abstract String windowsInstallerScriptCreationFailed();
    public abstract String installationFailedWithExitCode();
    public abstract String errorDuringWindowsDeployment();
    public abstract String errorDuringProbeDeployment();
    public abstract String startedSuccessfully();
    public abstract String installationProgress();
    /**
     * A concrete default key that subclasses may override, unlike the abstract messages above.
     */
    public String remotePermissionError(){
        return "webclient.opmfos.replfailure.accessdenied";
    }
    /**
     * A concrete default key as well, returned unchanged unless a subclass overrides it.
     */
    public String folderSpaceError(){
        return "UnableToStartMessage_disk_space_low";

    }
}
