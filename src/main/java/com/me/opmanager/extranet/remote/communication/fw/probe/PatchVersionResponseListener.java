/*
 * Handles a patch-version response that the central (NOC) server sends to a probe, and decides
 * whether the probe keeps running, restarts, upgrades or shuts down. setRequest parses the XML
 * element and compares the central and probe build numbers. It then walks an ordered chain of
 * response checks, so the first match wins. Depending on that match it re-sends the request,
 * writes the build numbers to a file, starts an upgrade through the upgrade manager, or launches
 * the external sum_check script before shutting the region down. Outcomes are shared with the
 * session through static flags on SPPRegionalSession, and every path returns an ACK.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.itom.framework.enterprise.EEPatchVerificationUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.common.util.SUMUtil;
import com.manageengine.itom.upgrade.handlers.QPPMUpgradeUtil;
import com.manageengine.itom.upgrade.handlers.UpgradeManagerUtil;
import com.manageengine.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.manageengine.itom.upgrade.standalone.UpgradeManagerConstants;
import com.manageengine.itom.upgrade.standalone.UpgradeManagerLogger;
import com.manageengine.opmanager.OpManagerService;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.SmartUpdateManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * Registered as a module listener under ModuleID; the framework hands it DataObjects through
 * setRequest.
 */
public class PatchVersionResponseListener implements ModuleListener, DataTransferID
{
	public static final int ModuleID = 14;
	/**
	 * Evaluated once per instance from the os.name property; it selects a .bat launched through
	 * CMD /C or a .sh launched through sh, and decides how the script's stdout is redirected.
	 */
	private boolean isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0;
	
