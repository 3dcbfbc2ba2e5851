package com.me.opmanager.itomee.ncm.noc;

import com.me.opmanager.itomee.ncm.common.NCMEEModuleListener;

/**
 * Receives the NCM device details (2600) and hands them to the host's NCM module.
 */
public class NCMEEDeviceDetailsListener extends NCMEEModuleListener {
    private static NCMEEDeviceDetailsListener instance = null;

    private NCMEEDeviceDetailsListener() {
        super(2600);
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
        instance = null;
    }
}
