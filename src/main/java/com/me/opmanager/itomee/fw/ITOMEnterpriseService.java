/*
 * Platform service that, on start, brings up the enterprise components that match this server's
 * role and, on stop, shuts down the main server object it created. start acts only for role 1
 * (central), role 2 (probe) or NetFlow DE setups; it runs first-start and post-upgrade steps gated
 * on the ppm-applied.txt file in the root directory, a fresh start or the isPPMFirstStart
 * property. It then creates CentralServerBE or RemoteProbe by reflection and keeps it in
 * mainClass. stop repeats role tests to pick the type to cast mainClass to before calling
 * shutDown, then shuts down GetModuleListener.
 */
package com.me.opmanager.itomee.fw;

import com.adventnet.me.itom.framework.usermgmnt.DownloadUserMgmntDOAtStartup;
import com.adventnet.me.opmanager.server.scheduler.MSPDeviceScheduler;
import com.adventnet.me.opmanager.server.util.CustomFieldUpdation;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.SyncCentralUserEntities;
import com.adventnet.me.opmanager.server.util.SyncLogicalGroupsAtStartup;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.mfw.service.Service;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.start.checks.StartupLogUtil;
import com.manageengine.opmanager.server.util.OpManagerFailoverUtil;
import com.manageengine.server.websocket.NCInitializer;
import com.me.opmanager.extranet.remote.communication.fw.noc.DownloadDOAtStartUp;
import com.me.opmanager.extranet.remote.communication.fw.noc.UpgradeTableFetchHandler;
import com.me.opmanager.extranet.remote.operations.server.noc.CentralServerBE;
import com.me.opmanager.extranet.remote.operations.server.probe.RemoteProbe;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.cc.configpush.ConfigPushStartupApplier;
import com.me.opmanager.itomee.ncm.noc.NCMEEStartupDownloadListener;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdbc.RestoreBackup;

public class ITOMEnterpriseService implements Service
{
    private static final Logger LOGGER = Logger.getLogger(ITOMEnterpriseService.class.getName());
    /**
     * Holds the CentralServerBE or RemoteProbe created in start; stays null when no role matched
     * or reflection failed, and stop then skips its shutdown.
     */
    private Object mainClass = null;

    /**
     * create and destroy only log; all setup happens in start.
     */
    @Override
    public void create(DataObject arg0) throws Exception
    {
        LOGGER.log(Level.INFO, "Created ITOMEnterpriseService");
    }

    @Override
    public void destroy() throws Exception
    {
        LOGGER.log(Level.INFO, "Destroyed ITOMEnterpriseService");
    }

