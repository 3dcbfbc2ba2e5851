/*
 * Handles a table whose rows are spread over several physical tables. Those tables are found at
 * construction by running the configured query, and each has a start time and an end time.
 * Retrieval pages through one table at a time and keeps its position in the caller's map under
 * Offset, CurrentTableName and CompletedTableNames. Only rows newer than tableLimit, which is now
 * minus the configured number of months, are read. Insertion splits an incoming batch, ordered by
 * time, across the tables by their time windows, using binary search. Each slice is written with
 * the insert query from formInsertQuery, with the placeholder name replaced. The constructor sets
 * tableLimit before loadDynamicTables because the table query depends on it.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationConstants;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class DynamicDeviceTable extends SchemaDeviceTable {

    public String getTableNameQuery() {
        return tableNameQuery;
    }
    public void setTableNameQuery(String query){
        this.tableNameQuery = query;
    }

    public HashMap getDynamictableNames() {
        return dynamictableNames;
    }
    /**
     * Selects whether timeValColumn is read from rows as a java.sql.Timestamp or a Long, and how
     * it is written into SQL.
     */
    static final private int TIMESTAMP = 0;
    static final private int LONG_TYPE = 1;
    private String tableNameQuery = null;
    private String timeValColumn = null;
    private int timeValType = TIMESTAMP;
    /**
     * Cutoff in epoch milliseconds; rows and tables at or before it are left out.
     */
    protected long tableLimit = 0;
    /**
     * Maps each physical table name to a map holding TableStartTime and TableEndTime as Longs. It
     * stays null when the table query returns no rows, and retriveDynamicRows then returns null.
     */
    protected HashMap dynamictableNames = null;

    public DynamicDeviceTable(Element tableElement) throws Exception{
        super(tableElement);
        this.tableType=3;
        tableNameQuery=tableElement.getAttribute("query");
        timeValColumn=tableElement.getAttribute("timeValColumn");
        // Checked because the column name is concatenated directly into the SQL built in
        // retriveDynamicRows.
        if(!isValidTableName(timeValColumn))
            throw new Exception("Invalid timeValColumn values found");
        if(tableElement.getAttribute("timeValType")!=null && tableElement.getAttribute("timeValType").equalsIgnoreCase("long") )
            timeValType=LONG_TYPE;
        // A missing duration reads as "", so parseInt fails; that exception and the negative-value
        // one are both caught and rethrown with the same message.
        String monthsStr=tableElement.getAttribute("duration");
        int months=0;
        try{
            months=Integer.parseInt(monthsStr);
            if(months < 0)
                throw new Exception("Invalid tableLimit values found");
        }catch(Exception e){
            throw new Exception("Invalid tableLimit values found");
        }
        Calendar calendar= Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MONTH,-1*months);//Subtracting the configured duration in months from the current date
        // For example, a duration of 6 sets the cutoff to this moment six months ago.
        tableLimit = calendar.getTimeInMillis();
        loadDynamicTables();
    }

    /*
     * Executing the query which gives dynamic table names which need to be extracted
     * storing it in dynamictableNames which is used later in getCurrentTable and insertRows
     * */
    protected void loadDynamicTables() throws Exception{

        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try{
            // The query must already have a WHERE clause, since this appends "and". The extended
            // text is stored back, so getTableNameQuery returns it afterwards.
            tableNameQuery =  tableNameQuery+" and fromtime  > "+tableLimit; // Considering only tables newer than the limit date
            if(APIDBUtil.getInstance().isSelectQueryVulnerable(tableNameQuery.toString())){
                throw new Exception("Wrong query in DynamicDeviceTable retrieve");
            }
            pstmt = NmsUtil.relapi.getPreparedStatement(tableNameQuery.toString());
            rset = pstmt.executeQuery();
            ResultSetMetaData metaData = rset.getMetaData();
            int columnCount = metaData.getColumnCount();
            while(rset.next()){
                if(dynamictableNames==null){
                    dynamictableNames = new HashMap();
                }
                // With four columns the name is the first two values joined, so "A" and "B" give
                // "AB", and the times come from columns 3 and 4. With three columns the name is
                // column 1 and the times come from 2 and 3. Rows with any other column count are
                // ignored.
                if(columnCount==4){
                    String tableName = rset.getString(1) + rset.getString(2);
                    HashMap map = new HashMap();
                    map.put("TableStartTime",rset.getLong(3));
                    map.put("TableEndTime",rset.getLong(4));
                    dynamictableNames.put(tableName,map);
                }else if(columnCount==3){
                    String tableName = rset.getString(1);
                    HashMap map = new HashMap();
                    map.put("TableStartTime",rset.getLong(2));
                    map.put("TableEndTime",rset.getLong(3));
                    dynamictableNames.put(tableName,map);
                }
            }
        }catch(Exception e){
            throw e;
        }finally{
            // Runs on both success and failure, so the statement and result set are closed either
            // way.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset,pstmt);
        }
    }

    @Override
    public Object retriveRows(HashMap<String, Object> deviceValues) throws Exception{
        return retriveDynamicRows(deviceValues);
    }

    /*
     * Retrieves the next page of rows from the current dynamic table,
     * moving on to the next table once the current one is exhausted
     */
    public Object retriveDynamicRows(HashMap<String, Object> deviceValues) throws Exception{
        Long limit = DeviceMigrationConstants.DynamicTableSpecialConstants.DYNAMIC_RETRIVE_LIMIT;
        // This method only defaults or removes Offset; it never increases it.
        Long offset = (Long)deviceValues.get("Offset");
        if(offset == null)
        {
            offset=0L;
            deviceValues.put("Offset",offset);
        }
        String currentTableName = (String)deviceValues.get("CurrentTableName");
        Object completedListObj =  deviceValues.get("CompletedTableNames");
        if(dynamictableNames == null){
            return null;
        }
        // Keeps the table saved from an earlier page, or picks the first table not yet completed.
        if(currentTableName==null){
            currentTableName = getCurrentTable(completedListObj);
        }
        if(currentTableName==null){
            return null;
        }
        // Checked before the name is placed into the query that formRetreiveQuery builds from the
        // same map.
        if(!isValidTableName(currentTableName))
            throw new Exception("Invalid currentTableName values found");

        DeviceMigrationLogs.getInstance().addDebugLog("Going to execute the queries for the current table "+currentTableName,tableName,4,(String)deviceValues.get("username"));
        deviceValues.put("Entity", "Dynamic");
        String query = null;
        try{
            query = formRetreiveQuery(deviceValues,currentTableName);
        }catch(Exception ex){
            DeviceMigrationLogs.getInstance().addLog("No rows present for table "+tableName + "to retrive", tableName,4, (String) deviceValues.get("username"));
        }
        if(query==null){
            return null;
        }
        // The text returned by formRetreiveQuery must end in whitespace, because "and" is appended
        // without a leading space. A TIMESTAMP column is compared with the quoted Timestamp text,
        // and a long column with the raw milliseconds, for example "and col > 1000".
        if(timeValType == TIMESTAMP){
            Timestamp ts = new Timestamp(tableLimit);
            query = query+"and "+timeValColumn+" > '"+ts+"' ";
        }
        else{
            query = query+"and "+timeValColumn+" > "+tableLimit;
        }
        // SQL Server needs OFFSET ... ROWS FETCH NEXT ... ROWS ONLY; other databases get OFFSET
        // ... LIMIT. Ordering by the time column keeps the pages stable.
        if(ITOMDBParamUtil.getInstance().isMSSQL()){
            query=query+" ORDER BY "+timeValColumn+" OFFSET "+offset+" ROWS FETCH NEXT "+limit+" ROWS ONLY ";
        }else{
            query=query+ " ORDER BY "+timeValColumn+" OFFSET "+offset+" LIMIT "+limit;
        }

        ArrayList rowList = getQueryOutput(query,(String)deviceValues.get("username"));

        // For example, with a limit of 500 and 120 rows returned, the table is marked completed
        // and CurrentTableName and Offset are cleared, so the next call starts the next table at
        // offset 0. With 0 rows, the method recurses at once to the next table, and this ends when
        // getCurrentTable returns null. A full page keeps the table current.
        if(rowList.size() < limit){//Fewer rows than the limit means the current table is exhausted
            ArrayList completedList = null;
            if(completedListObj == null){
                completedList = new ArrayList<>();
            }else{
                completedList = (ArrayList)completedListObj;
            }
            completedList.add(currentTableName);
            deviceValues.put("CompletedTableNames", completedList);
            deviceValues.remove("CurrentTableName");
            deviceValues.remove("Offset");
            if(rowList.size() == 0){
                return retriveDynamicRows(deviceValues);
            }
        }else{
            deviceValues.put("CurrentTableName", currentTableName);
        }
        return rowList;
    }

    /*
     * Returns the first dynamic table which is not present in the completed list,
     * or null when all tables are completed
    */
    public String getCurrentTable(Object completedListObj){
        String currentTableName = null;
        Iterator itr = dynamictableNames.keySet().iterator();
        while(itr.hasNext()){
            String str = (String)itr.next();
            if(completedListObj == null){
                currentTableName = str;
                break;
            }else{
                ArrayList completedList = (ArrayList)completedListObj;
                if(!completedList.contains(str)){
                    currentTableName = str;
                    break;
                }
            }
        }
        return currentTableName;
    }
    /*
     * Insert the received rows in one or more dynamic tables
     * Get start time and end time of each dynamic table
     * Get first row and last row from rows array
     * if endtime < time of first row, the table is skipped
     * calculate start index of rows, endIndex of rows if start and end time are in between
     */
    @Override
    public void insertRows(Object obj,String userName) throws Exception{
        if(obj == null){
            return;
        }
        ArrayList resultList = (ArrayList)obj;
        if(resultList==null || resultList.isEmpty()){
            DeviceMigrationLogs.getInstance().addLog("No rows present for table "+tableName, tableName,6, userName);
            return;
        }
        Set keySet = ((HashMap)resultList.get(0)).keySet();
        String insertQuery = formInsertQuery(keySet,"%%TEMP_TABLE_NAME%%",userName);
        Iterator<String> it = dynamictableNames.keySet().iterator();
        while(it.hasNext()){
            String currentTableName = it.next();
            HashMap table = (HashMap)dynamictableNames.get(currentTableName);
            Long startTime = (Long)table.get("TableStartTime");
            Long endTime = (Long)table.get("TableEndTime");
            // An end time of -1 marks a table still open, so the current time is used as its end.
            if(endTime == -1){
                endTime = System.currentTimeMillis();
            }
            int startIndex = -1;
            int endIndex = -1;
            if(resultList.size()<1){
                DeviceMigrationLogs.getInstance().addDebugLog("No rows present. ",tableName,6,userName);
                return;
            }
            Long fistValTime = getTimeFromRow((HashMap)resultList.get(0));
            Long lastValTime = getTimeFromRow((HashMap)resultList.get(resultList.size()-1));
            // The whole batch is later than this table's window.
            if(fistValTime>endTime){
                continue;
            }else{
                if(fistValTime>=startTime){
                    startIndex = 0;
                }else{
                    //fistValTime<startTime
                    startIndex = findStartIndex(resultList,startTime);
                }
            }

            if(lastValTime<=endTime){
                endIndex = resultList.size()-1;
            }else{
                //lastValTime>endTime
                endIndex = findEndIndex(resultList,endTime);
            }
            // Skips a table when no row falls in its window: a search returned -1, or the start
            // index is past the end index.
            if(startIndex > endIndex || startIndex < 0 || endIndex >= resultList.size()){
                continue;
            }
            String currentInsertQuery = insertQuery.replace("%%TEMP_TABLE_NAME%%", currentTableName); // Replacing the placeholder table name in the query by the current table name
            ArrayList insertList = new ArrayList(resultList.subList(startIndex,endIndex+1));
            insertRowsIntoDB(currentInsertQuery,keySet,insertList,currentTableName,userName);
            if(endIndex+1>resultList.size()){
                break;
            }else{
                resultList = new ArrayList(resultList.subList(endIndex+1,resultList.size()));
            }
        }
    }

    /*
     * Binary search the array to get the index of first element which greater than or equal to the given time
     */
    private int findStartIndex(List resultList,Long startTime){
        int low = 0;
        int high = resultList.size()-1;
        while(low <= high){
            int mid = (low+high)/2;
            Long time = getTimeFromRow((HashMap)resultList.get(mid));
            if(time < startTime){
                low = mid + 1;
            }else{
                high = mid - 1;
            }
        }
        return (low<resultList.size() &&  getTimeFromRow((HashMap)resultList.get(low)) >= startTime) ? low : -1;
    }

    /*
     * Binary search the array to get the index of last element which less than or equal to the given time
     */
    private int findEndIndex(List resultList,Long endTime){
        int low = 0;
        int high = resultList.size()-1;
        while(low <= high){
            int mid = (low+high)/2;
            Long time = getTimeFromRow((HashMap)resultList.get(mid));
            if(time > endTime){
                high = mid - 1;
            }else{
                low = mid + 1;
            }
        }
        return (high>=0 &&  getTimeFromRow((HashMap)resultList.get(high)) <= endTime) ? high : -1;
    }

    /*
     * Compare start & end time of the given table with given time
     * If given time present inside given start & end returns true
     */
    private boolean compareTableTimeWithStartTime(HashMap<String,Long> map, long startTime)throws Exception{
        long storedStartTime=map.get("TableStartTime");
        long storedEndTime = map.get("TableEndTime");
        if(storedEndTime == -1){
            storedEndTime = System.currentTimeMillis();
        }
        if(storedStartTime<=startTime && storedEndTime >= startTime){
            return true;
        }
        return  false;
    }

    /*
     * The time value in the row will be either timestamp or long, according to that convert and return
     */
    private Long getTimeFromRow(HashMap<String, Object> row){
        Long startTime = null;
        if(timeValType == TIMESTAMP){
            Timestamp ts = (Timestamp)row.get(timeValColumn);
            startTime=ts.getTime();
        } else {
            startTime = (Long)row.get(timeValColumn);
        }
        return startTime;
    }
}
