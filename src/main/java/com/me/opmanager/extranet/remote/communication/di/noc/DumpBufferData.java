/*
 * Replays buffered data files from the buffer folder. Each numbered BUF<n>.dmp file is read as a
 * serialized Vector, its first DataObject is put on a bounded queue, and the file is deleted. A
 * separate Notifier thread drains that queue and publishes each object to its region through the
 * NOC handler. The static start and end counters are shared by all instances and mark the
 * half-open file range [start, end) to replay. They come from the setters, from callMain arguments
 * or from a scan of the folder. When the range is used up, the regional comm backend is told the
 * retry dump is finished.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.RunProcessInterface;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DumpBufferData implements RunProcessInterface {

	/**
	 * Number of the next file to read; getNextReadFile advances it on every call.
	 */
	private static long dataFilesStartCount = 0;
	/**
	 * Exclusive upper bound of file numbers; the dump loop runs while the start count is below it.
	 */
	private static long dataFilesEndCount = 0;
	private String fileName = "BUF";
	private File directory;
	private BlockingQueue<DataObject> queue = null;
	/**
	 * Set by shutDown and checked by the Notifier only after each take, so the Notifier stops
	 * after the next object it publishes.
	 */
	private boolean shutDownSignal = false;

	/**
	 * No arguments are parsed here, so the range comes from the folder scan in init unless the
	 * setters ran first.
	 */
	public static void main(String[] args){
		DumpBufferData ob = new DumpBufferData();
		ob.init();
		ob.dump();
	}
	
	public void shutDown() {
		this.shutDownSignal=true;

	}
	@Override
	public boolean isInitialized() {
		return true;
	}
	
	public static void setDataFilesStartCount(long startCount){
		DumpBufferData.dataFilesStartCount = startCount;
	}
	
	public static void setDataFilesEndCount(long endCount) {
		DumpBufferData.dataFilesEndCount = endCount;
	}
	
	private void init() {
		// With a capacity of 5000, put blocks once that many objects are waiting, so reading
		// pauses until the Notifier catches up.
		queue = new ArrayBlockingQueue<DataObject>(5000);
		directory = new File(FileHandler.getFilePath("buffer"));
		// Both counts at zero means no caller set a range, so the folder is scanned for one; a
		// range set through the setters is kept.
		if(dataFilesStartCount == 0 && dataFilesEndCount == 0) {
			resetFileCounts();
		}
	}		
	
	public void callMain(String args[]) {
		init();
		// Arguments are applied after init, so they replace any scanned range, and fewer than two
		// arguments keeps it. If the second number fails to parse, the first has already been
		// assigned.
		if( args != null && args.length > 1 ){
			try{
				dataFilesStartCount = Long.parseLong(args[0]);
				dataFilesEndCount = Long.parseLong(args[1]);			
			}catch(Exception x){
				x.printStackTrace();
			}
		}
		
		OpManagerLogger.DISTOUT.log("DumpBufferData :: Buffer data files start count" + dataFilesStartCount + "  Buffer data files end count " +dataFilesEndCount, 2);
		this.dump();
	}
	
	void dump() {
		// The Notifier starts before reading, so queue.put does not block forever once the queue
		// fills.
		Thread notifier  =new Thread(new Notifier());
		notifier.start();
		// The loop ends because getNextReadFile increments the start count even for missing files;
		// for example, start 3 and end 8 tries five file names.
		while(dataFilesStartCount < dataFilesEndCount ) {
			File f = getNextReadFile();
			if(f != null && f.exists()) {
				Vector v=loadFromFile(f);
				if(v!=null && !v.isEmpty()) {
					Object o = v.remove(0);
					try {
						if(o instanceof DataObject){
							queue.put((DataObject)o);
						}
					} catch (Exception x){
						x.printStackTrace();
					}
				}
			}
		}
		//All retry files dumped
		SPPRegionalCommBE.getCommBEInstance().setRetryDumpFinished();
	}
	
	public void deleteFile(File file) {
		try{
			OpManagerLogger.DISTOUT.log("DumpBufferData :: delete file ::: "+file.getName(), 2);
			file.delete();
		} catch(Exception x) {
			x.printStackTrace();
		}
	}
	
	public class Notifier implements Runnable {
		Notifier(){
			
		}
		
		public void run() {
			DataObject dataObject = null;
			SPPNOCHandler handler = SPPNOCHandler.getInstance();
			// Publishing waits until the web NMS modules have started, so objects pile up in the
			// queue (and then block the reader) until then.
			NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
			while(true) {
				try {
					dataObject = queue.take();
					String regionID = dataObject.getRegionID();
					OpManagerLogger.DISTOUT.log("DumpBufferData :: Processing dataObj.getOperationType() :: "+dataObject.getOperationType()+"dataObj.getDataType :: "+dataObject.getDataType()+" dataObj.getNotificationType :: "+dataObject.getNotificationType(), 2);
					handler.publish(dataObject, regionID);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if(shutDownSignal) {
					break;
				}
			}

		}
	}
	
	private File getNextReadFile() {
		try {
			// Names follow the pattern BUF<n>.dmp in the buffer directory; for example, a count of
			// 3 gives BUF3.dmp.
			File file = new File(directory, fileName + dataFilesStartCount +".dmp");
			OpManagerLogger.DISTOUT.log("DumpBufferData :: getNextReadFile file ::: "+file.getName(), 2);
			dataFilesStartCount++;
			return file;
		} catch(Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	private Vector loadFromFile(File file) {
		InputStream fin = null;
		ITOMObjectInputStream oin = null;
		Vector persistV=null;
		try{
			fin = new FileHandler(NmsWrapperUtil.smbFileFormat(file.toString())).getInputStream();
			oin = new ITOMObjectInputStream(fin);
			String[] classNames = new String[]{DataObject.class.getName(),Integer.class.getName(),Number.class.getName()};
			oin.setClassName(classNames);
			persistV = (Vector)oin.readObject();
		}catch(Exception e) {
			// A read failure is logged and null is returned, and dump treats that as nothing to
			// queue.
			OpManagerLogger.DISTOUT.log("DumpBufferData :: State File corrupted "+file.getName(), 2);
			e.printStackTrace(); 
		}finally {
			try {
				if(oin != null)
					oin.close();
				if(fin != null)
					fin.close();
				// Deletion sits in the finally block, so the file is removed whether or not the
				// read succeeded, and it is not replayed again.
				deleteFile(file);
			}catch(Exception ee) {
				ee.printStackTrace();
			} 
		}
		return persistV;
	}
	
	 public void resetFileCounts() {
		long min = -1, max = -1;
		String dirName = NmsWrapperUtil.smbFileFormatForDirectory(directory.toString());
		fileName = fileName.replace('\\', '/');
		FileHandler fhandle = new FileHandler(dirName);
		// When the shared-file type is not 3 and the network share is disconnected, the scan and
		// later reads switch to the local state folder.
		if (fhandle.getSharedFileType(dirName) != 3) {
			if (FileHandler.isNetworkShareDisconnected()) {
				dirName = FileHandler.getLocalStateFolderUrl(dirName);
				directory = new File(dirName);
				OpManagerLogger.DISTOUT.log("DumpBufferData :: BatchBuffer : Network share disconnected, so state buffer directory reset to : " + dirName, 3);
				fhandle = new FileHandler(dirName);
			}
		}
		
		String[] fileList = null;
		try {
			fileList = fhandle.list();
			OpManagerLogger.DISTOUT.log("DumpBufferData :: Buffer folder files length :: "+fileList.length, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The prefix is put into the same format as the listed names before they are matched.
		fileName = NmsWrapperUtil.smbFileFormat(fileName);
		for (int i = 0; (fileList != null) && (i < fileList.length); i++) {
			if (fileList[i].startsWith(fileName)) {
				// Strips the prefix and the four-character extension, so BUF12.dmp yields 12. A
				// matching name whose middle is not a number makes parseLong throw out of the
				// method.
				String baseName = fileList[i].substring(fileName.length(), fileList[i].length() - 4);
				long currVal = Long.parseLong(baseName);
				// min tracks the lowest number and max one past the highest. For example, files
				// BUF3.dmp and BUF7.dmp give start 3 and end 8.
				if (currVal <= min || min == -1) {
					min = currVal;
				}
				if (currVal >= max || max == -1) {
					max = currVal + 1;
				}
			}
		}
		// With no matching files, both counts keep their earlier values.
		if (min != -1) {
			dataFilesStartCount = min;
		}
		if (max != -1) {
			dataFilesEndCount = max;
		}
	}
}
