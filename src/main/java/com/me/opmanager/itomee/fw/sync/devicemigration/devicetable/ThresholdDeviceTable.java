/*
 * Reads a device's threshold rows through the persistence layer, adding one filter per retrieve
 * entry of the device's entity and ANDing them. Each device value in those filters may hold
 * several comma-separated values, which are split into separate filter values.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

public class ThresholdDeviceTable extends MickeyDeviceTable
{

	public ThresholdDeviceTable(Element tableElement) throws Exception
	{
		super(tableElement);
	}

	@Override
	public Object retriveRows(HashMap<String,Object> deviceValues) throws Exception {
		String entity = (String) deviceValues.get("Entity");
		Retrive r = getRetriveForEntity(entity);
		
		DeviceMigrationLogs.getInstance().addLog("going to retrieve rows "+ "tableName " + tableName + " deviceValues"+ deviceValues+ " retrive" + r+ " entity=" + entity,tableName,4,(String) deviceValues.get("username"));
		
		SelectQuery sq = (SelectQuery) new SelectQueryImpl(new Table(tableName));
		
		sq.addSelectColumn(new Column(tableName, "*"));
		
		Criteria crt = null;
		for (HashMap<String,String> map : r.getRetriveList()) {
			String name = map.get("name");
			
			DeviceMigrationLogs.getInstance().addDebugLog("map.get(value) " +map.get("value")+"  "+deviceValues.get(map.get("value")),tableName,4,(String) deviceValues.get("username"));
			// Every entry is treated as value-based; a missing or empty device list ends the
			// lookup with null, so no rows are fetched.
			ArrayList value = (ArrayList) deviceValues.get(map.get("value"));
			
			if(value == null || value.isEmpty()){ // No Criteria, Return null
				return null;
			}
			
			//Form the final values
			ArrayList finalValues = new ArrayList();
			// Each stored string is split on commas, so the values "1,2" and "3" become three
			// separate filter values: 1, 2 and 3.
			for (Object val : value) {
				String[] valArr = ((String)  val).split(",");
				for(String v: valArr) {
					finalValues.add(v);
				}
			}
			// Each loop pass adds its criterion, so every retrieve entry filters the query.
			Criteria entryCrt = new Criteria(new Column(tableName, name),finalValues.toArray(), 8);
			crt = (crt == null) ? entryCrt : crt.and(entryCrt);
			
			}
		sq.setCriteria(crt);
		
		// The SQL text is built only for the debug log; the rows come from DataAccess.get on the
		// same query object.
		String queryStr = RelationalAPI.getInstance().getSelectSQL(sq);
		
		DeviceMigrationLogs.getInstance().addDebugLog("going to retrieve rows query" +queryStr,tableName,4,(String) deviceValues.get("username"));
		return DataAccess.get(sq);
	}

}
