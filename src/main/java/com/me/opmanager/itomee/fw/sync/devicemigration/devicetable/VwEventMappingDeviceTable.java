/*
 * Migrates event mappings together with the VwEventTemplate rows they point to, working on a
 * persistence DataObject rather than plain maps. retriveRows fetches mapping rows joined to their
 * templates. convertRows matches those templates to local ones by EVENT_NAME, reuses local event
 * ids where the name already exists, and creates new template rows for the rest. It then rewrites
 * each mapping's EVENT_ID and VCENTER_ID through the id maps, and the converted rows replace the
 * originals in the same DataObject.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Element;

public class VwEventMappingDeviceTable extends DeviceTable{

	public VwEventMappingDeviceTable(Element tableElement) throws Exception
	{
		super(tableElement);
	}

	@Override
	public Object convertRows(Object obj, HashMap<String,Object> converterValues) throws Exception
	{
		DataObject dobj = (DataObject) obj;
		DataObject newdobj = new WritableDataObject();

		// On a central server without convertInCentral, both tables are emptied, so none of their
		// rows are carried forward.
		if(NmsUtil.isCentral && !convertInCentral){
			dobj.deleteRows(tableName, (Criteria)null);
			dobj.deleteRows("VwEventTemplate", (Criteria)null);
			return dobj;
		}
		if(!dobj.containsTable(tableName)){
			return dobj;
		}
		Iterator<Row> templateItr = dobj.getRows("VwEventTemplate");

		DeviceMigrationLogs.getInstance().addDebugLog("Converting rows " +this.tableName,this.tableName,5,(String) converterValues.get("username"));
		// Maps source event names to source ids; if a name appears twice, the last row's id wins.
		HashMap<String,Long> eventNameMap  = new HashMap<>();
		while (templateItr.hasNext()) {
			Row row = templateItr.next();
			eventNameMap.put((String)row.get("EVENT_NAME"), (Long) row.get("EVENT_ID"));
		}

		HashMap<Long,Long> eventIdMap  = new HashMap<>();
		ArrayList<String> AvailEventList = new ArrayList<>();
		DataSet wds= null;
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("VwEventTemplate"));
			sqi.addSelectColumn(new Column("VwEventTemplate","*"));

			// Queries which of the source event names already exist locally.
			Criteria crt = new Criteria(new Column("VwEventTemplate","EVENT_NAME"),eventNameMap.keySet().toArray(),8);
			sqi.setCriteria(crt);
			wds = RelationalAPI.getInstance().executeQuery(sqi,con);
			while(wds.next()){
				AvailEventList.add(wds.getAsString("EVENT_NAME"));
				// For names found locally, the source event id is mapped to the local id, so the
				// mappings reuse the existing template.
				eventIdMap.put(eventNameMap.get(wds.getAsString("EVENT_NAME")), wds.getAsLong("EVENT_ID"));
			}
		} catch (Exception ex) {
			DeviceMigrationLogs.getInstance().addErrorLog("Error in conversion ",ex,this.tableName,5,(String) converterValues.get("username"));
			throw ex;
		} finally {
			if (wds != null) {
				wds.close();
			}
		}

		templateItr = dobj.getRows("VwEventTemplate");
		while (templateItr.hasNext()) {
			Row row = templateItr.next();
			
			Row row1 = new Row("VwEventTemplate");
			// Templates whose name already exists locally are not recreated.
			if(!AvailEventList.isEmpty() && AvailEventList.contains((String) row.get("EVENT_NAME"))){
				continue;
			}
			// The source id is mapped to the EVENT_ID held by the fresh row; only the name,
			// severity and user flag are copied from the source.
			eventIdMap.put((Long) row.get("EVENT_ID"), (Long) row1.get("EVENT_ID"));
			row1.set("EVENT_NAME", row.get("EVENT_NAME"));
			row1.set("SEVERITY", row.get("SEVERITY"));
			row1.set("USER_BASED", row.get("USER_BASED"));
			newdobj.addRow(row1);
		}

		Iterator<Row> mapItr = dobj.getRows(tableName);
		// VCENTER_IDMap from the converter values translates source vCenter ids; an id missing
		// from this map or from eventIdMap is set as null.
		HashMap vCenterIdMap = (HashMap) converterValues.get("VCENTER_IDMap");
		while (mapItr.hasNext()) {
			Row row2 = mapItr.next();
			Row row =  new Row(tableName);
			Long eventId = (Long) row2.get("EVENT_ID");
			row.set("EVENT_ID",eventIdMap.get(eventId));
			Object vcenterID = row2.get(("VCENTER_ID"));
			row.set("VCENTER_ID",vCenterIdMap.get(vcenterID));
			row.set("SEVERITY", row2.get("SEVERITY"));
			newdobj.addRow(row);
		}

		// The original rows of both tables are removed without foreign-key checks and the rebuilt
		// rows are appended, so the DataObject ends up holding only converted data.
		dobj.deleteRowsIgnoreFK(tableName, (Criteria)null);
		dobj.deleteRowsIgnoreFK("VwEventTemplate", (Criteria)null);

		dobj.append(newdobj);

		return dobj;
	}
	
	@Override
	public void sendRetrievePassThroughData(Object tableObject, HashMap<String,Object> deviceValues) throws Exception{
		// No pass through
	}

	@Override
	public Object retriveRows(HashMap<String,Object> deviceValues) throws Exception {
		String entity = (String) deviceValues.get("Entity");
		Retrive r = getRetriveForEntity(entity);

		DeviceMigrationLogs.getInstance().addDebugLog("going to retrieve rows "+ "tableName " + tableName + " deviceValues"+ deviceValues+ " retrive" + r+ " entity=" + entity,tableName,4,(String) deviceValues.get("username"));
		SelectQuery sq = (SelectQuery) new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(tableName,"*"));
		sq.addSelectColumn(new Column("VwEventTemplate","*"));
		// The EVENT_ID join brings each mapping's template into the same DataObject, where
		// convertRows reads it.
		sq.addJoin(new Join(tableName, "VwEventTemplate",new String[]{"EVENT_ID"},new String[]{"EVENT_ID"}, 2));
		Criteria crt = null;

		Criteria tempCrt;
		for (HashMap<String,String> map : r.getRetriveList()) {

			String name = map.get("name");

			tempCrt = null;

			if (map.containsKey("value")) {
				DeviceMigrationLogs.getInstance().addDebugLog("map.get(value) " +map.get("value")+"  "+deviceValues.get(map.get("value")),tableName,4,(String) deviceValues.get("username"));
				ArrayList value = (ArrayList) deviceValues.get(map.get("value"));
				// A missing or empty device list returns null, so nothing is fetched for this
				// device.
				if(value == null || value.isEmpty()){ // No Criteria, Return null
					return null;
				}
				tempCrt = new Criteria(new Column(tableName, name),value.toArray(), 8);
			}
			// Entry criteria are combined with AND in retrieve-list order.
			if (crt == null) {
				crt = tempCrt;
			} else {
				crt = crt.and(tempCrt);
			}
		}
		sq.setCriteria(crt);

		String queryStr = RelationalAPI.getInstance().getSelectSQL(sq);
		DeviceMigrationLogs.getInstance().addDebugLog("going to retrieve rows query" +queryStr,tableName,4,(String) deviceValues.get("username"));
		return DataAccess.get(sq);
	}

	@Override
	public void insertRows(Object obj,String userName) throws Exception {
	}
}
