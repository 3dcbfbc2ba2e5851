/*
 * Builds and holds a map from sync module names to two-element string arrays: a base SQL query and
 * a filter fragment. The first getInstance call creates the single instance, and its constructor
 * runs loadTables to fill the shared static map. loadTables is public and static, so it can also
 * be called directly. Entries keep insertion order because the map is a LinkedHashMap. Blocks that
 * test NmsUtil's server role set the fragment, for role 1, to a clause whose ? placeholders take a
 * probe id, a custom field id or a lower and upper id.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opstor.utils.SANUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class TableWiseSyncDetails
{
	/**
	 * Created on first demand; only getInstance assigns it, and it does so while holding the class
	 * lock.
	 */
	private static TableWiseSyncDetails handle = null;
	// module name -> { base query, criteria appended when the server role is 1 }
	public static Map<String, String[]> table = new LinkedHashMap<>();

	/**
	 * Private, so instances come only from getInstance; building one fills table as a side effect.
	 */
	private TableWiseSyncDetails()
	{
		loadTables();
	}

	/**
	 * Synchronized so that two first callers cannot both see null and each run the constructor,
	 * which would load the table twice. Later calls return the stored instance without reloading.
	 */
	public static synchronized TableWiseSyncDetails getInstance() {
		handle = handle == null ? new TableWiseSyncDetails() : handle;
		return handle;
	}

	/**
	 * Each block assigns moduleName and baseQuery, may reset and set probeCriteria, then puts a
	 * new two-element array. The same three locals are reused across blocks, so an entry holds
	 * whatever probeCriteria value is current at its put. An exception stops the remaining puts,
	 * and the entries already put stay in the map.
	 */
	public static void loadTables(){
		try {
			String moduleName  ;
			String baseQuery   ;
			String probeCriteria ;
			moduleName  = "DeviceProps";
			// The inner joins keep only names present in OpManagerObject, ManagedObject and
			// TopoObject. RAMSIZE and HARDDISKSIZE come back under the aliases RAM and HDD.
			baseQuery = "SELECT  ManagedObject.NAME as NAME, ManagedObject.DISPLAYNAME as DISPLAYNAME,  ManagedObject.MOID as MOID , ManagedObject.TYPE as TYPE ,  ManagedObject.MANAGED as MANAGED , ManagedObject.STATE as STATE , ManagedObject.STATUS as STATUS  , OpManagerObject.DEBOUNCECOUNT as DEBOUNCECOUNT ,OpManagerObject.CATEGORY as CATEGORY , OpManagerObject.VENDORID as VENDORID, OpManagerObject.UPDEPENDENCY as UPDEPENDENCY, OpManagerObject.DEPENDENT as DEPENDENT , OpManagerObject.RAMSIZE as RAM,OpManagerObject.HARDDISKSIZE as HDD,TopoObject.IPADDRESS as IPADDRESS from OpManagerObject inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME inner join TopoObject on TopoObject.NAME=OpManagerObject.NAME";
			probeCriteria="";
			// The server role is fetched from NmsUtil again in each block rather than stored once.
			// Here the fragment opens with Where because the base query has no WHERE clause of its
			// own.
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = "Where ManagedObject.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "InterfaceProps";
			// distinct drops rows that come out identical across all the selected columns of the
			// three joins.
			baseQuery = "select distinct ManagedObject.NAME, ManagedObject.MOID, ManagedObject.DISPLAYNAME, ManagedObject.TYPE as TYPE ,  ManagedObject.MANAGED as MANAGED , ManagedObject.STATE as STATE , ManagedObject.STATUS as STATUS  ,SnmpInterface.IFINDEX,SnmpInterface.PHYSMEDIA ,SnmpInterface.PHYSADDR ,SnmpInterface.IFDESCR ,SnmpInterface.IFNAME,SnmpInterface.IFALIAS,SnmpInterface.IFADMINSTATUS ,SnmpInterface.IFOPERSTATUS, IpAddress.PARENTNODE from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME left join OpManagerObject oo on IpAddress.PARENTNODE=oo.NAME";
			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = "Where ManagedObject.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "CustomFieldsDevicesMapping";
			// The base query already filters to OBJECTTYPE 1 with a where clause, so the role-1
			// fragment opens with or, and one more custom field id bound to ? is matched alongside
			// the type filter.
			baseQuery="select fmd.aliasname as Name, fieldname,  cf.OBJECTTYPE As DeviceORInterface, DESCRIPTION, cf.FIELDLENGTH, cf.DATATYPE, FieldTypeID As PredefinedOrCustom from  RelationshipTable rt INNER JOIN CustomFieldsDefinition cf ON  rt.customfieldid=cf.customfieldid INNER JOIN FieldsMetaData fmd ON fmd.ID=rt.ID where cf.OBJECTTYPE = 1 ";
			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " or cf.CustomFieldID = ? ";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});


			moduleName = "CustomFieldsInterfaceMapping";
			// Same query as the device mapping, except that it filters to OBJECTTYPE 2. The role-1
			// fragment is again an or clause on a single custom field id.
			baseQuery="select fmd.aliasname as Name, fieldname,  cf.OBJECTTYPE As DeviceORInterface, DESCRIPTION, cf.FIELDLENGTH, cf.DATATYPE, FieldTypeID As PredefinedOrCustom from  RelationshipTable rt INNER JOIN CustomFieldsDefinition cf ON  rt.customfieldid=cf.customfieldid INNER JOIN FieldsMetaData fmd ON fmd.ID=rt.ID where   cf.OBJECTTYPE = 2";
			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " or cf.CustomFieldID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});


			moduleName = "CustomFieldsDevices";
			// The left join keeps custom-field rows whose DEVICENAME has no ManagedObject. For
			// those rows NAME is null and the MO.PROBEID filter cannot match.
			baseQuery="Select MO.Name as NAME , CFD.* from CustomFieldsForDevices CFD left join ManagedObject MO on CFD.DEVICENAME = MO.NAME ";
			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = "Where MO.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "CustomFieldsInterfaces";
			baseQuery="Select MO.Name as NAME , CFD.* from CustomFieldsForInterfaces CFD left join ManagedObject MO on CFD.DEVICENAME = MO.NAME ";
			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = "Where MO.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});
			
			moduleName = "PolledDataProps";
			// The base WHERE already excludes the three listed protocols, so the role-1 fragment
			// extends it with and.
			baseQuery = "SELECT PolledData.ID as Name, ManagedObject.NAME as MONAME,ManagedObject.MOID,PolledData.PERIOD FROM  ManagedObject  LEFT JOIN PolledData on ManagedObject.NAME=PolledData.PARENTOBJ where PolledData.PROTOCOL not in ('FOSSM_POLL', 'PROBE_SPOLL', 'SM_POLL') ";
			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = "and ManagedObject.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "HardWareDetails";
			// Aliases ManagedObject's MOID to NAME, the column under which the entries here return
			// their identifying value.
			baseQuery = "SELECT  MANAGEDOBJECT.MOID as NAME , HardwareInformation.HW_MODEL, HardwareInformation.HW_SERIALNUMBER, HardwareInformation.HW_OS, HardwareInformation.HW_OSVERSION, HardwareInformation.HW_MANUFACTURER, HardwareInformation.HW_ARCHITECTURE, HardwareInformation.HW_SERVICETAG, HardwareInformation.HW_UUID from ManagedObject inner join HardwareInformation on ManagedObject.MOID = HardwareInformation.MOID";
			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = "Where ManagedObject.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "UrlObject";
			baseQuery = "SELECT  UrlObject.NAME as NAME, ManagedObject.PARENTKEY as PARENTKEY, ManagedObject.DISPLAYNAME as DISPLAYNAME, ManagedObject.TYPE as TYPE,  ManagedObject.MANAGED as MANAGED, ManagedObject.STATE as STATE, ManagedObject.STATUS as STATUS, UrlObject.MATCHCONTENT as MATCHCONTENT, UrlObject.TIMEOUT as TIMEOUT, UrlObject.ACCEPTCOOKIE as ACCEPTCOOKIE, UrlObject.URL as URL from UrlObject inner join ManagedObject on UrlObject.NAME = ManagedObject.NAME";
			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = "Where ManagedObject.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "TopoUserProps";
			// The base query already keeps only the DeviceReachable property, so the role-1
			// fragment joins on with and.
			baseQuery = "Select TopoUserProps.NAME, TopoUserProps.OWNERNAME, TopoUserProps.PROPNAME, TopoUserProps.PROPVAL from TopoUserProps"
					+ " left Join ManagedObject on ManagedObject.NAME = TopoUserProps.NAME where PROPNAME = 'DeviceReachable'";

			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " and ManagedObject.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "ACIObject";
			// The inner join drops ACI rows whose ACIID has no ManagedObject with the same MOID.
			baseQuery = "select ACIObject.ACIID as NAME, ACIObject.NODENAME, ACIObject.OUTBANDIPADDRESS from ACIObject inner join ManagedObject on ManagedObject.MOID= ACIObject.ACIID";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "APICObject";
			baseQuery = "select APICObject.APICID as NAME, APICObject.NODENAME , APICObject.NODEID, APICObject.DNAME from APICObject inner join ManagedObject on ManagedObject.MOID=APICObject.APICID";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "ACIFabricObject";
			baseQuery = "select ACIFabricObject.ACIFABRICID as NAME, ACIFabricObject.NODEID, ACIFabricObject.DNAME from ACIFabricObject inner join ManagedObject on ManagedObject.MOID=ACIFabricObject.ACIFABRICID";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "MerakiControllerDetails";
			baseQuery = "select MerakiControllerDetails.MOID as NAME, MerakiControllerDetails.NAME as MerakiName,MerakiControllerDetails.CONTROLLERORGID from MerakiControllerDetails inner join ManagedObject on ManagedObject.MOID=MerakiControllerDetails.MOID";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "MerakiCtrlrMONetworkDetails";
			// NAME here is the ManagedObject name of the network.
			baseQuery = "select ManagedObject.NAME as NAME, MerakiCtrlrNetworkDetails.NETWORKMONAME,MerakiCtrlrNetworkDetails.NETWORKNAME,MerakiCtrlrNetworkDetails.NETWORKMOID,MerakiCtrlrNetworkDetails.CONTROLLERMONAME,MerakiCtrlrNetworkDetails.CONTROLLERMOID,MerakiCtrlrNetworkDetails.NETWORKID from MerakiCtrlrNetworkDetails inner join ManagedObject on ManagedObject.MOID = MerakiCtrlrNetworkDetails.NETWORKMOID";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "MerakiCtrlrNetworkDetails";
			// Same join as the previous entry, but NAME is the NETWORKMOID.
			baseQuery = "select MerakiCtrlrNetworkDetails.NETWORKMOID as NAME, MerakiCtrlrNetworkDetails.NETWORKMONAME,MerakiCtrlrNetworkDetails.NETWORKNAME,MerakiCtrlrNetworkDetails.NETWORKMOID,MerakiCtrlrNetworkDetails.CONTROLLERMONAME,MerakiCtrlrNetworkDetails.CONTROLLERMOID,MerakiCtrlrNetworkDetails.NETWORKID from MerakiCtrlrNetworkDetails inner join ManagedObject on ManagedObject.MOID = MerakiCtrlrNetworkDetails.NETWORKMOID";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});


			moduleName = "OPMDEVICEDETAILS";
			baseQuery = "select OPMDEVICEDETAILS.MOID as NAME,OPMDEVICEDETAILS.ADDED_TIME from OPMDEVICEDETAILS inner join ManagedObject on ManagedObject.MOID = OPMDEVICEDETAILS.MOID";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "APDetails";
			baseQuery = "select APDetails.MOID as NAME,APDetails.NAME as APNAME, APDetails.ADVANCEMONITORING ,APDetails.REPORTSERVER,APDetails.MACADDRESS,APDetails.IPADDRESS,APDetails.CHANNEL from APDetails inner join ManagedObject on ManagedObject.NAME = APDetails.NAME";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "WLCObject";
			// Only the name is read; the join limits it to WLC objects that have a ManagedObject.
			baseQuery = "select WLCObject.NAME as NAME from WLCObject inner join ManagedObject on ManagedObject.NAME = WLCObject.NAME";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});



			moduleName = "SwitchStackDetailsMOProps";
			baseQuery = "select ManagedObject.NAME as NAME, ManagedObject.MOID as MOID, ManagedObject.PARENTKEY as PARENTKEY from SwitchStackDetails INNER JOIN ManagedObject on SwitchStackDetails.SWINSTANCEMOID=ManagedObject.MOID";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "SwitchStackDetails";
			// concat joins MOID and SWITCHINSTANCE with the #opm# separator into one NAME. For
			// example, MOID 5 and switch instance 2 give 5#opm#2.
			baseQuery = "select concat(SwitchStackDetails.MOID,'#opm#',SWITCHINSTANCE) as NAME, SwitchStackDetails.MACADDRESS, SwitchStackDetails.SWITCHNUMBER, SwitchStackDetails.ROLE, SwitchStackDetails.STATE, SwitchStackDetails.SERIALNUMBER, SwitchStackDetails.MODEL, SwitchStackDetails.STATUS, SwitchStackDetails.STRINGSTATE, SwitchStackDetails.STRINGROLE, SwitchStackDetails.PARENTKEY from SwitchStackDetails inner join ManagedObject on ManagedObject.MOID = SwitchStackDetails.MOID";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "WLCSSIDLastPolledData";
			// NAME is POLLID and INSTANCE joined by #opm#. Rows are kept only when AGENT names a
			// ManagedObject.
			baseQuery = "select concat(POLLID,'#opm#',INSTANCE) as NAME, AGENT, TOTALBYTES, CLIENTCOUNT, TTIME from WLCSSIDLastPolledData inner join ManagedObject on ManagedObject.NAME = WLCSSIDLastPolledData.AGENT";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});


			moduleName = "WLCAPSSIDDetails";
			baseQuery = "select concat(INSTANCE,'#opm#',PARENTOBJ) as NAME, SSIDNAME from WLCAPSSIDDetails inner join ManagedObject on ManagedObject.NAME = WLCAPSSIDDetails.PARENTOBJ";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});


			moduleName = "WLCRogueAPDetails";
			baseQuery = "select concat(INSTANCE,'#opm#',WLCRogueAPDetails.PARENTKEY) as NAME, SSIDNAME, MACADDRESS, IPADDRESS, CHANNEL, CLIENTCOUNT, DETECTEDTIME from WLCRogueAPDetails inner join ManagedObject on ManagedObject.NAME = WLCRogueAPDetails.PARENTKEY";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "WLCRogueAPMetrics";
			baseQuery = "select concat(INSTANCE,'#opm#',WLCRogueAPMetrics.PARENTKEY) as NAME, CLASSTYPE, RSSI, APTYPE, ONNETWORK, ENCRYPTIONTYPE, FIRSTSEENTIME, CONTAINMENTSTATUS from WLCRogueAPMetrics inner join ManagedObject on ManagedObject.NAME = WLCRogueAPMetrics.PARENTKEY";
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "APMObject";
			baseQuery = "Select apmobject.name as NAME, apmobject.resourceid, apmobject.source from apmobject inner join managedobject on managedobject.name = apmobject.name";
			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " and ManagedObject.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "VMwareVMDetails";
			// The left joins keep mapping rows that have no VwVMProps match, and the trailing
			// WHERE limits them to ENTITY_TYPE VirtualMachine. The role-1 fragment then adds the
			// probe filter with and.
			baseQuery = "SELECT ENTITY_ID as NAME, VM_ID from VwENTITYMOMAPPING inner join VwVCENTERPROPS on VwENTITYMOMAPPING.VCENTER_ID=VwVCENTERPROPS.VCENTER_ID left join VwVMProps on VwENTITYMOMAPPING.ENTITY_ID = VwVMProps.VM_ID left join ManagedObject on VwVCENTERPROPS.MOID = ManagedObject.MOID Where ENTITY_TYPE='VirtualMachine'";


			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " and ManagedObject.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});


			moduleName = "VMwareDatastoreDetails";
			// Unlike the VM entry, ManagedObject is inner joined here, so datastores whose vCenter
			// MOID has no ManagedObject are dropped.
			baseQuery = "SELECT ENTITY_ID as NAME, VDATASTORE_ID from VwENTITYMOMAPPING inner join VwVCENTERPROPS on VwENTITYMOMAPPING.VCENTER_ID=VwVCENTERPROPS.VCENTER_ID inner join ManagedObject on VwVCENTERPROPS.MOID = ManagedObject.MOID left join VwDATASTOREPROPS on VwENTITYMOMAPPING.ENTITY_ID = VwDATASTOREPROPS.VDATASTORE_ID Where ENTITY_TYPE='Datastore'";

			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " and ManagedObject.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "DataArchiveHistoricFiles";
			// NAME joins three columns with #opm#. For example, lookup table T, archive time 100
			// and start time 50 give T#opm#100#opm#50. The ON clause keeps only rows whose PROBEID
			// names a ManagedObject of TYPE Region.
			baseQuery = "SELECT CONCAT(LOOKUPTABLENAME,'#opm#',ARCHIVE_TIME,'#opm#',STARTTIME) as NAME,"
					+ "DataArchiveHistoricFiles.PROBEID,"
					+ "DataArchiveHistoricFiles.LOOKUPTABLENAME,"
					+ "DataArchiveHistoricFiles.ARCHIVE_TIME,"
					+ "DataArchiveHistoricFiles.STARTTIME,"
					+ "DataArchiveHistoricFiles.ENDTIME,"
					+ "DataArchiveHistoricFiles.ARCHIVE_STATUS,"
					+ "DataArchiveHistoricFiles.FAILOVER_TYPE,"
					+ "DataArchiveHistoricFiles.ARCHIVE_TYPE "
					+ "FROM DataArchiveHistoricFiles "
					+ "INNER JOIN ManagedObject ON ManagedObject.NAME=DataArchiveHistoricFiles.PROBEID "
					+ "AND ManagedObject.TYPE='Region' ";

			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = "WHERE ManagedObject.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName ="PERFGROUPTOPOLLMAP";
			// POLLID alone is the NAME, and only maps whose MONAME is a ManagedObject are kept.
			baseQuery="SELECT POLLID AS NAME FROM PERFGROUPTOPOLLMAP INNER JOIN ManagedObject ON ManagedObject.NAME=PERFGROUPTOPOLLMAP.MONAME ";
			probeCriteria="";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = "WHERE ManagedObject.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "MerakiDeviceDetails";
			// The left join keeps device rows whose controller has no ManagedObject.
			baseQuery = "select MerakiDeviceDetails.DEVICEMONAME as NAME,MerakiDeviceDetails.CONTROLLERMONAME,MerakiDeviceDetails.NETWORKMONAME,MerakiDeviceDetails.NETWORKID from merakidevicedetails left join managedobject on merakidevicedetails.controllermoname=managedobject.name";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = "WHERE ManagedObject.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "MerakiDevicePortDetails";
			baseQuery = "Select CONCAT(CT.DEVICEMONAME , '#opm#' , CT.PORTID) as Name from MerakiDevicePortDetails CT inner join ManagedObject MO on MO.Name = CT.DEVICEMONAME";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " and MO.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "KempVSDetails";
			// Range fragments take two bind values, a lower and an upper id, instead of a probe
			// id. In role 1 this entry is the query select VSMOID as Name from KempVSDetails
			// paired with the fragment where VSMOID between ? and ?.
			baseQuery = "select VSMOID as Name from KempVSDetails";

			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " where VSMOID between ? and ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "SwitchStackPortDetails";
			baseQuery = "Select CONCAT(MOID , '#opm#', SWITCHINSTANCE ,'#opm#', PORTINSTANCE) as Name from SwitchStackPortDetails";

			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " where MOID between ? and ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "AvailabilityElementID";
			// SANUtil.STORAGE_CHILD_TYPES_SQL is spliced into the NOT IN list after the two quoted
			// types, so its text must read as further list items for the SQL to parse.
			baseQuery = "Select ELEMENTID as Name from AvailabilityElementID inner join ManagedObject on ManagedObject.MOID = AvailabilityElementID.ELEMENTID and ManagedObject.TYPE NOT IN ('LogicalGroup','MOGroup',"+ SANUtil.STORAGE_CHILD_TYPES_SQL+")";

			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " where ELEMENTID between ? and ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "DownTimeStart";
			// Same shape as AvailabilityElementID, but only the two group types are excluded.
			baseQuery = "Select ELEMENTID as Name from DownTimeStart inner join ManagedObject on ManagedObject.MOID = DownTimeStart.ELEMENTID and ManagedObject.TYPE NOT IN ('LogicalGroup','MOGroup')";

			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " where ELEMENTID between ? and ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "MerakiDevicePortDetails";
			baseQuery = "Select concat(PORTID,'#opm#',DEVICEMONAME) as Name from MerakiDevicePortDetails CT inner join ManagedObject MO on MO.Name = CT.DEVICEMONAME";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " and MO.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});
			
			moduleName = "MerakiTopology";
			// NAME joins the network MO name, the source and the destination with #opm#.
			baseQuery = "Select concat(NETWORKMONAME,'#opm#',SOURCE,'#opm#',DESTINATION) as Name from MerakiTopology CT inner join ManagedObject MO on MO.Name = CT.NETWORKMONAME";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " and MO.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});
			
			moduleName = "NonMerakiNode";
			baseQuery = "Select concat(NETWORKMONAME,'#opm#',DERIVEDID) as Name from NonMerakiNode CT inner join ManagedObject MO on MO.Name = CT.NETWORKMONAME";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " and MO.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});
			
			moduleName = "MerakiWarmSpareDetails";
			baseQuery = "Select concat(NETWORKMONAME,'#opm#',PRIMARY_SERIALNUMBER ,'#opm#',SPARE_SERIALNUMBER ) as Name from MerakiWarmSpareDetails CT inner join ManagedObject MO on MO.Name = CT.NETWORKMONAME";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " and MO.PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});
			
			moduleName = "HardwareComponent";
			// The hardware tables are read without any join. In role 1 their rows are limited by
			// an id range.
			baseQuery = "Select COMPONENTID as Name from HardwareComponent";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " where COMPONENTID between ? and ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});
			
			moduleName = "HardwareInformation";
			baseQuery = "Select MOID as Name from HardwareInformation";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " where MOID between ? and ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});
			
			moduleName = "HardwareSensor";
			baseQuery = "Select SENSORID as Name from HardwareSensor";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " where SENSORID between ? and ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "DeviceProperties";
			// SELECT * returns every column, and the role-1 fragment filters on this table's own
			// PROBEID column.
			baseQuery = "SELECT * from DeviceProperties";
			probeCriteria = "";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " WHERE PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});

			moduleName = "StorageDiskDetails";
			// Disks are ManagedObject rows of TYPE DISK, so the role-1 fragment extends the
			// existing WHERE with AND.
			baseQuery = "SELECT * FROM ManagedObject WHERE TYPE='DISK'";
			probeCriteria = "";
			if(NmsUtil.getServerRole() == 1)
			{
				probeCriteria = " AND PROBEID = ?";
			}
			table.put(moduleName,new String[]{baseQuery,probeCriteria});
			
			// Reached only when every put above has completed. The logged text uses the map's
			// toString, in which each String[] value prints as an array identity rather than its
			// query text.
			OpManagerLogger.DISTOUT.log("TableWise SyncDetails loaded successfully "+ table, 1);
		} catch (Exception e) {
			// The exception is printed to standard error and swallowed. Callers, the constructor
			// among them, then get a partly filled table and no exception.
			e.printStackTrace();
		}

	}
}
