/*
 * Keeps one listener for the device details id, created on first getInstance. Building it is what
 * registers it: the base constructor picks the handler that matches the server role.
 */
package com.me.opmanager.itomee.ncm.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.itomee.ncm.common.NCMEEModuleListener;

/**
 * Receives the NCM device details (2600) and hands them to the host's NCM module.
 */
public class NCMEEDeviceDetailsListener extends NCMEEModuleListener {
    private static NCMEEDeviceDetailsListener instance = null;

    private NCMEEDeviceDetailsListener() {
        super(DataTransferID.NCM_DEVICE_DETAILS);
    }

    public static synchronized NCMEEDeviceDetailsListener getInstance() {
        if (instance == null) {
            instance = new NCMEEDeviceDetailsListener();
        }
        return instance;
    }

    @Override
    public void shutDown() {
        deRegister();
        // Cleared so the next getInstance registers again.
        instance = null;
    }
}
