package com.me.opmanager.itomee.fw.sync.devicemigration.devicetable;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.HashMap;

/**
 * One table row under conversion, held either as a persistence Row (Mickey tables) or as a
 * column map (Schema tables), so the converters can read and write both the same way.
 */
public class MickeyOrMap {

	public static final int ROW_TYPE = 1;
	public static final int MAP_TYPE = 2;

	private final int type;
	private final String tableName;
	private final Object value;
	private boolean deleteRow = false;

	public MickeyOrMap(Row row, String tableName) {
		this.type = ROW_TYPE;
		this.tableName = tableName;
		this.value = row;
	}

	public MickeyOrMap(HashMap map, String tableName) {
		this.type = MAP_TYPE;
		this.tableName = tableName;
		this.value = map;
	}

	/**
	 * An empty holder of the given kind. A new Row is given fresh values for the table's generated
	 * columns, which the ID converter takes as the new ids; copied columns overwrite the others.
	 */
	public MickeyOrMap(int type, String tableName) throws Exception {
		this.type = type;
		this.tableName = tableName;
		// Any type other than ROW_TYPE gets an empty map.
		if (type == ROW_TYPE) {
			Row row = new Row(tableName);
			DataAccess.generateValues(row);
			this.value = row;
		} else {
			this.value = new HashMap();
		}
	}

	public int getType() {
		return type;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * A map holder looks the key up exactly as given, so a column must be read under the spelling
	 * it was set with.
	 */
	public Object get(String column) {
		return type == ROW_TYPE ? ((Row) value).get(column) : ((HashMap) value).get(column);
	}

	public void set(String column, Object val) {
		if (type == ROW_TYPE) {
			((Row) value).set(column, val);
		} else {
			((HashMap) value).put(column, val);
		}
	}

	/** The Row or the HashMap itself. */
	public Object getValue() {
		return value;
	}

	public boolean isDeleteRowSet() {
		return deleteRow;
	}

	/**
	 * Only records the flag; the held Row or map is left unchanged.
	 */
	public void setDeleteRow(boolean deleteRow) {
		this.deleteRow = deleteRow;
	}

	@Override
	public String toString() {
		return "MickeyOrMap{table=" + tableName + ", deleteRow=" + deleteRow + ", value=" + value + "}";
	}
}