	/**
	 * Branch order matters because the build comparison sits after the first two response checks.
	 * Example: with response NEEDPATCH, probe build 5 and central build 4, the third branch runs,
	 * writes the build file and shuts down, so no patch is attempted.
	 */
	public Properties setRequest(DataObject dataObject)
	{
		// A data type of 0 carries no element to parse, so it is acknowledged at once.
		if( dataObject.getDataType() == 0 )
		{
			return EEFrameworkUtil.sendACKResponse();
		}
		Element root = dataObject.getElementData();
		Element elt = XmlParseUtil.getFirstChild(root);
		// DOM getAttribute returns an empty string, not null, for an absent attribute.
		String response = elt.getAttribute("response");
		String message = elt.getAttribute("message");
		String centralBuildNumber = elt.getAttribute("buildNumber");
		String probeBuildNumber = NmsWrapperUtil.getBuildNumber();
		String centralDBName = elt.getAttribute("centralDBName");
		// parseInt throws NumberFormatException on an empty or non-numeric build number, and that
		// exception leaves setRequest without an ACK.
		int centralBuild = Integer.parseInt(centralBuildNumber.trim());
		int probeBuild = Integer.parseInt(probeBuildNumber.trim());
		boolean smartUpdate = false;
		
		// Collector servers are always treated as smart-update capable; other servers read the
		// setting from the SUM configuration.
		if( NFAEEUtil.getInstance().isCollectorServer() )
		{
			smartUpdate = true;
		}
		else
		{
			// The SUM home and conf directory are set before SUMParser.getInstance() reads the
			// configuration.
			SUMUtil.setSUMHome( PureUtils.rootDir );
			SUMUtil.setSmartConfDir("conf");
			smartUpdate = SUMParser.getInstance().isSmartUpdateForClient();
		}
		// When set, this flag blocks the NEEDPATCH branch, and a build mismatch in the final
		// branch marks failure instead of shutting down.
		boolean isBlockedAtPreCheck = DistributedProbeUtil.isBlockedAtPreCheckWithCentralUpgraded();
		OpManagerLogger.DISTOUT.log("centralBuild :: "+centralBuild+" probeBuild :: "+probeBuild+" isBlockedAtPreCheck :: "+isBlockedAtPreCheck + " response :: "+response+" message :: "+message, 3);
		/* Handle the response messages 
		 * If there is difference in Build No, Shutdown the Remote Server
		 * If a patch is needed, get the Patch to be Installed from NOC and kickoff SUM
		 */
		if( response.equalsIgnoreCase("Send PatchVersion Request") ){
			
			// Asks the session for the current central server to validate the patch version again;
			// this path still sets PRODUCT_VERSION_RESPONSE below.
			triggerPatchVersionRequest();
			
		} else if (response != null && response.equalsIgnoreCase("QPPMFAILEDINPROBE")) {
			OpManagerLogger.DISTOUT.log(message, 3);
			SPPRegionalSession.isUpgradeFailed = true;
			
		} else if( probeBuild > centralBuild )
		{
			// Both build numbers are persisted before the region is shut down, with the second
			// argument 10 passed to shutDownRegion.
			writeCentralBuildNo(centralBuild, probeBuild);
			message = "Build Number validation has been done and the Probe Build No: "+probeBuildNumber+" is higher than Central Build No: "+centralBuildNumber;
			OpManagerLogger.DISTOUT.log(message, 3);
			NOCServerCommAPI.getInstance().shutDownRegion( message, 10);
			
		}
		else if ((response.equalsIgnoreCase("NEEDRESTART")) && smartUpdate && PersistenceInitializer.isColdStart()) 
		{
			// Only taken on a cold start with smart update enabled; the need for a restart is
			// recorded as a JVM system property.
			System.setProperty("isPatchRestartRequired", "true");
		}
		else if (response.equalsIgnoreCase("UPGRADESKIPENABLED"))
		{
			SPPRegionalSession.isUpgradeFailed = true;
			OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: The upgrade skip has been enabled for this probe service. Hence disabling the communication with central service. The communication will be re-established automatically once the probe is upgrade to central service version.",3);
		}
		else if (isBlockedAtPreCheck==false && response.equalsIgnoreCase("NEEDPATCH") && smartUpdate)
		{
			// A non-empty ppmSize selects the new SUM model, which looks up a matching PPM;
			// otherwise ppmName and ppmPath stay null.
			String size = elt.getAttribute("ppmSize");
			String ppmName=null;
			String ppmPath =null;
			OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: size:"+size,3);

			// New SUM Model during PPM Upgrade

			if( size!=null && !"".equals(size.trim()) )
			{
				// A failure marker left by a previous upgrade stops communication before any
				// download or lookup is tried.
				File file = new File(UpgradeManagerConstants.UM_UPGRADE_FAILED);
				if(file.exists())
				{
					OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: The previous upgrade has been failed. Hence stopping the communication",3);
					SPPRegionalSession.isUpgradeFailed = true;
					NOCServerCommAPI.getInstance().shutDownRegion( "The previous upgrade has not been successful in the peer server. Hence stopping the service.",0);
					return EEFrameworkUtil.sendACKResponse();
				}
				// If no PPM matches the size, ppmPath remains null and is passed that way to the
				// verifier download.
				ppmName = RegionalUpgradeManagerUtil.getInstance().getPPMName(size);
				OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: Existing ppm name "+ppmName,3);
				if (ppmName != null && !ppmName.isEmpty()) {
					ppmPath= UpgradeManagerConstants.UM_DIR + File.separator + ppmName;
				}
			}

			//Download Patch verifiers is needed for upgrading using smart update. For conventional upgrade, ppm will be downloaded.
			OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: Going to download patch verifiers for smart upgrade.",3);
			
			// If the verifier download fails, the region shuts down only when the server has not
			// finished starting. Either way the ACK returns without setting
			// PRODUCT_VERSION_RESPONSE.
			if( !EEPatchVerificationUtil.getInstance().downloadPatchVerifiers(1,ppmPath) )
			{
				OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: Unable to download patch verifiers smart upgrade. Hence returning without upgrade. isServerStartedCompletely :: "+OpManagerService.isServerStartedCompletely(),3);
				if(!OpManagerService.isServerStartedCompletely())
				{
					OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: Server is not started completed. Going to trigger shutdown.",3);
					NOCServerCommAPI.getInstance().shutDownRegion( "Unable to download patch verifier files from Central server. Going to trigger shutdown.",0);
				}
				return EEFrameworkUtil.sendACKResponse();
			}
			try{
				// When a PPM was found, the upgrade starts here and the method returns, skipping
				// the old SUM path entirely.
				if (ppmName != null && !ppmName.trim().equals(""))
				{
					UpgradeManagerLogger.getLogger().log(Level.INFO, "The upgrade will be started with service pack [ {0} ]",ppmName);
					UpgradeManagerUtil.getInstance().startUpgrade(ppmName, true,UpgradeManagerUtil.getInstance().isFosService(),true,false,null);
					return EEFrameworkUtil.sendACKResponse();
				}
                
				// The size was given but no PPM was found, so a not-found status is recorded
				// before the method falls back to old SUM.
				if(size!=null && !"".equals(size.trim()))
				{
					UpgradeManagerUtil.getInstance().updateStatus(3100, "webclient.upgrade.manager.ppm.not.found");
				}
				UpgradeManagerLogger.getLogger().log(Level.INFO, "Upgrade will be started in old SUM Model :: Properties recevied from Central server - ppmSize={0}",new Object[]{size});
			}
			catch(Exception e){
				UpgradeManagerLogger.getLogger().log(Level.SEVERE, "Upgrade will be started in old SUM Model :: ",e);
			}
			
			// A failed current or last QPPM upgrade stops communication; PRODUCT_VERSION_RESPONSE
			// is set here because the method returns early.
			if(QPPMUpgradeUtil.getInstance().isCurrentOrLastQPPMUpgradeFailed())
			{
				OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: The previous QPPM upgrade has been failed . Hence stopping the communication.",3);
				SPPRegionalSession.isUpgradeFailed = true;
				SPPRegionalSession.PRODUCT_VERSION_RESPONSE =true;
				return EEFrameworkUtil.sendACKResponse();
			}
			
			String allowScriptUpgrade = elt.getAttribute("allow.itom.script.upgrade");
			String allowScriptUpgradeBuildNumber = elt.getAttribute("allow.itom.script.upgrade.buildnumber");
			OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: OLD SUM restriction check :: allow.itom.script.upgrade : "+allowScriptUpgrade+" :: allow.itom.script.upgrade.buildnumber : "+allowScriptUpgradeBuildNumber+" :: centralBuildNumber : "+centralBuildNumber,3);

            // customPatchMismatch bypasses the script check. Otherwise old SUM needs allow flag
            // "true" and an exact string match of the build number. Example: allow "true" with
            // build "128100" proceeds when central is "128100" but shuts down when central is
            // "128000".
            String customPatchMismatch = elt.getAttribute("customPatchMismatch");
            if("true".equalsIgnoreCase(customPatchMismatch)){
            	OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: The Custom Patch is applied in Central server and the response received is NEEDPATCH. "
                        + "Hence allowing the upgrade to proceed without checking the OLD SUM script-based upgrade flag from Central server.", 3);
			}else if (!("true".equalsIgnoreCase(allowScriptUpgrade) && centralBuildNumber.equals(allowScriptUpgradeBuildNumber))) {
				OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: OLD SUM script-based upgrade is not allowed. allow.itom.script.upgrade : "+allowScriptUpgrade+" :: allow.itom.script.upgrade.buildnumber : "+allowScriptUpgradeBuildNumber+" :: centralBuildNumber : "+centralBuildNumber+". Shutting down the probe.",3);
				NOCServerCommAPI.getInstance().shutDownRegion( "OLD SUM  is NOT allowed for this build. Hence shutting down the probe.",0);
				return EEFrameworkUtil.sendACKResponse();
			}
			else {
				OpManagerLogger.DISTOUT.log("PatchVersionResponseListener.setRequest() :: OLD SUM is allowed for this upgrade. allow.itom.script.upgrade : "+allowScriptUpgrade+" :: allow.itom.script.upgrade.buildnumber : "+allowScriptUpgradeBuildNumber+" :: centralBuildNumber : "+centralBuildNumber,3);
			}
			OpManagerLogger.DISTOUT.log("Build Number validation has been done and the Probe server ("+probeBuildNumber+") will download the PPM of "+centralBuildNumber+" from Central server", 3);
			
			// The upgrade manager directory is emptied so that leftovers from the new SUM model
			// don't remain during an old SUM upgrade.
			UpgradeManagerUtil.getInstance().deleteFiles(new File(UpgradeManagerConstants.UM_DIR));
			OpManagerLogger.DISTOUT.log("The sum folder has been cleaned up as the current upgrade is invoked via old sum", 3);
			String protocol = NOCServerCommAPI.getInstance().getNOCProtocol();
			// Only non-collector servers launch the script; collectors still fall through to
			// halting communication and shutting down.
			if( !NFAEEUtil.getInstance().isCollectorServer() ){
				// Any protocol other than http, compared without regard to case, is passed as
				// https.
				SmartUpdateManager.UpdateProtocol((protocol.equalsIgnoreCase("http"))?"http":"https");
				invokeSUMAndStartService();
			}
			
				// Communication is halted, and the region is shut down using the message received
				// from central.
				SPPRegionalSession.haltCommunication = true;
				OpManagerLogger.DISTOUT.log("PPM Download script will be started, so Stopping the communication & shutting down the Product ", 3);
				NOCServerCommAPI.getInstance().shutDownRegion( message, 0);
		}
		else if (response.equalsIgnoreCase("UNKNOWN")  && smartUpdate)	
		{
			// UNKNOWN leads to shutdown only with smart update; without it the response falls into
			// the final else branch.
			NOCServerCommAPI.getInstance().shutDownRegion( message, 0);
		}
		else{

			// Reached by any other response, including NEEDPATCH when precheck is blocked or smart
			// update is off, and NEEDRESTART outside a cold start.
			OpManagerLogger.DISTOUT.log("Validation of Patch Version has been successfully done and the message from the server is : "+message, 3);
			if( centralBuild != probeBuild )
			{
				if (isBlockedAtPreCheck)
				{
					OpManagerLogger.DISTOUT.log("Central and Probe build number are not same and previously an upgrade has been blocked at precheck.",3);
					SPPRegionalSession.isUpgradeFailed = true;
				}
				else
				{
					message = "Central build number "+centralBuildNumber+" is not compatible with Probe build number "+probeBuildNumber+". Hence shutting down the probe";
					System.out.println("message in buildnumber check in PatchVersionCheck = "+message);
					NOCServerCommAPI.getInstance().shutDownRegion( message, 0);
				}
			}
			else{
				OpManagerLogger.DISTOUT.log("Validation of Build Number has been successfully done and the Probe build no "+probeBuildNumber+" is compatible with the central build no "+centralBuildNumber, 3);	
			}
			
			// This DB check runs even when a build mismatch has already requested shutdown above.
			if( centralDBName != null && !centralDBName.trim().equals("") ){
				String probeDBName = ITOMDBParamUtil.getInstance().getDBType();
				OpManagerLogger.DISTOUT.log("PatchVersionCheck ProbeDBName = "+probeDBName+" :: CentralDBName = "+centralDBName, 3);
				// A central PostgreSQL or Kingbase database paired with an MSSQL probe database is
				// rejected; other combinations pass.
				if ( ((ITOMDBParamUtil.getInstance().isPgSQL(centralDBName)) || (ITOMDBParamUtil.getInstance().isKingbase(centralDBName))) && (ITOMDBParamUtil.getInstance().isMSSQL(probeDBName))) 
				{
					message = "Central DB in "+centralDBName.toUpperCase()+" and Probe DB in MSSQL is not supported.";
					OpManagerLogger.DISTOUT.log("Central DB in "+centralDBName.toUpperCase()+" and Probe DB in MSSQL is not supported.", 3);
					NOCServerCommAPI.getInstance().shutDownRegion( message, 0);
				}
			}
		}
		// Reached by every branch that doesn't return early, including the shutdown branches.
		SPPRegionalSession.PRODUCT_VERSION_RESPONSE =true;
		return EEFrameworkUtil.sendACKResponse();
	}

	public int getModuleID()
	{
		return PatchVersionResponseListener.ModuleID;
	}

	/**
	 * This listener holds nothing to release.
	 */
	public void shutDown()
	{

	}
	
	/**
	 * Builds a positional argument list for the sum_check script and starts it from rootDir
	 * without waiting for it to finish. It then pauses before returning to setRequest.
	 */
	private void invokeSUMAndStartService(){
		String hostName = null;
		// Stays empty on non-Windows systems, so the truststore path is quoted only for CMD.
		String quote = "";	
		try{
			hostName = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
			hostName = "localhost";
		}
		String portStr = System.getProperty("webserver.port");
		NmsUtil.getProtocolName();
		List<String> cmdList = new ArrayList<String>();				
		String fs = File.separator;		
		if(isWindows)
		{
			quote = "\"";
			cmdList.add("CMD");
			cmdList.add("/C");
			cmdList.add("bin"+fs+"sum_check.bat");			
		}
		else
		{
			cmdList.add("sh");
			cmdList.add("bin"+fs+"sum_check.sh");			
		}
		
		// The script reads these arguments by position, so their order must be kept.
		cmdList.add("-waitForShutdown");		
		cmdList.add(hostName);
		cmdList.add(portStr);
		cmdList.add(quote+OPMCertificateManager.getInstance().getTrustStorePath()+quote);	
		cmdList.add("300");
		cmdList.add("1");
		cmdList.add("nocServer");
		cmdList.add(NOCServerCommAPI.getInstance().getNOCServerName());
		cmdList.add("nocPort");
		cmdList.add(String.valueOf(NOCServerCommAPI.getInstance().getNOCServerPort()));
		cmdList.add("nocProtocol");
		cmdList.add(NOCServerCommAPI.getInstance().getNOCProtocol());
		
		// Redirect stdout to a separate file for windows.
		if(isWindows)
		{
			// On Windows the redirection tokens are handed to CMD /C, which appends to sumout.txt;
			// on other systems redirectOutput below writes the file instead.
			cmdList.add(">>");
			cmdList.add("logs"+fs+"sumout.txt");			
		}

		try
		{
			ProcessBuilder probuilder = new ProcessBuilder(cmdList);
			// stderr goes to sumerr.txt under rootDir on both platforms.
			String errFile = PureUtils.rootDir+"logs"+fs+ "sumerr.txt";
			probuilder.redirectError(new File(errFile));
			Map<String, String> env = probuilder.environment();
			// The auth key and truststore password are passed to the child process through its
			// environment, not on its command line.
			env.put("authKey", NOCServerCommAPI.getInstance().getAuthKey());
			env.put("isFIPSModeEnabled", String.valueOf(OpmCommonUtil.isFIPSModeEnabled()));			
			env.put("SSL_TRUSTSTORE_PASSWORD", OPMCertificateManager.getInstance().getTrustStorePass());
			// Proxy settings are added to the same environment map before the process starts.
			EEProxyServerUtil.getInstance().setProxyPropsInJVM(env);
			probuilder.directory(new File(PureUtils.rootDir));
			if(!isWindows)
			{
				String sumoutFilePath = PureUtils.rootDir+"logs"+fs+ "sumout.txt";
				probuilder.redirectOutput(new File(sumoutFilePath));
			}
			// Start failures are only printed, so setRequest still goes on to halt communication
			// and shut down.
			probuilder.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			// Delays the return by 2000 ms, after which the caller halts communication and shuts
			// down the region.
			Thread.sleep(2000);
		}
		catch (Exception ie)
		{
			ie.printStackTrace();
		}	
	}
	
	/**
	 * Looks up the regional session by the current central server name and port and asks it to
	 * validate again; failures are logged and not rethrown.
	 */
	private void triggerPatchVersionRequest() 
	{
		try 
		{
			NOCServerCommAPI nocCommAPI = NOCServerCommAPI.getInstance();
			SPPRegionalHandler regHandler = SPPRegionalHandler.getInstance();
			SPPRegionalSession regSession = regHandler.getSession(nocCommAPI.getNOCServerName(),
					nocCommAPI.getNOCServerPort());
			regSession.validatePatchVersion();
		} 
		catch (Exception e) 
		{
			OpManagerLogger.DISTERR.fail(" Exception while sending the Patch Version request " + e.getMessage(), null);
			e.printStackTrace();
		}

	}
	
	/**
	 * Replaces EE_BUILDNO_PROPERTIES with two key=value lines. Example: central 4 and probe 5
	 * produce CENTRAL_BUILD_NO=4, a newline, then PROBE_BUILD_NO=5.
	 */
	private void writeCentralBuildNo(int centralBuildNo,int probeBuildNo)
	{
		FileWriter fr = null;
		File centralBuildNoFile = new File(FileConstants.EE_BUILDNO_PROPERTIES);
		try
		{
			centralBuildNoFile.setExecutable(true);
			centralBuildNoFile.setWritable(true);
			if(centralBuildNoFile.exists())
			{
				// Any existing file is deleted and recreated, so only the two new lines remain.
				centralBuildNoFile.delete();
			}
			centralBuildNoFile.createNewFile();
			fr = new FileWriter(centralBuildNoFile);
			fr.write("CENTRAL_BUILD_NO="+centralBuildNo);
			fr.write("\n");
			fr.write("PROBE_BUILD_NO="+probeBuildNo);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			try
			{
				// Closing flushes the writer, which is what makes the written lines reach the
				// file.
				fr.close();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

}