    @Override
    public void start() throws Exception
    {
        long startTime = System.currentTimeMillis();
        StartupLogUtil.getInstance().logMessage("ITOMEnterpriseService","[Start Method Called]");

        // Server role 1 is the central server, 2 is a probe
        if((NmsUtil.getServerRole() == 1) || (NmsUtil.getServerRole() == 2) || NmsUtil.isNetFlowDE){
            // Whitelist and role-class setup are skipped while a restore or the install process is
            // running.
            if(!RestoreBackup.restoreInProgress && !("true".equals(System.getProperty("fos.install.process")))){
                EEWhitelistHNVUtil.getInstance().addHostListTOHNV();
                OpManagerFailoverUtil.initializeServerRoleClasses();
            }
            if (NmsUtil.isMSPProbe || NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
                NCInitializer.getInstance();
                MSPDeviceScheduler.getInstance();
            }
            // Only a probe on a fresh start downloads central data; user and logical-group sync is
            // added for OPM EE or OPM Plus EE.
            if((NmsUtil.getServerRole() == 2) && NmsUtil.isFreshStart()){
                if (NmsUtil.isOPMEE_OR_OPMPlusEE) {
                    SyncCentralUserEntities.getInstance();
                    SyncLogicalGroupsAtStartup.getInstance();
                }
                CustomFieldUpdation.getInstance();
                DownloadDOAtStartUp.getInstance();
                if (NCMEEUtil.getInstance().isEnterpriseEdition() || NCMEEUtil.getInstance().isValidOPMMSPInstallation() || NmsUtil.isOPMEE_OR_OPMPlusEE) {
                    DownloadUserMgmntDOAtStartup.getInstance();
                    NCMEEStartupDownloadListener.getInstance();
                }
            }
            GetModuleListener.getInstance();
            ConfigPushStartupApplier.settlePendingFileStatusesOnFirstStartAfterUpgrade();
            ConfigPushStartupApplier.applyPendingForCurrentNodeAsync();
            // The marker file is queried again at each exists() call below, so every check sees
            // its current presence.
            File ppmApplied = new File(PureUtils.rootDir + "ppm-applied.txt");
            // Perform-sync is flagged on OPM, OPM Plus or MSP central after the marker appears or
            // on a fresh start.
            if((ppmApplied.exists() || NmsUtil.isFreshStart()) && (NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral)) {
                EEFrameworkUtil.updatePerformSync();
            }
            // Unlike the sync check above, these steps accept the isPPMFirstStart property instead
            // of a fresh start.
            if((ppmApplied.exists() || "true".equalsIgnoreCase(System.getProperty("isPPMFirstStart","false"))) && (NmsUtil.getServerRole() == 1)) {
                EEFrameworkUtil.cleanupOrphanEEPIKDetails();
                if (NmsUtil.isMSPCentral) {
                    EEFrameworkUtil.removeMSPCentralInstallationKey();
                }
            }
            if((ppmApplied.exists() || "true".equalsIgnoreCase(System.getProperty("isPPMFirstStart","false"))) && (NmsUtil.isOPMCentral_OR_OPMPlusCentral)) {
                EEFrameworkUtil.doEEStartupChecks();
            }
            // Central or reporting server is tested first; a failed class load is logged and
            // leaves mainClass null.
            if ((NmsUtil.getServerRole() == 1) || (NFAEEUtil.getInstance().isReportingServer())) {
                FileHandler.initializerForStaticBlock(1);
                try {
                    mainClass = Class.forName("com.me.opmanager.extranet.remote.operations.server.noc.CentralServerBE").newInstance();
                } catch (Exception ex) {
                    OpManagerLogger.printErr(2, "Error : Unable to initialize CentralServer", ex);
                }
            } else if ((NmsUtil.getServerRole() == 2) || (NFAEEUtil.getInstance().isCollectorServer())) {
                try {
                    mainClass = Class.forName("com.me.opmanager.extranet.remote.operations.server.probe.RemoteProbe").newInstance();
                } catch (Exception ex) {
                    OpManagerLogger.printErr(2, "Error : Unable to initialize Probe", ex);
                }
            }
            if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
                EEWSNotifier.getInstance();
            }
            // A probe asks central for upgraded tables under the same marker-or-property
            // condition.
            if((NmsUtil.getServerRole() == 2) && (ppmApplied.exists() || "true".equalsIgnoreCase(System.getProperty("isPPMFirstStart","false")))){
                UpgradeTableFetchHandler.getInstance().sendUpgradeFetchRequest();
            }
        }
        // Logs the time spent in start, in milliseconds.
        StartupLogUtil.getInstance().logMessage("ITOMEnterpriseService","[Started]",(System.currentTimeMillis() - startTime));
    }

    @Override
    public void stop() throws Exception
    {
        long stopTime = System.currentTimeMillis();
        StartupLogUtil.getInstance().logMessage("ITOMEnterpriseService","[Stop Method Called]");

        if (mainClass != null) {
            // The cast follows the role tests at stop time, with probe or collector checked before
            // central or reporting.
            if ((NmsUtil.getServerRole() == 2) || (NFAEEUtil.getInstance().isCollectorServer())) {
                ((RemoteProbe) mainClass).shutDown();
            } else if ((NmsUtil.getServerRole() == 1) || (NFAEEUtil.getInstance().isReportingServer())) {
                ((CentralServerBE) mainClass).shutDown();
            }
        }

        // Runs whether or not mainClass was set.
        GetModuleListener.getInstance().shutDown();
        LOGGER.log(Level.INFO, "Stopped ITOMEnterpriseService");
        // Logs the time spent in stop, in milliseconds.
        StartupLogUtil.getInstance().logMessage("ITOMEnterpriseService","[Stopped]", (System.currentTimeMillis()-stopTime));
    }
}
