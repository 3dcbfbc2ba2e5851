/*
 * Runs the probe back end from start to stop. The constructor stores the central's details on a
 * fresh start and creates the listener singletons, adding the NCM set only on a valid NCM
 * installation. It then passes the link start to a daemon thread. That thread loads the
 * server-role starter by reflection. Only when the starter returns without error and no shutdown
 * has been requested does it start the status updater and the startup requests and mark the
 * process initialized. shutDown raises the shared SHUTDOWN flag first, then stops the updater, the
 * session and each listener the constructor created.
 */
package com.me.opmanager.extranet.remote.operations.server.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.me.opmanager.extranet.remote.communication.di.probe.ITOMEEAPIRequestListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalCCMListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalLicenseListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalPollUnitObserver;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalReportsListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalTopoListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.PatchVersionResponseListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.ProbeStatusUpdater;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.operations.common.InitializeServerRoleIfc;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.cc.configpush.ConfigPushBaselineRequester;
import com.me.opmanager.itomee.cc.configpush.ConfigPushListener;
import com.me.opmanager.itomee.fw.ITOMEECommHandler;
import com.me.opmanager.itomee.fw.sync.EEDataSyncHandler;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationListener;
import com.me.opmanager.itomee.fw.sync.devicemigration.EEDynamicDataMoveUtil;
import com.me.opmanager.itomee.ncm.common.NCMEEComplianceListener;
import com.me.opmanager.itomee.ncm.common.NCMEEConfigletsListener;
import com.me.opmanager.itomee.ncm.common.NCMEEDeviceTemplateListener;
import com.me.opmanager.itomee.ncm.common.NCMEEFirmwareVulnerabilityListener;
import com.me.opmanager.itomee.ncm.common.NCMEEIntegrationsListener;
import com.me.opmanager.itomee.ncm.common.NCMEESettingsListener;
import com.me.opmanager.itomee.ncm.common.NCMEEUpdateStartupDataListner;
import com.me.opmanager.itomee.ncm.noc.NCMEEDeviceSyncListener;
import com.me.opmanager.itomee.ncm.probe.NCMEEReportsListener;
import com.me.opmanager.itomee.nfa.common.OPMEENDRListener;
import com.me.opmanager.itomee.nfa.common.OPMEENFAGroupDetailsListener;

/**
 * Back-end process for the probe side, twin of CentralServerBE. The constructor creates the probe's
 * listeners, then starts the link with the central through the host's "serverRole" implementation
 * (InitializeProbe: handshake, read and write threads, startup download) on its own thread, as that
 * waits for the registration; the heartbeat and the startup requests to the central follow it.
 */
public class RemoteProbe implements RunProcessInterface {
    /**
     * Static, so it is shared by every instance. It is set to true only at the end of a fully
     * successful startLink, and shutDown resets it.
     */
    private static boolean initialized = false;

    /**
     * Read once here so that shutDown stops exactly the NCM listeners the constructor created,
     * without asking NCMEEUtil again.
     */
    private final boolean ncm;
    /**
     * Written by the starter thread and read by shutDown on another thread. It stays null when
     * startup failed or was cut short, which is why shutDown checks for null.
     */
    private volatile ProbeStatusUpdater statusUpdater = null;

    public RemoteProbe() {
        if (NmsUtil.isFreshStart()) {
            // The central's address and the installation key, in the tables as well as the details file.
            NOCServerCommAPI.getInstance().saveDetails();
        }
        RegionalTopoListener.getInstance();
        RegionalPollUnitObserver.getInstance();
        RegionalCCMListener.getInstance();
        RegionalReportsListener.getInstance();
        RegionalLicenseListener.getInstance();
        ITOMEEAPIRequestListener.getInstance();
        ConfigPushListener.getInstance();
        DeviceMigrationListener.getInstance();
        ncm = NCMEEUtil.getInstance().isValidInstallation();
        if (ncm) {
            NCMEESettingsListener.getInstance();
            NCMEEConfigletsListener.getInstance();
            NCMEEComplianceListener.getInstance();
            NCMEEDeviceSyncListener.getInstance();
            NCMEEUpdateStartupDataListner.getInstance();
            NCMEEDeviceTemplateListener.getInstance();
            NCMEEFirmwareVulnerabilityListener.getInstance();
            NCMEEIntegrationsListener.getInstance();
            NCMEEReportsListener.getInstance();
        }
        OPMEENFAGroupDetailsListener.getInstance();
        OPMEENDRListener.getInstance();
        EEDataSyncHandler.getInstance();
        ITOMEECommHandler.getInstance();
        // A daemon thread, so a link start still waiting for registration does not keep the JVM
        // alive, and the constructor returns at once.
        Thread starter = new Thread(this::startLink, "RemoteProbe-Start");
        starter.setDaemon(true);
        starter.start();
    }

