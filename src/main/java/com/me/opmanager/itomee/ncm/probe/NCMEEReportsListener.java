package com.me.opmanager.itomee.ncm.probe;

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
 * Receives the NCM reports data (2606) and hands them to the host's NCM module.
 */
public class NCMEEReportsListener implements ModuleListener
{
    private static NCMEEReportsListener instance = null;

    private NCMEEReportsListener()
    {
        registerForResponse();
    }

    public static synchronized NCMEEReportsListener getInstance()
    {
        if (instance == null)
        {
            instance = new NCMEEReportsListener();
        }
        return instance;
    }

    private void registerForResponse()
    {
        try
        {
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole())
            {
                SPPNOCHandler.getInstance().registerForNotification(2606, this);
            }
            else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole())
            {
                NOCServerCommAPI.getInstance().registerForNotification(2606, this);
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
        return 2606;
    }

    @Override
    public void shutDown()
    {
        if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole())
        {
            SPPNOCHandler.getInstance().deRegister(2606);
        }
        else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole())
        {
            NOCServerCommAPI.getInstance().deRegister(2606);
        }
        instance = null;
    }
}
