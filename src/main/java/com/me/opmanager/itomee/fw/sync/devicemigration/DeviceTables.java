/*
 * Loads device-table definitions from an XML document and uses them to move one device's rows
 * between servers: retriveRows collects rows per table, convertRows rewrites them with converter
 * values, and insertRows writes them in one transaction on a background thread. The three calls
 * share the deviceTables list built at construction and pass data through the outputValues map
 * under the keys DataObject, SchemaObject and NCM_PersonalityObject, so they are meant to run in
 * that order on the same map. Central and probe flags from NmsUtil decide which extra cleanup, id
 * reservation and probe-mapping steps insertRows performs around the main insert.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.dynamictables.AlarmHistoryTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.urlmonitor.UrlDataUtils;
import com.adventnet.ncm.devicemgmt.utils.AddResource;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.DeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.MickeyDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.NCMPersonalityDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.SchemaDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.ThresholdDeviceTable;
import com.me.opmanager.itomee.fw.sync.devicemigration.devicetable.VwEventMappingDeviceTable;
import com.zoho.mickey.api.CodeBlock;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeviceTables {
    /**
     * Table handlers in document order; retrieve, convert and insert all walk this list in this
     * order, and further populate calls append to it rather than replacing it.
     */
    ArrayList<DeviceTable> deviceTables = new ArrayList<DeviceTable>();
    /**
     * Names of tables whose Table element has skipcentral="true"; on a central server insertRows
     * drops their rows instead of inserting them.
     */
    ArrayList<String> skipCentralList = new ArrayList<String>();
/**
 * Module labels recorded by prepareDocAndPopulateDeviceTable, so a caller can ask whether a
 * module's definitions are already loaded before loading them again.
 */
