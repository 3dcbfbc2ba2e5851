/*
 * Keeps one listener for the reports data id. The base constructor registers it only on a valid
 * NCM installation whose server role is 1 or 2.
 */
package com.me.opmanager.itomee.ncm.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.itomee.ncm.common.NCMEEModuleListener;

/**
 * Receives the NCM reports data (2606) and hands them to the host's NCM module.
 */
public class NCMEEReportsListener extends NCMEEModuleListener {
    private static NCMEEReportsListener instance = null;

    private NCMEEReportsListener() {
        super(DataTransferID.NCM_REPORTS_DATA_DISTRIBUTION);
    }

    public static synchronized NCMEEReportsListener getInstance() {
        if (instance == null) {
            instance = new NCMEEReportsListener();
        }
        return instance;
    }

    @Override
    public void shutDown() {
        // Deregisters under the same role checks as registration, then drops the instance.
        deRegister();
        instance = null;
    }
}
