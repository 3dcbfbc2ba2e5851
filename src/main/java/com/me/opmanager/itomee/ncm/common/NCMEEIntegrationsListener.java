/*
 * Keeps one listener for the integration data id, created on first getInstance. The base
 * constructor registers it with the handler that matches the server role.
 */
package com.me.opmanager.itomee.ncm.common;

import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;

/**
 * Receives the NCM integration data (2609) and hands them to the host's NCM module.
 */
public class NCMEEIntegrationsListener extends NCMEEModuleListener {
    private static NCMEEIntegrationsListener instance = null;

    private NCMEEIntegrationsListener() {
        super(DataTransferID.NCM_INTEGRATION_DATA_DISTRIBUTION);
    }

    public static synchronized NCMEEIntegrationsListener getInstance() {
        if (instance == null) {
            instance = new NCMEEIntegrationsListener();
        }
        return instance;
    }

    @Override
    public void shutDown() {
        deRegister();
        // Cleared after deregistering, so a later getInstance creates and registers a new
        // listener.
        instance = null;
    }
}
