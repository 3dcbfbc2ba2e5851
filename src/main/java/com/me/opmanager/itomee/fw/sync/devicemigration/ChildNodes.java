package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.util.XmlUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads childnodes.xml, which names for each entity the devices that move with it. A line such as
 * {@code <ChildNode Entities="VCenter" childEntity="Devices" table="ManagedObject" column="PARENTKEY" nameColumn="NAME"/>}
 * makes the rows of every ManagedObject whose PARENTKEY is the device name move too, retrieved as
 * entity "Devices". Children are looked up again for their own entity, so nesting works.
 */
public class ChildNodes {

	/**
	 * Table and column names are pasted into the SQL text, so each must be a plain identifier: a
	 * letter or underscore, then at most 62 letters, digits or underscores.
	 */
	private static final Pattern NAME_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]{0,62}$");

	private static class ChildNode {
		List<String> entities;
		String childEntity, table, column, nameColumn;
	}

	private final ArrayList<ChildNode> childNodes = new ArrayList<>();

	public ChildNodes(String xmlPath) throws Exception {
		Document doc = XmlUtil.getSafeDocumentBuilder().parse(new File(xmlPath));
		doc.getDocumentElement().normalize();
		NodeList list = doc.getElementsByTagName("ChildNode");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			ChildNode c = new ChildNode();
			// The list is split on bare commas and not trimmed, so "A, B" yields " B", which never
			// equals an entity.
			c.entities = Arrays.asList(e.getAttribute("Entities").split(","));
			c.childEntity = e.getAttribute("childEntity");
			c.table = e.getAttribute("table");
			c.column = e.getAttribute("column");
			c.nameColumn = e.getAttribute("nameColumn");
			for (String name : new String[] { c.table, c.column, c.nameColumn }) {
				if (!NAME_PATTERN.matcher(name).matches()) {
					throw new Exception("Invalid child node values found" + name);
				}
			}
			childNodes.add(c);
		}
	}

	/**
	 * Retrieves the rows of the device in deviceValues and of its child nodes into outputValues.
	 * The pass-through lists gathered on the way ("Table.name" keys) are also added to the
	 * PassThruObject map of outputValues' PassThruDeviceObject, for the dynamic data step.
	 */
	public HashMap<String, Object> retriveRows(DeviceTables deviceTables, HashMap<String, Object> deviceValues, HashMap<String, Object> outputValues) throws Exception {
		// Keys present before retrieval; any list-valued key added to the values later is taken as
		// a pass-through list.
		Set<String> givenKeys = new HashSet<>(deviceValues.keySet());
		HashMap<String, Object> passThruDevice = (HashMap<String, Object>) outputValues.get("PassThruDeviceObject");
		Map<String, List<String>> passThru = (Map<String, List<String>>) passThruDevice.get("PassThruObject");
		// Copy taken before retrieval, so every child starts from the caller's values only.
		HashMap<String, Object> given = new HashMap<>(deviceValues);
		retriveNode(deviceTables, deviceValues, outputValues, given, givenKeys, passThru);
		return outputValues;
	}

	private void retriveNode(DeviceTables deviceTables, HashMap<String, Object> values, HashMap<String, Object> outputValues, HashMap<String, Object> given, Set<String> givenKeys, Map<String, List<String>> passThru) throws Exception {
		String userName = (String) values.get("username");
		deviceTables.retriveRows(values, outputValues);
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (!givenKeys.contains(entry.getKey()) && entry.getValue() instanceof List) {
				List<String> list = passThru.computeIfAbsent(entry.getKey(), k -> new ArrayList<>());
				for (Object o : (List) entry.getValue()) {
					list.add(String.valueOf(o));
				}
			}
		}
		String entity = (String) values.get("Entity");
		ArrayList names = (ArrayList) values.get("NAME");
		for (ChildNode c : childNodes) {
			// Skipped when there are no names because getChildNames always writes one placeholder,
			// which would stay unbound.
			if (!c.entities.contains(entity) || names == null || names.isEmpty()) {
				continue;
			}
			ArrayList<String> childNames = getChildNames(c, names);
			DeviceMigrationLogs.getInstance().addLog("Child nodes of " + names + " for " + c.childEntity + " : " + childNames, c.table, DeviceMigrationLogs.RETRIVE, userName);
			if (childNames.isEmpty()) {
				continue;
			}
			// The child gets only the values the caller gave, so its pass-through lists start
			// empty and are not counted twice.
			HashMap<String, Object> childValues = new HashMap<>(given);
			childValues.put("NAME", childNames);
			childValues.put("Entity", c.childEntity);
			// Recurses under the child entity so children of children are found; every level adds
			// to the same outputValues and passThru.
			retriveNode(deviceTables, childValues, outputValues, given, givenKeys, passThru);
		}
	}

	private ArrayList<String> getChildNames(ChildNode c, ArrayList names) throws Exception {
		// One placeholder per name, e.g. three names give "in (?,?,?)".
		StringBuilder sql = new StringBuilder("select " + c.nameColumn + " from " + c.table + " where " + c.column + " in (?");
		for (int i = 1; i < names.size(); i++) {
			sql.append(",?");
		}
		sql.append(")");
		ArrayList<String> childNames = new ArrayList<>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {
			for (int i = 0; i < names.size(); i++) {
				pstmt.setObject(i + 1, names.get(i));
			}
			try (ResultSet rset = pstmt.executeQuery()) {
				while (rset.next()) {
					String name = rset.getString(1);
					// Names already among the parents and repeated names are dropped, so each
					// child is retrieved once.
					if (name != null && !names.contains(name) && !childNames.contains(name)) {
						childNames.add(name);
					}
				}
			}
		}
		return childNames;
	}
}
