/*
 * Runs the central server's back-end startup and shutdown for the distributed setup, and all
 * startup work happens inside the constructor's call to callMain. A reporting server registers a
 * small set of listeners and the communication API and returns early. Any other central server
 * creates many listener singletons, with the NCM group only on a valid NCM installation. It then
 * registers the communication API, loads startup settings, starts the checker threads and replays
 * buffered data. After that it sets the initialized flags and runs probe deployment startup. The
 * static initialized flag is what isInitialized reports, and shutDown stops handlers and clears
 * the flags.
 */
package com.me.opmanager.extranet.remote.operations.server.noc;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.me.itom.framework.fos.SharedFolderConnectionChecker;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.admin.ShutDownAPIImpl;
import com.adventnet.nms.commonbe.GenericBEAPI;
import com.adventnet.nms.commonbe.GenericBEAPIImpl;
import com.adventnet.nms.poll.ProbeStatusPoller;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.tools.prevalent.Wield;
import com.manageengine.itom.upgrade.handlers.UpgradeManagerUtil;
import com.manageengine.opmanager.server.diagnostics.DataCollectionRate;
import com.manageengine.opmanager.server.diagnostics.ee.EEProbeRequestCountHandler;
import com.me.opmanager.extranet.remote.communication.di.noc.DumpBufferData;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;
import com.me.opmanager.extranet.remote.communication.di.noc.NocCCMListener;
import com.me.opmanager.extranet.remote.communication.di.noc.NocEventListener;
import com.me.opmanager.extranet.remote.communication.di.noc.NocLicenseListener;
import com.me.opmanager.extranet.remote.communication.di.noc.NocPollUnitObserver;
import com.me.opmanager.extranet.remote.communication.di.noc.NocTopoListener;
import com.me.opmanager.extranet.remote.communication.di.probe.ITOMEEAPIRequestListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalReportsListener;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.NocIDRequestListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeStatusHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.communication.fw.noc.StartUpDownloadHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.ProbeHealthChecker;
import com.me.opmanager.itomee.cc.CCDynamicTableHandler;
import com.me.opmanager.itomee.cc.configpush.ConfigPushListener;
import com.me.opmanager.itomee.fw.ITOMEECommHandler;
import com.me.opmanager.itomee.fw.sync.EEDataSyncHandler;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationListener;
import com.me.opmanager.itomee.fwa.FWADataListener;
import com.me.opmanager.itomee.ncm.common.NCMEEComplianceListener;
import com.me.opmanager.itomee.ncm.common.NCMEEConfigletsListener;
import com.me.opmanager.itomee.ncm.common.NCMEEDeviceTemplateListener;
import com.me.opmanager.itomee.ncm.common.NCMEEFirmwareVulnerabilityListener;
import com.me.opmanager.itomee.ncm.common.NCMEEIntegrationsListener;
import com.me.opmanager.itomee.ncm.common.NCMEESettingsListener;
import com.me.opmanager.itomee.ncm.common.NCMEEUpdateStartupDataListner;
import com.me.opmanager.itomee.ncm.noc.NCMEEDeviceDetailsListener;
import com.me.opmanager.itomee.ncm.noc.NCMEEDeviceSyncListener;
import com.me.opmanager.itomee.ncm.noc.NCMEEProbeStatusListener;
import com.me.opmanager.itomee.ncm.probe.NCMEEReportsListener;
import com.me.opmanager.itomee.nfa.common.OPMEENDRListener;
import com.me.opmanager.itomee.nfa.common.OPMEENFAGroupDetailsListener;
import com.me.opmanager.itomee.nfa.noc.OPMEENFAConfigListener;
import com.me.opmanager.itomee.nfa.noc.OPMEENFADeviceDetailsListener;
import com.me.opmanager.itomee.oputils.probe.OpUtilsIPAMListener;
import com.me.opmanager.itomee.oputils.probe.OpUtilsSPMListener;
import com.me.opmanager.itomee.rd.fw.DeployManager;
import com.me.opmanager.itomee.rd.msp.MSPProbeDeploymentUtil;
import com.me.opmanager.itomee.rd.noc.ProbeDeploymentUtil;
import com.me.opmanager.server.discovery.unifiedproperties.UnifiedDevicePropertiesEEListener;

import java.util.logging.Logger;

