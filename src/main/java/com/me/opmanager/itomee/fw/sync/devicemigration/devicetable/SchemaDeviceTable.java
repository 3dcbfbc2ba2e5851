/*
 * Moves one table's rows for a device as lists of column-name maps. retriveRows builds a SELECT
 * with IN filters from the device values and reads each result row into a HashMap with upper-cased
 * keys. sendRetrievePassThroughData copies chosen column values back into the shared deviceValues
 * map. convertRows runs each row through convertRow and drops rows marked for deletion, and
 * insertRows batch-inserts the rows that remain. Between steps the data object is a HashMap from
 * table name to that row list. The insert can skip rows that clash on the configured conflict
 * columns, using IF NOT EXISTS on MSSQL and ON CONFLICT elsewhere.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.postgresql.util.PGobject;
import org.w3c.dom.Element;

public class SchemaDeviceTable extends DeviceTable
{
	public SchemaDeviceTable(Element tableElement) throws Exception
	{
		super(tableElement);
		tableType = 2;
		
	}
	@Override
	public Object convertRows(Object obj, HashMap<String,Object> converterValues) throws Exception{
		// The data object maps table names to row lists; only this table's entry is replaced, and
		// other tables pass through untouched.
		HashMap dobj = (HashMap) obj;
		ArrayList rows= (ArrayList) dobj.get(tableName);
		ArrayList newRows = new ArrayList();
		// On a central server with convertInCentral unset, the rows are returned unconverted.
		if(NmsUtil.isCentral && !convertInCentral){
			return dobj;
		}
		if(rows == null ){
			return dobj; 
		}
		DeviceMigrationLogs.getInstance().addDebugLog("Converting rows " + this.tableName,this.tableName,5,(String) converterValues.get("username"));
		for (int i = 0; i < rows.size(); i++) {
			Object row =  rows.get(i);
			// Column names are captured before conversion, so convertRow receives the row's
			// original column list.
			ArrayList colNameList = new ArrayList(((HashMap)row).keySet());
			MickeyOrMap mprow = new MickeyOrMap((HashMap) row, tableName);
			mprow = convertRow(mprow, converterValues,colNameList);
			// Rows that convertRow flags for deletion are logged and left out of the new list, so
			// the output can be shorter than the input.
			if(!mprow.isDeleteRowSet()){
				newRows.add((HashMap) mprow.getValue());
				continue;
			}
			DeviceMigrationLogs.getInstance().addDebugLog("Row skipped " + mprow,this.tableName,5,(String) converterValues.get("username"));
		}
		// The list is replaced even when every row was dropped, which leaves an empty list rather
		// than the old rows.
		dobj.put(tableName, newRows);
		return dobj;
	}

	@Override
	public Object retriveRows(HashMap<String,Object> deviceValues) throws Exception{
		String query = formRetreiveQuery(deviceValues, tableName);
		// A null query means a required device value was absent or empty, so null is returned and
		// nothing is fetched for this device.
		if(query == null){
			return null;
		}
		DeviceMigrationLogs.getInstance().addDebugLog("Final query for retrive is " + query,this.tableName,4,(String) deviceValues.get("username"));
		return getQueryOutput(query, (String) deviceValues.get("username"));
	}

	/**
	 * This method is used to form the retrieve query
	 *
	 * @param deviceValues, HashMap contains all device details
	 * @param currenttableName 
	 * @return String, retrieve query
	 * @throws Exception
	 */
	protected String formRetreiveQuery(HashMap<String,Object> deviceValues, String currenttableName) throws Exception
	{
		StringBuilder tempCrit;
		String entity = (String) deviceValues.get("Entity");
		Retrive r = getRetriveForEntity(entity);

		StringBuilder queryBuilder = new StringBuilder().append("Select * from ").append(currenttableName);
		ArrayList<String> criteria = new ArrayList<>();
		// Each retrieve entry of the entity contributes one criterion, and the criteria are later
		// joined with AND.
		for (HashMap<String,String> map : r.getRetriveList()) {
			String name = map.get("name");

			tempCrit = new StringBuilder();
			if (map.containsKey("value")) {
				DeviceMigrationLogs.getInstance().addDebugLog("deviceValues " + deviceValues+ "map.get(value) " +map.get("value")+"  "+deviceValues.get(map.get("value")),tableName,4,(String) deviceValues.get("username"));
				// Looks up the device value list named by the entry's value key; a missing list
				// ends the method with null instead of querying without that filter.
				Object deviceVal = deviceValues.get(map.get("value"));
				if(deviceVal == null){
					return null;
				}
				// The list is cloned because its first element is removed below, which would
				// otherwise shrink the caller's list in deviceValues.
				ArrayList value = (ArrayList) ((ArrayList) deviceVal).clone();
				if( value == null || value.isEmpty()){
					return null;
				}
				tempCrit.append(name + " IN (");
				// Single quotes in the values are escaped for the SQL literal
				if(!value.isEmpty()) {
					Object val1 = value.remove(0);
					// With cast=lower, each value is lower-cased before quoting; for example, name
					// HOSTNAME with values [Srv, A'b] gives HOSTNAME IN ('srv','a''b').
					if (map.containsKey("cast") && map.get("cast").equals("lower") ) {
						val1 = val1.toString().toLowerCase();
					}
					tempCrit.append("'" + String.valueOf(val1).replace("'", "''") + "'");
				}
				for(Object val: value) {
					if (map.containsKey("cast") && map.get("cast").equals("lower") ) {
						val = val.toString().toLowerCase();
					}
					tempCrit.append(",'" + String.valueOf(val).replace("'", "''")+ "'");
				}
				tempCrit.append(")");
			}
			DeviceMigrationLogs.getInstance().addDebugLog("Criteria = "+ tempCrit,tableName,4,(String) deviceValues.get("username"));
			criteria.add(tempCrit.toString());
		}
		// If the entity has no retrieve entries at all, an exception is thrown rather than
		// selecting the whole table.
		if (!criteria.isEmpty()) {
			queryBuilder.append(" WHERE " ).append(criteria.remove(0));
			for (String crit : criteria) {
				queryBuilder.append(" AND "+crit);
			}
			return queryBuilder.toString();
		}
		else{
			throw new Exception("Crteria is missing");
		}
	}

	protected ArrayList getQueryOutput(String query, String userName) throws Exception {
		DeviceMigrationLogs.getInstance().addDebugLog("Going to execute the query  = "+ query,tableName,4,userName);
		ArrayList<HashMap<String, Object>> resultList = new ArrayList<>();
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		try
		{

			pstmt = NmsUtil.relapi.getPreparedStatement(query);
			rset = pstmt.executeQuery();
			ResultSetMetaData metaData = rset.getMetaData();
			int columnCount = metaData.getColumnCount();

			while (rset.next())
			{
				HashMap<String, Object> row = new HashMap<>();

				for (int i = 1; i <= columnCount; i++)
				{
					// Column names are upper-cased, so row keys are upper case whatever case the
					// driver reports.
					String columnName = metaData.getColumnName(i).toUpperCase();
					Object columnValue = rset.getObject(i);

					// PostgreSQL returns citext columns as PGobject; these are unwrapped to their
					// string value, while PGobjects of other types are kept as they are.
					if (columnValue != null && ((columnValue.getClass()).equals(Class.forName("org.postgresql.util.PGobject")))) {
						PGobject pgob = (PGobject) columnValue;

						if ("citext".equals(pgob.getType())) {
							columnValue = pgob.getValue();
						}
					}
					row.put(columnName, columnValue);
				}
				resultList.add(row);
			}
		}
		catch (Exception e){
			throw e;
		}
		finally
		{
			// Closes the result set and statement whether the query succeeded or threw.
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rset, pstmt);
		}
		return resultList;
	}

	@Override
	public void sendRetrievePassThroughData(Object tableObject, HashMap<String,Object> deviceValues) throws Exception{
		// The table object is the row list that getQueryOutput produced.
		ArrayList tableDataObject = (ArrayList) tableObject;
		String name;
		// For each pass-through group, and for each value spec in it, one column is gathered from
		// every row.
		for (Iterator<String> itr = passThrough.keySet().iterator(); itr.hasNext();)
		{
			name = itr.next();
			ArrayList<PassThroughValue> map = passThrough.get(name);

			for (Iterator<PassThroughValue> it = map.iterator();it.hasNext();)
			{
				PassThroughValue pass = it.next();

				ArrayList values = new ArrayList();
				for (Iterator<HashMap> rowitr = tableDataObject.iterator(); rowitr.hasNext();)
				{
					HashMap row = rowitr.next();
					// Concatenation turns a missing or null column into the text "null"; preAppend
					// and postAppend then wrap the value, so prefix p and column value 7 give p7.
					String value = "" + row.get(pass.getValue());

					if (pass.getPreAppend() != null) {
						value = pass.getPreAppend() + value;
					}

					if (pass.getPostAppend() != null) {
						value = value + pass.getPostAppend();
					}

					values.add(value);
				}

				// Values are stored under group.name and appended to any list already there, so
				// repeated calls accumulate values instead of replacing them.
				ArrayList oldvalues = (ArrayList) deviceValues.get(name + "." + pass.getName());

				if (oldvalues == null) {
					oldvalues = values;
				} else {
					oldvalues.addAll(values);
				}
	
				deviceValues.put(name + "." + pass.getName(), oldvalues);
				DeviceMigrationLogs.getInstance().addDebugLog(name + "." + pass.getName()+ " map.get(value) " +oldvalues,tableName,4,(String) deviceValues.get("username"));
			}
		}
	}

	@Override
	public void insertRows(Object obj,String userName) throws Exception {
		HashMap<String,Object> dataObject = (HashMap<String, Object>)obj;
		ArrayList resultList = (ArrayList) dataObject.get(tableName);
		if(resultList == null || resultList.isEmpty()){
			DeviceMigrationLogs.getInstance().addLog("No rows present for table "+tableName ,tableName,6,userName);
			return;
		}
		// The first row's key set defines the columns for every row; a row lacking one of them
		// binds null, because HashMap.get returns null.
		Set keySet = ((HashMap) resultList.get(0)).keySet();
		String insertQuery = formInsertQuery(keySet, this.tableName, userName);
		// The same Set instance is iterated both to build the column list and to bind values, so
		// placeholder order matches column order.
		insertRowsIntoDB(insertQuery, keySet,resultList,this.tableName, userName);
	}

	protected String formInsertQuery(Set<String> keySet, String currentTableName,String userName){
		DeviceMigrationLogs.getInstance().addDebugLog("Forming insert query for table "+currentTableName + " keySet "+keySet,currentTableName,6,userName);
		// Example: keys A and B on table T give INSERT INTO T (A,B) VALUES (?,?).
		StringBuilder queryBuilder = new StringBuilder().append("INSERT INTO ").append(currentTableName).append(" (");
		StringBuilder valuesBuilder = new StringBuilder().append(") VALUES (");
		// Append column names to the query
		for (String columnName : keySet)
		{
			queryBuilder.append(columnName).append(",");
			valuesBuilder.append("?").append(",");
		}

		// Remove the trailing commas
		queryBuilder.delete(queryBuilder.length() - 1, queryBuilder.length());
		valuesBuilder.delete(valuesBuilder.length() - 1, valuesBuilder.length());

		queryBuilder.append(valuesBuilder).append(")");

		// Convert the query to a string
		String query = queryBuilder.toString();

		DeviceMigrationLogs.getInstance().addDebugLog("Final insert query is " +query,currentTableName,6,userName);

		return query;
	}

	protected void insertRowsIntoDB(String query,Set keySet, ArrayList resultList, String currentTableName, String userName) throws Exception {
		PreparedStatement pstmt = null;
		Connection conn = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			DeviceMigrationLogs.getInstance().addDebugLog("Final insert query is " + query,currentTableName,6,userName);
			// With conflict columns configured, the insert is wrapped so that rows already
			// matching on those columns are skipped.
			if(!conflict.isEmpty()){
				Iterator<String> itr= conflict.iterator();
				if(ITOMDBParamUtil.getInstance().isMSSQL()){
					StringBuffer conflictquery = new StringBuffer();
					// On MSSQL the statement becomes IF NOT EXISTS (SELECT 1 FROM T WHERE c1 =?
					// AND c2 =?) BEGIN insert END, adding one leading parameter per conflict
					// column.
					conflictquery.append("IF NOT EXISTS (SELECT 1 FROM "+currentTableName+" WHERE");
					StringBuffer conflictappends =new StringBuffer();
					while (itr.hasNext()){
						conflictappends.append(" "+itr.next()+" =? AND");
					}
					// Drops the trailing AND left by the loop.
					conflictappends.delete(conflictappends.length()-3,conflictappends.length());
					conflictquery.append(conflictappends.toString() +") BEGIN ");
					query  = conflictquery.toString() + query + " END";
				}else {
					// Other databases get an ON CONFLICT (c1,c2) DO NOTHING suffix, which adds no
					// parameters.
					StringBuffer conflictColumns = new StringBuffer();
					while(itr.hasNext()){
						conflictColumns.append(itr.next()+",");
					}
					conflictColumns.delete(conflictColumns.length()-1,conflictColumns.length());
					query += "ON CONFLICT ("+ conflictColumns.toString() + ") DO NOTHING";
				}
			}
			pstmt = conn.prepareStatement(query);
			int parameterIndex;
			int rowStartValue = 0;
			HashMap<String,Object> row ;
			while (rowStartValue < resultList.size()) {
				row = (HashMap<String,Object>) resultList.get(rowStartValue);
				parameterIndex = 1;
				// In the MSSQL form, the conflict column values are bound first to fill the IF NOT
				// EXISTS placeholders, and only then the insert's own columns.
				if(!conflict.isEmpty() && ITOMDBParamUtil.getInstance().isMSSQL()) {
					Iterator<String> itr= conflict.iterator();
					while (itr.hasNext()){
						pstmt.setObject(parameterIndex++, row.get(itr.next()));
					}
				}
				for (Object value : keySet) {
					pstmt.setObject(parameterIndex++, row.get(value));
				}

				pstmt.addBatch(); // Add current parameters to batch
				rowStartValue++;
			}

			// Execute the batch insert
			int[] insertedCounts = pstmt.executeBatch();

			// The logged count is the length of the batch result, one entry per batched row, not
			// the number of rows that conflict handling let through.
			DeviceMigrationLogs.getInstance().addLog("Bulk insert completed. Rows inserted: " + insertedCounts.length, currentTableName, 6, userName);
		} catch (Exception e) {
			// Failures are logged and rethrown, so the caller still sees the batch error.
			DeviceMigrationLogs.getInstance().addErrorLog("Bulk insert failed for table " + currentTableName, e, currentTableName, 6, userName);
			throw e;
		} finally {
			// The connection is closed here, and the statement through the helper.
			if (conn != null) {
				conn.close();
			}
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, pstmt);
		}
	}
}