ArrayList<String> populatedModules = new ArrayList<String>(); //checking the modules which are populated

    public DeviceTables(String xmlFilePath) throws Exception{
        // The path constructor marks the tables as the "OPM" module; the Document constructor
        // below records no module at all.
        prepareDocAndPopulateDeviceTable(xmlFilePath , "OPM");
    }
    public DeviceTables(Document doc) throws Exception{
        populateDeviceTable(doc);
    }
    /**
     * Can be called again with another module's file to add its tables to the same list; the
     * module is recorded only after parsing succeeds, so a parse failure throws and leaves it
     * unmarked.
     */
    public void prepareDocAndPopulateDeviceTable(String xmlFilePath, String module)throws Exception{
        DocumentBuilder dBuilder = XmlUtil.getSafeDocumentBuilder();
        Document doc = dBuilder.parse(new File(xmlFilePath));
        // Merges adjacent text nodes so attribute and text reads on the Table elements see one
        // consistent tree.
        doc.getDocumentElement().normalize();
        populateDeviceTable(doc);
        populatedModules.add(module);
    }

    /**
     * Any exception is printed and swallowed, so tables parsed before the failing element stay in
     * the list and the caller is not told.
     */
    protected void populateDeviceTable(Document doc) {
        try {
            NodeList tableList = doc.getElementsByTagName("Table");
            for(int i = 0 ; i < tableList.getLength(); i++) {
                Element tableElement = (Element) tableList.item(i);
                // Each type attribute value picks one handler class; an element with any other
                // type, or none, adds no handler but can still be listed under skipcentral below.
                if(tableElement.getAttribute("type").equals("Mickey")) {
                    deviceTables.add(new MickeyDeviceTable(tableElement));
                }
                else if(tableElement.getAttribute("type").equals("Schema")){
                    deviceTables.add(new SchemaDeviceTable(tableElement));	
                }
                else if(tableElement.getAttribute("type").equals("Threshold")){
                    deviceTables.add(new ThresholdDeviceTable(tableElement));   
                }
                else if(tableElement.getAttribute("type").equals("VwEventTemplate")){
                    deviceTables.add(new VwEventMappingDeviceTable(tableElement));
                }
                else if(tableElement.getAttribute("type").equals("NCMPersonality")) {
                    deviceTables.add(new NCMPersonalityDeviceTable(tableElement));
                }
                // Only the exact value "true" records the table; the check uses the name
                // attribute, which is what insertRows later compares against getTableName().
                if(!tableElement.getAttribute("skipcentral").isEmpty() && "true".equals(tableElement.getAttribute("skipcentral"))){
                    skipCentralList.add(tableElement.getAttribute("name"));
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public String toString() {
        StringBuilder str = new StringBuilder();
        for(DeviceTable table : deviceTables) {
            str.append(table + "\n");
        }
        return str.toString();
    }

    public boolean checkModulePopulated(String module) {
        return populatedModules.contains(module);
    }

    /**
     * Asks every table whose entity check passes for its rows and merges them into outputValues by
     * table type. outputValues must already hold non-null DataObject and SchemaObject entries
     * whenever a type 1 or type 2 table matches; NCM_PersonalityObject is created here if absent.
     * Returns the same map it was given.
     */
    public HashMap<String, Object> retriveRows(HashMap<String, Object> deviceValues, HashMap<String,Object> outputValues) throws Exception{
        String entity = (String) deviceValues.get("Entity");
        DataObject finalDobj = (DataObject)outputValues.get("DataObject");
        HashMap finalSchemaObj = (HashMap)outputValues.get("SchemaObject");
        ArrayList finalNcmPersonalityObj = (ArrayList) outputValues.get("NCM_PersonalityObject");
        for( DeviceTable table : deviceTables) {
            if( table.checkEntity(entity)) {
                Object tableDataObject = table.retriveRows(deviceValues);
                // A table with nothing for this device is skipped entirely, including the
                // pass-through call below.
                if( tableDataObject == null ) {
                    continue;
                }
                // Type 1 results are DataObjects appended into the one shared DataObject that
                // insertRows later adds in a single call.
                if(table.getTableType() == 1) {
                    finalDobj.append((DataObject) tableDataObject);
                }
                else if (table.getTableType() == 2) {
                    // Type 2 results are lists of rows keyed by table name. When two handlers
                    // share a name, the first returned list becomes the accumulator: e.g. lists of
                    // 3 and 2 rows under "X" leave one 5-row list under "X".
                    ArrayList rowList = (ArrayList) tableDataObject;
                    ArrayList completeRowList = (ArrayList) finalSchemaObj.get(table.getTableName());//ArrayList of Rows
                    if(completeRowList == null) {
                    	completeRowList = rowList;
                    }
                    else {
                    completeRowList.addAll(rowList);
                    }
                    finalSchemaObj.put(table.getTableName(), completeRowList);
                }
                else if(table.getTableType() == 4){
                    // Type 4 results are kept whole as separate DataObjects in a list; convertRows
                    // only ever reads element 0 of it.
                    if(finalNcmPersonalityObj == null) {
                        finalNcmPersonalityObj = new ArrayList();
                    }
                    finalNcmPersonalityObj.add((DataObject)tableDataObject);
                }
                // Called for every table that returned data, whatever its type, after the result
                // has been merged.
                table.sendRetrievePassThroughData(tableDataObject, deviceValues);
            }
        }
        outputValues.put("DataObject", finalDobj);
        outputValues.put("SchemaObject", finalSchemaObj);
        // The key is only written when some type 4 table produced data or it was already present,
        // so its absence means no personality data.
        if(finalNcmPersonalityObj != null) {
            outputValues.put("NCM_PersonalityObject", finalNcmPersonalityObj);
        }
        return outputValues;
    }

    /**
     * Runs every table's converter in list order, each one receiving the previous result, so a
     * later table sees the rewrites of earlier ones. Types 1 and 4 work on the DataObject; every
     * other type, not only 2, works on the schema map.
     */
    public HashMap<String, Object> convertRows(HashMap<String, Object> outputValues, HashMap<String, Object> converterValues) throws Exception{
        DataObject oldDobj = (DataObject) outputValues.get("DataObject");
        HashMap oldSchemaObj = (HashMap)outputValues.get("SchemaObject");
        ArrayList finalNcmPersonalityObj = (ArrayList)outputValues.get("NCM_PersonalityObject");		
        for( DeviceTable table : deviceTables) {
            if(table.getTableType() == 1) {
                oldDobj = (DataObject) table.convertRows(oldDobj, converterValues);
            }
            else if(table.getTableType() == 4) {
                // Personality data is converted only on a probe build and only from the first
                // collected DataObject; the converted result is appended to the main DataObject so
                // it is inserted with it.
                if(finalNcmPersonalityObj != null && !finalNcmPersonalityObj.isEmpty() && NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
                    oldDobj.append((DataObject) table.convertRows(finalNcmPersonalityObj.get(0), converterValues));	
                }
            }
            else {
                // The value assigned here replaces the schema map, so a converter that returns a
                // new map hands that map on to the next table.
                oldSchemaObj = (HashMap) table.convertRows(oldSchemaObj, converterValues);
            }
        }
        outputValues.put("DataObject", oldDobj);
        outputValues.put("SchemaObject", oldSchemaObj);
        return outputValues;		
    }
    /**
     * Returns as soon as the worker thread starts; the caller gets no result and no exception from
     * the insert. map must carry DataObjectValue (the map produced by convertRows),
     * ConverterValues and, on central, DeviceValues.
     */
    public void insertRows(HashMap<String,Object> map) throws Exception{
        (new Thread(() -> {
            HashMap<String, Object> outputValues = (HashMap<String, Object>) map.get("DataObjectValue");
            HashMap<String, Object> converterValues = (HashMap<String, Object>) map.get("ConverterValues");
            String userName = (String)converterValues.get("username");
            // The cast requires convertRows to have left a WritableDataObject under DataObject.
            WritableDataObject finalDobj = (WritableDataObject) outputValues.get("DataObject");
            HashMap finalSchemaObj = (HashMap) outputValues.get("SchemaObject");	

            // A fresh DeviceTablesInsertionHandler built from the same input map is supplied to
            // the code block.
            Supplier<CodeBlock.Handler> handler = () -> new DeviceTablesInsertionHandler(map);
            try {              	  
                // Everything inside execute runs under one new transaction opened by the code
                // block; any exception escaping it reaches the catch at the end and is only
                // logged.
                CodeBlock cb = CodeBlock.newBlock()
                .withNewTransaction();
                cb.addHandler(handler)
                .execute(() -> {   

                    // On central, the mapped MOID, PROBE_ID and OpUtils resource ids are reserved
                    // first, then alerts and URL data belonging to the processed device names are
                    // removed, all before the device rows are added.
                    if (NmsUtil.isCentral) {
                            processIDs((HashMap) converterValues.get("MOIDMap"), "MANAGEDOBJECTID", "MOID", userName);
                            processIDs((HashMap) converterValues.get("PROBE_IDMap"), "ProbeId", "PROBE_ID", userName);
                            processIDs((HashMap) converterValues.get("SPMSWITCH_IDMap"), "OpUtilsResources", "RESOURCEID", userName);
                            HashMap devicevalues = (HashMap) map.get("DeviceValues");
                            ArrayList nameList = (ArrayList) converterValues.get("DEVICE_PROCESSED_NAME_LIST");
                            deleteAlertTables(nameList, userName);
                            deleteUrlTables(nameList, userName);
                        
                    }

                    if(NmsUtil.isProbe){
                            // Only the first NCMResource row is used; the spec name joins a fixed
                            // prefix, that row's address and the new probe name, e.g. address A on
                            // probe P gives "$nediscovery_SNMP_A_P".
                            Iterator<Row> itr = finalDobj.getRows("NCMResource");
                            if(itr.hasNext()) {
                                Row row = itr.next();
                                String ipaddress = (String)row.get("ADDRESS");
                                String newProbeName = converterValues.get("newPROBENAME").toString();
                                String connectionSpecName = "$nediscovery_SNMP_" + ipaddress + "_" + newProbeName;
                                AddResource.getInstance().createSnmpConnectionSpec(AddResource.getInstance().getSnmpConnectionParametersMap(connectionSpecName,ipaddress));
                            }
                    }
                    if ((converterValues.containsKey("SPMSWITCH_IDMap"))) {
                        // Failures here are logged and swallowed, so the rest of the block still
                        // runs.
                        try {
                                Iterator itr = finalDobj.getRows("IPResources");
                                if (itr != null && itr.hasNext()) {
                                    deleteIPResourcesTables(itr, userName);
                                }
                        } catch (Exception ex) {
                            DeviceMigrationLogs.getInstance().addErrorLog("Problem in deleting IPResources data ", ex, "DELETE_IPRESOURCES", 6, userName);
                        }
                    }

                    // convertCommonPolledDataID removes from this map the entries it turns into
                    // updates, so the map in converterValues is changed by this call.
                    HashMap idMap = (HashMap) converterValues.get("COMMONPOLLIDMap");
                    if (idMap != null) {
                                convertCommonPolledDataID(idMap);
                    }

                    processIDs((HashMap) converterValues.get("UNQ_IDMap"), "IDGen", "UNQ_ID", userName);

                    // A central skip table is emptied from the DataObject so the add below does
                    // not write it; that check wins over schema insertion for the same table.
                    // Schema tables are written here from the schema map, unless marked
                    // skipInsert.
                    for( DeviceTable table : deviceTables) {
                        if(NmsUtil.isCentral && skipCentralList.contains(table.getTableName())){
                                finalDobj.deleteRows(table.getTableName(), (Criteria)null);
                        }
                        else if(table.getTableType() == 2 && !table.skipInsert){
                                table.insertRows(finalSchemaObj, userName);
                        }
                    }
                    // Adds all remaining rows of the merged DataObject in one call, after the id
                    // tables above have been filled.
                    DataAccess.add(finalDobj);  
                        
                    if (NmsUtil.isCentral) {

                        // Builds the NCM device-to-probe mapping from every non-null RESOURCEID in
                        // the NCMResource rows just added, all mapped to the new probe name.
                        if (converterValues.containsKey("RESOURCEIDMap")) {
                                ArrayList<Long> resourceIdList = new ArrayList<Long>();
                                String newProbeName = converterValues.get("newPROBENAME").toString();
                                Iterator itr = finalDobj.getRows("NCMResource");

                                while (itr.hasNext()) {
                                    Row row = (Row) itr.next();
                                    
                                    Long resourceId = (Long) row.get("RESOURCEID");
                                    
                                    if (resourceId != null && converterValues.containsKey("RESOURCEIDMap") ) {

                                        resourceIdList.add(resourceId);
                                    }
                                    
                                }
                                processProbeMapping("NCMDeviceToProbeMapping", resourceIdList, "RESOURCEID", "PROBE", newProbeName, userName);
                        }

                            // Builds the router-to-probe mapping in the same way from
                            // NetFlow_Router ROUTER_ID values, paired with the new probe id.
                            if(converterValues.containsKey("ROUTER_IDMap")){
                                    ArrayList<Long> routerIDList = new ArrayList<Long>();
                                    String newProbeID = converterValues.get("newPROBEID").toString();
                                    Iterator itr = finalDobj.getRows("NetFlow_Router");

                                    while (itr.hasNext()) {
                                        Row row = (Row) itr.next();
                                        Long router_id = (Long) row.get("ROUTER_ID");
                                        if (router_id != null && converterValues.containsKey("ROUTER_IDMap")  ) {
                                            routerIDList.add(router_id);
                                        }
                                        
                                    }
                                    processProbeMapping("Router_ProbeMap", routerIDList, "ROUTER_ID", "PROBE_ID", newProbeID, userName);
                                }
                        
                            
                            
                    }
                    
                    DeviceMigrationLogs.getInstance().addLog("Bulk insert completed. Rows inserted: " + finalDobj.getTableNames(), "MICKEYTABLES", 6, userName );
                    // Runs last inside the transaction, after all rows are in place.
                    updateEventTable();
                });
            }
            catch(Exception ex) {
                DeviceMigrationLogs.getInstance().addErrorLog("Problem in inserting data ", ex, "INSERT", 6, userName );
            }
        })).start();
    }

    /**
     * Removes URL monitors whose parent key is one of the given device names: first from search,
     * then their UrlObject and topouserprops rows, then the ManagedObject rows themselves. The two
     * SQL deletes find their targets through ManagedObject, so they must run before the final
     * DataAccess.delete or they would match nothing.
     */
    private void deleteUrlTables(ArrayList nameList, String userName) throws Exception{

            UrlDataUtils.getInstance().removeURLsFromSearchByDevices(nameList);

            String query = "delete from UrlObject where NAME in(Select name from ManagedObject where TYPE = 'URL' and PARENTKEY in (";
            String queryAppend = null;
            // Builds one placeholder per name, e.g. three names give "?,?,?"; the first pass sets
            // "?" and each later pass appends ",?".
            for(Iterator itr = nameList.iterator(); itr.hasNext(); ) {
                if(queryAppend == null) {
                    queryAppend = "?";
                    itr.next();
                    continue;
                }
                queryAppend = queryAppend + ",?";
                itr.next();
            }
            PreparedStatement pstmt = null;
            Connection conn = null;

            try{
                    conn =RelationalAPI.getInstance().getConnection();
                    // The closing "))" ends both the IN list and the subquery on ManagedObject.
                    pstmt = conn.prepareStatement(query+queryAppend+"))");
                    int i = 1;
                    // Names are bound in list order, matching the placeholders built above one for
                    // one.
                    for(Object val : nameList){
                            pstmt.setObject(i++, val);
                    }	
                    pstmt.executeUpdate();


            }catch(Exception e){
                    throw e;
            }finally{
                    if (conn != null) {
                        conn.close();
                    }
                    OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, pstmt);
            }

            // The placeholder string is reused, so this second statement binds the same names in
            // the same order.
            query = "delete from topouserprops where NAME in(Select name from ManagedObject where TYPE = 'URL' and PARENTKEY in (";
            try{
                    conn =RelationalAPI.getInstance().getConnection();
                    pstmt = conn.prepareStatement(query+queryAppend+"))");
                    int i = 1;
                    for(Object val : nameList){
                            pstmt.setObject(i++, val);
                    }	
                    pstmt.executeUpdate();

            }catch(Exception e){
                    throw e;
            }finally{
                    if (conn != null) {
                        conn.close();
                    }
                    OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, pstmt);
            }

            // The matching criteria on PARENTKEY and TYPE together limit the delete to URL objects
            // of these devices.
            DataAccess.delete(new Criteria(new Column("ManagedObject", "PARENTKEY"), nameList.toArray(), 8).and(new Criteria(new Column("ManagedObject", "TYPE"), new String[]{"URL"}, 8)));


            DeviceMigrationLogs.getInstance().addLog("URL tables delete for " + nameList, "URL", 6, userName);
    }
    /**
     * For each IPResources row of the incoming device, looks up existing IPResources rows with the
     * same address and deletes the OpUtilsResources rows with their RESOURCEID values. The first
     * address with no existing match is logged and the loop stops there, so later rows are not
     * examined.
     */
    private void deleteIPResourcesTables(Iterator itr, String userName) throws Exception{

            while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String ipaddress = (String) row.get("IPADDRESS");
                    // A fresh list per row, so each lookup matches only one address; rows with a
                    // null address are passed over.
                    ArrayList ipList = new ArrayList();
                    if (ipaddress != null) {
                        ipList.add(ipaddress);
                    }

                if (!ipList.isEmpty()) {

                    /*deleting ip resources data corresponding to the device's ip address */
                    SelectQuery ipquery = new SelectQueryImpl(new Table("IPResources"));

                    ipquery.addSelectColumn(new Column("IPResources", "*"));

                    ipquery.setCriteria(new Criteria(new Column("IPResources", "IPADDRESS"), ipList.toArray(),8));
                    DataObject dObj = (DataObject) DataAccess.get(ipquery);
                    if (dObj != null && !dObj.isEmpty()) {
                        List<Long> resourceIdList = new ArrayList<Long>();
                        Iterator itr1 = dObj.getRows("IPResources");
                        while (itr1.hasNext()) {
                            resourceIdList.add(((Row) itr1.next()).getLong("RESOURCEID"));
                        }
                        DataAccess.delete(new Criteria(new Column("OpUtilsResources", "RESOURCEID"), resourceIdList.toArray(),8));
                    }else{
                        DeviceMigrationLogs.getInstance().addLog("No IPResources found for " + ipList , "IPResources", 6, userName);
                        break;
                    }
                }
            }
    }

    /**
     * Removes alert state for the given device names: the alerts' ENTITY values are read first
     * because LastAlarmCycleStat is deleted by entity, not by source. If no alert matches, none of
     * the three deletes runs and only a log entry is written.
     */
    private void deleteAlertTables(ArrayList nameList, String userName) throws Exception{

            SelectQuery entityQuery = new SelectQueryImpl(new Table("Alert"));

            entityQuery.addSelectColumn(new Column("Alert", "*"));

            entityQuery.setCriteria(new Criteria(new Column("Alert", "SOURCE"), nameList.toArray(), 8));

            DataObject dObj = (DataObject) DataAccess.get(entityQuery);
            if (dObj != null && !dObj.isEmpty()) {

                    List<String> entities = new ArrayList<String>();
                    Iterator itr = dObj.getRows("Alert");
                    while (itr.hasNext()) {
                            entities.add(((Row)itr.next()).getString("ENTITY"));
                    }
            
                    DataAccess.delete(new Criteria(new Column("LastAlarmCycleStat", "ENTITY"), entities.toArray(), 8));
                    // The alarm history table name is asked of AlarmHistoryTableHandler, so rows
                    // are deleted from whichever history table it reports as active.
                    DataAccess.delete(new Criteria(new Column(AlarmHistoryTableHandler.getInstance().getActiveAlarmHistoryTable(), "SOURCE"), nameList.toArray(), 8));
                    // Alerts are deleted last, after their ENTITY values have been used above.
                    DataAccess.delete(new Criteria(new Column("Alert", "SOURCE"), nameList.toArray(), 8));
                    DeviceMigrationLogs.getInstance().addLog("Alert tables delete for " + nameList, "Alert", 6, userName);
            }else{
                    DeviceMigrationLogs.getInstance().addLog("No Alerts found for " + nameList , "Alert", 6, userName);
            }

    }

    /**
     * Takes a map of old id to new id. Ids already in COMMONPOLLEDDATAID are rewritten in place to
     * their new value; the new values of all other entries are inserted as fresh rows. E.g. {5 to
     * 105, 6 to 106} with 5 present: row 5 becomes 105, and 106 is inserted.
     */
    private void convertCommonPolledDataID(HashMap idMap) throws Exception{

            String query = "select COMMONPOLLID from COMMONPOLLEDDATAID where COMMONPOLLID in(";
            String updateQuery = "update COMMONPOLLEDDATAID set COMMONPOLLID = ? where COMMONPOLLID =?";
            String insertQuery = "insert into COMMONPOLLEDDATAID values(?)";

            if (idMap == null) {
                return;
            }
            
            Set keySet = idMap.keySet();
            Iterator itr = keySet.iterator();
            String queryAppend = null;
            ArrayList<Long> valueList = new ArrayList<Long>();
            Long val=0L;
            HashMap<Long,Long> updateValueList = new HashMap<Long,Long>();
            // Builds one placeholder per key while keeping the keys in the same order for binding;
            // an empty map leaves queryAppend null and returns before any query.
            if(itr.hasNext()) {
                    queryAppend = "?";
                    valueList.add((Long)itr.next());
            }
            while(itr.hasNext()) {
                    queryAppend = queryAppend + ",?";
                    valueList.add((Long)itr.next());
            } 
            if(queryAppend == null) {
                    return;
            }
            PreparedStatement pstmt = null;
            ResultSet rset = null;
            Connection conn = null;
            try {
                conn = RelationalAPI.getInstance().getConnection();
                pstmt = conn.prepareStatement(query+queryAppend+")");	
                int i = 1;
                for(Long val1 : valueList){
                        pstmt.setObject(i++, val1);
                }	
                rset = pstmt.executeQuery();
                while (rset.next()) {
                    long id = rset.getLong(1);
                    // The entry is looked up and removed by the ID, and what it
                    // returns becomes the update target.
                    updateValueList.put(id,(Long)idMap.remove(id));
                }
            }catch(Exception e){
                    throw e;
            }finally{
                    if (conn != null) {
                        conn.close();
                    }
                    OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
            }
            // When no key exists yet, no update is run and every value is inserted below.
            if(!updateValueList.isEmpty()){
                try{
                    conn = RelationalAPI.getInstance().getConnection();
                    pstmt = conn.prepareStatement(updateQuery);
                    // Each batch entry sets the new id into the row that currently holds the old
                    // id.
                    Iterator<Long> itr1 = updateValueList.keySet().iterator();
                    while(itr1.hasNext()){
                            Long key = itr1.next();
                            
                            pstmt.setObject(1,updateValueList.get(key));	
                            pstmt.setObject(2,key);
                            pstmt.addBatch();
                    }
                    pstmt.executeBatch();
                }catch(Exception e){
                    throw e;
                }finally{
                    if (conn != null) {
                        conn.close();
                    }
                    OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, pstmt);
                }
            }
            try{
                    conn = RelationalAPI.getInstance().getConnection();
                    pstmt = conn.prepareStatement(insertQuery);
                    Long value;
                    // By now idMap holds only entries whose old id was not found, so exactly their
                    // new ids are inserted, one batch entry each.
                    Iterator itr2 = idMap.values().iterator();
                    while(itr2.hasNext()){
                            value = (Long)itr2.next();
                            pstmt.setObject(1,value);
                            pstmt.addBatch();
                    }
                    pstmt.executeBatch();

            }catch(Exception e){
                    throw e;
            }finally{
                if (conn != null) {
                    conn.close();
                }
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, pstmt);
            }
    }

    /**
     * Inserts each value of the map as a row with one column set, in chunks of at most 500 rows,
     * ignoring rows whose key is already present. E.g. 1200 values give inserts of 500, 500 and
     * 200 rows. A null map only writes a log entry; an empty map runs no insert but still logs
     * completion.
     */
    private void processIDs(HashMap idMap , String tableName ,String colname, String userName ) throws Exception  {
   
            try {
                if (idMap == null ) {
                        DeviceMigrationLogs.getInstance().addLog("No id present for " + tableName , tableName, 6, userName);
                        return;
                }
                // Only the map's values, the new ids, are inserted; the keys are not used.
                List list = new ArrayList<Long>(idMap.values());
                int batchSize = 500;
                for (int i = 0; i < list.size(); i += batchSize) {
                    // The last chunk is cut short by Math.min so it never runs past the list end.
                    List li = list.subList(i, Math.min(i + batchSize, list.size()));
                    InsertQueryImpl addMODO = new InsertQueryImpl(tableName, li.size(), InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE );
                    Row addMOrow;
                    for (Iterator itr = li.iterator(); itr.hasNext();) {
                        addMOrow = new Row(tableName);
                        addMOrow.set(colname, (Long) itr.next());
                        addMODO.addRow(addMOrow);
                    }
                    DataAccess.add(addMODO);
                }

                DeviceMigrationLogs.getInstance().addLog("Bulk insert completed for " +tableName+". Rows inserted" , tableName, 6, userName);
            }
            catch(Exception e){
                    throw e;
            }
    }
    /**
     * Inserts one row per id into the mapping table, setting col1 to the id and col2 to the same
     * value for every row; rows whose key already exists are ignored. A null or empty list only
     * writes a log entry.
     */
    private void processProbeMapping(String tableName , ArrayList<Long> idList,String col1 ,String col2 , String col2Val,String userName) throws Exception {

			try {
				if (idList == null || idList.isEmpty()) {
					DeviceMigrationLogs.getInstance().addLog("No id present for " + tableName , tableName, 6, userName);
					return;
				}
				
				InsertQueryImpl addMODO = new InsertQueryImpl(tableName, idList.size(), InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE );
				Row addMOrow;
				for (Iterator itr = idList.iterator(); itr.hasNext();) {
					addMOrow = new Row(tableName);
					addMOrow.set(col1, itr.next());
					addMOrow.set(col2, col2Val);
					addMODO.addRow(addMOrow);
					
				}
				DataAccess.add(addMODO);
				
				DeviceMigrationLogs.getInstance().addLog("Bulk insert completed for " +tableName+". Rows inserted" , tableName, 6, userName);
			}
			catch(Exception e){
				throw e;
			}
	}
    /**
     * Finds the Event archive table whose ENDTIME is -1 and gives its row with the highest ID a
     * new ID taken from the event manager's sequence. If no such table is found, nothing is
     * updated.
     */
    private void updateEventTable() throws Exception{
            String archiveTableName = null;
            PreparedStatement pstmt = null;
            ResultSet rset = null;
            Connection conn = null;
            try{
                    conn = RelationalAPI.getInstance().getConnection();
                    pstmt = conn.prepareStatement("Select ARCHIVETABLENAME from MetaTable where LOOKUPTABLENAME = 'Event' and ENDTIME = -1");
                    rset = pstmt.executeQuery();
                    // Only the first matching row is read if the query returns more than one.
                    if(rset.next()){
                            archiveTableName = rset.getString(1);
                    }
            }catch(Exception e){
                    throw e;
            }finally{
                if (conn != null) {
                    conn.close();
                }
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
            }

            if(archiveTableName == null){
                    return;
            }

            try{
                    conn = RelationalAPI.getInstance().getConnection();
                    // incrementAndGet advances the in-memory sequence before the statement runs,
                    // so the number is used up even if the update changes no row.
                    pstmt = conn.prepareStatement("update "+archiveTableName+" set ID = " + EventMgr.emgr.seqNum.incrementAndGet() + " where ID = (Select max(ID) from "+archiveTableName+")");
                    pstmt.executeUpdate();
            }catch(Exception e){
                    throw e;
            }finally{
                if (conn != null) {
                    conn.close();
                }
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, pstmt);
            }
    }
}
