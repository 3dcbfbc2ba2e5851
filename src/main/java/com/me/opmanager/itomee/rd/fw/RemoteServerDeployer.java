package com.me.opmanager.itomee.rd.fw;

import com.adventnet.cli.transport.ssh.SSHMaverickConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.opmanager.agent.AgentConstants;
import com.manageengine.opmanager.agent.utils.AgentUtil;
import com.maverick.sftp.FileTransferProgress;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.LicenseManager;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PseudoTerminalModes;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshSession;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import com.sshtools.scp.ScpClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 
 * This abstract class deals with the validations, deployment and logging for remote probe deployments
 * 
 */
public abstract class RemoteServerDeployer extends DeploymentStatusConstants
{
	/**
	 * One row per deployment attempt; updateStatus finds it again by NAME together with STARTTIME,
	 * so that pair must stay unique per attempt.
	 */
	public static final String DEPLOYMENT_TABLE = "RemoteServerDeploymentStatus";
	/**
	 * Read for USERNAME when the first row is inserted and handed to every audited status change.
	 */
	protected Properties threadLocal = new Properties();
	/**
	 * Passed to each audit call; stays -1 unless a subclass assigns it.
	 */
	protected long auditOperationId = -1L;
	protected static final int SSH_PORT = 22;
	/**
	 * Replaced by addStatus, created lazily by updateStatus, and cleared and set to null at the
	 * end of deployProbe.
	 */
	public DeploymentStatusMap probeStatusMap = null;
	/**
	 * Static, so one flag covers every deployer instance; this class only ever lowers it, so
	 * raising it before a deployment is up to the caller.
	 */
	protected static AtomicBoolean isDeploying = new AtomicBoolean(false);
	/**
	 * Static copy of the running request, read by getStatusMap and validateIfWindowsUploadComplete
	 * and set to null by resetDeploymentStatus.
	 */
	private static RemoteDeploymentRequest req = null;
	protected DeploymentStatusMessageConstants statusMapConstants = null;
	protected String type = null;
	/**
	 * File names are appended to this prefix with plain concatenation, so a non-empty value must
	 * end with a path separator.
	 */
	protected String remoteInstallDir = "";
	protected String remoteInstallConfDir = "";
	
	protected RemoteServerDeployer() 
	{
		// Called from the base constructor, so a subclass implementation runs before that
		// subclass's own field initializers and must not rely on them.
		this.statusMapConstants = createStatusMessageConstants();
	}
	
	
	protected abstract DeploymentStatusMessageConstants createStatusMessageConstants();
	
	
	public static boolean isDeploymentInProgress()
	{
		return isDeploying.get();
	}
	
	public static void resetDeploymentStatus() 
	{
		isDeploying.set(false);
		// After this, getStatusMap cannot build its result until the next initiateProbeDeployment
		// stores a new request.
		req = null;
	}

	
	@SuppressWarnings("unchecked")
	public JSONObject getStatusMap() 
	{
		// Requires a started deployment: both the static request and probeStatusMap must be
		// non-null, and deployProbe sets both to null when it finishes.
		JSONObject json = req.toJSON();
		json.put("statusMapList",probeStatusMap.getStatusCacheAsJSON());
		return json;
	}
	
	/**
	 * Initiates Probe Deployment
	 * 
	 * */
	public void initiateProbeDeployment(RemoteDeploymentRequest req, Long startTime,RemoteInstallPropertyGenerator generator,RemoteDeploymentValidation validator)
	{
		try
		{
			// Stored before any status work because getStatusMap and the Windows upload poll read
			// the request from this static field rather than from a parameter.
			RemoteServerDeployer.req = req;
			// With a null end time addStatus inserts the row and builds a fresh probeStatusMap;
			// this startTime is the key every later updateStatus uses to locate the row, so the
			// same value is passed down the whole chain.
			addStatus(req.getProbeDisplayName(), 1, statusMapConstants.deploymentStarted(), req.getOs(), req.getArchitecture(), threadLocal, startTime,null);
			deployProbe(req,startTime,generator,validator);
		}
		catch(Exception e)
		{
			// Only exceptions that escape deployProbe reach here; the status row is not updated on
			// this path.
			OpManagerLogger.DISTERR.fail("Error during probe deployment "+e.getMessage(), e);
			isDeploying.set(false);
		}
	}
	

	protected void deployProbe(RemoteDeploymentRequest req, Long startTime,RemoteInstallPropertyGenerator generator, RemoteDeploymentValidation validator)
	{
		// Each failing validation step writes its own failure status and lowers isDeploying before
		// returning false, so nothing more is needed here.
		if(!performPreValidation(req,startTime,validator))
			return;
		// Any other OS value, including null, takes the Linux path.
		if ("windows".equalsIgnoreCase(req.getOs())) 
		{
			deployWindowsProbe(req,startTime,generator,validator);
		} 
		else 
		{
			deployLinuxProbe(req,startTime,generator);
		}
		// Reached after success or failure alike, because both OS-specific methods catch their own
		// exceptions.
		if(probeStatusMap != null)
		{
			probeStatusMap.clear();
		}
		probeStatusMap = null;
		resetDeploymentStatus();
	}
	
