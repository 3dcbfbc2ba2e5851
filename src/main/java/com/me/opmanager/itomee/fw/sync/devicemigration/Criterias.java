package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads criterias.xml: the rows a device needs on the target probe before it can move
 * (credentials). A line such as
 * {@code <Criteria name="CredentialMap" Entities="Devices" table="Credential" idColumn="CREDENTIALID" matchColumns="CREDENTIALNAME" mapTable="CredentialMap" column="NAME" insert="true"/>}
 * reads on the source the Credential rows whose CREDENTIALID the device's CredentialMap rows hold
 * (without mapTable, the Credential rows whose column is the device name). On the target each row
 * is matched on matchColumns, or inserted when insert is "true", and the old-to-new id map is
 * returned as "CredentialMap.CREDENTIALIDMap" for the converters.
 */
public class Criterias {

	/**
	 * Names are pasted into the SQL text, so each must be a plain identifier of at most 63
	 * characters.
	 */
	private static final Pattern NAME_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]{0,62}$");

	private static class Criteria {
		String name, table, idColumn, mapTable, column;
		List<String> entities, matchColumns;
		boolean insert;
	}

	private final ArrayList<Criteria> criterias = new ArrayList<>();

	public Criterias(String xmlPath) throws Exception {
		Document doc = XmlUtil.getSafeDocumentBuilder().parse(new File(xmlPath));
		doc.getDocumentElement().normalize();
		NodeList list = doc.getElementsByTagName("Criteria");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			Criteria c = new Criteria();
			c.name = e.getAttribute("name");
			// Without a table attribute the criteria name is the table.
			c.table = e.getAttribute("table").isEmpty() ? c.name : e.getAttribute("table");
			c.idColumn = e.getAttribute("idColumn");
			c.mapTable = e.getAttribute("mapTable");
			c.column = e.getAttribute("column");
			c.entities = Arrays.asList(e.getAttribute("Entities").split(","));
			c.matchColumns = Arrays.asList(e.getAttribute("matchColumns").split(","));
			c.insert = "true".equals(e.getAttribute("insert"));
			// Every name but mapTable is required: an empty attribute fails the pattern and the
			// constructor throws.
			ArrayList<String> names = new ArrayList<>(Arrays.asList(c.name, c.table, c.idColumn, c.column));
			names.addAll(c.matchColumns);
			if (!c.mapTable.isEmpty()) {
				names.add(c.mapTable);
			}
			for (String name : names) {
				if (!NAME_PATTERN.matcher(name).matches()) {
					throw new Exception("Invalid criteria values found" + name);
				}
			}
			criterias.add(c);
		}
	}

	/**
	 * Source probe: the criteria rows of the device in DeviceValues (NAME, Entity), keyed by
	 * criteria name, each a list of rows with upper-case column names. Empty when none apply.
	 */
	public HashMap getCriteriaList(HashMap map) throws Exception {
		HashMap<String, Object> deviceValues = (HashMap<String, Object>) map.get("DeviceValues");
		ArrayList names = (ArrayList) deviceValues.get("NAME");
		String entity = (String) deviceValues.get("Entity");
		String userName = (String) deviceValues.get("username");
		HashMap<String, ArrayList<HashMap<String, Object>>> toRet = new HashMap<>();
		for (Criteria c : criterias) {
			if (!c.entities.contains(entity)) {
				continue;
			}
			// Expects at least one name; the first placeholder is always written.
			StringBuilder in = new StringBuilder("?");
			for (int i = 1; i < names.size(); i++) {
				in.append(",?");
			}
			// With mapTable and one name: "select * from Credential where CREDENTIALID in (select
			// CREDENTIALID from CredentialMap where NAME in (?))".
			String sql = c.mapTable.isEmpty() ? "select * from " + c.table + " where " + c.column + " in (" + in + ")"
					: "select * from " + c.table + " where " + c.idColumn + " in (select " + c.idColumn + " from " + c.mapTable + " where " + c.column + " in (" + in + "))";
			ArrayList<HashMap<String, Object>> rows = query(sql, names);
			DeviceMigrationLogs.getInstance().addLog("Criteria rows for " + names + " : " + rows.size(), c.name, DeviceMigrationLogs.CRITERIA_RETRIVE, userName);
			// Criteria without rows are left out, and checkCriteria skips any criteria it has no
			// rows for.
			if (!rows.isEmpty()) {
				toRet.put(c.name, rows);
			}
		}
		return toRet;
	}

	/**
	 * Target probe: matches or inserts the criteria rows and returns the "name.idColumnMap" maps
	 * (old id to id on this probe), or null when a row is missing here and may not be inserted.
	 */
	public HashMap checkCriteria(HashMap dataObjectValue, String userName) throws Exception {
		HashMap<String, Object> toRet = new HashMap<>();
		for (Criteria c : criterias) {
			ArrayList<HashMap<String, Object>> rows = (ArrayList<HashMap<String, Object>>) dataObjectValue.get(c.name);
			if (rows == null) {
				continue;
			}
			HashMap<Long, Object> idMap = new HashMap<>();
			for (HashMap<String, Object> row : rows) {
				// Row keys come from query, which upper-cases column names, so lookups use the
				// upper-case form.
				Object oldId = row.get(c.idColumn.toUpperCase());
				StringBuilder sql = new StringBuilder("select " + c.idColumn + " from " + c.table + " where ");
				ArrayList values = new ArrayList();
				for (String col : c.matchColumns) {
					// Match columns are joined with " and ", e.g. "select CREDENTIALID from
					// Credential where CREDENTIALNAME = ?".
					sql.append(values.isEmpty() ? "" : " and ").append(col).append(" = ?");
					values.add(row.get(col.toUpperCase()));
				}
				ArrayList<HashMap<String, Object>> found = query(sql.toString(), values);
				Object newId;
				if (!found.isEmpty()) {
					// When several rows match, the first one returned gives the id.
					newId = found.get(0).get(c.idColumn.toUpperCase());
					DeviceMigrationLogs.getInstance().addLog("Criteria matched " + values + " id " + oldId + " -> " + newId, c.name, DeviceMigrationLogs.CRITERIA_CHECK, userName);
				} else if (c.insert) {
					newId = insert(c, row);
					DeviceMigrationLogs.getInstance().addLog("Criteria inserted " + values + " id " + oldId + " -> " + newId, c.name, DeviceMigrationLogs.CRITERIA_INSERT, userName);
				} else {
					DeviceMigrationLogs.getInstance().addLog("Criteria failed, " + values + " is not present", c.name, DeviceMigrationLogs.CRITERIA_CHECK, userName);
					// The whole call fails, though rows inserted for earlier criteria have already
					// been added.
					return null;
				}
				// The old id must be present and its text a whole number, or this throws.
				idMap.put(Long.valueOf(oldId.toString()), newId);
			}
			// E.g. "CredentialMap.CREDENTIALIDMap".
			toRet.put(c.name + "." + c.idColumn + "Map", idMap);
		}
		return toRet;
	}

	/** Adds the row without its id column, so the table generates a new id. */
	private Object insert(Criteria c, HashMap<String, Object> row) throws Exception {
		Row newRow = new Row(c.table);
		for (Map.Entry<String, Object> e : row.entrySet()) {
			// Case is ignored because the row's keys are upper-case, while idColumn is spelled as
			// in the XML.
			if (!e.getKey().equalsIgnoreCase(c.idColumn)) {
				newRow.set(e.getKey(), e.getValue());
			}
		}
		DataObject dobj = new WritableDataObject();
		dobj.addRow(newRow);
		DataAccess.add(dobj);
		return newRow.get(c.idColumn);
	}

	private ArrayList<HashMap<String, Object>> query(String sql, List values) throws Exception {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.size(); i++) {
				pstmt.setObject(i + 1, values.get(i));
			}
			try (ResultSet rset = pstmt.executeQuery()) {
				ResultSetMetaData meta = rset.getMetaData();
				while (rset.next()) {
					HashMap<String, Object> row = new HashMap<>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						// Upper-cased so callers do not depend on how the database reports column
						// name case.
						row.put(meta.getColumnName(i).toUpperCase(), rset.getObject(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}
}
