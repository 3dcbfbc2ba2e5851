package com.me.opmanager.itomee.ncm.common;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Receives the NCM device template transfers (2603) and hands them to the host's NCM module. Its
 * add-or-update of table rows also serves the label operations of NCMEESettingsListener.
 */
public class NCMEEDeviceTemplateListener extends NCMEEModuleListener {
    /**
     * Cleared in shutDown, so the next getInstance builds and registers a new listener.
     */
    private static NCMEEDeviceTemplateListener instance = null;

    private NCMEEDeviceTemplateListener() {
        super(DataTransferID.NCM_DEVICE_TEMPLATE_TRANSFER);
    }

    public static synchronized NCMEEDeviceTemplateListener getInstance() {
        if (instance == null) {
            instance = new NCMEEDeviceTemplateListener();
        }
        return instance;
    }

    /**
     * Each row of the received table data (key "DataObject") is added when no stored row has its
     * primary key, and otherwise replaces the stored row's values.
     */
    public void handleAddUpdateOfTable(HashMap<String, Object> notifyMap) {
        try {
            com.adventnet.persistence.DataObject dObj = (com.adventnet.persistence.DataObject) notifyMap.get("DataObject");
            for (Object table : dObj.getTableNames()) {
                String tableName = (String) table;
                List<String> pk = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
                Iterator<?> rows = dObj.getRows(tableName);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // A row holding only the primary key columns, used to look up the stored row.
                    Row key = new Row(tableName);
                    for (String column : pk) {
                        key.set(column, row.get(column));
                    }
                    com.adventnet.persistence.DataObject stored = DataAccess.get(tableName, key);
                    // No stored row with this key, so the received row is added; otherwise its
                    // values replace the stored ones.
                    if (stored.isEmpty()) {
                        stored.addRow(row);
                        DataAccess.add(stored);
                    } else {
                        stored.updateRow(row);
                        DataAccess.update(stored);
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the whole pass at that row; rows written before it stay, and the
            // error is only printed.
            e.printStackTrace();
        }
    }

    @Override
    public void shutDown() {
        deRegister();
        instance = null;
    }
}
