/*
 * Brings up a probe's link to the central server during startup, or ends the JVM when the check on
 * the central server properties fails. On success it sets the update protocol (skipped on
 * collector servers), applies the restart-count limit, loads proxy details and prepares the file
 * handler. It then runs the connection check and starts the regional session. It blocks until the
 * session reports both registration and probe start, and then downloads configuration files. Two
 * static flags on the regional session, haltCommunication and probeStarted, are shared with the
 * session code.
 */
package com.me.opmanager.extranet.remote.operations.probe;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.checks.StartupCheckHandler;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPConfDownload;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.operations.common.InitializeServerRoleIfc;
import com.me.opmanager.extranet.utils.common.SmartUpdateManager;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InitializeProbe implements InitializeServerRoleIfc {

    private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");

    @Override
    public void initialize() {
        // The boolean from this check alone decides between the whole startup path and an
        // immediate exit.
        boolean processStatus = NOCServerCommAPI.getInstance().checkNOCProperties();
        if (processStatus) {
            String protocol = NOCServerCommAPI.getInstance().getNOCProtocol();
            
            if(!NFAEEUtil.getInstance().isCollectorServer()){
                // Any protocol other than a case-insensitive "http" is passed on as "https", e.g.
                // "HTTP" gives "http" and "tls" gives "https".
                SmartUpdateManager.UpdateProtocol(protocol.equalsIgnoreCase("http") ? "http" : "https");
            }
            // Runs before the session is created and started, so a halt decided from the restart
            // count is already set when communication begins.
            doProbeRestartCountCheck();
            
            doProxyCheck();
                FileHandler.initializerForStaticBlock(2);

                doConnectionCheck();
                // Opens the link: handshake (ID request), then the read and write threads.
                SPPRegionalHandler.getInstance().getSession(NOCServerCommAPI.getInstance().getNOCServerName(), NOCServerCommAPI.getInstance().getNOCServerPort()).start();

                
                // Polls every 2 seconds with no upper limit and prints the waiting message on each
                // pass; an interrupt is ignored and the loop keeps polling.
                while (!NOCServerCommAPI.getInstance().isRegionRegistered()) {
                    try {
                        Thread.sleep(2000);
                        SystemUtil.cout.println(NmsUtil.GetString("DMS is waiting for registration from the Central Server."));
                    } catch (InterruptedException e) {
                    }
                }
                SystemUtil.cout.println(NmsUtil.GetString("DMS has successfully registered with the Central Server."));

                // A second wait, on the session's static probeStarted flag, at 1-second steps; any
                // exception from sleep is ignored.
                while (!SPPRegionalSession.probeStarted) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }

                 // The fresh-start flag decides what is downloaded; the returned list is only
                 // logged.
                 ArrayList<String> fileList = SPPConfDownload.getInstance().downLoadFromNOC(NOCServerCommAPI.getInstance().isFreshStart());
                 OpManagerLogger.DISTERR.log("Files downloaded from Central Server are : "+fileList, 4);
        } else {
            SystemUtil.cout.println("Attempts to registed DMS with Central Server failed.");
            // The JVM ends here with status 0, so this call does not return.
            System.exit(0);
        }
    }

    /**
     * A missing "restartCount" key counts as 0, and a read failure is logged and leaves the
     * properties empty, giving 0 too. Only a value above 3 sets the halt, e.g. 3 keeps
     * communication and 4 halts it.
     */
    private void doProbeRestartCountCheck(){
        File f = new File(FileConstants.CONF_DIR+File.separator+"restartCount.properties");
        Properties props = new Properties();
        if(f.exists())
        {
            try (FileInputStream fis = new FileInputStream(f)) {
                props.load(fis);
            }catch(Exception e){
                OpManagerLogger.DISTERR.fail("ProbeStartupCheck:: Unable to read restartCount.properties", e);
            }

            int count = Integer.parseInt(props.getProperty("restartCount", "0"));
            if(count > 3) {
                SPPRegionalSession.haltCommunication = true;
            }
        }

        // This also runs when the flag was already true before this check. Deleting the file means
        // the next start finds no count and skips the limit.
        if(SPPRegionalSession.haltCommunication){
            f.delete();
            OpManagerLogger.DISTERR.log("Probe has been restarted more than 3 times. Hence halting the communication with Central server. Please check the logs for more details.", 3);
        }
    }
    
    
    

    /**
     * Returns the text "true" or "false".
     */
    public String isFreshStart() {
        return Boolean.toString(NOCServerCommAPI.getInstance().isFreshStart());
    }
    
    /**
     * On a fresh start only a log line is written. Otherwise the EE_PROBE_VALID_CHECK startup
     * check runs, and any exception is logged rather than thrown, so initialize carries on.
     */
    public void doConnectionCheck(){
        
        LOGGER.log(Level.INFO, "Probe Startup Connection Check");
        if(NOCServerCommAPI.getInstance().isFreshStart()){
            try {
                OpManagerLogger.DISTOUT.log("Probe Fresh start :: Checking the Central Rechability ", 3);
            } catch (Exception ex) {
                OpManagerLogger.DISTERR.fail("Exception while checking the Central Rechability :: ", ex);
            }
        } else{
            try {
                OpManagerLogger.DISTOUT.log("Probe startup :: Probe valid check ", 3);
                StartupCheckHandler.getInstance().doProbeStartupCheck("EE_PROBE_VALID_CHECK", null);
            } catch (Exception ex) {
                OpManagerLogger.DISTERR.fail("Exception while checking the Probe validity :: ", ex);
            }
        }
    }
    
    /**
     * getInstance is called only for its side effect of creating the proxy utility singleton.
     */
    public void doProxyCheck(){
        LOGGER.log(Level.INFO, "Load Proxy server details if exists");
        EEProxyServerUtil.getInstance();
    }
}
