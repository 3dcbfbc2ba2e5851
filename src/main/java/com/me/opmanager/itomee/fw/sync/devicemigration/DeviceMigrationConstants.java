/*
 * Holds the shared constants for device migration, grouped into nested static classes by purpose.
 * Some are configuration XML file paths, some are integer type codes, and most are string keys or
 * names used in migration maps and lookups. DeviceMigrationLogs uses ValueTypes.ROW_LIST as the
 * map key when it sends buffered audit rows from a probe to central. All values are fixed when the
 * class is initialised and are read only through the static fields.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.nms.util.FileConstants;

import java.io.File;

/**
 * This Class hold the Constants used for Device Migration
 * 
 *
 */
public class DeviceMigrationConstants {

	/**
	 * This Class hold the xml Constants used for Device Migration
	 * 
	 *
	 */	
	public static class XMLNameConstants{
	
		/**
		 * Built once from FileConstants.CONF_ACTUALDIR with a trailing File.separator, so each XML
		 * path below can append its bare file name with no separator of its own.
		 */
		public static final String DEVICE_MIGRATION_FOLDER = FileConstants.CONF_ACTUALDIR + File.separator + "ITOMEnterpriseService"+File.separator+"DeviceMigration"+File.separator;
		/**
		 * Each of these paths is resolved only at class initialisation, so a different
		 * configuration directory takes effect only after a restart.
		 */
		public static final String TABLES_XML = DEVICE_MIGRATION_FOLDER+"tables.xml";
		public static final String CHILD_NODES_XML = DEVICE_MIGRATION_FOLDER+"childnodes.xml";
		public static final String CRITERIAS_XML = DEVICE_MIGRATION_FOLDER+"criterias.xml";
		public static final String NFATABLES_XML = DEVICE_MIGRATION_FOLDER+"nfatables.xml";
		public static final String FWATABLES_XML = DEVICE_MIGRATION_FOLDER+"fwatables.xml";
		public static final String SPMTABLES_XML = DEVICE_MIGRATION_FOLDER+"spmtables.xml";
		public static final String NCMTABLES_XML = DEVICE_MIGRATION_FOLDER+"ncmtables.xml";
		public static final String NFAMETATABLES_XML = DEVICE_MIGRATION_FOLDER+"nfametatables.xml";
		public static final String FWAMETATABLES_XML = DEVICE_MIGRATION_FOLDER+"fwametatables.xml";
	
	}
	
	/**
	 * Different Table Type used in Device Migration
	 * 
	 *
	 */	
	public static class TableTypes{
	
		/**
		 * The four table type codes are distinct, from 1 to 4, and are compared by value, so any
		 * new type needs a number not already taken.
		 */
		public static final int      MICKEY_TYPE                 = 1;
	    public static final int      SCHEMA_TYPE                 = 2;
	    public static final int      DYNAMIC_TYPE                = 3;
	    public static final int      NCM_PERSONALITY_TYPE        = 4;

	}
	
	/**
	 * Database object types used in Device Migration
	 * 
	 *
	 */	
	public static class DBObjectTypes{

	    /**
	     * These strings are plain names; the code that reads them must match them exactly,
	     * including case and the underscore in NCM_PersonalityObject.
	     */
	    public static final String DYNAMIC_OBJECT           = "DynamicObject";
	    public static final String SCHEMA_OBJECT            = "SchemaObject";
	    public static final String DATA_OBJECT              = "DataObject";
	    public static final String NCM_PERSONALITY_OBJECT   = "NCM_PersonalityObject";

	}
	
	/**
	 * Keys for the values passed during migration
	 */	
	public static class ValueTypes{
	