	/**
	 * Validates the installer file and the deployment assets (if failed quit from here)
	 * @param validator 
	 * 
	 * @return res
	 * */
	protected boolean performPreValidation(RemoteDeploymentRequest req, Long startTime, RemoteDeploymentValidation validator)
	{
		// The asset check runs only once a valid installer file is in place.
		if(!performPreValidationOnInstaller(req,startTime,validator)) return false;
		if (!validator.validateDeploymentAssets(req))
		{
			// Passing an end time marks the attempt as finished in the table.
			updateStatus(req.getProbeDisplayName(), 7, statusMapConstants.preparingDeploymentAssetsFailed(), null, startTime, System.currentTimeMillis(),threadLocal);
			isDeploying.set(false);
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private boolean performPreValidationOnInstaller(RemoteDeploymentRequest req, Long startTime, RemoteDeploymentValidation validator)
	{
		String probeInstallerName = req.getProbeInstallerName();
		// The installer is looked for under remoteInstallDir; only when it is absent is it
		// downloaded from the request's default URL.
		File installerFile = new File(remoteInstallDir + probeInstallerName);
		boolean isDownloaded = false;
		if (!installerFile.exists()) 
		{
			try 
			{
				updateStatus(req.getProbeDisplayName(), 2, statusMapConstants.downloadingInstaller(), probeInstallerName, startTime, System.currentTimeMillis(),threadLocal);
				// Throws on a null URL or any transfer error, and every such failure is reported
				// as a missing installer file.
				downloadDefaultRemoteProbeInstaller(req.getDefaultInstallURL(),probeInstallerName);
				isDownloaded = true;
			} 
			catch (Exception e) 
			{
				updateStatus(req.getProbeDisplayName(), 3, statusMapConstants.missingInstallerFile(), probeInstallerName, startTime, System.currentTimeMillis(),threadLocal);
				isDeploying.set(false);
				return false;
			}
		}
		// A null result from the validator means the file is invalid; it is deleted even if it was
		// already on disk before this run, so the next attempt will download a fresh copy.
		if (validator.validateUploadedInstaller(installerFile) == null) 
		{
			if (installerFile.exists()) 
			{
				installerFile.delete();
			}
			updateStatus(req.getProbeDisplayName(), 4, statusMapConstants.invalidInstallerFile(), probeInstallerName, startTime, System.currentTimeMillis(),threadLocal);
			isDeploying.set(false);
			return false;
		}
		else if(isDownloaded)
		{
			// Only a file downloaded during this call is whitelisted; an installer that was
			// already present is not passed to whiteListInstaller.
			whiteListInstaller(probeInstallerName);
		}
		return true;
	}
	
	protected abstract void whiteListInstaller(String probeInstallerName);

	
	protected void deployWindowsProbe(RemoteDeploymentRequest req,Long startTime,RemoteInstallPropertyGenerator generator,RemoteDeploymentValidation validator)
	{
		try
		{
			// Each step writes its own failure status before returning false, which stops the
			// chain; the startup check runs only after all three succeed.
			if(!performAuthKeyGeneration(req,startTime)) return;
			if(!performWindowsISSCreation(req,startTime,generator)) return;
			if(!performWindowsInstallation(req,startTime,validator)) return;
			checkAndUpdateServerStartup(req.getProbeName(), req.getProbeDisplayName(), startTime);
		}
		catch(Exception e)
		{
			// The exception message is appended to the resolved text rather than substituted as a
			// format argument.
			updateStatus(req.getProbeDisplayName(), 11, statusMapConstants.errorDuringWindowsDeployment()+e.getMessage(), startTime, System.currentTimeMillis(),threadLocal);
			OpManagerLogger.DISTERR.fail("Error during Windows probe deployment ", e);
			return;
		}
		finally
		{
			// The generated answer file is removed on every outcome, including the early returns
			// above, so it does not stay on disk after this attempt.
			if(new File(remoteInstallDir+req.getWindowsISSFileName()).exists()) new File(remoteInstallDir+req.getWindowsISSFileName()).delete();
			isDeploying.set(false);
		}
	}
	
	protected abstract boolean performAuthKeyGeneration(RemoteDeploymentRequest req, Long startTime) throws Exception;
	
	private boolean performLinuxInstallerPropertiesCreation(RemoteDeploymentRequest req,Long startTime,RemoteInstallPropertyGenerator generator) throws Exception
	{
		// Removing any earlier installer.properties first means the existence check below only
		// passes when the generator really wrote a new file.
		checkAndDeleteCreatedFiles();
		generator.generateLinuxPropertyFile(req);
		if(new File(remoteInstallDir + "installer.properties").exists()) 
		{
			// These overloads pass no Properties, so the step reaches the table and UI but is not
			// audited.
			updateStatus(req.getProbeDisplayName(), 6, statusMapConstants.createdInstallerProperties(), startTime, null);
		}
		else 
		{
			updateStatus(req.getProbeDisplayName(), 7, statusMapConstants.linuxInstallerPropertiesCreationFailed(), startTime, System.currentTimeMillis());
			isDeploying.set(false);
			return false;
		}
		return true;
	}
	
	protected void deployLinuxProbe(RemoteDeploymentRequest req,Long startTime,RemoteInstallPropertyGenerator generator)
	{
		try
		{
			// For an install directory of /opt this yields /opt/ followed by a fixed folder name
			// and a trailing slash, which later commands append to directly.
			String installDir = req.getInstallDir() + "/" + "ManageEngine" + "/";
			if(!performAuthKeyGeneration(req,startTime)) return;
			if(!performLinuxInstallerPropertiesCreation(req,startTime,generator)) return;
			// The SSH client license is registered before the first connection, made in
			// performLinuxFileUpload.
			LicenseManager.addLicense(SSHMaverickConstants.getMaverickClientLicense());
			if(!performLinuxFileUpload(req,startTime,installDir)) return;
			if(!performLinuxInstallation(req,startTime,installDir)) return;
			checkAndUpdateServerStartup(req.getProbeName(), req.getProbeDisplayName(), startTime);
		}
		catch(Exception e)
		{
			updateStatus(req.getProbeDisplayName(), 11, statusMapConstants.errorDuringLinuxDeployment()+e.getMessage(), startTime, System.currentTimeMillis());
			isDeploying.set(false);
			OpManagerLogger.DISTERR.fail("Error during Linux probe deployment "+e.getMessage(), e);
			return;
		}
		finally 
		{
			// installer.properties holds the generated answers, so it is removed on every exit
			// path.
			checkAndDeleteCreatedFiles();
			isDeploying.set(false);
		}
	}
	

	private boolean performLinuxFileUpload(RemoteDeploymentRequest req, Long startTime, String installDir) throws Exception
	{
		updateStatus(req.getProbeDisplayName(), 8, statusMapConstants.creatingFolderInRemote(), startTime, null);
		// execRemoteSSHCommand returns null only when authentication fails and false for other
		// failures, and each case gets its own message; the directory is single-quoted so spaces
		// or quotes in it reach mkdir as one argument.
		Boolean ok = execRemoteSSHCommand(req.getProbeServerName(),req.getProbeServerUserName(),req.getProbeServerPassword(),new String[]{"mkdir -p " + shellQuote(installDir)});
		if(ok == null) 
		{
			updateStatus(req.getProbeDisplayName(), 9, statusMapConstants.remotePermissionError(), startTime, System.currentTimeMillis());
			isDeploying.set(false);
			return false;
		}
		else if(!ok)
		{
			updateStatus(req.getProbeDisplayName(), 9, statusMapConstants.installationDirCreationFailed(), startTime, System.currentTimeMillis());
			isDeploying.set(false);
			return false;
		}
		else
		{
			updateStatus(req.getProbeDisplayName(), 8, statusMapConstants.uploadingFilesToRemote(), startTime, null, threadLocal);
		    // Uses the subclass override; a null result is reported as lack of space on the remote
		    // side and false as a general upload failure.
		    ok = uploadFileViaScp(req);
		    if(ok == null) 
		    {
				updateStatus(req.getProbeDisplayName(), 9, statusMapConstants.folderSpaceError(), startTime, System.currentTimeMillis());
				isDeploying.set(false);
				return false;
			}
			else if (!ok)
			{
				updateStatus(req.getProbeDisplayName(), 9, statusMapConstants.uploadInstallerFilesFailed(), startTime, System.currentTimeMillis());
		        isDeploying.set(false);
		        return false;
		    }
		    else 
		    {
		    	return true;
		    }
		}
	}

	private boolean performLinuxInstallation(RemoteDeploymentRequest req, Long startTime, String installDir) throws Exception
	{
		updateStatus(req.getProbeDisplayName(), 10, statusMapConstants.executingInstallerOnRemote(), startTime, null);
		String[] commands = getCommandsToExecuteLinuxInstaller(req,installDir);
	    Boolean ok = execRemoteSSHCommand(req.getProbeServerName(),req.getProbeServerUserName(),req.getProbeServerPassword(),commands);
	    // A null result (authentication failure) is not treated as an execution failure here; in
	    // that case the registration check alone decides the outcome.
	    if (ok!=null && !ok) 
	    {
	    	updateStatus(req.getProbeDisplayName(), 11, statusMapConstants.installerExecutionFailed(), startTime, System.currentTimeMillis(),threadLocal);
	        isDeploying.set(false);
	        return false;
	    }
	    else if(checkIfServerRegistered(req.getProbeName())) 
	    {
	    	ok = execRemoteSSHCommand(req.getProbeServerName(),req.getProbeServerUserName(),req.getProbeServerPassword(),new String[]{"systemctl start OpManager.service"});
	    	if(ok != null && ok) 
			{
	    		updateStatus(req.getProbeDisplayName(), 12, statusMapConstants.installationCompleted(), startTime, null,threadLocal);
				return true;
	    	}
			else
			{
				updateStatus(req.getProbeDisplayName(), 11, statusMapConstants.errorDuringLinuxDeployment()+"Failed to start OpManager service", startTime, System.currentTimeMillis(),threadLocal);
				isDeploying.set(false);
				return false;
			}
		}
	    else 
	    {
	    	updateStatus(req.getProbeDisplayName(), 11, statusMapConstants.installationFailed(), startTime, System.currentTimeMillis(),threadLocal);
	        isDeploying.set(false);
	        return false;
	    }
	}
	
	protected abstract String[] getCommandsToExecuteLinuxInstaller(RemoteDeploymentRequest req,String installDir);
	
	private boolean performWindowsISSCreation(RemoteDeploymentRequest req,Long startTime,RemoteInstallPropertyGenerator generator) throws Exception
	{
		String issFileName = req.getWindowsISSFileName();
		// A stale script is deleted first so the existence check below proves the generator wrote
		// a new one for this build version.
		if (new File(remoteInstallDir+issFileName).exists()) new File(remoteInstallDir+issFileName).delete();
		generator.generateWindowsProbeISS(req,OpManagerUtil.getInstance().getBuildVersion());
		if(new File(remoteInstallDir+issFileName).exists()) 
		{
			updateStatus(req.getProbeDisplayName(), 6, statusMapConstants.createdWindowsInstallerScript(), startTime, null);
		}
		else 
		{
			updateStatus(req.getProbeDisplayName(), 7, statusMapConstants.windowsInstallerScriptCreationFailed(), startTime, System.currentTimeMillis());
			isDeploying.set(false);
			return false;
		}
		return true;
	}


	private boolean performWindowsInstallation(RemoteDeploymentRequest req,Long startTime,RemoteDeploymentValidation validator) throws Exception 
	{
	    // The password is handed to the executor AES-encrypted through AgentUtil rather than as
	    // plain text.
	    List<String> command = Arrays.asList(
	    	        AgentConstants.ITOM_REMOTE_EXECUTOR_PATH,
	    	        "-t$d",
	    	        "-dev:\"" + req.getProbeServerName() + "\"",
	    	        "-user:\"" + req.getProbeServerUserName() + "\"",
	    	        "-pwd:\"" + AgentUtil.getInstance().getAESEncryptStr(req.getProbeServerPassword()) + "\"",
	    	        "-ac:" + req.getActionCode(),
	    	        "-rcd:\"" + req.getAdditionalParams(validator) + "\""
	    	);

	    updateStatus(req.getProbeDisplayName(), 8, statusMapConstants.uploadingFilesToRemote(), startTime, null);
	    ProcessBuilder pb = new ProcessBuilder(command);
	    Process process = pb.start();
	    // The upload poll returns false after writing its own failure status; the executor's final
	    // exit code is read only after it returns true.
	    if (!validateIfWindowsUploadComplete(startTime, process)) return false;
		int exitCode = process.waitFor();
		// Both a zero exit code and a registered probe are needed; otherwise the exit code is
		// passed as the message argument, for example "0" when the executor finished but the probe
		// never registered.
		if (exitCode == 0 && checkIfServerRegistered(req.getProbeName())) 
		{
		    updateStatus(req.getProbeDisplayName(), 12, statusMapConstants.installationCompleted(), startTime, null, threadLocal);
		} 
		else 
		{
		    updateStatus(req.getProbeDisplayName(), 11, statusMapConstants.installationFailedWithExitCode(), exitCode + "", startTime, System.currentTimeMillis(), threadLocal);
		    return false;
		}
	    return true;
	}


	private boolean validateIfWindowsUploadComplete(Long startTime, Process process) throws Exception 
	{
	    boolean fileCopiedSuccessfully = false;        
	    // The executor signals the end of the upload by writing Result.txt into remoteInstallDir.
	    File f = new File(remoteInstallDir + "Result.txt");
	    // Checked every 10 seconds; the loop ends only when Result.txt exists or the process has
	    // exited, so while the executor stays alive without writing the file this method keeps
	    // waiting.
	    while (true) 
	    {
	        if (!process.isAlive()) 
	        {
	            int exitCode = process.exitValue();
	            if(exitCode != 0) 
	            {
	                // Exit code 1326 is reported as a remote permission error; every other
	                // non-zero code as an upload failure.
	                if (exitCode == 1326) 
	                {
	                    // Uses the static request stored by initiateProbeDeployment, since no
	                    // request is passed to this method.
	                    updateStatus(req.getProbeDisplayName(), 9, statusMapConstants.remotePermissionError(), startTime, System.currentTimeMillis(), threadLocal);
	                } 
	                else 
	                {
	                    updateStatus(req.getProbeDisplayName(), 9, statusMapConstants.uploadInstallerFilesFailed(), startTime, System.currentTimeMillis(), threadLocal);
	                }
	                OpManagerLogger.DISTERR.fail("Upload Failed with exit code: " + exitCode, null);
	                return false;
	            }
	            else if (!f.exists()) 
	            {
	                updateStatus(req.getProbeDisplayName(), 9, statusMapConstants.uploadInstallerFilesFailed(), startTime, System.currentTimeMillis(), threadLocal);
	                OpManagerLogger.DISTERR.fail("Remote executor exited without writing result file", null);
	                return false;
	            }
	        }
	        if(f.exists()) 
	        {
	            break;
	        }
	        Thread.sleep(10000);
	    }
	    // The file existing does not show the writer has finished, so reading waits another 5
	    // seconds.
	    Thread.sleep(5000);
	    String content = null;
	    try 
	    {
	        // Read as UTF-16LE; a read error only prints a stack trace and leaves content null,
	        // which counts as failure below.
	        content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_16LE);
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	    if (content != null) 
	    {
	        OpManagerLogger.DISTOUT.log("Remote executor output: " + content, 1);
	        // Success is judged solely by this exact phrase appearing anywhere in the output.
	        if (content.contains("File copy completed successfully.")) 
	        {
	            fileCopiedSuccessfully = true;
	        }
	    }
	    // Deleted in both outcomes so the next run's poll cannot see a stale result file.
	    f.delete();
	    if (!fileCopiedSuccessfully) 
	    {
	        updateStatus(req.getProbeDisplayName(), 9, statusMapConstants.uploadInstallerFilesFailed(), startTime, System.currentTimeMillis(), threadLocal);
	        isDeploying.set(false);
	        OpManagerLogger.DISTERR.fail("File upload failed", null);
	        return false;
	    } 
	    else 
	    {
	        // An end time is written here even though installation continues; later updates
	        // overwrite ENDTIME only when they pass one.
	        updateStatus(req.getProbeDisplayName(), 10, statusMapConstants.executingInstallerOnRemote(), startTime, System.currentTimeMillis(), threadLocal);
	        return true;
	    }
	}


	private void checkAndDeleteCreatedFiles() 
	{
		if(new File(remoteInstallDir + "installer.properties").exists()) new File(remoteInstallDir + "installer.properties").delete();
	}
	

	protected abstract void checkAndUpdateServerStartup(String probeName, String probeDisplayName, Long startTime);

	protected abstract boolean checkIfServerRegistered(String probeName);
	
	
	/**
	 * performLinuxFileUpload reads null as a disk-space error and false as a general upload
	 * failure, so implementations should follow the same convention as the overload below.
	 */
	protected abstract Boolean uploadFileViaScp(RemoteDeploymentRequest req);

	/**
	 * Connects on port 22 with password authentication, clears same-named files in /tmp, then
	 * copies every file into /tmp by SCP. Returns true on success, false on an SCP or other error,
	 * and null only when the cause's message mentions no space left on the device.
	 */
	protected Boolean uploadFileViaScp(String host, String user, String pass,String localPath,String[] fileNames) 
	{
	    SshConnector connector = null;
	    SshClient ssh = null;
	    try 
	    {
	        connector = SshConnector.createInstance();
	        HostKeyVerification hkv = new HostKeyVerification() 
	        {
	            public boolean verifyHost(String hostName, SshPublicKey key) { return true; }
	        };
	        Ssh2Context ssh2Context = (Ssh2Context) connector.getContext(SshConnector.SSH2);
	        // FIPS mode is enabled only when the product runs in FIPS mode; it must be set on the
	        // context before connecting.
	        if (OpmCommonUtil.isFIPSModeEnabled()) 
	        {
	            ssh2Context.enableFIPSMode();
	        }
	        ssh2Context.setHostKeyVerification(hkv);
	        ssh2Context.setPreferredPublicKey(Ssh2Context.PUBLIC_KEY_SSHDSS);
	        SocketTransport t = new SocketTransport(host, SSH_PORT);
	        t.setTcpNoDelay(true);
	        ssh = connector.connect(t, user);
	        PasswordAuthentication auth = new PasswordAuthentication();
	        auth.setUsername(user);
	        auth.setPassword(pass);
	        ssh.authenticate(auth);
	        // Clean-up errors are swallowed so a missing file or a refused rm does not stop the
	        // upload.
	        try 
	        {
	            SshSession cleanup = ssh.openSessionChannel();
	            // For file names a.bin and b.conf this builds rm -f /tmp/'a.bin' /tmp/'b.conf'.
	            StringBuilder delCmd = new StringBuilder("rm -f");
	            for (String fileName : fileNames) 
	            {
	                delCmd.append(" /tmp/").append(shellQuote(fileName));
	            }
	            cleanup.executeCommand(delCmd.toString());
	            cleanup.close();
	        } 
	        catch(Exception e) {}		
	        ScpClient scp = new ScpClient(ssh);
	        String[] files = new String[fileNames.length];
	        for (int i = 0; i < fileNames.length; i++) 
	        {
	            // Local paths are built from localPath plus each name; a missing local file adds 0
	            // to totalBytes because File.length returns 0 for it.
	            files[i] = new File(localPath, fileNames[i]).getAbsolutePath();
	        }
	        long totalBytes = 0;
	        for (String f : files) 
	        {
	            totalBytes += new File(f).length();
	        }
	        try 
	        {
	            // The progress callback divides by totalBytes, so the percentage covers all files
	            // together rather than each one.
	            scp.put(files, "/tmp/", true, new MultiFileSftpProgress(totalBytes, files.length,probeStatusMap));
	        } 
	        catch (Exception e) 
	        {
	            OpManagerLogger.DISTERR.fail("Error uploading files via SCP: " + e.getMessage(), e);
	            return false;
	        }
	        return true;
	    } 
	    catch(Exception ex) 
	    { 
	        // Only the cause's message is inspected for the disk-space text, not the top-level
	        // exception's message.
	        Exception e = (Exception) ex.getCause();
	        if (e != null && e.getMessage() != null && e.getMessage().contains("No space left on device")) 
	        {
	            return null;
	        }
	        OpManagerLogger.DISTERR.fail("Error uploading files via SCP: " + ex.getMessage(), ex);
	        return false;
	    } 
	    finally 
	    {
	        // Disconnect errors are ignored so they cannot replace the result already chosen.
	        try { if(ssh != null) ssh.disconnect(); } catch(Exception e) {}
	    }
	}

/**
 * Runs the commands over one SSH connection, either directly when the login is already root or
 * through sudo su in an interactive shell. Returns null only when the exception text says the
 * connection is not authenticated, false for any other exception, and otherwise whatever the
 * chosen executor returns.
 */
protected Boolean execRemoteSSHCommand(String host, String user, String pass, String[] commands) 
{
    for (String cmd : commands) 
    {
        OpManagerLogger.DISTOUT.log("Prepared command for execution: " + cmd, 1);
    }

    SshConnector connector = null;
    SshClient ssh = null;
    SshSession session = null;

    try
    {
        connector = SshConnector.createInstance();

        HostKeyVerification hkv = new HostKeyVerification()
        {
            public boolean verifyHost(String hostName, SshPublicKey key) { return true; }
        };

        Ssh2Context ssh2Context = (Ssh2Context) connector.getContext(SshConnector.SSH2);
        if (OpmCommonUtil.isFIPSModeEnabled())
        {
            ssh2Context.enableFIPSMode();
        }

        ssh2Context.setHostKeyVerification(hkv);
        ssh2Context.setPreferredPublicKey(Ssh2Context.PUBLIC_KEY_SSHDSS);

        SocketTransport t = new SocketTransport(host, SSH_PORT);
        t.setTcpNoDelay(true);
        // A 10-second socket timeout is set on this connection; the SCP upload does not set one.
        t.setSoTimeout(10 * 1000);

        ssh = connector.connect(t, user);

        PasswordAuthentication auth = new PasswordAuthentication();
        auth.setUsername(user);
        auth.setPassword(pass);
        ssh.authenticate(auth);
        
        // Runs on its own channel, so it must finish before the main session channel is opened.
        boolean isRoot = checkIsRootUser(ssh, user);
        
        session = ssh.openSessionChannel();
        if(isRoot) 
        {
            return executeForRootUser(session, commands);
        } 
        else 
        {
            return executeForNonRootUser(ssh, session, pass, commands);
        }
        
    } 
    catch(Exception ex)
    {
        // Authentication failure is recognised only by matching this message text.
        if(ex.getMessage().contains("The connection is not authenticated"))
        {
            OpManagerLogger.DISTERR.fail("Authentication failed for user '" + user + "'. Please verify the username and password.", ex);
            return null;
        }
        else
        {
            OpManagerLogger.DISTERR.fail("Error executing command on remote server: ", ex);
        }
    }
    finally
    {
        try { if(session != null) session.close(); } catch(Exception ignored) {}
        try { if(ssh != null) ssh.disconnect(); } catch(Exception ignored) {}
    }

    // Reached only after an exception other than an authentication failure.
    return false;
}

/**
 * Opens a pseudo-terminal shell, escalates with sudo su, runs each command in turn and stops at
 * the first non-zero exit code. Returns true only if the last command run exited with 0; an empty
 * command array also yields true because the code starts at 0.
 */
private boolean executeForNonRootUser(SshClient ssh, SshSession session, String pass, String[] commands) throws Exception 
{
    PseudoTerminalModes pty = new PseudoTerminalModes(ssh);
    // Echo is turned off so typed commands and the password do not come back into the stream that
    // is parsed for prompts and exit markers.
    pty.setTerminalMode(PseudoTerminalModes.ECHO, false);
    session.requestPseudoTerminal("xterm", 180, 124, 0, 0, pty);
       
    OpManagerLogger.DISTOUT.log("Starting interactive shell for non-root user", 1);
    boolean started = session.startShell();
    if(!started)
    {
        OpManagerLogger.DISTERR.fail("Could not start interactive shell on remote server", null);
        return false;
    }

    java.io.OutputStream stdin = session.getOutputStream();
    java.io.InputStream shellStream = session.getInputStream();
    byte[] buf = new byte[4096];

    // Drain initial banner / prompt
    Thread.sleep(1000);
    // A single read of at most 4096 bytes; banner text that is longer or arrives later stays in
    // the stream and is seen by escalateToRoot's prompt parsing.
    shellStream.read(buf);

    // Escalate to root. Function handles waiting for password prompt if needed.
    if(!escalateToRoot(stdin, shellStream, pass))
    {
        OpManagerLogger.DISTOUT.log("Failed to escalate to root", 1);
        return false;
    }
    OpManagerLogger.DISTOUT.log("Successfully escalated to root", 1);

    int commandExitCode = 0;

    for (String command : commands) 
    {
        OpManagerLogger.DISTOUT.log("Executing command: " + command, 1);
        commandExitCode = executeCommandViaSudo(stdin, shellStream, command);
        OpManagerLogger.DISTOUT.log("Command executed with exit code: " + commandExitCode, 1);

        if(commandExitCode != 0) 
        {
            OpManagerLogger.DISTERR.fail("Command failed with exit code: " + commandExitCode, null);
            break;
        }
    }

    // Clean exit: root shell then login shell
    OpManagerLogger.DISTOUT.log("Exiting root shell", 1);
    // Two exits are needed, the first leaving the root shell started by sudo su and the second the
    // login shell; they are sent even after a failed command.
    stdin.write("exit\n".getBytes("UTF-8"));
    stdin.flush();
    Thread.sleep(500);
    OpManagerLogger.DISTOUT.log("Exiting user shell", 1);
    stdin.write("exit\n".getBytes("UTF-8"));
    stdin.flush();

    // A timed-out command reports -1, which therefore counts as failure.
    return commandExitCode == 0;
}


/**
 * Sends sudo su, then reads for up to 60 seconds, matching prompts on the whole accumulated output
 * with escape codes removed and lower-cased. A password prompt sends the password and starts a
 * second 60-second read; a root prompt seen straight away skips that. Returns true only once a
 * root prompt is seen.
 */
private boolean escalateToRoot(java.io.OutputStream stdin, java.io.InputStream shellStream, String pass) throws Exception
{
    byte[] buf = new byte[4096];

    // 1) Fire sudo
    OpManagerLogger.DISTOUT.log("escalateToRoot(): sending command: sudo su", 1);
    stdin.write("sudo su\n".getBytes("UTF-8"));
    stdin.flush();

    // Give sudo a moment to respond
    Thread.sleep(1500);

    // 2) Inspect response to determine what happened
    long waitStart = System.currentTimeMillis();
    StringBuilder promptOutput = new StringBuilder();
    boolean promptDetected = false;
    boolean rootShellReady = false;

    // The time limit is checked only between reads, so a read that blocks keeps this loop waiting
    // beyond 60 seconds.
    while((System.currentTimeMillis() - waitStart) < 60000) 
    {
        int bytesRead = shellStream.read(buf);
        if(bytesRead > 0) 
        {
            String chunk = new String(buf, 0, bytesRead, "UTF-8");
            promptOutput.append(chunk);
            String plain = stripAnsi(promptOutput.toString());   // normalise whole accumulation
            String output = plain.toLowerCase();
            String last = lastLine(output);

            // log only this chunk
            String chunkPreview = stripAnsi(chunk).replace('\n',' ').replace('\r',' ');
            if(chunkPreview.length() > 300) chunkPreview = chunkPreview.substring(0, 300) + "...";
            OpManagerLogger.DISTOUT.log("escalateToRoot(): received chunk: " + chunkPreview, 4);

            // Detect sudo password prompt (multiple formats)
            if(output.contains("password") || output.contains("[sudo]") || last.endsWith(":")) 
            {
                OpManagerLogger.DISTOUT.log("escalateToRoot(): detected sudo password prompt", 4);
                promptDetected = true;
                break;
            }

            // Idempotency / NOPASSWD: root prompt
            if(last.endsWith("#") || last.contains("root@")) 
            {
                OpManagerLogger.DISTOUT.log("escalateToRoot(): detected root shell prompt (NOPASSWD / already root)", 4);
                rootShellReady = true;
                break;
            }
        }
    }

    // 3) If password prompt detected, send sudo password
    if(promptDetected) 
    {
        OpManagerLogger.DISTOUT.log("escalateToRoot(): sending sudo password (not logged)", 4);
        stdin.write((pass + "\n").getBytes("UTF-8"));
        stdin.flush();

        waitStart = System.currentTimeMillis();
        // Clearing the buffer restricts the checks below to text that arrived after the password
        // was sent.
        promptOutput.setLength(0);

        while((System.currentTimeMillis() - waitStart) < 60000) 
        {
            int bytesRead = shellStream.read(buf);
            if(bytesRead > 0) 
            {
                String chunk = new String(buf, 0, bytesRead, "UTF-8");
                promptOutput.append(chunk);
                String plain = stripAnsi(promptOutput.toString());  // normalise whole accumulation
                String output = plain.toLowerCase();
                String last = lastLine(output);

                // log only this chunk
                String chunkPreview = stripAnsi(chunk).replace('\n',' ').replace('\r',' ');
                if(chunkPreview.length() > 300) chunkPreview = chunkPreview.substring(0, 300) + "...";
                OpManagerLogger.DISTOUT.log("escalateToRoot(): post-password chunk: " + chunkPreview, 4);

                // Success: final root prompt should be last line, not mid-echo
                if(last.endsWith("#") || last.contains("root@")) 
                {
                    OpManagerLogger.DISTOUT.log("escalateToRoot(): root shell prompt detected after authentication", 4);
                    rootShellReady = true;
                    break;
                }

                // Auth failure detection
                if(output.contains("sorry") || output.contains("incorrect") || output.contains("authentication failure")) 
                {
                    OpManagerLogger.DISTERR.fail("sudo authentication failed on remote server", null);
                    return false;
                }
            }
        }
    }

    // If we never got a root shell prompt, escalation failed.
    if(!rootShellReady) 
    {
        OpManagerLogger.DISTOUT.log("escalateToRoot(): final captured output (truncated): " +
                (promptOutput.length() > 1000 ? promptOutput.substring(0,1000) + "..." : promptOutput.toString()), 4);
        return false;
    }

    OpManagerLogger.DISTOUT.log("escalateToRoot(): escalation successful", 4);
    return true;
}


/**
 * Executes a single command via sudo shell and returns its exit code.
 * Assumes we are already at a root shell (sudo su succeeded).
 */
private int executeCommandViaSudo(java.io.OutputStream stdin, java.io.InputStream shellStream, String command) throws Exception 
{
    byte[] buf = new byte[4096];

    // Unique exit-code marker to avoid confusion with actual output
    String exitMarker = "CMD_EXIT_MARKER_" + System.currentTimeMillis();
    stdin.write((command + "\n").getBytes("UTF-8"));
    stdin.flush();

    // Request exit code explicitly
    stdin.write(("echo " + exitMarker + ":$?\n").getBytes("UTF-8"));
    stdin.flush();

    // Read until marker appears
    StringBuilder commandOutput = new StringBuilder();
    long waitStart = System.currentTimeMillis();
    int commandExitCode = -1;
    // When 10 minutes pass without the marker, -1 is returned.
    long commandTimeout = 600000; // 10 mins

    while((System.currentTimeMillis() - waitStart) < commandTimeout) 
    {
        int bytesRead = shellStream.read(buf);
        if(bytesRead > 0) 
        {
            String chunk = new String(buf, 0, bytesRead, "UTF-8");
            commandOutput.append(chunk);

            // Look for marker line in accumulated output
            if(commandOutput.toString().contains(exitMarker + ":")) 
            {
                // Extract numeric exit code following the marker
                String fullOutput = commandOutput.toString();
                int markerIdx = fullOutput.indexOf(exitMarker + ":");
                // For output ending in "marker:127" followed by a newline and "# ", the trimmed
                // remainder starts "127", the digit loop stops at the line break, and 127 is
                // returned; a marker followed by no digits leaves -1.
                String afterMarker = fullOutput.substring(markerIdx + exitMarker.length() + 1).trim();

                StringBuilder exitCodeStr = new StringBuilder();
                for(char c : afterMarker.toCharArray()) 
                {
                    if(!Character.isDigit(c)) 
                    {
                        break;
                    }
                    exitCodeStr.append(c);
                }

                if(exitCodeStr.length() > 0) 
                {
                    commandExitCode = Integer.parseInt(exitCodeStr.toString());
                }
                break;
            }
        }
    }

    OpManagerLogger.DISTOUT.log("Remote command output: " + commandOutput.toString(), 1);
    OpManagerLogger.DISTOUT.log("Remote command exit code: " + commandExitCode, 1);

    return commandExitCode;
}


/**
 * Runs each command on the one session given, reading all stdout and then all stderr before the
 * exit code. Exit codes are only logged: the result is true whenever every command could be
 * started, whatever codes they returned.
 */
private boolean executeForRootUser(SshSession session, String[] commands) throws Exception
{
    for (String command : commands) 
    {
        boolean started = session.executeCommand(command);
        if(!started)
        {
            OpManagerLogger.DISTERR.fail("Could not execute command on remote server", null);
            return false;
        }

        // Read stdout
        java.io.InputStream stream = session.getInputStream();
        StringBuilder output = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) 
        {
            // Standard output is read to its end before standard error is read.
            String ln; while((ln = br.readLine()) != null) output.append(ln).append('\n');
        } 
        catch(Exception ignored) {}
        OpManagerLogger.DISTOUT.log("Remote command output: " + output.toString(), 1);

        // Read stderr
        stream = session.getStderrInputStream();
        output = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) 
        {
            String ln; while((ln = br.readLine()) != null) output.append(ln).append('\n');
        } 
        catch(Exception ignored) {}
        OpManagerLogger.DISTOUT.log("Remote command error output: " + output.toString(), 1);

        // Exit code
        int exit = -1;
        try 
        {
            exit = session.exitCode();
            OpManagerLogger.DISTOUT.log("Remote command exit code: " + exit, 1);
        } 
        catch(Exception e) 
        {
            OpManagerLogger.DISTERR.fail("Failed to retrieve exit code for command: " + command, e);
        }
    }

    return true;
}

private boolean checkIsRootUser(SshClient ssh, String user) throws Exception 
{
    // The name root short-circuits; any other user is checked by running id -u on a separate
    // channel.
    if("root".equals(user)) return true;
    // Use `id -u` as a quick non-sudo check
    SshSession checkSession = ssh.openSessionChannel();
    checkSession.executeCommand("id -u");
    InputStream checkStream = checkSession.getInputStream(); StringBuilder idOutput = new StringBuilder();
    try(BufferedReader br = new BufferedReader(new InputStreamReader(checkStream, "UTF-8")))
    {
    	String ln;
        while((ln = br.readLine()) != null) idOutput.append(ln.trim());
    }

    checkSession.close();
    // Output lines are trimmed and joined, so a uid of 0 gives exactly "0" and marks the login as
    // root.
    return "0".equals(idOutput.toString().trim());
}

// ------------------------
// Helper methods
// ------------------------

// Remove ANSI/VT100 escape sequences (common / not exhaustive)
private static String stripAnsi(String s) 
{
    // CSI sequences and other ESC initiated sequences
    return s.replaceAll("\\x1B(?:[@-Z\\\\-_]|\\[[0-?]*[ -/]*[@-~])", "");
}

// Wrap a value in single quotes for the remote POSIX shell
private static String shellQuote(String s) 
{
    // Single quotes are closed, escaped and reopened, so O'Brien becomes 'O'\''Brien' and reaches
    // the shell as one literal word.
    return "'" + s.replace("'", "'\\''") + "'";
}

// Return the last non-empty line (after normalising carriage returns)
private static String lastLine(String s) 
{
    // For "abc\r\n\r\nroot@h:~# " the split drops the empty pieces and "root@h:~#" is returned;
    // input with no visible text gives "".
    String[] lines = s.split("[\\r\\n]+");
    for(int i = lines.length - 1; i >= 0; i--) 
    {
        String l = lines[i].trim();
        if(!l.isEmpty()) return l;
    }
    return "";
}


