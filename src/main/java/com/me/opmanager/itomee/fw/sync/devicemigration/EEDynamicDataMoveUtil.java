/*
 * Saves a device's value maps and converter maps to two dump files, fetches the device's dynamic
 * table rows through DynamicDeviceTables and sends them as a type 106 notification. If that send
 * fails, the method returns and leaves the dumps as they were. Otherwise a "completed" status
 * deletes the dumps, and any other status writes the maps again so a later call can pick up from
 * them. checkAndSendDynamicRows runs on a background thread once the modules have started: it
 * reads both dumps back and passes them through the same send path. One shared instance holds the
 * table helper until completeMigration drops it.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Moves the dynamic table rows of a device through DynamicDeviceTables.
 */
public class EEDynamicDataMoveUtil {    

    /**
     * Shared instance, created lazily in getInstance under the class lock and cleared by
     * completeMigration, so the next getInstance builds a new one and reads the tables XML again.
     */
    private static EEDynamicDataMoveUtil handle = null;
    private DynamicDeviceTables dynamicDeviceTables = null;

    public static synchronized EEDynamicDataMoveUtil getInstance() {
        if (handle == null) {
            handle = new EEDynamicDataMoveUtil();
        }
        return handle;
    }

    /**
     * If building DynamicDeviceTables throws, the error is only printed and the field stays null.
     */
    private EEDynamicDataMoveUtil() {
        try {
            dynamicDeviceTables = new DynamicDeviceTables(DeviceMigrationConstants.XMLNameConstants.TABLES_XML);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the dynamic rows for the given device values and sends them.
     * @param deviceValues
     * @param converterValues
     * @throws Exception
     */
    public void sendDynamicRows(HashMap<String, Object> deviceValues, HashMap<String, Object> converterValues) throws Exception {
    	HashMap<String, Object> outputValues = null;

    	// The dumps are written before anything else, so if a later step throws, the inputs of
    	// this call are still on disk for checkAndSendDynamicRows.
    	writeHashMapToFile(deviceValues, FileHandler.getFilePath("DeviceValues.dmp"));
        writeHashMapToFile(converterValues,  FileHandler.getFilePath("ConverterValues.dmp"));

        if (!deviceValues.containsKey("MOID")) {
        	// With no MOID list, the list is built from the keys of MOIDMap, so MOIDMap must be
        	// present. For example, MOIDMap {101=5, 102=6} gives MOID [101, 102], in the map's
        	// iteration order.
        	Set deviceVal = (Set<Long>) ((HashMap) converterValues.get("MOIDMap")).keySet();
        	deviceValues.put("MOID", new ArrayList<>(deviceVal));
        }
        // POLLID is filled only when the converter maps hold POLLIDMap; otherwise it stays absent.
        if (!deviceValues.containsKey("POLLID") && converterValues.containsKey("POLLIDMap")) {
            Set deviceVal = ((HashMap) converterValues.get("POLLIDMap")).keySet();
            deviceValues.put("POLLID", new ArrayList<>(deviceVal));
        }

        // The returned map carries the fetched rows and also the DynamicTableStatus entry that is
        // checked after the send.
        outputValues = dynamicDeviceTables.retriveRows(deviceValues);
        HashMap<String, Object> mapToSend = new HashMap<>();

    	mapToSend.put("DeviceValues", deviceValues);
    	mapToSend.put("DataObjectValue", outputValues);
        mapToSend.put("toProbe", deviceValues.get("toProbe"));
        // toProbe is copied from the device values, and fromProbe is this server's region id.
        mapToSend.put("fromProbe", NOCServerCommAPI.getInstance().getRegionID());
        mapToSend.put("ConverterValues",converterValues);
        mapToSend.put("NotificationType", 106);

        // The payload is sent whether or not the walk completed, so the receiver gets each partial
        // batch as well as the final one. The dump files change only once it is sent, so a batch
        // that was not sent is sent again from them on the next start.
        if (!ITOMEEDataTransfer.getInstance().sendData(DataObjectUtil.getDataObject(mapToSend), 7, 1)) {
            return;
        }

    	// An absent status, or any value other than "completed", keeps the dumps on disk.
    	if (outputValues.get("DynamicTableStatus")!=null && outputValues.get("DynamicTableStatus").equals("completed")) {
    

    		deleteSerFiles();
    		
    	} else {    		
    		//Update the deviceValues keys
    		writeHashMapToFile(deviceValues, FileHandler.getFilePath("DeviceValues.dmp"));
    		writeHashMapToFile(converterValues,  FileHandler.getFilePath("ConverterValues.dmp"));
        }
    }
    
    
    /**
     * Returns at once. The thread polls every 50 ms until NmsUtil.webNMSModulesStarted is set,
     * then resends only when both dump files exist; if just one is present, nothing is sent.
     * Failures are logged, not thrown.
     */
    public static void checkAndSendDynamicRows() {
    	
    	Thread t = new Thread(() -> {
            while (!NmsUtil.webNMSModulesStarted) {
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                    //No Need to Handle.
                }
            }
            try {
                try {
                	File deviceFile = new File(FileHandler.getFilePath("DeviceValues.dmp"));
                    File converterFile = new File(FileHandler.getFilePath("ConverterValues.dmp"));
                	if (deviceFile.exists() && converterFile.exists()) {
                    	    		getInstance().processAndSendDynamicRows(deviceFile, converterFile);	
                    }
                } catch(Exception e) {
                	OpManagerLogger.DISTERR.fail("Error in processAndSendDynamicRows ", e);
                }
            }
            catch (Exception ex) {
            	OpManagerLogger.DISTERR.fail("Unable to send dynamicFiles ", ex);
            }
        });
        t.setName("SendDynamicRows");
        t.start();

    }
    
    
    
    
    private void processAndSendDynamicRows(File deviceFile, File converterFile) throws Exception {
    	HashMap<String, Object> deviceValues = readHashMapFromFile(deviceFile);
        HashMap<String, Object>  converterValues = readHashMapFromFile(converterFile);

        sendDynamicRows(deviceValues, converterValues);

    }

    /**
     * Converts the fetched rows using the converter values.
     * @param outputValues
     * @param converterValues
     * @return HashMap object
     * @throws Exception
     */
    public HashMap<String, Object> convertRows(HashMap<String, Object> outputValues, HashMap<String, Object> converterValues) throws Exception{
    	outputValues = dynamicDeviceTables.convertRows(outputValues, converterValues);
        return outputValues;
    }

    /**
     * Inserts the given rows.
     * @param outputValues
     * @param converterValues
     * @return HashMap object
     * @throws Exception
     */
    public HashMap<String, Object> insertRows(HashMap<String, Object> outputValues, HashMap converterValues) throws Exception{
        dynamicDeviceTables.insertRows(outputValues, converterValues);
        return outputValues;
    }

	
	/**
	 * called from sendDynamicRows
	 * @param hashMap
	 * @param filename
	 */
	
	private void writeHashMapToFile(HashMap hashMap, String filename) {
        // The file is created or overwritten. An IOException is printed and swallowed, so a failed
        // dump does not stop the send in progress.
        try (FileOutputStream fos = new FileOutputStream(filename);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(hashMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

    /**
     * called from processAndSendDynamicRows
     * @param filePath
     */
	
    private HashMap<String, Object> readHashMapFromFile(File filePath) throws Exception {
        HashMap<String, Object> hashMapFromFile = null;
        // Reads a single object and casts it to a HashMap, after handing the listed class names to
        // the stream through setClassName. Any exception is rethrown, and checkAndSendDynamicRows
        // logs it.
        try (FileInputStream fis = new FileInputStream(filePath);
            ITOMObjectInputStream ois = new ITOMObjectInputStream(fis)) {
            //Add the classes we need to use here
            String[] classNames = new String[]{Integer.class.getName(), Boolean.class.getName(), Number.class.getName(), Long.class.getName(), Float.class.getName(), Short.class.getName(), Double.class.getName(), new int[0].getClass().getName(), new char[0].getClass().getName(), new long[0].getClass().getName(), new boolean[0].getClass().getName(), new float[0].getClass().getName(), new double[0].getClass().getName(), Timestamp.class.getName(), UniqueValueHolder.class.getName(), StringBuilder.class.getName(), "com.adventnet.persistence.DataObject", BigDecimal.class.getName(), "org.postgresql.util.PGobject", "com.kingbase8.util.KBobject"};
            ois.setClassName(classNames);
            hashMapFromFile = (HashMap<String, Object>) ois.readObject();
        }
        catch (Exception e) {
            throw e;
        }
        return hashMapFromFile;
    }

    /**
     * The results of delete are ignored, so a dump that cannot be removed stays on disk.
     */
    public void deleteSerFiles() {
        //	Once completed we can delete the .dmp files
        File deviceFile = new File(FileHandler.getFilePath("DeviceValues.dmp"));
        deviceFile.delete();
        File converterFile = new File(FileHandler.getFilePath("ConverterValues.dmp"));
        converterFile.delete();
    }
    
    public void completeMigration() {
    	handle = null;
    }

}
