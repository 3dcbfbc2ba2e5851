/*
 * Migrates a table whose data is split over a live table and time-bounded archive tables, handling
 * one physical table per pass. loadDynamicTables fills dynamictableNames with the ordered list of
 * tables to process. getCurrentTable picks the next one not yet completed, retriveRows tags the
 * superclass result with that table name, convertRows rewrites its rows and insertRows writes them
 * back. loadDynamicTables must run before getCurrentTable or insertRows, because both read the
 * list it builds.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;

public class IpslaDynamicDeviceTable extends DynamicDeviceTable{
    
    public IpslaDynamicDeviceTable(Element tableElement) throws Exception {
        super(tableElement);
    }

    @Override
    protected void loadDynamicTables() throws Exception{
        PreparedStatement pstmt=null;
        ResultSet rset=null;

        try {
            // Lists the archive tables registered in metatable under either tableName or
            // tableName_Daily whose fromtime is above tableLimit.
            pstmt = NmsUtil.relapi.getPreparedStatement("select archivetablename from metatable where lookuptablename in (?,?) and fromtime >"+tableLimit);
            pstmt.setString(1, tableName);
            pstmt.setString(2, tableName+"_Daily");
            rset = pstmt.executeQuery();

            final ArrayList tableList = new ArrayList();
            // On a non-central server the live table goes first, so getCurrentTable hands it out
            // before any archive. A central server processes archives only.
            if(!NmsUtil.isCentral)
            {
                //Contane archive tables & actual tables
                tableList.add(tableName);
            }
            while(rset.next())
            {
                tableList.add(rset.getString(1));
            }

            //contains tableName & list of tables in time range
            dynamictableNames = new HashMap();
            // The map has the single key tableName, so a lookup by any other name returns null.
            dynamictableNames.put(tableName, tableList);
        } catch (Exception e) {
            throw e;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
        }

    }

    @Override
    public Object retriveRows(HashMap<String, Object> deviceValues) throws Exception {
        //currentTableName added which specifies the table which is retrieving now
        final Object resultList= super.retriveRows(deviceValues);
        // A null superclass result means there is nothing to retrieve, and it is passed on without
        // a table tag.
        if(resultList == null)
        {
            return null;
        }
        // The table being read comes from CurrentTableName, or failing that from the last entry of
        // CompletedTableNames. For example, with no current name and completed [T, A1], the rows
        // are tagged A1.
        String currentTableName = (String)deviceValues.get("CurrentTableName");
        
         if(currentTableName==null)
         {
             ArrayList completedList = (ArrayList)deviceValues.get("CompletedTableNames");
             if(completedList!=null)
             {
                 currentTableName = (String) completedList.get(completedList.size()-1);
             }
         }
        
        // If neither key is present, the name stays null and the rows are returned under a null
        // key without validation.
        if(currentTableName!=null && !(isValidTableName(currentTableName)))
        {
            throw new Exception("Invalid currentTableName values found");
        }
        
        HashMap returnMap = new HashMap();
        returnMap.put(currentTableName, resultList);
        
        return returnMap;
    }

    @Override
    public Object convertRows(Object obj, HashMap<String, Object> converterValues) throws Exception {
        // Expects the shape {tableName: {physicalTable: rows}}, where rows is a list of
        // column-to-value maps, and returns the same shape.
        final HashMap dobj = (HashMap)obj;
        HashMap resultMap = (HashMap)dobj.get(tableName);
        final String currentTableName =(String)resultMap.keySet().iterator().next();
        if(!isValidTableName(currentTableName))
        {
            throw new Exception("Invalid tableName values found");
        }
        ArrayList rows =(ArrayList)resultMap.get(currentTableName);
        final ArrayList newRows=new ArrayList();
        // The input is returned unconverted on a central server unless convertInCentral is set,
        // and also when the physical table has no row list.
        if((NmsUtil.isCentral && !convertInCentral)
                ||(rows==null))
        {
            return dobj;
        } 
        DeviceMigrationLogs.getInstance().addDebugLog("Converting rows "+currentTableName, tableName, 5, (String)converterValues.get("username"));

        for(int i=0;i<rows.size();i++)
        {
            HashMap row = (HashMap)rows.get(i);
            // The column names are copied out of the key set, so convertRow receives a list
            // separate from the row map itself.
            ArrayList colNameList =new ArrayList(row.keySet());
            MickeyOrMap mprow = new MickeyOrMap(row, tableName);
            mprow=convertRow(mprow, converterValues, colNameList);
            // Rows that convertRow marks for deletion are logged and left out of the result.
            if(!(mprow.isDeleteRowSet()))
            {
                newRows.add((HashMap)mprow.getValue());
            }
            else
            {
                DeviceMigrationLogs.getInstance().addDebugLog("Row skipped "+mprow, tableName, 5, (String)converterValues.get("username"));
            }
        }
        HashMap returnObj = new HashMap();
        HashMap returnObj1 = new HashMap();
        returnObj1.put(currentTableName,newRows);
        returnObj.put(tableName,returnObj1);
        
        return returnObj;
    }

    @Override
    public String getCurrentTable(Object completedListObj) {
        String currentTableName =null;
        
        // Walks the ordered list from loadDynamicTables and returns the first table not in
        // completedListObj. For example, list [T, A1, A2] with completed [T] gives A1, and the
        // result is null once all three are done. A null completed list returns the first entry.
        final Iterator itr = ((ArrayList)dynamictableNames.get(tableName)).iterator();
       
        while(itr.hasNext())
        {
            String str = (String) itr.next();
            
            
            if(completedListObj==null)
            {
                currentTableName=str;
                break;
            }
            final ArrayList completedList = (ArrayList)completedListObj;
           
            
            if(!completedList.contains(str))
            {
                currentTableName=str;
                break;
            }
        }
        return currentTableName;
    }
    
    @Override
    public void insertRows(Object obj, String userName) throws Exception {
        
        if(obj==null)
        {
            return;
        }
        
        HashMap resultMap =(HashMap)obj;
        // The map's single key names the physical table. This local shadows the tableName field,
        // which is reached below through this.tableName.
        final String tableName =(String)resultMap.keySet().iterator().next();

        if(!(isValidTableName(tableName)))
        {
            throw new Exception("Invalid tableName values found");
        }
        
        //contains tableName & list of tables in time range
        ArrayList tableNameList =(ArrayList)dynamictableNames.get(this.tableName);
        
        // Only tables gathered by loadDynamicTables are written; any other name is logged as
        // having no rows.
        if(!tableNameList.contains(tableName))
        {
            DeviceMigrationLogs.getInstance().addLog("No rows present for table "+tableName, this.tableName, 6, userName);
            return;
        }
        
        ArrayList resultList = (ArrayList)resultMap.get(tableName);
        if(resultList==null || resultList.isEmpty())
        {
            DeviceMigrationLogs.getInstance().addLog("No rows present for table "+tableName, this.tableName, 6, userName);
            return;
        }
       
        // The first row's keys alone define the columns of the insert statement used for every
        // row.
        final Set keySet = ((HashMap)resultList.get(0)).keySet();

        //query to insert
        String insertQuery = formInsertQuery(keySet,tableName,userName);
        insertRowsIntoDB(insertQuery,keySet,resultList,tableName,userName);
    }
}