	/**
	 * Downloads into remoteInstallDir, resuming from any partial file already there, and throws
	 * after logging on any failure so the caller can report a missing installer.
	 */
	public void downloadDefaultRemoteProbeInstaller(String fileURL,String outputFile) throws Exception 
	{
	    if (fileURL == null)
	    {
	    	throw new Exception("File cannot be downloaded as the URL is null.");
	    }
	    try 
	    {
	        // The caller passes a bare file name, so the same remoteInstallDir prefix is applied
	        // here as in the existence check.
	        outputFile = remoteInstallDir + outputFile;
	        File dir = new File(remoteInstallDir);
	        if(!dir.exists()) dir.mkdirs();

	        URL url = new URL(fileURL);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setConnectTimeout(OpmCommonUtil.getConnectTimeout());
	        connection.setReadTimeout(OpmCommonUtil.getReadTimeout());

	        long existingFileSize = 0L;
	        File file = new File(outputFile);
	        if(file.exists()) 
	        {
	            existingFileSize = file.length();
	            // An existing partial file triggers a Range request for the rest, so repeated
	            // attempts append rather than restart.
	            connection.setRequestProperty("Range", "bytes=" + existingFileSize + "-");
	        }

	        connection.connect();
	        long contentLength = connection.getContentLengthLong();
	        // The content length covers only the remaining bytes, so the existing size is added
	        // back: 40 MB on disk plus a 60 MB response gives a total of 100 MB.
	        long totalSize = contentLength + existingFileSize;

	        // A resume must come back as 206 Partial Content; any other response would contain the
	        // whole file and corrupt the append, so it is rejected. An existing file of size 0
	        // skips this check.
	        if(existingFileSize > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) 
	        {
	            throw new RuntimeException("Server does not support partial content.");
	        }
	        //status update logging for transaction
		        
	        HashMap<String, Object> map = new HashMap<String, Object>();
	        map.put("fileName", file.getName());
	        try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192 * 32); RandomAccessFile raf = new RandomAccessFile(outputFile, "rw")) 
	        {
	            // Writing starts at the end of the existing bytes so the new data is appended.
	            raf.seek(existingFileSize);
	            byte[] buffer = new byte[8192 * 32];
	            long downloaded = existingFileSize;
            	map.put("status", 2);
	            map.put("totalSize", String.format("%.2f", (double) totalSize / (1024 * 1024)));
	            long startTime = System.currentTimeMillis();
	            int bytesRead;
	            long lastUiUpdate = startTime;
	            while((bytesRead = input.read(buffer)) != -1) 
	            {
	                long now = System.currentTimeMillis();
	                raf.write(buffer, 0, bytesRead);
	                downloaded += bytesRead;
		            
		            map.put("downloaded", String.format("%.2f", (double) downloaded / (1024 * 1024)));
		            long elapsed = now - startTime;
		            double elapsedSec = elapsed / 1000.0;
		            double speedMBps = (elapsedSec > 0) ? (downloaded / (1024.0 * 1024.0)) / elapsedSec : 0;
		            map.put("speedMBps", String.format("%.2f", speedMBps));
		            // Percent counts resumed bytes too, so 50 MB downloaded of 100 MB gives 50.
		            map.put("percent", (int) ((downloaded * 100) / totalSize));
		            double remainingBytes = totalSize - downloaded;
		            map.put("remainingSeconds", speedMBps > 0 ? (int) Math.floor((remainingBytes / (1024.0 * 1024.0)) / speedMBps) : 0);
		            // The UI is refreshed at most every 500 ms; the map is reused between
		            // refreshes and always carries the latest values.
		            if(now - lastUiUpdate >= 500)
		            {
			            if(probeStatusMap != null)
			            {
			            	probeStatusMap.updateTransferStatus(map,0,NmsUtil.GetString("webclient.downloading"));
		        	        probeStatusMap.sendStatusTOUI();
			            }
			            lastUiUpdate = now;
		            }
	            }
	        }
	    } 
	    catch (Exception e) 
	    {
	        OpManagerLogger.DISTERR.fail("Error during file download from URL "+fileURL, e);
	        throw e;
	    }
	}

	/**
	 * Converts SCP progress callbacks into the same map of fields the download loop sends,
	 * reporting to the status map passed in.
	 */
	class MultiFileSftpProgress implements FileTransferProgress 
	{
		private final long totalBytes;
		private final long startTime;
		private final int totalFiles;
		private int count = 0;
		private long currentFileSize;
		private long currentFileTransferred;
		private String currentFile;
		private final DeploymentStatusMap probeStatusMap;
		private HashMap<String,Long> transferred = null;
		
		public MultiFileSftpProgress(long totalBytes, int totalFiles,DeploymentStatusMap probeStatusMap) 
		{
            this.totalBytes = totalBytes;
            this.totalFiles = totalFiles;
            this.probeStatusMap = probeStatusMap;
            this.startTime = System.currentTimeMillis();
            transferred = new HashMap<>();
	    }
	
	    @Override
	    public void started(long size, String remoteFile) 
	    {
	        this.currentFile = remoteFile;
	        this.currentFileSize = size;
	        this.currentFileTransferred = 0;
	    }
	
	    @Override
	    public void progressed(long overall) 
	    {
	        // The value is divided by the summed size of all files, so it is treated as a running
	        // total for the whole upload.
	        int overallPercent = (int)((overall*100)/totalBytes);
	        HashMap<String, Object> map = new HashMap<>();
	        map.put("fileName", currentFile);
	        map.put("status", 2);
	        map.put("totalSize", String.format("%.2f", (double) totalBytes / (1024 * 1024)));
	        map.put("downloaded", String.format("%.2f", (double)overall / (1024 * 1024)));
	        long elapsed = System.currentTimeMillis() - startTime;
	        double elapsedSec = elapsed / 1000.0;
	        double speedMBps = (elapsedSec > 0) ? (overall / (1024.0 * 1024.0)) / elapsedSec : 0;
	        map.put("speedMBps", String.format("%.2f", speedMBps));
	        map.put("percent", overallPercent);
	        double remainingBytes = totalBytes - overall;
	        map.put("remainingSeconds", speedMBps > 0 ? (int) Math.floor((remainingBytes / (1024.0 * 1024.0)) / speedMBps) : 0);
	        // Calls 1 to 100 only advance the counter and the 101st sends an update and resets it,
	        // so the UI sees every 101st callback; unlike the download loop there is no null
	        // check, so a non-null status map is expected.
	        if(count < 100)
	        { 
	        	count++;
	        }
	        else
	        {
	        	count = 0;
	        	probeStatusMap.updateTransferStatus(map,2 ,NmsUtil.GetString("webclient.uploading"));
	        	probeStatusMap.sendStatusTOUI();
	        }
	    }
	
	    @Override
	    public void completed() {}
	
	    @Override
	    public boolean isCancelled() 
	    {
	        // Always false, so the transfer cannot be cancelled through this object.
	        return false;
	    }
	}    

