/*
 * Turns one XML table element into the migration settings for a table and leaves the row work to
 * subclasses. The constructor reads, in order: the validated table name, the skipInsert flag, each
 * Retrive block, each Pass-Through value list, the column rules of the first Convert element, and
 * the column names of the first Conflict element. Any table or column name that fails
 * isValidTableName stops parsing with an exception. Subclasses provide retrieval, conversion,
 * insertion and pass-through sending. convertRow runs the parsed Convert rules through
 * RowConverters and then copies the listed columns from the source row.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.fw.sync.devicemigration.DeviceMigrationLogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class DeviceTable {

	/**
	 * One value element of a Pass-Through block. DOM getAttribute returns an empty string for a
	 * missing attribute, so the three optional append fields stay null unless the attribute has
	 * text.
	 */
	class PassThroughValue {
		String name, value;
		String preAppend = null;
		String postAppend = null;
		String append = null;

		public PassThroughValue(Element e) {
			name = e.getAttribute("name");
			value = e.getAttribute("value");
			if (e.getAttribute("pre-append") != null && !e.getAttribute("pre-append").equals("")) {
				preAppend = e.getAttribute("pre-append");
			}
			if (e.getAttribute("post-append") != null && !e.getAttribute("post-append").equals("")) {
				postAppend = e.getAttribute("post-append");
			}
			if (e.getAttribute("append") != null && !e.getAttribute("append").equals("")) {
				append = e.getAttribute("append");
			}
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getPreAppend() {
			return preAppend;
		}

		public void setPreAppend(String preAppend) {
			this.preAppend = preAppend;
		}

		public String getPostAppend() {
			return postAppend;
		}

		public void setPostAppend(String postAppend) {
			this.postAppend = postAppend;
		}

		public String getAppend() {
			return append;
		}

		@Override
		public String toString() {
			return "PassThrough{" + "name='" + name + '\'' + ", value='" + value + '\'' + ", preAppend='" + preAppend + '\'' + ", postAppend='" + postAppend + '\'' + '}';
		}
	}

	/**
	 * One Column of the Convert element. Its name attribute may list several columns separated by
	 * commas, so name="A,B" gives colNames [A, B], and the converter is applied to all of them.
	 */
	class Convert {
		ArrayList<String> colNames = new ArrayList<>();
		String converterName, converterType;

		protected boolean convertInCentral = false;
		
		public boolean isConvertInCentral(){
			return convertInCentral;
		}
		
		public Convert(Element e) {
			String name = e.getAttribute("name");
			colNames = new ArrayList<>(Arrays.asList(name.split(",")));
			converterName = e.getAttribute("coverterName");
			converterType = e.getAttribute("coverterType");
			// Only the exact lowercase value "true" turns this on; convertRow skips rules without
			// it when running on a central server.
			if(e.getAttribute("processCentral") != null && e.getAttribute("processCentral").equals("true"))
				convertInCentral = true;
		}

		public ArrayList<String> getColNames() {
			return colNames;
		}

		public void setColNames(ArrayList<String> colNames) {
			this.colNames = colNames;
		}

		public String getConverterName() {
			return converterName;
		}

		public void setConverterName(String converterName) {
			this.converterName = converterName;
		}

		public String getConverterType() {
			return converterType;
		}

		public void setConverterType(String converterType) {
			this.converterType = converterType;
		}

		@Override
		public String toString() {
			return "Convert{" + " colNames=" + colNames + ", coverterName='" + converterName + '\'' + ", coverterType='" + converterType+", convertInCentral="+convertInCentral+"}";
		}
	}

	/**
	 * One Retrive block. Each nested Column becomes a map with a "name" key and optional "value"
	 * and "cast" keys, and the comma-separated Entities attribute lists the entities this block
	 * serves.
	 */
	class Retrive {
		private ArrayList<HashMap<String, String>> retrive = new ArrayList<>();
		private ArrayList<String> entities = new ArrayList<>();

		public Retrive(Element e) throws Exception {
			NodeList nl = e.getElementsByTagName("Column");
			for (int i = 0; i < nl.getLength(); i++) {
				Element c = (Element) nl.item(i);
				HashMap<String, String> map = new HashMap<>();
				String name = c.getAttribute("name");
				// One bad column name aborts construction of the whole table, because the
				// exception passes up through the DeviceTable constructor.
				if (!isValidTableName(name)) {
					throw new Exception("Invalid retrive values found" + name);
				}
				map.put("name", name);
				if (c.getAttribute("value") != null && !c.getAttribute("value").equals("")) {
					name = c.getAttribute("value");
					map.put("value", name);
				}if (c.getAttribute("cast") != null && !c.getAttribute("cast").equals("")) {
					name = c.getAttribute("cast");
					map.put("cast", name);
				}
				retrive.add(map);
			}

			// A missing Entities attribute reads as "", and "".split(",") gives one empty string,
			// so the length check always passes and the list then holds a single empty entity.
			String[] entitiesStr = e.getAttribute("Entities").split(",");
			if (entitiesStr.length > 0) {
				entities.addAll(Arrays.asList(entitiesStr));
			}
		}

		public ArrayList<String> getEntityList() {
			return entities;
		}

		public ArrayList<HashMap<String, String>> getRetriveList() {
			return retrive;
		}

		public boolean checkEntity(String e) {
			return entities.contains(e);
		}

		@Override
		public String toString() {
			return "\nRetrive{" + " entities =" + entities + " retrive = " + retrive + '}';
		}
	}

	/**
	 * Set only when the skipInsert attribute is exactly "true".
	 */
	public boolean skipInsert = false;
	
	protected String tableName;
	protected boolean convertInCentral = false;
	/**
	 * toString prints 1 as 'Mickey' and any other value as 'Schema'; DynamicDeviceTable sets 3.
	 */
	protected int tableType = 1;
	/**
	 * Union of the entity lists of every Retrive block, in document order; checkEntity searches
	 * it.
	 */
	private ArrayList<String> entities = new ArrayList<>();
	private ArrayList<Retrive> retrive = new ArrayList<>();
	protected ArrayList<String> conflict = new ArrayList<>();
	/**
	 * Keyed by the Pass-Through name attribute, so a later block with the same name replaces the
	 * earlier list.
	 */
	protected HashMap<String, ArrayList<PassThroughValue>> passThrough = new HashMap<>();
	protected ArrayList<Convert> convert = new ArrayList<>();

	protected DeviceTable(Element tableElement) throws Exception {
		tableName = tableElement.getAttribute("name");
		if (!isValidTableName(tableName)) {
			throw new Exception("Invalid table name found" + tableName);
		}
		String skipInsertStr = tableElement.getAttribute("skipInsert");
		if(skipInsertStr.equals("true"))
			skipInsert = true;

		// getElementsByTagName matches all descendants, not only direct children.
		NodeList retriveElements = tableElement.getElementsByTagName("Retrive");
		for (int i = 0; i < retriveElements.getLength(); i++) {
			Retrive r = new Retrive((Element) retriveElements.item(i));
			retrive.add(r);
			entities.addAll(r.getEntityList());
		}
		NodeList passThroughElement = tableElement.getElementsByTagName("Pass-Through");
		for (int i = 0; i < passThroughElement.getLength(); i++) {
			Element e = (Element) passThroughElement.item(i);
			String passThroughName = e.getAttribute("name");
			NodeList nodeList = e.getElementsByTagName("value");
			ArrayList<PassThroughValue> pass = new ArrayList<>();
			for (int j = 0; j < nodeList.getLength(); j++) {
				Element element = (Element) nodeList.item(j);
				pass.add(new PassThroughValue(element));
			}
			passThrough.put(passThroughName, pass);
		}

		// Only the first Convert element is read. Its convertCentral attribute sets the
		// table-level flag, which is separate from the per-column processCentral flag.
		NodeList convertList = tableElement.getElementsByTagName("Convert");
		if (convertList != null && convertList.getLength() > 0) {
			Element convertElement = (Element) convertList.item(0);
			if (convertElement.getAttribute("convertCentral") != null && convertElement.getAttribute("convertCentral").equals("true"))
				convertInCentral = true;
			NodeList columnList = convertElement.getElementsByTagName("Column");
			for (int i = 0; i < columnList.getLength(); i++) {
				convert.add(new Convert((Element) columnList.item(i)));
			}
		}

		NodeList confictList = tableElement.getElementsByTagName("Conflict");
		if (confictList != null && confictList.getLength() > 0) {
			Element confictElement = (Element) confictList.item(0);
			if (confictElement != null && !confictElement.equals("")) {
				// A Conflict element without colnames splits to [""], which fails validation and
				// throws.
				String[] confictStrArr = confictElement.getAttribute("colnames").split(",");
				for(String confictStr:confictStrArr){
					if(!isValidTableName(confictStr))
						throw new Exception("Invalid conflict values found"+confictStr);

					conflict.add(confictStr);
				}
			}
		}
	}

	/**
	 * Rejects null or empty input and lets the two fixed names through with no further checks.
	 * Other names must start with a letter or underscore and may be followed by up to 62 letters,
	 * digits or _ $ @ #, for at most 63 characters. APIDBUtil must also accept the name. For
	 * example "Col_1" passes the pattern and "1col" does not.
	 */
	protected boolean isValidTableName(String tableName){
		Pattern columnNamePattern = Pattern.compile("^(?![0-9])[a-zA-Z_][a-zA-Z0-9_$@#]{0,62}$");
		if (tableName == null || tableName.isEmpty()) {
			return false;
		}
		if(tableName.equals("RESTAPIKEYAUTH") || tableName.equals("SP_ID")){
			return true;
		}
		if (!columnNamePattern.matcher(tableName).matches())
			return false;

		if (!APIDBUtil.getInstance().isValidQuery(tableName))
			return false;

		return true;
	}

	public boolean checkEntity(String e) {
		return entities.contains(e);
	}

	public abstract void sendRetrievePassThroughData(Object passThroughData, HashMap<String, Object> dataToBeSent)throws Exception;
	
	public abstract Object retriveRows(HashMap<String, Object> values) throws Exception;

	public abstract Object convertRows(Object rows,HashMap<String,Object> values) throws Exception;

	public abstract void insertRows(Object rows,String userName) throws Exception;

	public String getTableName() {
		return tableName;
	}

	public int getTableType() {
		return tableType;
	}

	@Override
	public String toString() {
		return "DeviceTable{" + " \nname='" + tableName + '\'' + ",\n" + "tableType=" + (tableType == 1 ? "'Mickey'" : "'Schema'") + ",\n entities=" + entities + ",\n retrive=" + retrive + ",\n retrievePassThrough=" + passThrough + ",\n convert=" + convert + ",\n" + '}';
	}

	/**
	 * Starts from an empty row of the same type and table and hands it through RowConverters once
	 * per Convert rule, so each call receives the result of the previous one. If any converter
	 * marked the row for deletion, it is returned at once without copying columns. Otherwise each
	 * name in colNameList is set from the original row.
	 */
	public MickeyOrMap convertRow(MickeyOrMap row,HashMap<String,Object> converterValues, ArrayList colNameList) throws Exception {
		DeviceMigrationLogs.getInstance().addDebugLog("Going to convert the row "+row,tableName,5,(String)converterValues.get("username"));
		MickeyOrMap toRet = new MickeyOrMap(row.getType(),row.getTableName());
		Iterator<Convert> itr = convert.iterator();
		while(itr.hasNext()){
			Convert convertValue = itr.next();
			if(NmsUtil.isCentral && !convertValue.isConvertInCentral())
				continue;
			ArrayList<String> colnames = convertValue.getColNames();
			String key = convertValue.getConverterType();
			toRet = RowConverters.convertRow(row,converterValues,colNameList,colnames,tableName,key,convertValue.getConverterName(),toRet);
		}

		if(toRet.isDeleteRowSet())
			return toRet;

		Iterator colIterator = colNameList.iterator();
		while(colIterator.hasNext()){
			String colName=(String)colIterator.next();
			toRet.set(colName,row.get(colName));
		}

		DeviceMigrationLogs.getInstance().addDebugLog("converted row "+toRet,tableName,5,(String)converterValues.get("username"));
		return toRet;
	}

	/**
	 * Returns the first Retrive in document order whose entity list contains the entity, and
	 * throws when no block lists it.
	 */
	public Retrive getRetriveForEntity(String entity) throws Exception {
		Retrive r=null;
		for (Retrive r1 : retrive) {
			if (r1.checkEntity(entity)) {
				r = r1;
				break;
			}
		}
		if(r == null){
			throw new Exception("error in getting rows");
		}
		return r;
	}
}
