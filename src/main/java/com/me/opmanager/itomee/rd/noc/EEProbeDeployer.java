/*
 * Deploys a probe server from the central. initiateProbeDeployment admits one deployment at a time
 * through the isDeploying flag and rejects a probe name whose region already exists. It then hands
 * the request to DeployManager together with an EE property generator and a validator. The
 * protected overrides supply the probe-specific steps: creating a temporary auth key, uploading
 * installer.properties with the installer, building the remote shell line, and polling the probe
 * record until it reports started. Progress is recorded as numeric status codes through addStatus
 * and updateStatus.
 */
package com.me.opmanager.itomee.rd.noc;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.rd.fw.DeployManager;
import com.me.opmanager.itomee.rd.fw.DeploymentStatusMessageConstants;
import com.me.opmanager.itomee.rd.fw.RemoteDeploymentRequest;
import com.me.opmanager.itomee.rd.fw.RemoteServerDeployer;

import java.util.Map;
import java.util.Properties;

public class EEProbeDeployer extends RemoteServerDeployer
{
	public static final String TYPE = "PROBE"; //NO I18N

	public EEProbeDeployer() {
		super();
		// Fills the base fields with probe values; remoteInstallDir is the directory the property
		// generators write installer.properties into, which uploadFileViaScp later reads.
		type = TYPE;
		auditOperationId = (Long) OpManagerServerUtil.auditOperations.get("webclient.audit.RemoteProbeDeployment");
		remoteInstallConfDir = FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR;
		remoteInstallDir = FileConstants.REMOTE_PROBE_INSTALL_DIR;
	}

	@Override
	protected DeploymentStatusMessageConstants createStatusMessageConstants() {
		return new ProbeDeploymentStatusMessageConstants();
	}

	public int initiateProbeDeployment(ProbeDeploymentRequest req) {
		// Captured first so that each status this deployer records, including those from the later
		// hooks, uses the caller's request context.
		threadLocal = (Properties) APIThreadLocal.get();
		Long startTime = System.currentTimeMillis();
		// Atomic test-and-set: only the caller that flips the flag from false to true proceeds. A
		// concurrent caller gets 15, with a status timestamped one second before its start.
		if(!isDeploying.compareAndSet(false, true)){
			
				addStatus(req.getProbeDisplayName(), 15, statusMapConstants.installationProgress(), req.getOs(), req.getArchitecture(), threadLocal, startTime - 1000, startTime);
				return 15; //installation in progress
			}
			
			
		try {
			if (ProbeAuthenticationHandler.getInstance().isRegionExists(req.getProbeName())) {
				addStatus(req.getProbeDisplayName(), 0, statusMapConstants.serverAlreadyExists(), req.getOs(), req.getArchitecture(), threadLocal, startTime - 1000, startTime);
				// Each early exit after winning the flag clears it; otherwise every later request
				// would be answered with 15.
				isDeploying.set(false);
				return 0; //server already exists
			}
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error during probe deployment "+e.getMessage(), e); // NO I18N
			isDeploying.set(false);
			return 11; //error during probe deployment

		}
		try {
			// A return of 1 reports only that startDeployment returned without throwing.
			DeployManager.getInstance().startDeployment(this, req, startTime,new EEProbeInstallPropertyGenerator(),new ProbeDeploymentValidation());
			return 1; // Deployment Initiated Successfully...
		} catch (Exception e) {
			OpManagerLogger.DISTERR.fail("Error during probe deployment "+e.getMessage(), e); // NO I18N
			isDeploying.set(false);
			return 11; //error during probe deployment

		}
	}

	@Override
	protected void whiteListInstaller(String probeInstallerName) {
		ProbeDeploymentUtil.whiteListProbeInstaller(probeInstallerName);
	}

