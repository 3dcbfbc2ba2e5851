/*
 * Collects the helpers a probe and Central use to watch and repair their data sync, behind one
 * lazily created instance. One group reads the local file queue and the last processing time to
 * judge whether data is backing up. Another keeps diagnostics reports in the EEDiagnosticsReport
 * table, storing each region's Map as a Java-serialized stream and reading it back for merging and
 * for the probe listing. The reSync methods re-send one kind of probe data to Central, managed
 * objects as XML elements through RegionalTopoListener and table rows as data objects through
 * ITOMEEDataTransfer, and most of them return early unless the setup is flagged as an OPM or MSP
 * probe. Most methods catch their own errors and log or print them, so callers get a default value
 * rather than an exception.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.apminteg.unifiedmo.APMObject;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.distribution.OputilsDistributionUtil;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.opmanager.server.diagnostics.EEDataProcessingStatHandler;
import com.manageengine.opmanager.server.util.DataSyncHandler;
import com.manageengine.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalTopoListener;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Holds no instance state: every field besides the singleton handle is a static constant, so the
 * instance from getInstance only gives access to the instance methods.
 */
public class EEDataSyncUtil {

    /**
     * Stays null until the first getInstance call and is then reused.
     */
    private	static EEDataSyncUtil handler = null;
	/**
	 * Report table keyed by RegionID, holding Status, DataCollectedTime and a serialized
	 * ReportData map.
	 */
	private 	static final String TABLE_NAME = "EEDiagnosticsReport";
	/**
	 * Operation codes taken by the reSync methods; each method acts only on the codes it tests
	 * for, e.g. reSyncTopoUserProps does nothing for UPDATE_DATA_CENTRAL.
	 */
	public static final int ADD_DATA_CENTRAL	= 1;
	public static final int UPDATE_DATA_CENTRAL	= 2;
	public static final int DELETE_IN_CENTRAL	= 3;
	/**
	 * 60 × 60 × 1000 = 3,600,000 ms, one hour; the age past which hasPendingFiles(String) reports
	 * a probe as lagging.
	 */
	private static final long MAX_ALLOWED_PROCESSING_SLOWNESS_TIME = 60*60*1000;//1 Hr

	private EEDataSyncUtil()
	{

	}
	
	public static synchronized  EEDataSyncUtil getInstance()
	{
		// The method is synchronized so two first callers can't each build an instance; once set,
		// the conditional keeps returning the same one.
		return handler = handler == null ? new EEDataSyncUtil() : handler;
	}

	/**
	 * True when the probe's last processed time is more than one hour old. Example: last processed
	 * at 10,000,000 ms, now 13,600,001 ms, gives 10,000,000 < 10,000,001, true; at exactly one
	 * hour the strict comparison gives false. A lookup error yields false.
	 */
	public boolean hasPendingFiles(String probeName)
    {
        try
        {
        	return EEDataProcessingStatHandler.getInstance().getLastProcessedDataTime(probeName) < System.currentTimeMillis() - MAX_ALLOWED_PROCESSING_SLOWNESS_TIME;
        }
        catch (Exception e)
        {
        	OpManagerLogger.DISTERR.fail("Error occurred : " , e);
            return false;
        }
    }

    public boolean hasPendingFiles()
    {
        try
        {
            // More than 20 queued files counts as a backlog: 21 gives true, 20 gives false.
            // Because getBufferFilesCount returns 0 on its own errors, a failed listing reads as
            // no backlog.
            return getBufferFilesCount() > 20;
        }
        catch (Exception e)
        {
        	OpManagerLogger.DISTERR.fail("Error occurred : " , e);
            return false;
        }
    }

    public boolean hasAnyFile()
    {
        try
        {
            // True when the queue holds zero or one file; since a listing failure makes
            // getBufferFilesCount return 0, such a failure also returns true here.
            return getBufferFilesCount() <= 1;
        }
        catch (Exception ex)
        {
        	OpManagerLogger.DISTERR.fail("Error occurred : " , ex);
            return false;
        }
    }


	public int getBufferFilesCount()
    {
        try
        {
			// Central counts its "buffer" directory, any other setup its
			// communication/highpriority directory; FileHandler.getFilePath turns the relative
			// name into a full path.
			String dir = NmsUtil.isCentral ? "buffer" : "communication"+File.separator+"highpriority";
            String communicationDir = FileHandler.getFilePath(dir);
            FileHandler fileHandler = new FileHandler(communicationDir);
            String[] fileList=fileHandler.list();
            // If list() yields null, this dereference throws and the catch returns 0, the same as
            // an empty directory.
            return fileList.length;
        }
        catch (Exception ex)
        {
        	OpManagerLogger.DISTERR.fail("Error occurred : " , ex);
            return 0;
        }
    }
	
	

	public void deleteInterface(String interfaceName)
    {
        try
        {
            // A name with no topology object returns null and the method ends without doing
            // anything.
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject interfaceToDelete = topoAPI.getByName(interfaceName);
            if(interfaceToDelete != null)
            {
                ((SnmpInterface) interfaceToDelete).getParentNode();
                topoAPI.deleteObject(interfaceToDelete, false, false);
                SnmpInterface interfaceToBeDeleted = (SnmpInterface)interfaceToDelete;
                OpManagerLogger.DISTOUT.log("Interface Deleted: Interface Name: "+interfaceToDelete.getName()+", Display Name: "+interfaceToDelete.getDisplayName() , 1);
            }
        }
        catch (Exception e)
        {
        	OpManagerLogger.DISTERR.fail("Error occurred : " , e);
        }
    }

