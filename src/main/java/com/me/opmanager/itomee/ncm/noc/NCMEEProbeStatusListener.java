/*
 * Keeps one listener for the probe status id. The inherited setRequest passes each received object
 * to the NCM data handler and returns an acknowledgement.
 */
package com.me.opmanager.itomee.ncm.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.itomee.ncm.common.NCMEEModuleListener;

/**
 * Receives the NCM probe status updates (2604) and hands them to the host's NCM module.
 */
public class NCMEEProbeStatusListener extends NCMEEModuleListener {
    private static NCMEEProbeStatusListener instance = null;

    private NCMEEProbeStatusListener() {
        super(DataTransferID.NCM_PROBE_STATUS_UPDATE);
    }

    /**
     * Synchronized so that two first callers cannot each build, and so each register, a listener.
     */
    public static synchronized NCMEEProbeStatusListener getInstance() {
        if (instance == null) {
            instance = new NCMEEProbeStatusListener();
        }
        return instance;
    }

    @Override
    public void shutDown() {
        deRegister();
        instance = null;
    }
}
