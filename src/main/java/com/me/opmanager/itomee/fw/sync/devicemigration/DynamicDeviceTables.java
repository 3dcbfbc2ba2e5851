/*
 * Builds an ordered list of the schema's Dynamic tables and migrates them one batch at a time.
 * retriveRows reads a batch from the table at the current index and moves to the next table when a
 * table returns null; convertRows passes each batch through its table's converter; insertRows
 * writes the batches on a background thread. The table index lives both in a field and in the
 * caller's "CurrentTable" value, so calls are expected in the order retrieve, convert, insert.
 * When running as central, tables marked skipcentral are skipped during convert and insert.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.DeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.DynamicDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.IpslaDynamicDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.StatsDataDynamicDeviceTable;
import com.zoho.mickey.api.CodeBlock;

import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DynamicDeviceTables extends DeviceTables {

    /**
     * Position in deviceTables of the table being read; at the start of each retriveRows call it
     * is replaced by "CurrentTable" when the caller supplies one.
     */
    private int currentDeviceTable = 0;

    public DynamicDeviceTables(String schemaFile) throws Exception {
        super(schemaFile);
    }

    @Override
    protected void populateDeviceTable(Document doc) {
        try {
            NodeList tableList = doc.getElementsByTagName("Table");
            for (int i = 0; i < tableList.getLength(); i++) {
                Element tableElement = (Element) tableList.item(i);
                // Elements of any other type are ignored; the query attribute picks the table
                // class, and a Special table not named STATSDATA adds nothing.
                if (tableElement.getAttribute("type").equals("Dynamic")) {
                    if (tableElement.getAttribute("query").equals("Special")) {
                        loadSpecialTables(tableElement);
                    } else {
                        if (tableElement.getAttribute("query").equals("Ipsla")) {
                            deviceTables.add(new IpslaDynamicDeviceTable(tableElement));
                        } else {
                            deviceTables.add(new DynamicDeviceTable(tableElement));
                        }
                    }
                    // The skip list is filled whatever the query type, so a name can be listed
                    // without a matching table having been added.
                    if (!tableElement.getAttribute("skipcentral").isEmpty() && "true".equals(tableElement.getAttribute("skipcentral"))) {
                        skipCentralList.add(tableElement.getAttribute("name"));
                    }
                }
            }
        } catch (Exception e) {
            // A failure stops the loop and is only printed, leaving just the tables added before
            // it.
            e.printStackTrace();
        }
    }

    private void loadSpecialTables(Element tableElement) throws Exception {
        if (tableElement.getAttribute("name").equals("STATSDATA")) {
            deviceTables.add(new StatsDataDynamicDeviceTable(tableElement));
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append("Current Device Table: ").append(currentDeviceTable).append("\n");
        return builder.toString();
    }

    public HashMap<String, Object> retriveRows(HashMap<String, Object> deviceValues) throws Exception {
        HashMap outputValues = new HashMap<>();
        
        //resume from the table index recorded in the device values
        Integer current = (Integer) deviceValues.get("CurrentTable");
        if (current != null) {
            currentDeviceTable = current;
        }
        // Written back so the caller's values name the table this batch comes from.
        deviceValues.put("CurrentTable", currentDeviceTable);
        
        DeviceTable table = getCurrentDeviceTable();
        HashMap finalDynamicObj = new HashMap();
        Object tableDataObject = table.retriveRows(deviceValues);
        if (tableDataObject == null) {
            table = getNextDeviceTable();
            deviceValues.put("CurrentTable", currentDeviceTable);
            // The field is zeroed, but the recursive call restores the advanced index from
            // "CurrentTable" set just above; e.g. with three tables, a null from index 1 stores 2
            // and the retry reads table 2.
            this.currentDeviceTable = 0; //switching to next table
            if (table == null) { //If all tables completed
                outputValues.put("DynamicTableStatus", "completed");
                return outputValues;
            }
            return retriveRows(deviceValues);
        }
        // Keyed by table index so convertRows and insertRows can find the same table again.
        finalDynamicObj.put(currentDeviceTable, tableDataObject);
        outputValues.put("DynamicObject", finalDynamicObj);
        
        // Offset moves forward by the retrieve limit only when the caller supplied one.
        Long offset = (Long) deviceValues.get("Offset");
        if (offset != null) {
            deviceValues.put("Offset", offset + DeviceMigrationConstants.DynamicTableSpecialConstants.DYNAMIC_RETRIVE_LIMIT);
        }
        return outputValues;
    }

    private DeviceTable getNextDeviceTable() {
        // The pre-increment advances the index even past the end, and null means no table is left.
        return deviceTables.size() > ++this.currentDeviceTable ? deviceTables.get(currentDeviceTable) : null;
    }

    private DeviceTable getCurrentDeviceTable() {
        // Throws if the list is empty or the index is beyond its end.
        return deviceTables.get(currentDeviceTable);
    }

    @Override
    public HashMap<String, Object> convertRows(HashMap<String, Object> outputValues, HashMap<String, Object> converterValues) throws Exception {
        HashMap oldSchemaObj = (HashMap) outputValues.get("DynamicObject");
        // The loop variable hides the field, so the index used here comes from the batch keys.
        for (int currentDeviceTable : (Set<Integer>) oldSchemaObj.keySet()) {
            DeviceTable table = deviceTables.get(currentDeviceTable);
            if (NmsUtil.isCentral && skipCentralList.contains(table.getTableName())) {
                continue;
            }
            HashMap dynamicRowMap = new HashMap();
            // The batch is wrapped under the table name because each table's converter reads and
            // returns that shape; the result replaces the batch in place.
            dynamicRowMap.put(table.getTableName(), oldSchemaObj.get(currentDeviceTable));
            dynamicRowMap = (HashMap) table.convertRows(dynamicRowMap, converterValues);
            oldSchemaObj.put(currentDeviceTable, dynamicRowMap.get(table.getTableName()));
        }
        outputValues.put("DynamicObject", oldSchemaObj);
        return outputValues;
    }

    public void insertRows(HashMap<String, Object> outputValues, HashMap<String, Object> converterValues) throws Exception {
        final String userName = (String) converterValues.get("username");
        final HashMap oldSchemaObj = (HashMap) outputValues.get("DynamicObject");
        // Rows are written on a separate thread, so this method returns before the insert ends and
        // failures only reach the log.
        Thread t = new Thread(() -> {
            try {
                // Every table's batch is inserted inside one block set up with a new transaction.
                CodeBlock cb = CodeBlock.newBlock().withNewTransaction();
                cb.execute(() -> {
                    for (int currentDeviceTable : (Set<Integer>) oldSchemaObj.keySet()) {
                        DeviceTable table = deviceTables.get(currentDeviceTable);
                        if (NmsUtil.isCentral && skipCentralList.contains(table.getTableName())) {
                            continue;
                        }
                        table.insertRows(oldSchemaObj.get(currentDeviceTable), userName);
                    }
                });
            } catch (Exception ex) {
                DeviceMigrationLogs.getInstance().addErrorLog("Problem in inserting data ", ex, "INSERT", 6, userName);
            }
        });
        t.start();
    }
}
