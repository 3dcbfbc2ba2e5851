/*
 * Migrates a device's NCM personality table, whose physical name is looked up per device rather
 * than fixed. retriveRows finds the personality linked to the device's resource and reads that
 * table's rows for the resource. convertRows then rewrites those rows inside the returned
 * DataObject. retriveRows uses only the first resource id it is given, and convertRows acts only
 * on the first table in the DataObject.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.devicemgmt.utils.NCMPersonalityConfigurationUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

public class NCMPersonalityDeviceTable extends DeviceTable{
    
   public NCMPersonalityDeviceTable(Element tableElement) throws Exception {
        super(tableElement);
        // Replaces the table type that the superclass constructor set.
        tableType=4;
    }
    
    @Override
    public Object convertRows(Object obj, HashMap<String, Object> converterValues) throws Exception{
        DataObject dobj = (DataObject)obj;
        final DataObject newdobj = new WritableDataObject();
        // Unlike the other tables, there is no convertInCentral check here, so on a central server
        // rows are never converted.
        if(NmsUtil.isCentral)
        {
            return dobj;
        } 
        // The table to convert is taken from the DataObject, because retriveRows queries a table
        // named by the personality rather than tableName.
        final String currentTableName = (String)dobj.getTableNames().get(0);
        
        final Iterator rowItr = dobj.getRows(currentTableName);
        
        DeviceMigrationLogs.getInstance().addDebugLog("Converting rows "+currentTableName, tableName, 5,  (String)converterValues.get("username"));

        while(rowItr.hasNext())
        {
            final Row row =(Row)rowItr.next();
            ArrayList colNameList=(ArrayList)((ArrayList)row.getColumns()).clone();
            MickeyOrMap mprow = new MickeyOrMap(row, currentTableName);
            mprow=this.convertRow(mprow, converterValues, colNameList);
            if(!mprow.isDeleteRowSet())
            {
                newdobj.addRow((Row)mprow.getValue());
            }
            else
            {
                DeviceMigrationLogs.getInstance().addDebugLog("Row skipped "+mprow, tableName, 5,  (String)converterValues.get("username"));
            }
        }
        // Deleting must come before appending, because the null criterion removes every row of
        // that table, including any rows already appended.
        dobj.deleteRowsIgnoreFK(currentTableName,(Criteria)null);
        dobj.append(newdobj);
        return dobj;
    }

    @Override
    public void sendRetrievePassThroughData(Object tableObject, HashMap<String, Object> deviceValues) throws Exception {
    }
    
    @Override
    public Object retriveRows(HashMap<String, Object> deviceValues) throws Exception {
        DeviceMigrationLogs.getInstance().addLog("going to retrieve rows tableName "+tableName+" deviceValues"+deviceValues, tableName, 4, (String)deviceValues.get("username"));
        String personalityName = null;
        // Only the first id in the NCMResource.RESOURCEID list is used.
        final Object resourceId=((ArrayList)deviceValues.get("NCMResource.RESOURCEID")).get(0);
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("NCMPersonality"));
            sq.addSelectColumn(new Column("NCMPersonality", "*"));
            // 2: inner join
            sq.addJoin(new Join("NCMPersonality","NCMDevicePersonality",new String[] {"PERSONALITYID"},new String[] {"PERSONALITYID"},2));
            sq.addJoin(new Join("NCMDevicePersonality","NCMResourcesInfo",new String[] {"DEVICETEMPLATEID"},new String[] {"DEVICETEMPLATEID"},2));
            // 0: equal comparator
            Criteria cri = new Criteria(new Column("NCMResourcesInfo","RESOURCEID"),resourceId,0);
            sq.setCriteria(cri);
            
            final DataObject dobj = DataAccess.get(sq);
            // If several personalities match, only the first PERSONALITYNAME is kept.
            personalityName = (String)dobj.getFirstValue("NCMPersonality","PERSONALITYNAME");
        } catch (Exception e) {
            throw e;
        }

        // The possibly renamed personality name becomes the table to read, filtered by the same
        // RESOURCEID.
        personalityName =NCMPersonalityConfigurationUtil.renamePersonalityIfNeeded(personalityName);
        SelectQuery sq = new SelectQueryImpl(new Table(personalityName));
        sq.addSelectColumn(new Column(personalityName, "*"));
        Criteria crt = new Criteria(new Column(personalityName, "RESOURCEID"), resourceId, 0);
        sq.setCriteria(crt);
        // The SQL text is rendered only for the debug log.
        String queryStr = RelationalAPI.getInstance().getSelectSQL(sq);
        DeviceMigrationLogs.getInstance().addDebugLog("going to retrieve rows query"+queryStr, tableName, 4, (String)deviceValues.get("username"));
        
        return DataAccess.get(sq);
    }
    
    @Override
    public void insertRows(Object obj, String userName) throws Exception{
    }
}
