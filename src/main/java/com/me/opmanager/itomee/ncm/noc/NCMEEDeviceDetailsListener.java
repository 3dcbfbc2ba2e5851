package com.me.opmanager.itomee.ncm.noc;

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
 * Receives the NCM device details (2600) and hands them to the host's NCM module.
 */
public class NCMEEDeviceDetailsListener implements ModuleListener
{
    private static NCMEEDeviceDetailsListener instance = null;

    private NCMEEDeviceDetailsListener()
    {
        registerForResponse();
    }

    public static synchronized NCMEEDeviceDetailsListener getInstance()
    {
        if (instance == null)
        {
            instance = new NCMEEDeviceDetailsListener();
        }
        return instance;
    }

    private void registerForResponse()
    {
        try
        {
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole())
            {
                SPPNOCHandler.getInstance().registerForNotification(2600, this);
            }
            else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole())
            {
                NOCServerCommAPI.getInstance().registerForNotification(2600, this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public Properties setRequest(DataObject dataObject)
    {
        NCMEEDataHandler.getInstance().handleData(dataObject);
        return EEFrameworkUtil.sendACKResponse();
    }

    @Override
    public int getModuleID()
    {
        return 2600;
    }

    @Override
    public void shutDown()
    {
        if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole())
        {
            SPPNOCHandler.getInstance().deRegister(2600);
        }
        else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole())
        {
            NOCServerCommAPI.getInstance().deRegister(2600);
        }
        instance = null;
    }
}
