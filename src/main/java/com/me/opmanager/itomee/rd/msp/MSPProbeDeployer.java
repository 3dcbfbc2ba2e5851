/*
 * Starts remote installs of MSP probes and supplies the MSP-specific hooks that the inherited
 * deployment flow calls back into. initiateProbeDeployment allows one deployment at a time through
 * the shared isDeploying flag. It rejects probes with no probe map, and probes whose STATUSINT is
 * set to anything but 7. Otherwise it passes itself to DeployManager with a new install-property
 * generator and validator. The hooks below generate the auth zip and store its file name as the
 * auth key. The upload step then ships that zip with installer.properties and the installer, and
 * the Linux install command removes it again.
 */
package com.me.opmanager.itomee.rd.msp;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.rd.fw.DeployManager;
import com.me.opmanager.itomee.rd.fw.DeploymentStatusMessageConstants;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentRequest;
import com.me.opmanager.itomee.rd.noc.EEProbeDeployer;
import com.me.opmanager.itomee.rd.noc.ProbeDeploymentRequest;

import java.util.Map;
import java.util.Properties;

public class MSPProbeDeployer extends EEProbeDeployer {

    public static final String TYPE = "MSPPROBE";

    public MSPProbeDeployer() {
        type = TYPE;
    }

    @Override
    protected DeploymentStatusMessageConstants createStatusMessageConstants() {
        return new MSPProbeDeploymentStatusMessageConstants();
    }

    @Override
    public int initiateProbeDeployment(ProbeDeploymentRequest req) {
        // The caller's thread-local properties are captured once here and passed to every status
        // entry this deployer records, including the one made from the auth-key hook.
        threadLocal = (Properties) APIThreadLocal.get();
        Long startTime = System.currentTimeMillis();

        // Only the caller that flips isDeploying from false to true goes on. A concurrent call
        // records status 15 and returns 15 without touching the flag. Each status entry here
        // carries two times one second apart, startTime - 1000 and startTime.
        if (!isDeploying.compareAndSet(false, true)) {
            addStatus(req.getProbeName(), 15, statusMapConstants.installationProgress(),
                    req.getOs(), req.getArchitecture(), threadLocal, startTime - 1000, startTime);
            return 15;
        }

        try {
            Map probeMap = OpmeeHandler.getInstance().getProbeMapByProbeName(req.getProbeName());
            // Each early return clears the flag before returning, so a rejected request does not
            // block the next one.
            if (probeMap == null) {
                addStatus(req.getProbeName(), 16,
                        "webclient.msp.remoteprobe.not.created", req.getOs(), req.getArchitecture(),
                        threadLocal, startTime - 1000, startTime);
                isDeploying.set(false);
                return 16;
            }

            // A missing STATUSINT lets deployment continue, while any value other than 7 is
            // reported with the already-exists message and return code 0.
            if (probeMap.get("STATUSINT") != null
                    && ((Integer) probeMap.get("STATUSINT")) != 7) {
                addStatus(req.getProbeName(), 0,
                        statusMapConstants.serverAlreadyExists(), req.getOs(), req.getArchitecture(),
                        threadLocal, startTime - 1000, startTime);
                isDeploying.set(false);
                return 0;
            }

            // DeployManager receives this deployer so it can call the overridden hooks below. The
            // method returns 1 once startDeployment returns without throwing.
            DeployManager.getInstance().startDeployment(this, req, startTime,
                    new MSPProbeInstallPropertyGenerator(),
                    new MSPProbeDeploymentValidation());
            return 1;

        } catch (Exception e) {
            // Any exception, including a ClassCastException from a STATUSINT that is not an
            // Integer, is logged, clears the flag and yields 11.
            OpManagerLogger.DISTERR.fail("Error during MSP probe deployment " + e.getMessage(), e);
            isDeploying.set(false);
            return 11;
        }
    }

    /**
     * The server registration check is skipped for MSP probes.
     */
    @Override
    protected boolean checkIfServerRegistered(String probeName) {
        return true;
    }

    /**
     * Generates the probe auth zip via {@link MSPUtil#generateProbeZip} and uses it as the auth key.
     */
    @Override
    protected boolean performAuthKeyGeneration(RemoteDeploymentRequest req, Long startTime) throws Exception {
        // The request must be an MSPProbeDeploymentRequest, since any other subtype fails this
        // cast.
        MSPProbeDeploymentRequest mspReq = (MSPProbeDeploymentRequest) req;
        if (MSPUtil.getInstance().generateProbeZip(mspReq.getProbeName(), mspReq.getAuthZipPath(),
                mspReq.getCentralServer(), mspReq.getCentralPort())) {
            // The zip's file name, not its contents, becomes the auth key. uploadFileViaScp sends
            // it as the third file, and the Linux command moves it and then deletes it.
            mspReq.setAuthKey(MSPProbeDeploymentValidation.MSP_PROBE_ZIP);
            updateStatus(mspReq.getProbeDisplayName(), 5,
                    statusMapConstants.createdTempAuthKey(), startTime, null, threadLocal);
            return true;
        }
        return false;
    }

    @Override
    protected void whiteListInstaller(String probeInstallerName) {
        MSPProbeDeploymentUtil.whiteListProbeInstaller(probeInstallerName);
    }

    @Override
    protected Boolean uploadFileViaScp(RemoteDeploymentRequest req) {
        MSPProbeDeploymentRequest mspReq = (MSPProbeDeploymentRequest) req;
        // Uploads three files to the inherited remoteInstallDir: the generated
        // installer.properties, the installer binary and the auth zip named by getAuthKey.
        return uploadFileViaScp(mspReq.getProbeServerName(), mspReq.getProbeServerUserName(),
                mspReq.getProbeServerPassword(), remoteInstallDir,
                new String[] {
                        "installer.properties",
                        mspReq.getProbeInstallerName(),
                        mspReq.getAuthKey()
                });
    }

    @Override
    protected String[] getCommandsToExecuteLinuxInstaller(RemoteDeploymentRequest req, String installDir) {
        MSPProbeDeploymentRequest mspReq = (MSPProbeDeploymentRequest) req;
        String quotedInstallDir = quoteShellArgument(installDir);
        // One command string joined with semicolons, so each step runs after the previous one
        // whatever its exit status. It moves the three files from /tmp into the quoted install
        // directory and runs the installer silently with installer.properties. It then deletes
        // that file and the zip, and runs linkAsService.sh from the probe directory's bin folder.
        return new String[] {
                "mv /tmp/installer.properties /tmp/" + req.getProbeInstallerName() + " /tmp/"
                        + mspReq.getAuthKey() + " "
                        + quotedInstallDir + ";cd " + quotedInstallDir + ";chmod +x "
                        + req.getProbeInstallerName() + ";./" + req.getProbeInstallerName()
                        + " -i silent -f ./installer.properties;rm -rf installer.properties "
                        + mspReq.getAuthKey()
                        + ";cd " + req.getProbeDirName() + "/bin;sh linkAsService.sh;"
        };
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so O'Neil becomes 'O'\''Neil'. A null value becomes the quoted text null.
     */
    private static String quoteShellArgument(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