		/**
		 * Map keys for values passed between migration steps; each key string is distinct, so
		 * entries under different keys do not overwrite each other.
		 */
		public static final String DATA_OBJ_VALUE                   = "DataObjectValue";
		public static final String DEVICE_VALUE                     = "DeviceValues";
		public static final String CONVERTER_VALUE                  = "ConverterValues";
		public static final String PASS_THRU_DEVICE_VALUE           = "PassThruDeviceObject";
		public static final String PASS_THRU_VALUE                  = "PassThruObject";
		public static final String PASS_THRU_DEVICES_VALUE          = "PassThruDevicesObject";
		public static final String PROBE2_CRITERIA_RETURN_LIST      = "Probe2CriteriaReturnList";
		/**
		 * Used by DeviceMigrationLogs.processAndResetList as the key for the Vector of buffered
		 * audit rows that a probe sends.
		 */
		public static final String ROW_LIST                         = "ROW_LIST";

	}

	/**
	 * Constants used while Dynamic  Migration
	 * 
	 *
	 */	
	public static class DynamicTableSpecialConstants{

	    /**
	     * Keys for dynamic table progress; these strings differ from the constant names, for
	     * example STATUS maps to "DynamicTableStatus".
	     */
	    public static final String CURRENT_TABLE            = "CurrentTable";
	    public static final String CURRENT_TABLE_NAME       = "CurrentTableName";
	    public static final String COMPLETED_TABLE_NAME     = "CompletedTableNames";
	    public static final String TABLE_START_TIME         = "TableStartTime";
	    public static final String TABLE_END_TIME           = "TableEndTime";
	    public static final String STATUS                   = "DynamicTableStatus";
	    public static final String OFFSET                   = "Offset";
	    /**
	     * Held as a boxed Long made from the long literal 10000, so comparing it with another Long
	     * by == compares references; use equals or unbox it first.
	     */
	    public static final Long DYNAMIC_RETRIVE_LIMIT      = 10000l;

	}
	
	
	/**
	 * Contains Keys which are used in HashMap while past during Device Migration
	 * 
	 */
	public static class UserInputConstants{
		
		/**
		 * Keys for the user input map; note that DEVICE_TO_BE_PROCESSED_NAME is the short key
		 * "NAME", unlike the list keys around it.
		 */
		public static final String USERNAME                             ="username"; 
		public static final String ENTITY                               ="Entity";
		public static final String FROM_PROBE                           ="fromProbe";
		public static final String TO_PROBE                             ="toProbe";
		public static final String DEVICE_TO_BE_PROCESSED_NAME_LIST = "DEVICE_TO_BE_PROCESSED_NAME_LIST";
		public static final String DEVICE_TO_BE_PROCESSED_ENTITY_LIST  = "DEVICE_TO_BE_PROCESSED_ENTITY_LIST";
		public static final String DEVICE_TO_BE_PROCESSED_NAME                = "NAME";
		public static final String DEVICE_PROCESSED_NAME_LIST           = "DEVICE_PROCESSED_NAME_LIST";
		public static final String DEVICE_COMPLETED_NAME_LIST           = "DEVICE_COMPLETED_NAME_LIST";
		public static final String DEVICE_COMPLETED_LIST               = "DEVICE_COMPLETED_LIST";
		public static final String ROUTER_ID_LIST                       = "ROUTER_ID_LIST";
		public static final String RESOURCE_ID_LIST                     = "RESOURCE_ID_LIST";
		public static final String ROUTER_ID_COMPLETED_LIST             = "ROUTER_ID_COMPLETED_LIST";
		public static final String RESOURCE_ID_COMPLETED_LIST           = "RESOURCE_ID_COMPLETED_LIST";
		public static final String DEVICE_FAILED_NAME_LIST              = "DEVICE_FAILED_NAME_LIST";
		public static final String DEVICE_FAILED_LIST                   = "DEVICE_FAILED_LIST";
		public static final String PROCESS_TOKEN                        = "PROCESS_TOKEN";

	}
	
	/**
	 * Addon Map key and addon names.
	 *	
	 */
	public static class AddonMapConstants {

		/**
		 * ADDON_MAP is the key of the map itself, while the other four strings are the names used
		 * inside it.
		 */
		public static final String ADDON_MAP       = "AddonMap";
		public static final String NFA             = "NFA";
		public static final String NCM             = "NCM";
		public static final String FWA             = "FWA";
		public static final String SPM             = "SPM";

	}

}
