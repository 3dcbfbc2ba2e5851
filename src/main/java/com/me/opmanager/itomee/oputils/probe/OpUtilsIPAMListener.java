/*
 * Applies IPAM subnet data sent under module ID 1502 to the local database and acknowledges each
 * request. SPPNOCHandler calls setRequest with a map that holds an operation code and a payload.
 * Adds and updates write a persistence DataObject as given. Add/update merges a probe's SubNetwork
 * and IPAMSummary rows into the stored rows and pushes a scan-status JSON to connected sessions.
 * Migration and ADD1 parse XML elements into new rows, but only for NETIDs not yet stored. The
 * listener is a singleton: building it registers it, and shutDown deregisters it and clears the
 * instance.
 */
package com.me.opmanager.itomee.oputils.probe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.netutils.api.spm.SPMAPIUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.manageengine.server.pns.PNSProvider;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpUtilsIPAMListener implements ModuleListener{
    /**
     * Every setRequest branch logs at WARNING, including normal traffic, so these entries do not
     * by themselves mean a failure.
     */
    static private Logger logger = Logger.getLogger("OpUtilsAPI");
    /**
     * Keys into the HashMap returned by DataObject.getObjectData: OperationType holds the Integer
     * code and DataObject holds the payload, which is a persistence DataObject or an XML Element
     * depending on the code.
     */
    public static final String OPERATION_TYPE_STRING = "OperationType";
    public static final String DATA_OBJECT_STRING = "DataObject";
    public static final String MAP_OBJECT_STRING = "MapObject";
    public static final String DATA_OBJECT_CRITERIA = "Criteria";
    /**
     * Codes matched by the switch in setRequest; a code with no case, such as 3 or 5, does nothing
     * and still gets the plain acknowledgment.
     */
    public static final int OPERATION_ADD = 1;
    public static final int OPERATION_UPDATE = 2;
    public static final int OPERATION_DELETE = 3;
    public static final int OPERATION_ADD_UPDATE = 4;
    public static final int OPERATION_UPDATE_BY_UPDATEQUERY = 5;
    public static final int OPERATION_DATAMIGRATION = 6;
    public static final int OPERATION_ADD1 = 7;
   
   /**
    * Shared across callers; getInstance is synchronized so two threads can't both see null and
    * build, and so register, two listeners.
    */
   private static OpUtilsIPAMListener instance = null;
   private OpUtilsIPAMListener(){
       // Registration happens in the constructor, so obtaining the instance is what subscribes it;
       // a failure is only printed, leaving an unregistered instance.
       registerForResponse();
    }
   public static synchronized OpUtilsIPAMListener getInstance(){
       if(instance == null){
           instance = new OpUtilsIPAMListener();
       }
       return instance;
   }
    private void registerForResponse() {
        try{
            SPPNOCHandler.getInstance().registerForNotification(1502, this);
        }catch (Exception e) {
                e.printStackTrace();
            }
    }
    

    @Override
    public Properties setRequest(DataObject dataObject) {
        logger.log(Level.WARNING,"OpUtilsIPAMListener.java  Oputils ipam setRequest dataObject "+dataObject);
        HashMap<String, Object> notifyMap = (HashMap)dataObject.getObjectData();
        // The cast unboxes an Integer; it sits outside every try block, so a missing or
        // non-Integer value throws out of setRequest instead of producing an error acknowledgment.
        int operationType = (int)notifyMap.get(OPERATION_TYPE_STRING );
        switch (operationType) {
        case OPERATION_ADD :
            try{
                logger.log(Level.WARNING,"OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_ADD "+notifyMap.get(DATA_OBJECT_STRING));
                // The payload must be a persistence DataObject; a different type fails the cast,
                // lands in the catch and returns an error ACK naming the exception message.
                DataAccess.add((com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING));
                // The available-count cache is reloaded only after a successful write, because a
                // throwing write jumps straight to the catch.
                LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
            }catch (Exception exx) {
                logger.log(Level.WARNING,"OpUtilsIPAMListener.java setRequest   Oputils ipam sException  "+exx);
                return EEFrameworkUtil.sendACKResponse("1502 :: Oputils ipam add sException : "+exx.getMessage());
            }
            break;
        case OPERATION_UPDATE :
            try{
                logger.log(Level.WARNING,"OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_UPDATE "+notifyMap.get(DATA_OBJECT_STRING));
                DataAccess.update((com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING));
                LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();
            }catch (Exception exx) {
                logger.log(Level.WARNING,"OpUtilsIPAMListener.java setRequest Oputils ipam sException  "+exx);
                return EEFrameworkUtil.sendACKResponse("1502 :: Oputils ipam update sException : "+exx.getMessage());
            }
            break;
       case OPERATION_ADD_UPDATE :
            try{
                logger.log(Level.WARNING,"OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_ADD_UPDATE "+notifyMap.get(DATA_OBJECT_STRING));
                    com.adventnet.persistence.DataObject dataobj = (com.adventnet.persistence.DataObject)notifyMap.get(DATA_OBJECT_STRING);
                     // Only the first SubNetwork row of the incoming object is used; when it has
                     // none, nothing is written and the plain acknowledgment is returned.
                     Row subnetRow = dataobj.getFirstRow("SubNetwork");
                     if(subnetRow != null)
                     {
                         Long netid = (Long)subnetRow.get("NETID");
                         Criteria subnetCriteria = new Criteria(new Column("SubNetwork", "NETID"), netid, QueryConstants.EQUAL);
                         // getSubnetDO returns null when its query fails, and that null takes the
                         // same path as a subnet with no stored row.
                         com.adventnet.persistence.DataObject centralDo = getSubnetDO(subnetCriteria);
                         
                         // subnet not yet known centrally: store the probe's rows as they are
                         if(centralDo == null || (centralDo != null && centralDo.size("SubNetwork") == -1))
                         { centralDo = DataAccess.constructDataObject();
                         // The probe's rows are handed to DataAccess.update as they are, so any
                         // column the probe filled, including the key, is kept; no notification is
                         // sent on this path.
                         centralDo.addRow(subnetRow);
                         Row probeSummaryRow = dataobj.getRow("IPAMSummary");
                         if(probeSummaryRow != null){
                         centralDo.addRow(probeSummaryRow);
                         }
                         DataAccess.update(centralDo);}
                         else{
                          // Only six subnet columns below are copied from the probe; every other
                          // stored column, such as the network address, keeps its central value.
                          Row cenSubnetRow = centralDo.getRow("SubNetwork");
                          Row cenSummaryRow = centralDo.getRow("IPAMSummary");
                          cenSubnetRow.set("STATUS", subnetRow.get("STATUS"));
                          cenSubnetRow.set("SUBNET_NAME", subnetRow.get("SUBNET_NAME"));
                          cenSubnetRow.set("SUBNET_DESC", subnetRow.get("SUBNET_DESC"));
                          cenSubnetRow.set("VLAN_NAME", subnetRow.get("VLAN_NAME"));
                          cenSubnetRow.set("PHYSICAL_LOC", subnetRow.get("PHYSICAL_LOC"));
                          cenSubnetRow.set("LAST_SCAN_TIME", subnetRow.get("LAST_SCAN_TIME"));
                          centralDo.updateRow(cenSubnetRow);
                          
                          Row probeSummaryRow = dataobj.getRow("IPAMSummary");
                         // The left join in getSubnetDO yields no IPAMSummary row for a subnet
                         // without a summary, so the probe's row is added as new; otherwise each
                         // of its columns, NETID included, is copied onto the stored row.
                         if(cenSummaryRow == null && probeSummaryRow != null){
                             centralDo.addRow(probeSummaryRow);
                          }
                         else if(probeSummaryRow != null)
                         {
                             List allCol = probeSummaryRow.getColumns();
                             Iterator itr = allCol.iterator();
                             while(itr.hasNext())
                             {
                                 String columnName = (String) itr.next(); 
                                 cenSummaryRow.set(columnName, probeSummaryRow.get(columnName));
                             }
                              centralDo.updateRow(cenSummaryRow);
                         }
                          
                          // Subnet and summary changes go out in one update call, after both rows
                          // have been changed in memory.
                          DataAccess.update(centralDo);
                          // The push happens only when the subnet already existed and the probe
                          // sent a summary. The counts come from the probe's row rather than the
                          // merged one, which hold the same values after the column copy.
                          if(probeSummaryRow != null){
                          JSONObject sprop = new JSONObject();
                                    // String.valueOf turns a missing address into the text null
                                    // rather than failing, and the same applies to the scan time
                                    // passed to getCorrectDate.
                                    sprop.put("subnetaddr",""+String.valueOf(subnetRow.get("NETWORKADDRESS")));
                                    sprop.put("status", subnetRow.get("STATUS"));
                                    sprop.put("used", probeSummaryRow.get("USED"));
                                    sprop.put("available", probeSummaryRow.get("AVAILABLE"));
                                    sprop.put("transient", probeSummaryRow.get("TRANSIENT"));
                                    sprop.put("total", probeSummaryRow.get("TOTAL"));
                                    sprop.put("usage", probeSummaryRow.get("IPUSAGE"));
                                    sprop.put("inad", probeSummaryRow.get("PART_AD"));
                                    sprop.put("notinad",probeSummaryRow.get("PART_NON_AD"));
                                    sprop.put("reservedUsed", probeSummaryRow.get("RESERVED_USED"));
                                    sprop.put("reservedAvailable", probeSummaryRow.get("RESERVED_AVAILABLE"));
                                    sprop.put("reservedTransient", probeSummaryRow.get("RESERVED_TRANSIENT"));
                                    sprop.put("reservedTransient",probeSummaryRow.get("RESERVED_TRANSIENT"));
                                    sprop.put("lastscantime",SPMAPIUtil.getCorrectDate(""+String.valueOf(subnetRow.get("LAST_SCAN_TIME"))));
                                    Properties notifObj = new Properties();
                                    // The JSON is stored as a string under one property, converted
                                    // by APIUtil into a JSONObject, and broadcast as text to every
                                    // session PNSProvider holds.
                                    notifObj.put("subnetScanStatusRevAjax", sprop.toString());
                                    JSONObject dataObj  = APIUtil.getInstance().propertiesToJSONObject(notifObj);
                                    PNSProvider.sendToAllConnectedSessions(dataObj.toString());
                          }
                                   }
                     }
             }catch (Exception exx) {
                logger.log(Level.WARNING,"OpUtilsIPAMListener.java setRequest   Oputils ipam sException  "+exx);
                return EEFrameworkUtil.sendACKResponse("1502 :: Oputils ipam add/update sException : "+exx.getMessage());
            }

            break;
        case OPERATION_DATAMIGRATION:
            try{
                logger.log(Level.WARNING,"OpUtilsIPAMListener.java setRequest  IPAM probe data migration ");
                logger.log(Level.WARNING,"OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_ADD "+notifyMap.get(DATA_OBJECT_STRING));
                // The migration payload must be an XML Element; migrationIPAMData rethrows any
                // failure as a RuntimeException, so the catch here turns it into an error ACK.
                migrationIPAMData((Element)notifyMap.get(DATA_OBJECT_STRING));
             }catch (Exception exx) {
                logger.log(Level.WARNING,"OpUtilsIPAMListener.java setRequest    IPAM probe data migrationm sException  "+exx);
                return EEFrameworkUtil.sendACKResponse("1502 :: Oputils ipam datamigration sException : "+exx.getMessage());
            }

            break;
        case OPERATION_ADD1:
            try{
                logger.log(Level.WARNING,"OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_ADD1 "+notifyMap.get(DATA_OBJECT_STRING));
                // All SubNetwork rows are loaded without criteria so each incoming netid can be
                // looked up in memory instead of running one query per element.
                SelectQuery query = new SelectQueryImpl(new Table("SubNetwork"));
                query.addSelectColumn(new Column("SubNetwork", "*"));
                com.adventnet.persistence.DataObject dataObj =DataAccess.get(query);
                Element subnetElement = (Element)notifyMap.get(DATA_OBJECT_STRING);
               NodeList allSubnetElements = subnetElement.getElementsByTagName("SubNetwork");
                for(int temp1 = 0; temp1 < allSubnetElements.getLength(); temp1++) {
                    Node node1 = allSubnetElements.item(temp1);
                    if(node1.getNodeType() == Node.ELEMENT_NODE) {
                        Element subElement = (Element) node1;
                        // Elements whose netid attribute IPAMAPIUtil.isNotNull rejects are
                        // skipped. A non-numeric netid makes new Long throw, and since the only
                        // write comes after the loop, nothing from that request is stored.
                        if(IPAMAPIUtil.isNotNull(subElement.getAttribute("netid"))) {
                            
                            Row existRow = dataObj.getRow("SubNetwork",new Criteria(new Column("SubNetwork", "NETID"), new Long(subElement.getAttribute("netid")), QueryConstants.EQUAL));
                            // A subnet that is already stored is left unchanged; this operation
                            // only inserts rows and never updates them.
                            if(existRow == null) {
                            
                               Row subNetRow = new Row("SubNetwork");
                               List subnetColumns = subNetRow.getColumns();
                               // Each column is read from the attribute with the lowercased column
                               // name, e.g. SUBNET_NAME from subnet_name, and converted to the
                               // column's type by updateDatatoDO.
                               for(int j = 0; j<subnetColumns.size(); j++){
                                  String columnName = subnetColumns.get(j).toString();
                                  if(IPAMAPIUtil.isNotNull(subElement.getAttribute(columnName.toLowerCase()))){
                                      String columnType = subNetRow.getColumnType(columnName);
                                      String subnetColValue = subElement.getAttribute(columnName.toLowerCase());
                                      updateDatatoDO(subNetRow,columnName,columnType,subnetColValue);
                                  }
                               }
                                logger.log(Level.WARNING,"OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_ADD1 new row"+subNetRow);
                                dataObj.addRow(subNetRow);
                                
                            }
                        }
                    }
               }
                // Every new row goes out in a single update call, and the license cache is
                // reloaded only after that call succeeds.
                DataAccess.update(dataObj);
                logger.log(Level.WARNING,"OpUtilsIPAMListener.java  Oputils ipam setRequest OPERATION_ADD1 final"+dataObj);
                LicenseFrameWorkAPI.getInstance().loadAvailableCountCache();

            }catch (Exception exx) {
                logger.log(Level.WARNING,"OpUtilsIPAMListener.java setRequest   Oputils ipam sException  "+exx);
                return EEFrameworkUtil.sendACKResponse("1502 :: Oputils ipam add sException : "+exx.getMessage());
            }
            break;
        }
        return EEFrameworkUtil.sendACKResponse();
    }
    /**
     * Expects text such as a Timestamp's string form, date then time then a fraction after the
     * dot; the fraction digits are parsed as a millisecond count.
     */
    private Timestamp convertStringToTimestamp(String str_date) {
      try {

         DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
         Date date = formatter.parse(str_date);
         Timestamp timeStampDate = new Timestamp(date.getTime());
         
         return timeStampDate;
      } catch (ParseException e) {

         // Unparseable text yields null, so the DATETIME column is set to null instead of aborting
         // the row.
         return null;
      }
    }
    
    /**
     * Converts XML attribute text to the Java type the row expects for the column type name, e.g.
     * INTEGER with text 42 gives Integer 42. Any type not listed is stored as the raw string.
     */
    private void updateDatatoDO( Row rowData,  String columnName, String columnType, String colValue)
   
   {
      
         switch(columnType){
               case "BIGINT":
                  // Long.valueOf, Integer.valueOf and Float.valueOf throw NumberFormatException on
                  // bad text, which ends the caller's whole batch through its catch.
                  rowData.set(columnName, Long.valueOf(colValue));
                  break;
               case "INTEGER":
                  rowData.set(columnName, Integer.valueOf(colValue));
                  break;
               case "DATETIME":
                  rowData.set(columnName, convertStringToTimestamp(colValue));
                 break;
               case "FLOAT":
                  rowData.set(columnName, Float.valueOf(colValue));
                  break;
                default:
                  rowData.set(columnName, colValue);
                 break;    
               }
          
  }
    
    
                @Override
                public int getModuleID() {
                    // Must match the ID passed to registerForNotification and deRegister, and the
                    // prefix of the error acknowledgments.
                    return 1502;
                }


                @Override
                public void shutDown() {
                   // Clearing the instance lets the next getInstance build a new listener, whose
                   // constructor registers it again.
                   SPPNOCHandler.getInstance().deRegister(1502);
                   instance = null;
                }
        
                
              /**
               * Inserts each SubNetwork element whose netid is not yet stored, together with the
               * IPAMSummary rows nested in it. Subnets already present are skipped whole,
               * summaries included, and all new rows are written by one update at the end.
               */
              private void migrationIPAMData(Element probeData) {
                      try{
                          logger.log(Level.WARNING,"OpUtilsIPAMListener.java migrationIPAMData method called ");
                          com.adventnet.persistence.DataObject dataObj = null;
                         SelectQuery query = new SelectQueryImpl(new Table("SubNetwork"));
                         try{
                            // The left join keeps subnets without a summary in the result, so the
                            // netid lookup below sees every stored subnet.
                            query.addJoin(new Join("SubNetwork", "IPAMSummary", new String[] {
                                 "NETID" }, new String[] {
                                 "NETID" }, Join.LEFT_JOIN));
                             query.addSelectColumn(new Column("SubNetwork", "*"));
                             query.addSelectColumn(new Column("IPAMSummary", "*"));
                            dataObj =DataAccess.get(query);
                            logger.log(Level.WARNING,"OpUtilsIPAMListener.java migrationIPAMData existing ipam dataobject  "+dataObj);
                        NodeList allSubnetElements = probeData.getElementsByTagName("SubNetwork");
                         for(int temp1 = 0; temp1 < allSubnetElements.getLength(); temp1++) {
                             Node node1 = allSubnetElements.item(temp1);
                             if(node1.getNodeType() == Node.ELEMENT_NODE) {
                                 Element subElement = (Element) node1;
                                 if(IPAMAPIUtil.isNotNull(subElement.getAttribute("netid"))) {
                                     
                                     Row existRow = dataObj.getRow("SubNetwork",new Criteria(new Column("SubNetwork", "NETID"), new Long(subElement.getAttribute("netid")), QueryConstants.EQUAL));
                                     if(existRow == null) {
                                     
                                        Row subNetRow = new Row("SubNetwork");
                                        List subnetColumns = subNetRow.getColumns();
                                        for(int j = 0; j<subnetColumns.size(); j++){
                                           String columnName = subnetColumns.get(j).toString();
                                           if(IPAMAPIUtil.isNotNull(subElement.getAttribute(columnName.toLowerCase()))){
                                               String columnType = subNetRow.getColumnType(columnName);
                                               String subnetColValue = subElement.getAttribute(columnName.toLowerCase());
                                               updateDatatoDO(subNetRow,columnName,columnType,subnetColValue);
                                           }
                                        }
                                         dataObj.addRow(subNetRow);
                                         logger.log(Level.WARNING,"OpUtilsIPAMListener.java migrationIPAMData New subnet row added  "+subNetRow);
                                         // getElementsByTagName searches all descendants of the
                                         // subnet element, not just its direct children, and each
                                         // match becomes its own IPAMSummary row.
                                         NodeList allIpamSummaryElem = subElement.getElementsByTagName("IPAMSummary");
                                         for(int temp = 0; temp < allIpamSummaryElem.getLength(); temp++) {
                                           Node summaryNode = allIpamSummaryElem.item(temp);
                                            if(summaryNode.getNodeType() == Node.ELEMENT_NODE) {
                                                Element ipamSummaryElem = (Element) summaryNode;
                                                Row ipamSummaryRow = new Row("IPAMSummary");
                                                List ipamSummaryColumns = ipamSummaryRow.getColumns();
                                                 for(int j = 0; j<ipamSummaryColumns.size(); j++){
                                                          String summaryColumnName = ipamSummaryColumns.get(j).toString();
                                                          if(IPAMAPIUtil.isNotNull(ipamSummaryElem.getAttribute(summaryColumnName.toLowerCase()))){
                                                              String summaryColumnType = ipamSummaryRow.getColumnType(summaryColumnName);
                                                              String ipamSummaryColValue = ipamSummaryElem.getAttribute(summaryColumnName.toLowerCase());
                                                              updateDatatoDO(ipamSummaryRow,summaryColumnName,summaryColumnType,ipamSummaryColValue);
                                                          }
                                                   }
                                                // NETID is taken from the enclosing subnet element
                                                // and overrides any netid attribute on the summary
                                                // element, linking the summary to the row just
                                                // added.
                                                if(IPAMAPIUtil.isNotNull(subElement.getAttribute("netid"))){
                                                    ipamSummaryRow.set("NETID", Long.valueOf(subElement.getAttribute("netid")));
                                                }
                                                dataObj.addRow(ipamSummaryRow);
                                                logger.log(Level.WARNING,"OpUtilsIPAMListener.java migrationIPAMData New summary row added  "+ipamSummaryRow);
                                            }
                                            
                                         }
                                     }
                                 }
                             }
                             
                           }
                               DataAccess.update(dataObj);
                         }catch (Exception ex) {
                        // Wrapping in RuntimeException lets the failure reach setRequest's catch,
                        // which returns the error acknowledgment.
                        logger.log(Level.WARNING, "Exception due to migrationIPAMData Select Query{0}", ex);
                        throw new RuntimeException(ex);
                      }
                      }catch (Exception exx) {
                         logger.log(Level.WARNING,"OpUtilsIPAMListener.java setRequest   migrationIPAMData  sException  "+exx);
                         // An exception that is already a RuntimeException, such as the one thrown
                         // by the inner catch, is rethrown as is rather than wrapped a second
                         // time.
                         throw exx instanceof RuntimeException ? (RuntimeException) exx : new RuntimeException(exx);
                     }
                           
                      
                  }
        /**
         * Returns SubNetwork rows left-joined with their IPAMSummary rows, filtered by cri when it
         * is given and unfiltered when it is null. It returns null instead of throwing when the
         * query fails.
         */
        private com.adventnet.persistence.DataObject getSubnetDO(Criteria cri){
                     try{
                            SelectQuery query = new SelectQueryImpl(new Table("SubNetwork"));
                            query.addJoin(new Join("SubNetwork", "IPAMSummary", new String[] {
                                  "NETID" }, new String[] {
                                  "NETID" }, Join.LEFT_JOIN));
                              query.addSelectColumn(new Column("SubNetwork", "*"));
                              query.addSelectColumn(new Column("IPAMSummary", "*"));
                              if(cri != null){
                              query.setCriteria(cri);
                              }
                       return DataAccess.get(query);
                     }catch (Exception ex) {
                       ex.printStackTrace();
                       logger.log(Level.WARNING,"OpUtilsIPAMListener.java:: getSubnetDO ::  Exception  "+ex);
                       return null;
                     }
                    
                  }
}