	@Override
	protected boolean performAuthKeyGeneration(RemoteDeploymentRequest req, Long startTime) throws Exception {
		String authKey = ProbeAuthenticationHandler.getInstance().generateTemporaryAuthKey(req.getProbeName());
		// A null key stops the deployment with status 7 and releases the flag. Otherwise the key
		// is stored on the request, where the property generators read it through getAuthKey().
		if (authKey == null) {
			updateStatus(req.getProbeDisplayName(), 7, statusMapConstants.authKeyGenerationFailed(), startTime, System.currentTimeMillis(), threadLocal);
			isDeploying.set(false);
			return false;
		}
		req.setAuthKey(authKey);
		updateStatus(req.getProbeDisplayName(), 5, statusMapConstants.createdTempAuthKey(), startTime, null, threadLocal);
		return true;
	}

	@Override
	protected void checkAndUpdateServerStartup(String probeName, String probeDisplayName, Long startTime) {
		int counter = 0;
		try {
			do {
				// Waits 30 seconds before each check and gives up after 100 checks, about 50
				// minutes. It records 11 if the probe record is missing or empty, 13 once STATUS
				// equals Boolean true, and 14 on timeout; an interrupt ends the wait without
				// recording a status.
				Thread.sleep(30 * 1000);
				counter++;
				Map probeMap = OpmeeHandler.getInstance().getProbeMapByProbeName(probeName);
				if (probeMap == null || probeMap.isEmpty()) {
					updateStatus(probeDisplayName, 11, statusMapConstants.errorDuringProbeDeployment(), startTime, System.currentTimeMillis(), threadLocal);
					return;
				}
				if (probeMap.get("STATUS") != null && probeMap.get("STATUS").equals(true)) {
					updateStatus(probeDisplayName, 13, statusMapConstants.startedSuccessfully(), startTime, System.currentTimeMillis(), threadLocal);
					return;
				}
			} while (counter < 100);
			updateStatus(probeDisplayName, 14, statusMapConstants.errorDuringProbeDeployment(), startTime, System.currentTimeMillis(), threadLocal);
		} catch (InterruptedException e) {
		}
	}

	@Override
	protected boolean checkIfServerRegistered(String probeName) {
		Map probeMap = OpmeeHandler.getInstance().getProbeMapByProbeName(probeName);
		if (probeMap == null || probeMap.isEmpty()) {
			return false;
		}
		// Registered only when STATUSINT equals the Integer 4; a missing record or any other value
		// yields false.
		if (probeMap.get("STATUSINT") != null && probeMap.get("STATUSINT").equals(4)) {
			return true;
		}
		return false;
	}

	public static void shutdown() {
		// DeployManager is shut down only while a deployment holds the flag.
		if (isDeploying.get()) {
			DeployManager.shutdown();
		}
	}

	@Override
	protected Boolean uploadFileViaScp(RemoteDeploymentRequest req) {
		// Uploads both files from remoteInstallDir, where generateLinuxPropertyFile writes
		// installer.properties; the command below expects to find both in /tmp.
		return uploadFileViaScp(req.getProbeServerName(), req.getProbeServerUserName(), req.getProbeServerPassword(),
				remoteInstallDir, new String[] {"installer.properties", req.getProbeInstallerName()}); //NO I18N
	}

	@Override
	protected String[] getCommandsToExecuteLinuxInstaller(RemoteDeploymentRequest req, String installDir) {
		String installerName = shellQuote(req.getProbeInstallerName());
		String quotedInstallDir = shellQuote(installDir);
		// The steps are joined with semicolons: move both files from /tmp into the install
		// directory, make the installer executable, run it silently with the properties file,
		// delete that file, then run linkAsService.sh from the probe's bin folder.
		return new String[] {"mv /tmp/installer.properties /tmp/" + installerName + " " + quotedInstallDir + ";cd " + quotedInstallDir + ";chmod +x " + installerName + ";./" + installerName + " -i silent -f ./installer.properties;rm -rf installer.properties;cd " + shellQuote(req.getProbeDirName()) + "/bin;sh linkAsService.sh;"}; //NO I18N
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and rewrites each embedded quote as '\'' so the shell
		// reads one literal word: O'Brien becomes 'O'\''Brien', and null becomes the text null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'"; //NO I18N
	}
}