/**
 * Inserts a new row for the attempt; with an end time it stops right after the insert, otherwise
 * it also replaces probeStatusMap and writes an audit entry. Errors are only logged, so deployment
 * goes on even when status logging fails.
 */
protected void addStatus(String probeName,int status, String descriptionKey,String os,String architecture, Properties threadLocal,Long startTime, Long endTime) 
{
	try 
	{   
		// The caller passes a resource key, and the stored and displayed description is the
		// resolved text.
		String description = NmsUtil.GetString(descriptionKey);
	    DataObject newDobj = new WritableDataObject();
	    Row row = new Row(DEPLOYMENT_TABLE);
	    row.set("NAME", probeName);
	    row.set("STATUS", status);
	    row.set("DESCRIPTION", description);
	    row.set("USERNAME", threadLocal.getProperty("USERNAME"));
	    row.set("STARTTIME", startTime);
	    row.set("OS", os);
	    row.set("ARCHITECTURE", architecture);
	    if (endTime != null) row.set("ENDTIME", endTime);
	    row.set("TYPE", this.type);
	    newDobj.addRow(row);
	    DataAccess.add(newDobj);
	    // A finished entry does not create a status map or an audit record.
	    if(endTime != null) return;
	    probeStatusMap = new DeploymentStatusMap(statusMapConstants);
	    probeStatusMap.addStatus(probeName, status, description, startTime, endTime, os, architecture, null);
	    AuditUtil.getInstance().doAudit(Long.valueOf(auditOperationId), description,3,null,null,threadLocal);
	} 
	catch(Exception ex) 
	{
		OpManagerLogger.DISTERR.fail("Error during probe deployment logging", ex);
	}
}

