/*
 * Self-monitoring for this server, built around one lazily created instance. Reflection over its
 * own constant fields yields the monitor names and measured instance names. One polled-data entry
 * per monitor is registered with the poll API under a fixed policy and protocol. The measurement
 * methods time a round trip to the central server, a file write and a file read, and list
 * unprocessed files. The alert helpers compare the previous alarm state of a fixed entity with the
 * current condition and add a clear or default-severity event when it changed; the static mail
 * helpers send the matching notification.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.api.DiagnosticsApiUtil;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UnprocessedFileUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.diagnostics.GenerateThreadDump;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.sync.EEDataSyncUtil;
import com.me.opmanager.server.cache.AlarmCache;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class EESelfMonitoringUtil {
    /**
     * Shared instance, built on the first getInstance call and returned afterwards.
     */
    private static EESelfMonitoringUtil eesmUtil = null; 
    /**
     * Monitor names from getPDs; addSMPolledData creates one polled-data entry per name not
     * already registered.
     */
    private List pdNames = null;
    /**
     * Instance names from fields whose names contain INSTANCE_; once set, getInstanceList returns
     * this array instead of recomputing it.
     */
    private String[] instanceList = null;
    private String hostName;
    private String ipAddress;
    /**
     * Test file shared by getFileWriteSpeed and getFileReadSpeed; a read only finds data after a
     * successful write.
     */
    private String testFilePath= null;
    /**
     * Static, so the ten-minute throttle in printProbeSlownessData applies across every caller,
     * not per object.
     */
    private static long lastPrintTime = 0l;

    /**
     * Set on every new polled-data entry and used as the lookup key in getEESPOLLPDCriteria;
     * entries stored under a different value would not be found as existing.
     */
    private static final String POLICY_NAME = "EESelfMonitor";
    private static final String PROTOCOL = "EE_SM_POLL";
    
    /**
     * getPDs collects every static field whose name contains MONITOR_, so adding such a field adds
     * a monitor.
     */
    public static final String MONITOR_EE_BASIC = "eeBasicMonitor";
    public static final String MONITOR_EE_UNPROCESSED = "eeUnProcessedFolderMonitor";
    public static final String MONITOR_EE_PROCESSING_DELAY = "EE last data processing monitor";
    /**
     * Skipped by getInstanceList when the server role is 1, so that role measures only file write
     * and read.
     */
    public static final String INSTANCE_CENTRAL_LATENCY = "ROUND_TRIP_TIME";
    public static final String INSTANCE_STATE_FILE_WRITE = "FILE_WRITE";
    public static final String INSTANCE_STATE_FILE_READ = "FILE_READ";
    /**
     * Its field name MONITOR_CENTRAL_BCP_ISSUE is not in the list below, only its value is, so
     * getPDs adds it in every role, while addSMPolledData still gives it the one-hour period.
     */
    public static final String MONITOR_CENTRAL_BCP_ISSUE = "Central BCP Monitor";
    // Holds both monitor values and field names, since getPDs() matches on field names
    public static final List CENTRAL_ONE_HOUR_MONITORS = Arrays.asList(MONITOR_EE_UNPROCESSED, MONITOR_EE_PROCESSING_DELAY, "MONITOR_EE_UNPROCESSED", "MONITOR_EE_PROCESSING_DELAY", MONITOR_CENTRAL_BCP_ISSUE);
    
    /**
     * Order matters: pdNames must be filled before addSMPolledData reads it. An exception at any
     * step is logged and skips the remaining steps, leaving their fields unset.
     */
    private EESelfMonitoringUtil(){
        try {
            hostName = InetAddress.getLocalHost().getHostName();
            ipAddress = InetAddress.getLocalHost().getHostAddress();
            this.pdNames = getPDs();
            this.instanceList = getInstanceList();
            // Role 1 keeps the test file under "buffer", other roles under "communication".
            String dir = ((NmsUtil.getServerRole() == 1) ? "buffer" : "communication");
            testFilePath = FileHandler.getFilePath(dir+File.separator+"testFile.dmp");
            addSMPolledData();
        } catch (Exception ex) {
           OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }         
    }
    /**
     * Creates the instance on first use; later calls return the same object.
     */
    public static EESelfMonitoringUtil getInstance(){
        return eesmUtil = (eesmUtil==null)? new EESelfMonitoringUtil():eesmUtil; 
    }
    
    /**
     * Field values, not field names, are returned, so polled data is named by the constant's
     * string. Fields named in CENTRAL_ONE_HOUR_MONITORS are included only in role 1; the order
     * follows getDeclaredFields, which is unspecified.
     */
    private List getPDs(){
        List toRet = new ArrayList();
        Field[] fields = EESelfMonitoringUtil.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                String id = field.getName();                
                if(CENTRAL_ONE_HOUR_MONITORS.contains(id)){
                    if(NmsUtil.getServerRole()==1){
                        toRet.add(field.get(null));
                    }
                }
                else if(id.contains("MONITOR_")){
                    toRet.add(field.get(null));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toRet;
    }
    
    /**
     * Blocks until the API is available and initialized, checking every 100 ms with no timeout.
     * Once a non-null API is obtained it is kept, and only its initialization is rechecked.
     */
    private PollAPI getPollAPI(){
        PollAPI pollAPI = null;
        try {
            pollAPI=(PollAPI)NmsUtil.getAPI("PollAPI");
            while (pollAPI == null || !pollAPI.isInitialized()) {
                try {
                    Thread.sleep(100L);
                    if(pollAPI == null)
                    pollAPI=(PollAPI)NmsUtil.getAPI("PollAPI");
                    OpManagerLogger.DAIO_ERR.log("PollAPI : "+pollAPI, 3);
                } catch (Exception ex) {
                    OpManagerLogger.DAIO_ERR.logException(ex, 3);
                }
            }
            return pollAPI;
        } catch (Exception ex2) {
            OpManagerLogger.DAIO_ERR.logException(ex2, 3);
        }
        return pollAPI;
    }

    /**
     * Registers each monitor in pdNames that the poll API does not already hold under this policy,
     * so repeated construction does not duplicate entries. A failure on one monitor is logged and
     * the loop moves on to the next.
     */
    private void addSMPolledData(){
        OpManagerLogger.DAIO_ERR.log("SelfMonitoringUtil:: addSMPolledData",3);
        PollAPI pollAPI = getPollAPI();
        Iterator itr = this.pdNames.iterator();
        String monitorName = "";
        // If the lookup fails it returns an empty map, and every monitor is then added again.
        Set<String> existingMonitors = getExistingEEPds().keySet();
        while(itr.hasNext()){
            try {
                monitorName = (String) itr.next();
                if(existingMonitors.contains(monitorName)){
                    OpManagerLogger.DAIO_ERR.log("EESelfMonitorUtil.addEESelfMonitorPD() :: ["+monitorName+"] already exists in polleddata.",3);
                    continue;
                }
                OpManagerLogger.DAIO_ERR.log("EESelfMonitoringUtil::  adding " + monitorName,3);

                PolledData pd = new PolledData();

                pd.setAgent("localhost");
                // Role 2 uses the region ID as agent instead of localhost; getEESPOLLPDCriteria
                // matches only localhost in role 1, so both stay consistent.
                if (NmsUtil.getServerRole()==2) {
                    pd.setAgent(NOCServerCommAPI.getInstance().getRegionID());
                }
                pd.setDnsName(hostName);
                pd.setName(monitorName);
                pd.setPolicyName(POLICY_NAME);
                pd.setParentObj("localhost");
                StringBuilder sb = new StringBuilder("2.2.1");
                pd.setOid(sb.append(".16").toString());
                 pd.setId(PollMgr.getNextPollId());
                 // First poll is 120000 ms (two minutes) after registration.
                 pd.setTimeVal(System.currentTimeMillis()+2*60*1000);
                 pd.setProtocol(PROTOCOL);
                 // The unprocessed-folder monitor is registered inactive; every other monitor
                 // starts active.
                 if(monitorName.equals("eeUnProcessedFolderMonitor")){
                     pd.setActive(false);
                 }
                 else{
                     pd.setActive(true);
                 }
                 // Periods are in seconds: 3600 for the one-hour monitors, 900 for the rest.
                 if(CENTRAL_ONE_HOUR_MONITORS.contains(monitorName)){
                     pd.setPeriod(3600);
                 } else {
                     pd.setPeriod(15*60);
                 }

                 pollAPI.addPoll(pd);
                 OpManagerLogger.DAIO_ERR.log("EE SelfMonitoringUtil::  added " + monitorName + " successfully", 3);
            }catch (Exception ex1) {
                 OpManagerLogger.DAIO_ERR.logException(ex1,3);
                 OpManagerLogger.DAIO_ERR.log("EE SelfMonitoringUtil:: Failed to add "+monitorName,3);
           }
        }
    }

   /**
    * The key joins eeBasicMonitor, the lower-cased probe name and the OID from addSMPolledData
    * with tabs. Errors are printed, not thrown, so the caller cannot tell whether the poll was
    * removed.
    */
   public void deletePoller(String probeName) {
      PollAPI pollAPI = getPollAPI();
      String pollKey = "eeBasicMonitor\t" + probeName.toLowerCase() + "\t2.2.1.16";
      try {
         pollAPI.removePoll(pollKey);
         OpManagerLogger.DISTOUT.log("EESelfMonitoring ProbePoller for " + probeName + " has been deleted ", 3);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

    /**
     * Keyed by polled-data name; if two entries share a name, the later one wins. Inactive entries
     * are only logged, and addSMPolledData still treats them as existing, so they are not
     * recreated.
     */
    private Map<String, PolledData> getExistingEEPds() {
        Map<String, PolledData> existingPDs = new HashMap<>();
        try {
            PollAPI pollAPI = getPollAPI();
            Vector<PolledData> pds = (Vector<PolledData>) pollAPI.getObjects("PolledData", getEESPOLLPDCriteria());
            if (pds != null && !pds.isEmpty()) {
                for (PolledData existingPD : pds) {
                    existingPDs.put(existingPD.getName(), existingPD);
                    if (!existingPD.getActive()) {
                        OpManagerLogger.DAIO_ERR.log("EESelfMonitorUtil-PD " + existingPD.getName() + " status() is false ", 3);//No I18N
                    }
                }
            }
            OpManagerLogger.DAIO_ERR.log("EESelfMonitorUtil.getExistingEEPds() :: existingPDs :: "+existingPDs, 3);
        } catch (Exception e) {
            OpManagerLogger.DAIO_ERR.log("EESelfMonitorUtil.getExistingEEPds() :: Error occured ", 3);//No I18N
            OpManagerLogger.DAIO_ERR.logException(e, 3);
        }
        return existingPDs;
    }
    
    /**
     * Outside role 1 only the policy name is matched, so entries with any agent, such as a region
     * ID, count as existing.
     */
    private Properties getEESPOLLPDCriteria() {
        Properties matchProp = new Properties();
        matchProp.setProperty("policyName", POLICY_NAME);//No I18N
        if (NmsUtil.getServerRole() == 1) {
            matchProp.setProperty("agent", "localhost");            
        }
        return matchProp;
    }
    
    /**
     * Derived like getPDs but from INSTANCE_ fields. Example: role 1 gives FILE_WRITE and
     * FILE_READ, other roles add ROUND_TRIP_TIME, in declared-field order.
     */
    public String[] getInstanceList(){
        if(instanceList!=null){
            return instanceList;
        }
        List<String> toRet = new ArrayList<String>();
        Field[] fields = EESelfMonitoringUtil.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                String id = field.getName();
                if(id.contains("INSTANCE_")){
                    String val = (String)field.get(null);
                    if(val.equals(INSTANCE_CENTRAL_LATENCY) && NmsUtil.getServerRole()==1){
                        continue;
                    }
                    toRet.add(val);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String[] li = new String[toRet.size()];
        li = toRet.toArray(li);
        return li;
    }

    
    /**
     * Milliseconds spent in one connection check; a failure is printed and returns 0, the same
     * value as an instant reply.
     */
    public double getCentralResponseTime(){
        double toRet = 0;
        try {
            long startTime = System.currentTimeMillis();
            DistributedProbeUtil dUtil = new DistributedProbeUtil();
            dUtil.checkConnection();
            toRet = System.currentTimeMillis()-startTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toRet;
    }
    
    /**
     * Milliseconds to serialize the test vector and flush it to the test file, or 0 on any
     * failure.
     */
    public double getFileWriteSpeed(){
        
        OutputStream fout = null;
        ObjectOutputStream out = null;
        
        // One 1,000,000-character string; the vector below holds 10,000 references to it.
        StringBuilder sb = new StringBuilder(1000000);
        for (int i = 0; i < 1000000; i++) {
            sb.append('a');
        }
        String s = new String(sb);
        Vector persistV = new Vector();
        // Java serialization writes a shared object once and back-references it afterwards, so the
        // file holds the string once plus 9,999 small handles, not 10,000 copies.
        for (int i=0;i<10000;i++) {
            persistV.add(s);
        }
        
        // Timing starts after the data is built, so only stream creation, writing and flushing are
        // measured.
        double writeTime = System.currentTimeMillis();
        try {
            String fileName = NmsWrapperUtil.smbFileFormat(this.testFilePath);
            FileHandler fHandle = new FileHandler(fileName);
            // The file is created first only when its share type is not 3, the network share is
            // reported disconnected and the file is missing; otherwise the output stream is opened
            // directly.
            if ((fHandle.getSharedFileType(fileName)!=3) && (FileHandler.isNetworkShareDisconnected() && !fHandle.exists())){
                fHandle.createNewFile();
            }
            fout = new FileHandler(fileName).getOutputStream();
            out = new ObjectOutputStream(fout);
            
            out.writeObject(persistV);
            out.flush();
            return (System.currentTimeMillis() - writeTime);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try {
                if(fout!=null){
                   fout.close();
                }
                if(out!=null){
                    out.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }
    
    /**
     * Milliseconds to open the test file and deserialize the vector that getFileWriteSpeed wrote,
     * or 0 if it fails, for example before any write.
     */
    public double getFileReadSpeed(){
                
        InputStream fin = null;
        ITOMObjectInputStream oin = null;
        Vector persistV = null;
        double readTime = System.currentTimeMillis();
        File file = new File(this.testFilePath);
        try {
            fin = (InputStream)new FileHandler(NmsWrapperUtil.smbFileFormat(file.toString())).getInputStream();
            oin = new ITOMObjectInputStream(fin);
            persistV = (Vector)oin.readObject();
            return (System.currentTimeMillis() - readTime);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try {
                if(oin != null){
                   oin.close();
                }
                if(fin!=null){
                    fin.close();
                }
            } catch (Exception ee) {
               ee.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * The cleanup intervals with codes 2 and 3 are passed as the daily and hourly limits. The
     * "error" entry is logged and removed, so callers get only data entries.
     */
    public HashMap<String,String> getUnprocessedFileList(){
        DataMgmtHandler dataMgmthandlerInstance=DataMgmtHandler.getInstance();
        long hourlydata = dataMgmthandlerInstance.getCleanupInterval(2);
        long dailydata = dataMgmthandlerInstance.getCleanupInterval(3);
        HashMap<String,String> map = UnprocessedFileUtil.getInstance().getUnprocessedFileList(dailydata, hourlydata);
        if(map.get("error")!=null){
            OpManagerLogger.DAIO_ERR.log(map.remove("error"),3);
        }
        OpManagerLogger.DAIO_ERR.log("unprocessed folder = "+map, 4);
        return map;
    }
    
    /**
     * Builds one "key  value" line per map entry and formats the mail template with product name,
     * total count, those lines and the support address, in that order. Failures are logged, not
     * thrown.
     */
    public static void sendMail(HashMap<String,String> map, String totalCount){
        OpManagerLogger.DISTOUT.log("Sending unprocessed files list mail for mail for " + map,3);
        OpManagerUtil.getInstance().getActiveMailProps();
        try {
            String mailSubject = NmsUtil.GetString("opmee.unprocessedfolder.file.subject");
 
            String mailMessage = "";
            Iterator itr = map.keySet().iterator();
            while(itr.hasNext()){
                String regionid = itr.next().toString();
                mailMessage = mailMessage+regionid+"  "+map.get(regionid)+"\n";
            }
            OpManagerUtil.getInstance().sendMail(MessageFormat.format(NmsUtil.GetString("opmee.unprocessedfolder.file.mail"), new Object[]{RebrandingUtil.getInstance().getRebrandProps().getProperty("productName"), totalCount, mailMessage, RebrandingUtil.getInstance().getRebrandProps().getProperty("supportEmail")}), null, "PLAIN", null, mailSubject,null,null,null);  
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }  
    }
    
   
    /**
     * The code treats severity 5 as the cleared state and adds an event only on a change. Example:
     * previous severity 5, probe up, pending files present: a default-severity event is added and
     * true is returned; the next call under the same condition sees a non-5 severity and returns
     * false.
     */
    public boolean createProcessingSlownessEvent(String probeName){
        boolean returnVal = false;
        try {
            int severity = EventMgr.emgr.getPreviousAlarmSeverity(probeName+"_Processing_Delay"); //NO I18N
            Event evt = new Event();
            
            // Clear is the default; only the alert branch replaces it with the default severity.
            evt.setClearSeverity();
            String text = "";
            // No pending files for this probe: clear the alarm unless it is already clear.
            if (!EEDataSyncUtil.getInstance().hasPendingFiles(probeName)) {
               if(severity == 5){
                   OpManagerLogger.DAIO_ERR.log("For Probe :: "+probeName+" the Processing slowness alert is already in Clear state", 4); //No I18N
                   return false;
               }
               text = MessageFormat.format(NmsUtil.GetString("opmee.processing.delay.clear"), new Object[]{OpmeeHandler.getInstance().getProbeDisplayName(probeName)}); //NO I18N
            }
            else if(DistributedNocUtil.getInstance().isProbeUp(probeName) && EEDataSyncUtil.getInstance().hasPendingFiles()){
              if(severity != 5){
                  OpManagerLogger.DAIO_ERR.log("Probe Processing already in Critical state alert not raised.", 4); //No I18N
                  return false;
              }
               evt.setDefaultSeverity(); 
               text = MessageFormat.format(NmsUtil.GetString("opmee.processing.delay.alert"), new Object[]{OpmeeHandler.getInstance().getProbeDisplayName(probeName)}); //NO I18N
               returnVal = true;
               printProbeSlownessData();
            }
            else{
                if (!EEDataSyncUtil.getInstance().hasAnyFile()) {
                    return false;
                }
                if(severity == 5){
                    OpManagerLogger.DAIO_ERR.log("For Probe :: "+probeName+" the Processing slowness alert is already in Clear state", 4); //No I18N
                    return false;
                }
                text = MessageFormat.format(NmsUtil.GetString("opmee.processing.delay.clear"), new Object[]{OpmeeHandler.getInstance().getProbeDisplayName(probeName)}); //NO I18N
            }
            evt.setSource("System");
            evt.setDisplayName("System");//No I18N
            evt.setCategory("SelfMonitoring");
            evt.setEntity(probeName+"_Processing_Delay");
            evt.setText(text);
            evt.setAlarmCode("PROCESSING_SLOWNESS");
            evt.setEventType("SelfMonitoring Alarm");
            EventMgr.emgr.addEvent(evt);
        } catch (Exception ex) {
           OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
        return returnVal;
    }
    
    /**
     * Runs at most once per 600000 ms (ten minutes). It logs the buffer file count and the last
     * hour's request summary, and starts a thread dump on a separate thread so the caller is not
     * held up.
     */
    private void printProbeSlownessData(){
       long currentTime = System.currentTimeMillis();
        if((currentTime - lastPrintTime) < (10*60*1000)){
            OpManagerLogger.DISTOUT.log("Not printing since time is less than 10 mins ", 4); //No I18N
            return;
        }
        this.lastPrintTime = currentTime;
        OpManagerLogger.DISTOUT.log("Probe Request get Files Count : "+EEDataSyncUtil.getInstance().getBufferFilesCount(), 3);
        printProbeRequestSummaryMap();
        new Thread(() -> GenerateThreadDump.getInstance().generate(5, 30)).start();
    }
    
    /**
     * Maps each probe name to the "data" rows of its per-module statistics for the given period.
     * An exception stops the loop and returns the probes collected so far.
     */
    public HashMap<String,ArrayList> getProbeRequestSummaryMap(String time){
        Vector probeList = OpmeeHandler.getInstance().getAllProbeNames();
        HashMap<String,ArrayList> toRet = new HashMap();
        try {
            for(Object probeNameObj : probeList){
                HashMap dataMap = DiagnosticsApiUtil.getInstance().getProbeVSModuleCount(time, probeNameObj.toString());
                ArrayList dataList = (ArrayList)dataMap.get("data");
                toRet.put(probeNameObj.toString(), dataList);
            }
        } catch (Exception ex) {
           OpManagerLogger.DISTERR.logException(ex, 3);
        }
        return toRet;
    }

    /**
     * Each row is read by position: module, count, average and maximum processing time.
     */
    public void printProbeRequestSummaryMap(){
        try {
            HashMap probeReqMap = getProbeRequestSummaryMap("onehour");  //No I18N
            Iterator itr = probeReqMap.keySet().iterator();
            OpManagerLogger.DISTOUT.log("Printing Probe Request Summary : ", 3);
            while(itr.hasNext()){
                String probeName = itr.next().toString();
                ArrayList<ArrayList> dataList = (ArrayList)probeReqMap.get(probeName);
                OpManagerLogger.DISTOUT.log("ProbeName : "+probeName ,3);
                for(ArrayList data : dataList){
                    OpManagerLogger.DISTOUT.log("Module : "+data.get(0)+" Count : "+data.get(1)+" AVG Processing Time : "+data.get(2)+" MAX Processing Time "+data.get(3),3);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.logException(ex, 3);
        }
    }
    
    /**
     * Only the exact string "0" counts as nothing unprocessed; any other value, including null,
     * takes the alert branch. An alert is added only when the previous severity is 5, and a clear
     * only when it is not. With no try/catch here, exceptions reach the caller.
     */
    public boolean createUnProcessedFolderEvent(String totalCount){
        boolean returnVal = false;
        int severity = EventMgr.emgr.getPreviousAlarmSeverity("Central_ArchiveFiles_Unprocessed");
        Event evt = new Event();
        String text = "";
        if("0".equals(totalCount)){
               if(severity == 5){
                   OpManagerLogger.DAIO_ERR.log("Unprocessed event Previous state is clear alert not raised."+totalCount, 4); //No I18N
                   return false;
               }
               evt.setClearSeverity(); 
               text = NmsUtil.GetString("opmee.unprocessedfolder.file.clear");
            }
        else{
              if(severity != 5){
                 OpManagerLogger.DAIO_ERR.log("Unprocessed event Previous state is critical alert not raised."+totalCount, 4); //No I18N
                 return false;
              }
               evt.setDefaultSeverity(); 
               text = MessageFormat.format(NmsUtil.GetString("opmee.unprocessedfolder.file.alert"), new Object[]{totalCount});
               returnVal = true;
            }
            evt.setSource("System");
            evt.setDisplayName("System");
            evt.setCategory("SelfMonitoring");
            evt.setEntity("Central_ArchiveFiles_Unprocessed");
            evt.setText(text);
            evt.setAlarmCode("Central_ArchiveFiles_Unprocessed");
            evt.setEventType("SelfMonitoring Alarm");
            EventMgr.emgr.addEvent(evt);
        return returnVal;
    }
    
    
    /**
     * Returns true only when a new failure event is added; clearing always returns false.
     */
    public boolean createBCPFailureEvent(int bcpErrorCode){
        boolean returnVal = false;
        try {
            String entity = "SQL_BCP_Error"; //NO I18N
            // On a probe the entity gets the probe ID appended, so each probe has its own alarm.
            if(NmsUtil.isProbe){
               long probeId = NOCServerCommAPI.getInstance().getProbeID();
               entity = entity+"_"+probeId;
            }
            AlarmCache currentAlarm = EventMgr.emgr.getCurrentAlarm(entity);
            int severity = 5; 
            String alarmCode ="";
            String previousAlarmCode ="";
            // With no current alarm the state counts as cleared (5) with an empty previous code.
            if(currentAlarm!=null){
                severity = currentAlarm.getSeverity();
                previousAlarmCode = currentAlarm.getAlarmCode();
            }
           
            String message="";
            // Code 0 clears an active alarm; if already cleared nothing is added.
            if(bcpErrorCode== 0 ){  //bcp working fine. Hence clear alert
               if(severity == 5){
                   return false;
               }
               message = NmsUtil.GetString("webclient.bcp.alert.clear");
               alarmCode = "BCP_Working_Properly";
               Event evt = new Event();
               evt.setSource("System");
               evt.setDisplayName("System");
               evt.setCategory("SelfMonitoring");
               evt.setClearSeverity();
               evt.setEntity(entity);
               evt.setText(message);
               evt.setAlarmCode(alarmCode);
               evt.setEventType("SelfMonitoring Alarm");
               EventMgr.emgr.addEvent(evt);  
               return returnVal;
            }
            // Codes 1 to 4 select message and alarm code; any other value leaves both empty.
            if(bcpErrorCode == 1){
                message = NmsUtil.GetString("UnableToStartMessage_BCP_Files_Missing");
                alarmCode ="BCP_Files_Missing";
            }
            else if(bcpErrorCode == 2){
                message = NmsUtil.GetString("UnableToStartMessage_BCP_Not_Running");
                alarmCode ="BCP_Not_Running";
            }
            else if(bcpErrorCode == 3){
                message = NmsUtil.GetString("UnableToStartMessage_Windows_Authentication_Fails");
                alarmCode ="BCP_Windows_Authentication_Failure";
            }
            else if(bcpErrorCode == 4){
                message = NmsUtil.GetString("UnableToStartMessage_BCP_Version_Mismatch");
                alarmCode ="BCP_Version_Mismatch";
            }
            
               // Raises again when the alarm was clear or the failure kind changed. Example: an
               // active BCP_Not_Running alarm followed by code 4 gives BCP_Version_Mismatch, which
               // differs, so a new event is added.
               if(severity ==5 || !alarmCode.equalsIgnoreCase(previousAlarmCode)){
               Event evt = new Event();
               evt.setSource("System");
               evt.setDisplayName("System");
               evt.setCategory("SelfMonitoring");
               evt.setDefaultSeverity();
               evt.setEntity(entity);
               evt.setText(message);
               evt.setAlarmCode(alarmCode);
               evt.setEventType("SelfMonitoring Alarm");
               EventMgr.emgr.addEvent(evt); 
               returnVal = true;
            }
            else{
                OpManagerLogger.DAIO_ERR.log("BCP failure event previous state is critical. Hence alert is not raised." + previousAlarmCode, 3);
                return false;
            }
        } catch (Exception ex) {
          OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
        return returnVal;
    }
    
    /**
     * Uses the same code-to-message mapping as createBCPFailureEvent; other codes send the
     * template with an empty message. Template arguments are product name, message and support
     * address.
     */
    public static void sendMail(int bcpErrorCode){
        OpManagerLogger.DISTOUT.log("Sending BCP failure mail for bcpErrorCode " + bcpErrorCode,3);
        OpManagerUtil.getInstance().getActiveMailProps();
        try {
            String mailSubject = NmsUtil.GetString("webclient.bcp.failure.mail.subject");
            String mailMessage="";
            if(bcpErrorCode == 1){
                mailMessage = NmsUtil.GetString("UnableToStartMessage_BCP_Files_Missing");
            }
            else if(bcpErrorCode == 2){
                mailMessage = NmsUtil.GetString("UnableToStartMessage_BCP_Not_Running");
            }
            else if(bcpErrorCode == 3){
                mailMessage = NmsUtil.GetString("UnableToStartMessage_Windows_Authentication_Fails");
            }
            else if(bcpErrorCode == 4){
                mailMessage = NmsUtil.GetString("UnableToStartMessage_BCP_Version_Mismatch");
            }
            OpManagerUtil.getInstance().sendMail(null, MessageFormat.format(NmsUtil.GetString("webclient.bcp.failure.mail"), new Object[]{RebrandingUtil.getInstance().getRebrandProps().getProperty("productName"), mailMessage, RebrandingUtil.getInstance().getRebrandProps().getProperty("supportEmail")}), "HTML", null, mailSubject, null, null, null);  // NO I18N
        } catch (Exception e) {
            OpManagerLogger.DAIO_ERR.logException(e, 3);
        }  
    }
    
}
