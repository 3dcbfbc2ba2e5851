/*
 * Migrates a single fixed table through the persistence layer as DataObjects. retriveRows selects
 * the rows using criteria built from the entity's retrieval rules and value lists held in
 * deviceValues. sendRetrievePassThroughData copies chosen column values from the fetched rows back
 * into that same deviceValues map, under keys of the form name.passName. convertRows rewrites the
 * fetched rows in place within the DataObject.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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

public class MickeyDeviceTable extends DeviceTable{
    
    public MickeyDeviceTable(Element tableElement) throws Exception
    {
        super(tableElement);
    }
    
    @Override
    public Object convertRows(Object obj, HashMap<String, Object> converterValues) throws Exception{
        DataObject dobj = (DataObject)obj;
        final DataObject newdobj = new WritableDataObject();
        // On a central server the data is returned unconverted unless convertInCentral is set. A
        // DataObject without this table is also returned as it is.
        if(NmsUtil.isCentral && !convertInCentral)
        {
            return dobj;
        } 
        
        if(!dobj.containsTable(tableName))
        {
            return dobj;
        }
        final Iterator rowItr = dobj.getRows(tableName);
        
        DeviceMigrationLogs.getInstance().addDebugLog("Converting rows "+tableName, tableName, 5,  (String)converterValues.get("username"));

        while(rowItr.hasNext())
        {
            final Row row =(Row)rowItr.next();
            // convertRow is given a clone of the column list, so changes to it do not reach the
            // list obtained from the row.
            ArrayList colNameList=(ArrayList)((ArrayList)row.getColumns()).clone();
            MickeyOrMap mprow = new MickeyOrMap(row, tableName);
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
        // The original rows are removed only after iteration and before the converted ones are
        // appended. The null criterion deletes every row of the table, so appending first would
        // drop the converted rows as well.
        dobj.deleteRowsIgnoreFK(tableName,(Criteria)null);
        dobj.append(newdobj);
        return dobj;
    }
    
    @Override
    public Object retriveRows(HashMap<String, Object> deviceValues) throws Exception {
        String entity= (String)deviceValues.get("Entity");
        // The entity selects which retrieval rules apply. Each rule names a column and may name a
        // deviceValues key that holds the values to match.
        final Retrive r = getRetriveForEntity(entity);
        DeviceMigrationLogs.getInstance().addLog("going to retrieve rows tableName "+tableName+" deviceValues"+deviceValues+" retrive"+r+" entity="+entity, tableName, 4, (String)deviceValues.get("username"));
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        Criteria crt = null;
        for(HashMap<String,String> map : r.getRetriveList())
        {
            final String name = map.get("name");
            Criteria tempCrt = null;
            if(map.containsKey("value"))
            {
                DeviceMigrationLogs.getInstance().addDebugLog("map.get(value) "+map.get("value")+"  "+deviceValues.get(map.get("value")), tableName, 4, (String)deviceValues.get("username"));
                ArrayList value = (ArrayList)deviceValues.get(map.get("value"));
                // A missing or empty value list means no row can match, so null is returned
                // without querying.
                if(value == null || value.isEmpty())
                {
                    return null;
                }
                // 8: IN comparator
                tempCrt=new Criteria(new Column(tableName,name), value.toArray(), 8);
            }
            // Rules are ANDed together; for example, two rules give col1 IN (...) AND col2 IN
            // (...).
            if(crt == null)
            {
                crt = tempCrt;
            }
            else
            {
                crt=crt.and(tempCrt);
            }
        }
        // At least one rule must yield a criterion, so an unrestricted query over the whole table
        // is refused.
        if(crt == null)
        {
            throw new Exception("Crteria is missing");
        }
        sq.setCriteria(crt);
        // The SQL text is rendered only for the debug log; DataAccess.get runs the SelectQuery
        // itself.
        String queryStr = RelationalAPI.getInstance().getSelectSQL(sq);
        DeviceMigrationLogs.getInstance().addDebugLog("going to retrieve rows query"+queryStr, tableName, 4, (String)deviceValues.get("username"));
        
        return DataAccess.get(sq);
    }

    @Override
    public void sendRetrievePassThroughData(Object tableObject, HashMap<String, Object> deviceValues) throws Exception{
        DataObject tableDataObject =(DataObject)tableObject;
        // For each pass-through group and each of its values, one string is built per fetched row.
        final Iterator itr = passThrough.keySet().iterator();
        while(itr.hasNext())
        {
            String name =(String)itr.next();
            ArrayList<PassThroughValue> map =passThrough.get(name);
            Iterator<PassThroughValue> it = map.iterator();
            while(it.hasNext())
            {
                PassThroughValue pass = it.next();
                
                ArrayList values = new ArrayList();
                Iterator<Row> rowitr = tableDataObject.getRows(tableName);
                while(rowitr.hasNext())
                {
                    Row row = rowitr.next();
                    // With an append separator, getValue is a comma-separated list of columns
                    // joined by that separator. For example, value "A,B" with append "-" and a row
                    // with A=1 and B=2 gives "1-2".
                    if(pass.getAppend()!=null)
                    {
                        String[] valuesArr = pass.getValue().split(",");
                        String value = ""+row.get(valuesArr[0]);
                        for(int i=1;i<valuesArr.length;i++)
                        {
                        value+=pass.getAppend()+row.get(valuesArr[i]);
                        }
                        values.add(value);
                    }
                    else
                    {
                        // Otherwise a single column is read and optionally wrapped in the pre and
                        // post strings. A null column value becomes the text "null" through string
                        // concatenation.
                        String value = "" + row.get(pass.getValue());
                        if(pass.getPreAppend()!=null)
                        {
                            value =pass.getPreAppend()+value;
                        }
                        if(pass.getPostAppend()!=null)
                        {
                           value+=pass.getPostAppend(); 
                        }
                        values.add(value);
                    }
                }
                
                // Values accumulate under name.passName across calls and are appended to any list
                // already stored there.
                ArrayList oldvalues =(ArrayList)deviceValues.get(name+"."+pass.getName());
                if(oldvalues==null)
                {
                    oldvalues= values;
                }
                else
                {
                    oldvalues.addAll(values);
                }
                deviceValues.put(name+"."+pass.getName(), oldvalues);
                
                DeviceMigrationLogs.getInstance().addDebugLog("map.get(value) "+oldvalues, tableName, 4, (String)deviceValues.get("username"));
                
            }
        }
    }
    
    @Override
    public void insertRows(Object obj, String userName) throws Exception{
    }
}