protected void updateStatus(String probeName, int status, String descriptionKey, Long startTime, Long endTime) 
{
    // Passing null Properties means the change is not audited.
    updateStatus(probeName, status, descriptionKey, (String) null, startTime, endTime,null);
}

protected void updateStatus(String probeName, int status, String descriptionKey, Long startTime, Long endTime, Properties threadLocal) 
{
    updateStatus(probeName, status, descriptionKey, (String) null, startTime, endTime,threadLocal);
}


/**
 * Updates the row found by NAME and STARTTIME and mirrors the change into probeStatusMap. If no
 * row matches, the failure lands in the catch and is only logged.
 */
protected void updateStatus(String probeName, int status, String descriptionKey, String addnlDesc, Long startTime, Long endTime, Properties threadLocal) 
{
	try
	{
	    String description = NmsUtil.GetString(descriptionKey);
	    if(addnlDesc != null && !addnlDesc.isEmpty())
	        description = MessageFormat.format(description, addnlDesc);
	
	    DataObject newDobj = DataAccess.get(DEPLOYMENT_TABLE, new Criteria(new Column(DEPLOYMENT_TABLE, "NAME"), probeName, QueryConstants.EQUAL).and(new Criteria(new Column(DEPLOYMENT_TABLE, "STARTTIME"), startTime, QueryConstants.EQUAL)));
	    Row row = newDobj.getFirstRow(DEPLOYMENT_TABLE);
	    row.set("STATUS", status);
	    row.set("DESCRIPTION", description);
	    if(endTime != null) row.set("ENDTIME", endTime);
	    newDobj.updateRow(row);
	    DataAccess.update(newDobj);
	    // Built lazily, taking OS and architecture from the stored row because this method is not
	    // given them.
	    if(probeStatusMap == null) 
	    {
	        probeStatusMap = new DeploymentStatusMap(statusMapConstants);
	        probeStatusMap.addStatus(probeName, status, description, startTime, endTime, (String) row.get("OS"), (String) row.get("ARCHITECTURE"), null);
		} 
	    else 
	    {
	        // An existing map receives only status and description; the end time is not passed on.
	        probeStatusMap.updateStatus(status, description);
		}
	    OpManagerLogger.DISTOUT.log("Updated deployment status for probe '" + probeName + "' to status code " + status + " with description: " + description, 4);
	    // Only calls that supply Properties create an audit entry.
	    if (threadLocal != null) AuditUtil.getInstance().doAudit(Long.valueOf(auditOperationId), description, 3, null, null, threadLocal);
	}
	catch(Exception ex)
	{
		OpManagerLogger.DISTERR.fail("Error during probe deployment logging", ex);
	}
}

}
