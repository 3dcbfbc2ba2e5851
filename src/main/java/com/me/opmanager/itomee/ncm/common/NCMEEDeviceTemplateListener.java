package com.me.opmanager.itomee.ncm.common;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ncm.ncmee.NCMEEDataHandler;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Receives the NCM device template transfers (2603) and hands them to the host's NCM module. Its
 * add-or-update of table rows also serves the label operations of NCMEESettingsListener.
 */
public class NCMEEDeviceTemplateListener implements ModuleListener
{
    private static NCMEEDeviceTemplateListener instance = null;

    private NCMEEDeviceTemplateListener()
    {
        registerForResponse();
    }

    public static synchronized NCMEEDeviceTemplateListener getInstance()
    {
        if (instance == null)
        {
            instance = new NCMEEDeviceTemplateListener();
        }
        return instance;
    }

    private void registerForResponse()
    {
        try
        {
            if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole())
            {
                SPPNOCHandler.getInstance().registerForNotification(2603, this);
            }
            else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole())
            {
                NOCServerCommAPI.getInstance().registerForNotification(2603, this);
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

    /**
     * Each row of the received table data (key "DataObject") is added when no stored row has its
     * primary key, and otherwise replaces the stored row's values.
     */
    public void handleAddUpdateOfTable(HashMap<String, Object> notifyMap)
    {
        try
        {
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("DataObject");
            for (Object table : dObj.getTableNames())
            {
                String tableName = (String) table;
                List<String> pk = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
                Iterator<?> rows = dObj.getRows(tableName);
                while (rows.hasNext())
                {
                    Row row = (Row) rows.next();
                    Row key = new Row(tableName);
                    for (String column : pk)
                    {
                        key.set(column, row.get(column));
                    }
                    com.adventnet.persistence.DataObject stored = DataAccess.get(tableName, key);
                    if (stored.isEmpty())
                    {
                        stored.addRow(row);
                        DataAccess.add(stored);
                    }
                    else
                    {
                        stored.updateRow(row);
                        DataAccess.update(stored);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getModuleID()
    {
        return 2603;
    }

    @Override
    public void shutDown()
    {
        if (NCMEEUtil.getInstance().isValidInstallation() && 1 == NmsUtil.getServerRole())
        {
            SPPNOCHandler.getInstance().deRegister(2603);
        }
        else if (NCMEEUtil.getInstance().isValidInstallation() && 2 == NmsUtil.getServerRole())
        {
            NOCServerCommAPI.getInstance().deRegister(2603);
        }
        instance = null;
    }
}