    private void startLink() {
        try {
            // The role class name comes from the interfaces list. A missing key gives a null name,
            // Class.forName then throws, and the catch below returns with initialized still false.
            String impl = NmsUtil.loadInterfacesList().getProperty("serverRole");
            ((InitializeServerRoleIfc) Class.forName(impl).getDeclaredConstructor().newInstance()).initialize();
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("RemoteProbe : Unable to start the link with the Central Server", ex);
            return;
        }
        // shutDown sets this flag before it stops anything. A shutdown requested while
        // initialize() was still running therefore skips the heartbeat and the startup requests.
        if (SPPRegionalSession.SHUTDOWN) {
            return;
        }
        statusUpdater = ProbeStatusUpdater.getInstance();
        ConfigPushBaselineRequester.requestIfFreshStart();
        EEDynamicDataMoveUtil.checkAndSendDynamicRows();
        initialized = true;
        NmsWrapperUtil.setIsServerInitialized(true);
        NmsWrapperUtil.setDistributed(true);
        OpManagerLogger.DISTOUT.log("RemoteProbe : started", 1);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /** Stops the heartbeat, the read and write threads and the listeners created above. */
    public void shutDown() {
        OpManagerLogger.DISTOUT.log("RemoteProbe : ShutDown called", 1);
        // Set first so the starter thread, if it is still inside initialize(), returns at its
        // SHUTDOWN check instead of starting the heartbeat.
        SPPRegionalSession.SHUTDOWN = true;
        if (statusUpdater != null) {
            statusUpdater.shutDown();
        }
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        // getSession builds the session on its first call, so this works even if the link never
        // started. The session's shutDown closes its buffer and wakes a write thread that is
        // waiting for data.
        SPPRegionalHandler.getInstance().getSession(api.getNOCServerName(), api.getNOCServerPort()).shutDown();
        // Removes the patch-version listener that SPPRegionalSession.start registers.
        api.deRegister(PatchVersionResponseListener.ModuleID);
        RegionalTopoListener.getInstance().shutDown();
        RegionalPollUnitObserver.getInstance().shutDown();
        RegionalCCMListener.getInstance().shutDown();
        RegionalReportsListener.getInstance().shutDown();
        RegionalLicenseListener.getInstance().shutDown();
        ITOMEEAPIRequestListener.getInstance().shutDown();
        ConfigPushListener.getInstance().shutDown();
        DeviceMigrationListener.getInstance().shutDown();
        // Uses the same ncm value as the constructor, so listeners that were never created are
        // left alone.
        if (ncm) {
            NCMEESettingsListener.getInstance().shutDown();
            NCMEEConfigletsListener.getInstance().shutDown();
            NCMEEComplianceListener.getInstance().shutDown();
            NCMEEDeviceSyncListener.getInstance().shutDown();
            NCMEEUpdateStartupDataListner.getInstance().shutDown();
            NCMEEDeviceTemplateListener.getInstance().shutDown();
            NCMEEFirmwareVulnerabilityListener.getInstance().shutDown();
            NCMEEIntegrationsListener.getInstance().shutDown();
            NCMEEReportsListener.getInstance().shutDown();
        }
        OPMEENFAGroupDetailsListener.getInstance().shutDown();
        OPMEENDRListener.getInstance().shutDown();
        EEDataSyncHandler.getInstance().shutDown();
        ITOMEECommHandler.getInstance().shutDown();
        // Cleared together with the server flags so that isInitialized reports false after
        // shutdown.
        initialized = false;
        NmsWrapperUtil.setIsServerInitialized(false);
        NmsWrapperUtil.setDistributed(false);
        OpManagerLogger.DISTOUT.log("RemoteProbe : ShutDown completed", 1);
    }
}
