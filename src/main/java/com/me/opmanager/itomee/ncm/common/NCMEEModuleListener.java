package com.me.opmanager.itomee.ncm.common;

import com.adventnet.ncm.ncmee.NCMEEDataHandler;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.Properties;

/**
 * An NCM listener of one notification id: on a valid NCM installation it registers with
 * SPPNOCHandler on a central and with NOCServerCommAPI on a probe, and hands what it receives to
 * the host's NCM module. Each subclass keeps its instance and drops it in shutDown.
 */
public abstract class NCMEEModuleListener implements ModuleListener {
    private final int moduleID;

    protected NCMEEModuleListener(int moduleID) {
        this.moduleID = moduleID;
        try {
            // Role 1 is a central and 2 a probe; any other role, or an invalid NCM installation,
            // registers nothing.
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
                SPPNOCHandler.getInstance().registerForNotification(moduleID, this);
            } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
                NOCServerCommAPI.getInstance().registerForNotification(moduleID, this);
            }
        } catch (Exception e) {
            // A failed registration is only printed, and the listener still exists without
            // receiving anything.
            e.printStackTrace();
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject) {
        // The acknowledgement is sent only after the NCM handler returns.
        NCMEEDataHandler.getInstance().handleData(dataObject);
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID() {
        return moduleID;
    }

    protected void deRegister() {
        // Uses the same test as the constructor, so it deregisters from whichever side it
        // registered with.
        if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole()) {
            SPPNOCHandler.getInstance().deRegister(moduleID);
        } else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole()) {
            NOCServerCommAPI.getInstance().deRegister(moduleID);
        }
    }
}
