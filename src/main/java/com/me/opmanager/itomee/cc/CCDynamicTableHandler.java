/*
 * Lazily creates one handler that registers the CCMAUDIT lookup table with the dynamic-table
 * framework and reports the audit table name currently in use.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;

public class CCDynamicTableHandler
{
	private static CCDynamicTableHandler handler = null;

	private TableParams tableparams = null;

	public static String lookUpTableName = "CCMAUDIT"; //No I18N

	private CCDynamicTableHandler()
	{
		initialize();
	}

	public static CCDynamicTableHandler getInstance()
	{
		return handler == null ? handler = new CCDynamicTableHandler() : handler;
	}

	private void initialize()
	{
		DynamicTableHandler instance = DynamicTableHandler.getInstance();

		tableparams = new TableParams(CCDynamicTableHandler.lookUpTableName);
		tableparams.tableType = 2;
		// 12 × 60 × 60 × 1000 = 43,200,000 ms, that is 12 hours; it is registered together with
		// table type 2.
		tableparams.period = 12 * 60 * 60 * 1000;//12hrs
		instance.register(tableparams);
	}

	public String getCurrentCCAuditTable() 
	{
		// Read from the registered params on each call rather than cached here.
		return tableparams.currentTable;
	}


}