	/**
	 * Resolves each name to its topology object, drops names that find nothing, and hands the
	 * collected list to DataSyncHandler.syncInterface in a single call; an empty or all-unknown
	 * input still makes that call with an empty list.
	 */
	public void sendInterfaces(List<String> interfacesName)
    {
		
        try
        {
        	List interfaceList = new ArrayList();
        	for(String interfaceName : interfacesName){
        	TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject interfaceToBeSend = topoAPI.getByName(interfaceName);
            if(interfaceToBeSend != null)
            {
            	interfaceList.add(interfaceToBeSend);
            }
        	}
        	DataSyncHandler.getInstance().syncInterface(interfaceList);
        }
        catch (Exception e)
        {
        	OpManagerLogger.DISTERR.fail("Error occurred : " , e);
        }
    }

	/**
	 * Upserts the report row for one region and returns true on success, false on any failure. An
	 * existing row has Status, DataCollectedTime and ReportData overwritten; otherwise a new row
	 * is inserted with those values plus RegionID.
	 */
	public boolean addOrUpdateRow(String regionID, String status, Map data)
  {
      try
      {
  	    OpManagerLogger.DISTOUT.log("status to be added in Central :: "+status, 3);
          SelectQuery sq = new SelectQueryImpl(new Table(TABLE_NAME));
          sq.addSelectColumn(new Column(TABLE_NAME,"*"));
          sq.setCriteria(new Criteria(new Column(TABLE_NAME, "RegionID"), regionID, 0));

          DataObject dataObj = DataAccess.get(sq);
          if(!dataObj.isEmpty()){
          	// Only the first row is read, as RegionID is the only filter and the method keeps at
          	// most one row per region itself.
          	Row row = dataObj.getFirstRow(TABLE_NAME);
          	// A null stored Status or a null new status makes the startsWith test below throw; the
          	// catch turns that into a false return and nothing is written.
          	String oldStatus=(String)row.get("Status");
          	// When the new status begins with the stored status, the stored report entries are
          	// merged into the caller's map (none for a request, which passes no map). On key clashes
          	// the stored values overwrite the new ones, and the caller's map is changed in place.
          	if(status.startsWith(oldStatus) && data != null)
          	{
  	        	Map oldMap= getReportData(regionID);
  	        	data.putAll(oldMap);
  	        }
          	OpManagerLogger.DISTOUT.log("data to be added in Central :: "+data, 3);
          	row.set("Status",status);
          	row.set("DataCollectedTime", new java.sql.Timestamp(System.currentTimeMillis()));
          		// A null data map is still serialized, as a null reference, so ReportData always
          		// gets a stream; getReportData later reads that back as an empty map.
          		row.set("ReportData", getStream(data));
          	dataObj.updateRow(row);
          	DataAccess.update(dataObj);
          }else{
          	// No row for this region yet, so a new data object with one row is built and added.
          	DataObject dObj = DataAccess.constructDataObject();
          	Row row = new Row(TABLE_NAME);
          	row.set("RegionID", regionID);
          	row.set("Status",status);
          	row.set("DataCollectedTime", new java.sql.Timestamp(System.currentTimeMillis()));
          	row.set("ReportData", getStream(data));
          	dObj.addRow(row);
          	DataAccess.add(dObj);
          }
          return true;
      }
      catch(Exception e)
      {
      	// Query, serialization and persistence errors all end here; the false return is the
      	// caller's only signal.
      	OpManagerLogger.DISTERR.fail("Enterprise Diagnostics Data :: Failed to insert a row in DB :: ", e);
          return false;
      }
  }
  /*************
   * Method to store Report Data as a Stream
   */
  private  InputStream getStream(Object object) throws Exception
	{
		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Uses standard Java serialization into memory, so the object and everything a Map holds
		// must be Serializable, otherwise writeObject throws and the exception leaves this method
		// for addOrUpdateRow's catch.
		try(ObjectOutputStream oos = new ObjectOutputStream(baos);)
		{
			oos.writeObject(object);
			oos.flush();
			oos.close();
			is = new ByteArrayInputStream(baos.toByteArray());
		}
		// Whenever the method returns normally, is covers the full serialized bytes; a
		// serialization failure throws instead of returning null.
		return is;		
	}
  /******************
   * Method to read Report Data from DB
   */
  