public class CentralServerBE implements RunProcessInterface {

    /**
     * The static field is assigned before callMain, so it already points to this object while
     * startup runs.
     */
    public CentralServerBE() {
        centralServerBE = this;
        callMain(null);
    }
    /**
     * Set true at the end of either callMain path or by checkDistributedLicense, and set back to
     * false by shutDown.
     */
    private static boolean initialized = false;
    public static CentralServerBE centralServerBE;

    public void callMain(String argv[]) {
        Logger.getLogger("com.adventnet.netflow").info("NFAEEUtil.getInstance().isReportingServer() " + NFAEEUtil.getInstance().isReportingServer());
        // On a reporting server only topology, event, ID request, authentication and upgrade
        // handlers are created.
        if (NFAEEUtil.getInstance().isReportingServer()) {
            NocTopoListener.getInstance();
            NocEventListener.getInstance().initBuffer();
            NocIDRequestListener.getInstance();
            ProbeAuthenticationHandler.getInstance();
            UpgradeManagerUtil.getInstance();
            // In this branch the flag is set before the communication API is registered, so
            // isInitialized can be true while registration is still pending.
            initialized = true;
            WatchUtil.setDNSEnabled(false);

            NmsWrapperUtil.setIsServerInitialized(true);
            NmsWrapperUtil.setDistributed(true);

            try {
                // If getting or registering the communication back end throws, the trace is
                // printed and startup continues without the "SPPCommAPI" entry.
                SPPRegionalCommBE commApi = (SPPRegionalCommBE) SPPRegionalCommBE.getInstance();
                NmsUtil.setAPI("SPPCommAPI", commApi);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Returning here skips the health checkers, data replay and probe deployment startup
            // that the full path runs.
            return;
        }
        NocTopoListener.getInstance();
        NocEventListener.getInstance().initBuffer();
        // The event buffer is first initialized and then reset when the network share is
        // disconnected.
        if (FileHandler.isNetworkShareDisconnected()) {
            NocEventListener.getInstance().resetBuffer();
        }
        NocPollUnitObserver.getInstance();
        ProbeStatusHandler.getInstance();
        CCDynamicTableHandler.getInstance();
        NocIDRequestListener.getInstance();
        NocCCMListener.getInstance();
        NetWatchUtil.setAppendDomainName(true);
        NOCMonitorsDataHandler.getInstance();
        NocLicenseListener.getInstance();
        StartUpDownloadHandler.getInstance();
        ProbeAuthenticationHandler.getInstance();
        UpgradeManagerUtil.getInstance();
        RegionalReportsListener.getInstance();
        ITOMEEAPIRequestListener.getInstance();
        ConfigPushListener.getInstance();
        // The NCM listener group below is created only when the NCM installation is valid; the
        // listeners after it are created in every case.
        if(NCMEEUtil.getInstance().isValidInstallation()){
        NCMEEDeviceDetailsListener.getInstance();
        NCMEEDeviceSyncListener.getInstance();
        NCMEESettingsListener.getInstance();
        NCMEEDeviceTemplateListener.getInstance();
        NCMEEProbeStatusListener.getInstance();
        NCMEEReportsListener.getInstance();
        NCMEEFirmwareVulnerabilityListener.getInstance();
        NCMEEIntegrationsListener.getInstance();
        NCMEEConfigletsListener.getInstance();
        NCMEEComplianceListener.getInstance();
        NCMEEUpdateStartupDataListner.getInstance();
        }
        OPMEENFADeviceDetailsListener.getInstance();
        FWADataListener.getInstance();
        OpUtilsSPMListener.getInstance();
        OpUtilsIPAMListener.getInstance();
        UnifiedDevicePropertiesEEListener.getInstance();
        OPMEENFAGroupDetailsListener.getInstance();
        OPMEENFAConfigListener.getInstance();
        OPMEENDRListener.getInstance();
        
        try {
            // Registered under "SPPCommAPI" before the startup settings are loaded and before the
            // checker threads start; a failure here is printed and startup continues.
            SPPRegionalCommBE commApi = (SPPRegionalCommBE) SPPRegionalCommBE.getInstance();
            NmsUtil.setAPI("SPPCommAPI", commApi);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        EESettingsHandler.getInstance().setStartUpProps();

        // Perform the probe deviceHealth check on CentralServer
        new ProbeHealthChecker().startProbeHealthCheckerThread();
        

        // Starts its own thread; the health checker above also starts one, so both run alongside
        // the rest of startup.
        new SharedFolderConnectionChecker().startSharedFolderCheckerThread();
        
        EEDataSyncHandler.getInstance();
        ITOMEECommHandler.getInstance();
        DeviceMigrationListener.getInstance();
        // Batches kept in the buffer folder while the database was down are replayed to the
        // listeners created above, as the host runs its processes.
        new DumpBufferData().callMain(null);
        
        // Set only after every listener exists and buffered data has been handed off, so
        // isInitialized stays false through those steps on this path.
        initialized = true;
        WatchUtil.setDNSEnabled(false);

        NmsWrapperUtil.setIsServerInitialized(true);
        NmsWrapperUtil.setDistributed(true);
        // Deployment startup runs after the server is marked initialized, through the MSP variant
        // when the central server is an MSP one.
        if(NmsUtil.isMSPCentral){
            MSPProbeDeploymentUtil.performStartupOperations();
        }else{
            ProbeDeploymentUtil.performStartupOperations();
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Stops request counting, data collection rate, probe status handling, polling and the
     * listeners first, and the communication back end after them. A failure from the back end is
     * ignored so the flags are still cleared. An exception from the flag reset or DeployManager is
     * printed and does not stop the final log line.
     */
    public void shutDown() {
        OpManagerLogger.DISTOUT.log("CentralServerBE : ShutDown called", 1);
        EEProbeRequestCountHandler.getInstance().shutdown();
        DataCollectionRate.getInstance().shutDown();
        ProbeStatusHandler.getInstance().shutDown();
        ProbeStatusPoller.getInstance().shutDown();
        NocCCMListener.getInstance().shutDown();
        ITOMEEAPIRequestListener.getInstance().shutDown();
        ConfigPushListener.getInstance().shutDown();
        try {
            SPPRegionalCommBE.getInstance().shutDown();
        } catch (Exception ex) {
        }
        try {
            initialized = false;

            NmsWrapperUtil.setIsServerInitialized(false);
            NmsWrapperUtil.setDistributed(false);
            DeployManager.shutdown();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        OpManagerLogger.DISTERR.log("CentralServerBE : ShutDown completed", 1);
    }

    /**
     * Returns true when the license lists the "DistributedMonitoring" module. Otherwise it logs
     * and prints the message, waits for the server to accept connections and requests a server
     * shutdown, then returns false.
     */
    private boolean checkDistributedLicense() {
        boolean isDMModuleExist = true;
        Wield licenseHook = Wield.getInstance();
        isDMModuleExist = licenseHook.isModulePresent("DistributedMonitoring");
        if (!isDMModuleExist) {
            NmsLogMgr.MISCERR.log("This licensed copy of AdventNet WebNMS does not support 'DistributedMonitoring'. Please contact AdventNet for obtaining the key to enable 'DistributedMonitoring' functionality.", 1);
            // Marks the process initialized before waiting, so isInitialized reports true during
            // the wait and the shutdown that follows.
            initialized = true;
            // wait until the server is ready for connections before shutting it down
            GenericBEAPI genBEAPI = GenericBEAPIImpl.getInstance();
            try {
                // Polls once per second; an exception from the readiness check ends the wait, is
                // logged, and the shutdown is still attempted.
                while (!genBEAPI.isReadyForConnection()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Exception e) {
                NmsLogMgr.MISCERR.log("Exception while checking module initialization. This may lead to improper shutdown of the Central Server", 1);
            }
            SystemUtil.cout.println("");
            SystemUtil.cout.println("This licensed copy of AdventNet WebNMS does not support 'DistributedMonitoring'. Please contact AdventNet for obtaining the key to enable 'DistributedMonitoring' functionality.");
            try {
                ShutDownAPIImpl api = ShutDownAPIImpl.getInstance();
                api.shutDownNMSServer(true);
            } catch (Exception e) {
                NmsLogMgr.MISCERR.log("Exception while shutting down the central server. This may lead to unclean shutdown of the Central Server", 1);
                // Used only when the shutdown API throws, ending the JVM with status 0.
                System.exit(0);
            }
            return false;
        } else {
            return true;
        }
    }
}