	public  Map getReportData(String probeName)
	{
		// Starts as an empty map so that a missing row or a failed read still returns an empty
		// map.
		Map data = new HashMap();
		try
		{
			SelectQuery selectQ = new SelectQueryImpl(new Table(TABLE_NAME));
			selectQ.addSelectColumn(new Column(TABLE_NAME,"*"));
			// The parameter is matched against RegionID, the key addOrUpdateRow writes.
			Criteria criteria = new Criteria(new Column(TABLE_NAME, "RegionID"), probeName, 0);
			selectQ.setCriteria(criteria);
			DataObject dataObj = DataAccess.get(selectQ);
			if( ! dataObj.isEmpty())
			{								
				InputStream dataStream = (InputStream) dataObj.getFirstValue(TABLE_NAME,"ReportData");
				// If the stored object is not a Map the cast throws before assignment, so data
				// keeps its empty starting map; if it decodes to null, the return line swaps in a
				// new empty map.
				data = (Map)getObjectData(dataStream);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return data == null ? new HashMap() : data;
	}

	/**
	 * Turns a stored ReportData stream back into an object by reading all its bytes first and then
	 * decoding them with ITOMObjectInputStream. Returns null for a null or empty stream and for
	 * any read or decode error, which is only printed.
	 */
	public Object getObjectData(InputStream dataStream)
	{
		Object data = null;
		// A null dataStream makes the read inside readBytesFromStream throw; that method catches
		// it and returns null, so this one returns null as well.
		byte[] byteArray = readBytesFromStream(dataStream);
		if(byteArray!= null)
		{
			try
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
				ITOMObjectInputStream ois = new ITOMObjectInputStream(bis);
				data = ois.readObject();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return data;
	}
	
	  /**
	   * Reads the stream one byte at a time into a list of boxed Byte values, then copies them
	   * into an array. Returns null both for an empty stream and on a read error, so callers never
	   * receive a zero-length array.
	   */
	  private byte[] readBytesFromStream(InputStream is)
	    {
	    	ArrayList byteList = new ArrayList();
	    	try	{
	    		int c;
	    		// read() returns -1 only at end of stream; any other value is 0 to 255, and the
	    		// cast below keeps its low eight bits.
	    		while ((c = is.read()) != -1)
	    		{
	    			byteList.add(new Byte((byte) c));
	    		}
	    		if(byteList.isEmpty()){
	    			return null;
	    		}
	    		int size = byteList.size();
	    		byte[] bytes = new byte[size];
	    		for (int i = 0; i < size; i++)
	    			bytes[i] = ((Byte) byteList.get(i)).byteValue();
	    		return bytes;
	    	}
	    	catch (Exception ex)
	    	{
	    		ex.printStackTrace();
	    		return null;
	    	}
	    }

	/**
	 * Builds one map per regional server for a report listing, joining RegionalServerInfo.NAME to
	 * the report table's RegionID. Keys are DisplayName, Name, ProbeID, Status (the up state from
	 * DistributedNocUtil), Time, Description (the stored report status) and Data. After an error,
	 * the rows gathered so far are returned.
	 */
	public  List getProbeList()
	{
		List probeLIst	= new ArrayList();
		Connection conn = null;
		DataSet ds		= null;
		try {
			SelectQuery selQ = new SelectQueryImpl(new Table("RegionalServerInfo"));
			selQ.addSelectColumn(new Column("RegionalServerInfo","*"));
			selQ.addSelectColumn(new Column(TABLE_NAME,"*"));
			selQ.addJoin(new Join("RegionalServerInfo",TABLE_NAME,new String[]{"NAME"},new String[]{"RegionID"},1));

			RelationalAPI relapi = RelationalAPI.getInstance();
			conn			= relapi.getConnection();
			ds				= relapi.executeQuery(selQ, conn);

			while(ds.next())
			{
				Map probeDetail	= new HashMap();
				String probeName= (String)ds.getValue("NAME");
				probeDetail.put("DisplayName", OpmeeHandler.getInstance().getProbeDisplayName(probeName));
				probeDetail.put("Name", probeName);
				probeDetail.put("ProbeID", OpmeeHandler.getInstance().getProbeIDForProbeName(probeName));
				probeDetail.put("Status", DistributedNocUtil.getInstance().isProbeUp((String)ds.getValue("NAME")));
				// Report columns that come back null are shown as "-"; Data holds only the label
				// "Download Report" when ReportData is present, never the report itself.
				probeDetail.put("Time", ds.getValue("DataCollectedTime") == null ? "-" : ds.getValue("DataCollectedTime"));
				probeDetail.put("Description", ds.getValue("Status") == null ? "-" : ds.getValue("Status"));
				probeDetail.put("Data", ds.getValue("ReportData") == null ? "-" : "Download Report");
				probeLIst.add(probeDetail);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The dataset is closed before its connection, each in its own empty catch, so a
			// failure closing one still lets the other close.
			try
			{ if( ds != null) ds.close(); } catch (Exception e){}
			
			try
			{ if( conn != null) conn.close(); } catch (Exception e){}
		}
		return probeLIst;
	}
	
	  /**
	   * Sends the properties of a Device or Interface MO of this probe to Central as a ReSync request.
	   * @param moName MO name
	   */
	  public  void reSyncMO(String moName)
	  {
		  try
		  {
			  // Runs only on a setup flagged as OPM/OPM Plus probe or MSP probe; anywhere else the
			  // call is logged and ignored.
			  if(!NmsUtil.isOPMProbe_OR_OPMPlusProbe  && !NmsUtil.isMSPProbe)
			  {
				  OpManagerLogger.DISTOUT.log("ReSync MO is skipped as the setup isn't an OPM Probe ::: "+moName, 1);
				  return;
			  }
			  TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
	            ManagedObject moObj = topoAPI.getByName(moName);
	            if(moObj == null)
	            {
	      		  OpManagerLogger.DISTOUT.log("Due to NULL MO, ReSync is skipped for ::: "+moName, 1);
	      		  return;
	            }
	            // Only devices (Node) and interfaces (IpAddress) are re-synced; any other MO type
	            // is logged and skipped.
	            if(!(moObj instanceof Node) && !(moObj instanceof IpAddress))
	            {
	      		  OpManagerLogger.DISTOUT.log("ReSync is skipped as MO is neither a Device nor an Interface ::: "+moName, 1);
	      		  return;
	            }
	            Properties moProps = moObj.getProperties();
	            // groupNames is removed before the copy into syncProps, so it never reaches the
	            // XML sent to Central.
	            moProps.remove("groupNames");
	            Properties syncProps = new Properties();
	            syncProps.putAll(moProps);
	      	    OpManagerLogger.DISTOUT.log("ReSync MO Props ::: "+NmsUtil.getLogMOProps(syncProps), 1);
				// The properties become a "Topology" element with requestID ReSyncMO, wrapped in a
				// document element, and RegionalTopoListener sends it with the MO's own type.
				Element elt = XmlParseUtil.createNodeFromProperties(syncProps,"Topology");
				elt.setAttribute("requestID","ReSyncMO");
	            Element element = XmlParseUtil.createDocElement(elt);
	            RegionalTopoListener.getInstance().sendData(element,null,moName,moObj.getType(),"ReSync");
	            OpManagerLogger.DISTOUT.log("ReSync MO request sent to Central ::: "+moName, 1);
		  }
		  catch(Exception ex)
		  {
			  ex.printStackTrace();
		  }
	  }
	  
	  /**
	   * Re-syncs a URL monitor object to Central. For a deleted object only its name is sent.
	   */
	  
		public  void reSyncUrlObj(String moName, String method)
		{
			 try
			 {
			     Properties syncProps = new Properties();
				 // The empty-name check runs before the probe-type check, so an empty name is
				 // logged as such even on a non-probe setup.
				 if(moName == null || moName.isEmpty())
				 {
	      		  OpManagerLogger.DISTOUT.log("ReSync UrlObject is skipped due to empty MO Name ::: "+moName, 1);
	      		  return;
				 }
				  if(!NmsUtil.isOPMProbe_OR_OPMPlusProbe  && !NmsUtil.isMSPProbe)
				  {
	      		  OpManagerLogger.DISTOUT.log("ReSync UrlObject is skipped as the setup isn't an OPM Probe ::: "+moName, 1);
	      		  return;
				  }
			     TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			     // A name that resolves to another MO kind fails this cast with
			     // ClassCastException, which the catch logs.
			     UrlObject urlObj = (UrlObject) topoAPI.getByName(moName);
			     if(urlObj == null)
			     {
			    	// Writing "Deleted".equals(method) keeps a null method on the skip path
			    	// instead of throwing.
			    	if(!"Deleted".equals(method))
			    	{
		      		  OpManagerLogger.DISTOUT.log("Due to NULL MO, ReSync is skipped for ::: "+moName, 1);
		      		  return;
			    	}
		      		OpManagerLogger.DISTOUT.log("Yes URLObject is null for delete case ::: "+moName, 1);
		      		syncProps.put("name", moName);
			     }
			     else
			     {
				     syncProps.putAll(urlObj.getProperties());
				     // For a live object every property is sent, plus webNMS set to this probe's
				     // region ID from NOCServerCommAPI, replacing any webNMS value already in the
				     // properties.
				     String webnms =NOCServerCommAPI.getInstance().getRegionID();
	                 syncProps.put("webNMS", webnms);
			     }
		    	 OpManagerLogger.DISTOUT.log("EEDataSyncUtil :: reSyncUrlObj MO Props and method ::: "+NmsUtil.getLogMOProps(syncProps)+ " :: "+method, 1);
		         Element elt = XmlParseUtil.createNodeFromProperties(syncProps,"ManagedObject");
		         // With no live object the class name falls back to UrlObject, so the element
		         // always carries implClassName.
		         elt.setAttribute("implClassName", urlObj != null ? urlObj.getClass().getName() : UrlObject.class.getName());
		         elt.setAttribute("requestID", method);
		         Element element = XmlParseUtil.createDocElement(elt);
		         // Sent with MO type "URL" and tag reSyncUrlObj; the requestID above carries the
		         // caller's method string unchanged.
		         RegionalTopoListener.getInstance().sendData(element,null,moName,"URL","reSyncUrlObj");
			 }
	         catch(Exception ex)
	         {
	        	 OpManagerLogger.DISTERR.fail("EEDataSyncUtil :: reSyncUrlObj : Error occurred in doing the operation - moName : "+moName, ex);
	         }
		}

	  /**
	   * Re-syncs an APM object to Central. For a deleted object only its name is sent.
	   */

	  public  void reSyncAPMobj(String moName, String method)
	  {
		  try
		  {
				Properties syncProps = new Properties();
				if(moName == null || moName.isEmpty())
				{
		    		  OpManagerLogger.DISTOUT.log("ReSync APMObject is skipped due to empty MO Name ::: "+moName, 1);
		    		  return;
				}
				if(!NmsUtil.isOPMProbe_OR_OPMPlusProbe  && !NmsUtil.isMSPProbe)
				{
		    		  	OpManagerLogger.DISTOUT.log("ReSync APMObject is skipped as the setup isn't an OPM Probe ::: "+moName, 1);
		    		  	return;
				}
		    	TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
				// Same flow as reSyncUrlObj, but the cast is to APMObject, so a name of another MO
				// kind fails here and the catch logs it.
				APMObject apmObj = (APMObject) topoAPI.getByName(moName);
				if(apmObj == null)
				{
					// When the object is missing, any method other than "Deleted", including null,
					// ends the call here.
					if(!"Deleted".equals(method))
					{
		      		  OpManagerLogger.DISTOUT.log("Due to NULL MO, ReSync is skipped for ::: "+moName, 1);
		      		  return;
			    	}
		      		OpManagerLogger.DISTOUT.log("Yes APMObject is null for delete case ::: "+moName, 1);
		      		syncProps.put("name", moName);
				}
				else
				{
		    	syncProps.putAll(apmObj.getProperties());
				String webnms =NOCServerCommAPI.getInstance().getRegionID();
	            syncProps.put("webNMS", webnms);
				}
				OpManagerLogger.DISTOUT.log("EEDataSyncUtil :: reSyncAPMobj MO Props and method ::: " + NmsUtil.getLogMOProps(syncProps) + " :: " + method, 1);
				Element elt = XmlParseUtil.createNodeFromProperties(syncProps, "ManagedObject");
				elt.setAttribute("implClassName", apmObj != null ? apmObj.getClass().getName() : APMObject.class.getName());
				elt.setAttribute("requestID", method);
				Element element = XmlParseUtil.createDocElement(elt);
				// Sent with MO type "APM" and tag reSyncAPMobj.
				RegionalTopoListener.getInstance().sendData(element, null, moName, "APM", "reSyncAPMobj");
		  }
		  catch(Exception ex)
		  {
			  OpManagerLogger.DISTERR.fail("EEDataSyncUtil :: reSyncAPMobj : Error occurred in doing the operation - moName : "+moName, ex);
		  }
	  }

		/**
		 * Changes only the local TOPOUSERPROPS table and sends nothing itself: DELETE_IN_CENTRAL
		 * removes the DeviceReachable row for moName, ADD_DATA_CENTRAL inserts one with value
		 * "no", and any other code does nothing.
		 */
		public  void reSyncTopoUserProps(String moName, int operation)
		{
			try
			{
				String tableName = "TOPOUSERPROPS";
				if(operation == DELETE_IN_CENTRAL)
				{
					// Both NAME and PROPNAME must match, so other user properties of the same MO
					// stay in place.
					Criteria delCrit=new Criteria(new Column(tableName,"NAME"),moName,0);
					delCrit=delCrit.and(new Criteria(new Column(tableName,"PROPNAME"),"DeviceReachable",0));
					DataAccess.delete(delCrit);
					OpManagerLogger.DISTOUT.log(MessageFormat.format("ReSyncTopoUserProps ::: Device Reachable property for {0} is removed" , moName), 1);
				}

				if(operation == ADD_DATA_CENTRAL)
				{
					DataObject dObject=DataAccess.constructDataObject();
					Row row = new Row(tableName);
					row.set("NAME",moName);
					// OWNERNAME is set to the four-letter string "NULL", not to a database null.
					row.set("OWNERNAME","NULL");
					row.set("PROPNAME","DeviceReachable");
					row.set("PROPVAL","no");
					dObject.addRow(row);
					// No lookup precedes the insert, so a second ADD for the same name attempts a
					// second row; any failure is printed by the catch.
					DataAccess.add(dObject);
					OpManagerLogger.DISTOUT.log(MessageFormat.format("ReSyncTopoUserProps ::: Device Reachable property for {0} is added" , moName), 1);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		
		/**
		 * This method is to ReSync the Custom Fields data in DB.
		 * @param 
		 * 	moName: Managed Object name 
		 * 	isDevice: Is the MO a Device or an Interface
		 * 	operation: Operation to be performed in Central.
		 */
		public  void reSyncCustomFields(String moName, boolean isDevice, int operation)
		{
			try
			{
				if(!NmsUtil.isOPMProbe_OR_OPMPlusProbe  && !NmsUtil.isMSPProbe)
				{
				OpManagerLogger.DISTOUT.log("ReSync CFs is skipped as the setup isn't an OPM Probe ::: "+moName, 1);
				return;
				}
				// The same flag picks the table and the object type passed to CustomFieldsDBUtil:
				// 1 when isDevice is true, 2 otherwise.
				String tableName = isDevice ? "CustomFieldsForDevices" : "CustomFieldsForInterfaces";
				Integer objectType = isDevice ? 1 : 2;
				List<String> assignedCFs = CustomFieldsDBUtil.getInstance().getAssociatedCFAliases(objectType);
				OpManagerLogger.DISTOUT.log("ReSync CFs >>  Assigned Custom Fields ::: "+assignedCFs, 1);
				SelectQuery sq = new SelectQueryImpl(new Table (tableName));
				// The query selects DEVICENAME plus one column per assigned alias, so custom-field
				// columns that are not assigned are neither read nor sent.
				sq.addSelectColumn(new Column(tableName, "DEVICENAME"));
				for (String aliasName : assignedCFs) 
				{
					sq.addSelectColumn(new Column(tableName, aliasName));
				}
				sq.setCriteria(new Criteria(new Column(tableName, "DEVICENAME"), moName, 0));
				DataObject cfDO = DataAccess.get(sq);
				// With no local row only DELETE_IN_CENTRAL acts, by sending a delete criteria on
				// DEVICENAME; ADD and UPDATE are skipped. A DELETE while the row still exists
				// falls through below and sends nothing.
				if(cfDO == null || cfDO.isEmpty() )
				{
					if(operation == DELETE_IN_CENTRAL)
					{
						Criteria delCrit=new Criteria(new Column(tableName, "DEVICENAME"),moName,0);
						ITOMEEDataTransfer.getInstance().sendDeleteCriteria(delCrit, 337);
						OpManagerLogger.DISTOUT.log("ReSync CFs >> Delete criteria sent to Central ::: "+moName, 1);
					}
					else
					{
						OpManagerLogger.DISTOUT.log("Due to NULL or EMPTY DO, ReSync CFs is skipped for ::: "+moName, 1);
					}
					return;
				}
				Row row = cfDO.getFirstRow(tableName);
				if(operation == ADD_DATA_CENTRAL)
				{
					// ADD sends a new data object holding just the first matching row, apart from
					// the data object it was read into.
					DataObject cfAddDO = new WritableDataObject();
					cfAddDO.addRow(row);
					ITOMEEDataTransfer.getInstance().sendData(cfAddDO, 337);
					OpManagerLogger.DISTOUT.log("ReSync CFs >> Add DO Sent to Central ::: "+cfAddDO, 1);
				}
				else if(operation == UPDATE_DATA_CENTRAL)
				{
					// UPDATE marks the row dirty and registers it on the queried data object,
					// which is then sent whole.
					row.markAsDirty(-99);
					cfDO.updateRow(row);
					ITOMEEDataTransfer.getInstance().sendData(cfDO, 337, 1);
					OpManagerLogger.DISTOUT.log("ReSync CFs >> Update DO Sent to Central ::: "+cfDO, 1);
				}
				
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		/**
		 * This method is to ReSync the Entire Table data from DB.
		 * @param
		 * 	name: value to match in the given column
		 * 	columnName: column name eg "ID","DESTID","NAME" of each table.
		 * 	tableName: table name  eg Alarm ,EventData
		 * 	operation: Operation to be performed in Central

		 */
		public  void reSyncTable(String name, String columnName, String tableName, int operation) {

			try {
				if(!NmsUtil.isOPMProbe_OR_OPMPlusProbe  && !NmsUtil.isMSPProbe)
				{
					OpManagerLogger.DISTOUT.log("ReSync Table is skipped as the setup isn't an OPM Probe ::: "+tableName, 1);
					return;
				}
				OpManagerLogger.DISTOUT.log("ReSync Table >>  Assigned  Table :: " + tableName + " ::: " + name, 1);
				SelectQuery sq = new SelectQueryImpl(new Table(tableName));
				sq.addSelectColumn(new Column(tableName,"*"));
				// Rows are found where one column equals name; the same column and value form the
				// delete criteria when nothing is found.
				sq.setCriteria(new Criteria(new Column(tableName, columnName), name, 0));
				DataObject tableDO = DataAccess.get(sq);
				// Same decision table as reSyncCustomFields: no rows with DELETE sends a delete
				// criteria, no rows otherwise is skipped, and a DELETE while rows still exist
				// sends nothing.
				if (tableDO == null || tableDO.isEmpty()) {
					if(operation == DELETE_IN_CENTRAL)
					{
						Criteria delCrit=new Criteria(new Column(tableName, columnName),name,0);
						ITOMEEDataTransfer.getInstance().sendDeleteCriteria(delCrit, 318);
						OpManagerLogger.DISTOUT.log("ReSync table >> Delete criteria sent to Central "+tableName+" ::: " + name, 1);
					}
					else
					{
						OpManagerLogger.DISTOUT.log("Due to NULL or EMPTY DO, ReSync table is skipped for ::: " + name, 1);
					}
					return;
				}
				// Only the first matching row takes part: ADD sends it alone, and UPDATE marks
				// only it dirty before sending the whole queried data object.
				Row row = tableDO.getFirstRow(tableName);
				if(operation == ADD_DATA_CENTRAL)
				{
					DataObject tableAddDO = new WritableDataObject();
					tableAddDO.addRow(row);
					ITOMEEDataTransfer.getInstance().sendData(tableAddDO, 318);
					OpManagerLogger.DISTOUT.log("ReSync Table >> Add DO Sent to Central ::: "+tableAddDO, 1);
				}
				else if(operation == UPDATE_DATA_CENTRAL)
				{
					row.markAsDirty(-99);
					tableDO.updateRow(row);
					ITOMEEDataTransfer.getInstance().sendData(tableDO, 318, 1);
					OpManagerLogger.DISTOUT.log("ReSync Table >> Update DO Sent to Central ::: "+tableDO, 1);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		} 
	
	
	//updateTable for PolledData.Period
public void updatePDPeriod(String pollID, String period){
		
		// Sets PolledData.Period for one ID through a pooled prepared statement: the statement ID
		// for this query is looked up, the statement fetched, both parameters bound as longs and
		// the statement run. The lookup and fetch happen before the try, so a failure there
		// reaches the caller and nothing is returned to the pool.
		String query = "update PolledData set Period =? Where ID = ?";
		int prepareStmtForUID = NmsUtil.relapi.getPreparedStatementID(query);
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForUID);
		PreparedStatement preparedStmtUID = ps.getPreparedStatement();
		ResultSet rs = null;
		try{
			
			// Both strings must parse as longs; a non-numeric period or pollID throws
			// NumberFormatException before the statement runs, the catch prints it and the row is
			// left as it was.
			preparedStmtUID.setLong(1, Long.parseLong(period));
			preparedStmtUID.setLong(2, Long.parseLong(pollID));
			APIDBUtil.getInstance().getResultSet(preparedStmtUID);
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
		finally
		{
			try
			{
				if(rs != null) {
					rs.close();
				}
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}
			// Returns the statement to the pool on every path once it has been fetched.
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
	
	}


	/**
	 * Delegates to OputilsDistributionUtil: DELETE passes a criteria on SPMInputConfig.CONFIG_ID
	 * to deleteSPMDataInCentralWithConfigId and returns; ADD and UPDATE both build the switch data
	 * object for the config ID and pass it to the same update call, differing only in the log
	 * line.
	 */
	public  void reSyncSpmTable(String config_id,int operation)
    {    	
		try
		{
			if(!NmsUtil.isOPMProbe_OR_OPMPlusProbe  && !NmsUtil.isMSPProbe)
			{
	    		  OpManagerLogger.DISTOUT.log("reSyncSpmTable Table is skipped as the setup isn't an OPM Probe ::: OpUtilsResources", 1);
	    		  return;
			}
				if(operation == DELETE_IN_CENTRAL)
				{
					Criteria spmDeleteQuerry = new Criteria(new Column("SPMInputConfig", "CONFIG_ID"), config_id, 0);
					new OputilsDistributionUtil().deleteSPMDataInCentralWithConfigId(spmDeleteQuerry);
					OpManagerLogger.DISTOUT.log(" reSyncSpmTable table is deleted for config_id ::: " + config_id, 1);
					return;
				}
			 if(operation == ADD_DATA_CENTRAL)
			  {
				  // For ADD and UPDATE config_id must parse as a long, otherwise the catch prints
				  // the error and nothing is sent; the delete path puts the string into its
				  // criteria as given.
				  DataObject dataObj = new OputilsDistributionUtil().getSwitchDOForCentral(Long.parseLong(config_id));
				  new OputilsDistributionUtil().updateSPMDataObjectToCentral(dataObj);
				  OpManagerLogger.DISTOUT.log("reSyncSpmTable Table >> Add DO Sent to Central ::: ", 1);
			  }
			 if(operation == UPDATE_DATA_CENTRAL)
			  {
				  DataObject dataObj = new OputilsDistributionUtil().getSwitchDOForCentral(Long.parseLong(config_id));
				  new OputilsDistributionUtil().updateSPMDataObjectToCentral(dataObj);
				  OpManagerLogger.DISTOUT.log("reSyncSpmTable Table >> UPDATE DO Sent to Central ::: ", 1);
			  }

		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    /**
	 * This method is to ReSync the Entire Table data from DB.
	 * @param
	 * 	name: values to match in the given column
	 * 	columnName: column name eg "ID","DESTID","NAME" of each table.
	 * 	tableName: table name  eg Alarm ,EventData
	 * 	operation: Operation to be performed in Central

	 */
	public  void reSyncTableWithMultipleVal(List<String> name, String columnName, String tableName, int operation) {

		try {
			if(!NmsUtil.isOPMProbe_OR_OPMPlusProbe  && !NmsUtil.isMSPProbe)
			{
				OpManagerLogger.DISTOUT.log("ReSyncTableWithMultipleVal is skipped as the setup isn't an OPM Probe ::: "+tableName, 1);
				return;
			}
			OpManagerLogger.DISTOUT.log("ReSync Table With MultipleVal >>  Assigned  Table :: " + tableName + " ::: " + name, 1);
			SelectQuery sq = new SelectQueryImpl(new Table(tableName));
			sq.addSelectColumn(new Column(tableName,"*"));
			// The criteria is built from the whole list, turned into an array, with each entry a
			// value to match in the column.
			sq.setCriteria(new Criteria(new Column(tableName, columnName), name.toArray(), 8));
			DataObject tableDO = DataAccess.get(sq);
			// No rows: DELETE sends the same list criteria and other codes are skipped. With rows
			// present only ADD does anything; UPDATE and DELETE send nothing.
			if (tableDO == null || tableDO.isEmpty()) {
				if(operation == DELETE_IN_CENTRAL)
				{
					Criteria delCrit=new Criteria(new Column(tableName, columnName),name.toArray(),8);
					ITOMEEDataTransfer.getInstance().sendDeleteCriteria(delCrit, 318);
					OpManagerLogger.DISTOUT.log("ReSync table With MultipleVal >> Delete criteria sent to Central "+tableName+" ::: " + name, 1);
				}
				else
				{
					OpManagerLogger.DISTOUT.log("Due to NULL or EMPTY DO, ReSync multiple value table is skipped for ::: " + name, 1);
				}
				return;
			}
			if(operation == ADD_DATA_CENTRAL)
			{
				DataObject tableAddDO;
				Iterator entIter=tableDO.getRows(tableName);
				// Each matching row goes in its own data object and its own transfer call, so n
				// rows give n sends; an error partway ends the loop with the earlier rows already
				// sent.
				while(entIter.hasNext()) {
					Row row=(Row)entIter.next();
					tableAddDO = new WritableDataObject();
					tableAddDO.addRow(row);
					ITOMEEDataTransfer.getInstance().sendData(tableAddDO, 318);
					OpManagerLogger.DISTOUT.log("ReSync Table >> Add DO Sent to Central ::: "+tableAddDO, 1);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends a VMware VM or datastore entity and its datastore mappings to Central.
	 */
	public  void reSyncAddVMwareEntity(String entID, String type)
	{
		try
		{
			if(!NmsUtil.isOPMProbe_OR_OPMPlusProbe  && !NmsUtil.isMSPProbe)
			{
				OpManagerLogger.DISTOUT.log("ReSyncAddVMwareEntity is skipped as the setup isn't an OPM Probe ::: ", 1);
				return;
			}
			OpManagerLogger.DISTOUT.log("VMware ReSync Table >>  for "+type+" ::: " + entID, 1);
			// A type other than the two matched below keeps this new object, and nothing is sent
			// unless the object holds rows; a null from VMwareDBUtil also skips sending.
			DataObject tableAddDO = new WritableDataObject();

			if(type.equalsIgnoreCase("VMware-VM")) {
				tableAddDO = VMwareDBUtil.getInstance().getVMCentralSyncDO(entID);
			}
			else if(type.equalsIgnoreCase("VMware-Datastore")) {
				tableAddDO = VMwareDBUtil.getInstance().getDatastoreCentralSyncDO(entID);
			}
			if(tableAddDO != null && !tableAddDO.isEmpty())
			{
				ITOMEEDataTransfer.getInstance().sendData(tableAddDO, 318);
				OpManagerLogger.DISTOUT.log("ReSync Table >> Add DO Sent to Central ::: "+tableAddDO, 1);
				// After the entity, its VwVMDatastoreMap rows are re-sent as ADD through
				// reSyncTableWithMultipleVal, keyed by VM_ID for a VM and VDATASTORE_ID for a
				// datastore; e.g. entID "42" of type VMware-VM re-sends every map row whose VM_ID
				// is "42".
				if(type.equalsIgnoreCase("VMware-VM")) {
					List<String> entList = new ArrayList<>();
					entList.add(entID);
					reSyncTableWithMultipleVal(entList, "VM_ID","VwVMDatastoreMap",ADD_DATA_CENTRAL);
				}
				else if(type.equalsIgnoreCase("VMware-Datastore")) {
					List<String> entList = new ArrayList<>();
					entList.add(entID);
					reSyncTableWithMultipleVal(entList, "VDATASTORE_ID","VwVMDatastoreMap",ADD_DATA_CENTRAL);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	  /**
	   * Re-syncs a Meraki network MO of this probe to Central.
	   */
	  public  void reSyncMerakiNetworkMOobj(String moName, String method)
	  {
		  try
		  {
			  Properties syncProps = new Properties();
			  if(moName == null || moName.isEmpty())
			  {
				  OpManagerLogger.DISTOUT.log("ReSync MerakiNWObj is skipped due to empty MO Name ::: "+moName, 1);
				  return;
			  }
			  if(!NmsUtil.isOPMProbe_OR_OPMPlusProbe  && !NmsUtil.isMSPProbe)
			  {
				  OpManagerLogger.DISTOUT.log("ReSync MerakiNWObj is skipped as the setup isn't an OPM Probe ::: "+moName, 1);
				  return;
			  }
			  TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			  ManagedObject merakiNWObj = topoAPI.getByName(moName);
			  // Unlike the URL and APM variants there is no delete path: a missing object is
			  // always skipped, whatever method holds.
			  if(merakiNWObj == null)
			  {
				  OpManagerLogger.DISTOUT.log("Due to NULL MO, ReSync is skipped for ::: "+moName, 1);
				  return;
			  }
			  syncProps.putAll(merakiNWObj.getProperties());
			  String webnms =NOCServerCommAPI.getInstance().getRegionID();
			  // webNMS is set to this probe's region ID, as in reSyncUrlObj.
			  syncProps.put("webNMS", webnms);
			  OpManagerLogger.DISTOUT.log("EEDataSyncUtil :: reSyncAPMobj MO Props and method ::: " + NmsUtil.getLogMOProps(syncProps) + " :: " + method, 1);
			  Element elt = XmlParseUtil.createNodeFromProperties(syncProps, "ManagedObject");
			  elt.setAttribute("implClassName", merakiNWObj.getClass().getName());
			  elt.setAttribute("requestID", method);
			  Element element = XmlParseUtil.createDocElement(elt);
			  // Sent with MO type "MerakiNWObjec" and tag "reSyncMErakiMO" exactly as spelled
			  // here; requestID holds the caller's method.
			  RegionalTopoListener.getInstance().sendData(element, null, moName, "MerakiNWObjec", "reSyncMErakiMO");
		  }
		  catch(Exception ex)
		  {
			  OpManagerLogger.DISTERR.fail("EEDataSyncUtil :: reSyncAPMobj : Error occurred in doing the operation - moName : "+moName, ex);
		  }
	  }


	/**
	 * This method should be called whenever StackMemberObject is deleted or added in the probe.
	 */
	public  void reSyncStackSwitchInstObject(String moName,TopoAPI topoAPI,String method,int methodType)
	{
		try
		{
			// Only the OPM/OPM Plus probe flag lets this through; the MSP probe flag, accepted by
			// the other reSync methods, does not, and the return is silent.
			if (!NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
				return;
			}
			
			if (moName == null || moName.isEmpty()) {
				OpManagerLogger.DISTOUT.log("SwitchStack::ReSyncMO:: MO Sync Skipped as Name is Empty or NULL ::: " + moName + " :: " + method,
						1);
				return;
			}
						
			ManagedObject swInstObj = null;
			// methodType 1 sends the object when it exists and its type is SWITCHSTACK; 2 sends a
			// name-only removal when the object no longer exists; any other value does nothing.
			// Lookups use the caller's topoAPI, not one fetched here.
			switch(methodType)
			{
				case 1:
						swInstObj = topoAPI.getByName(moName);
						if(swInstObj!=null && "SWITCHSTACK".equals(swInstObj.getType()))
						{
							Properties syncProps = new Properties();
							syncProps.putAll(swInstObj.getProperties());

							Element elt = XmlParseUtil.createNodeFromProperties(syncProps, "ManagedObject");
							elt.setAttribute("implClassName", swInstObj.getClass().getName());
							elt.setAttribute("requestID", method);
							Element element = XmlParseUtil.createDocElement(elt);

							RegionalTopoListener.getInstance().sendData(element, null, moName, "SWITCHSTACK", "reSyncSWStackInstObj");

							OpManagerLogger.DISTOUT.log("SwitchStack::ReSyncMO:: Update MO at CS req sent::: name=" + moName,
									1);
						}
						else
						{
							OpManagerLogger.DISTOUT.log("SwitchStack::ReSyncMO:: Update MO at CS is skipped as MO is not available or invalid at Probe ::: "+moName+" :: isAvail="+(swInstObj!=null),1);
						}
						break;

				case 2:
						swInstObj = topoAPI.getByName(moName);
						if(swInstObj==null)
						{
							Properties syncProps = new Properties();
							syncProps.put("name", moName);
							Element elt = XmlParseUtil.createNodeFromProperties(syncProps, "ManagedObject");
							// With no object left, implClassName names the base ManagedObject
							// class and only the name is carried.
							elt.setAttribute("implClassName", ManagedObject.class.getName());
							elt.setAttribute("requestID", method);
							Element element = XmlParseUtil.createDocElement(elt);

							RegionalTopoListener.getInstance().sendData(element, null, moName, "SWITCHSTACK", "reSyncSWStackInstObj");

							OpManagerLogger.DISTOUT.log("SwitchStack::ReSyncMO:: Remove MO at CS req sent :::" + moName, 1);
						}
						else
						{
							OpManagerLogger.DISTOUT.log("SwitchStack::ReSyncMO:: Remove MO at CS req is skipped as MO is available at Probe ::: "+moName,1);
						}
						break;				
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	  
}
