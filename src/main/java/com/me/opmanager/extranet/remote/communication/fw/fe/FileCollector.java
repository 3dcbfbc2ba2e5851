/*
 * Receives zip archives uploaded by remote probes and, for "Get" requests, streams queued files
 * back to them. doPost checks the server role, decodes and validates the regionID and authKey
 * headers, and then either hands off to handleReadOperation or validates the upload's content type
 * and FILENAME. For an upload it picks a destination directory, checks with canonical paths that
 * the target stays inside it, copies the uploaded body there, and passes a Properties describing
 * the archive to NOCMonitorsDataHandler.setRequest. handleReadOperation takes the next file name
 * from the region's SPPNOCHandler session queue, sends that file if it is within the configured
 * size limit, and deletes it afterwards.
 */
package com.me.opmanager.extranet.remote.communication.fw.fe;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.dbutils.NFInstallUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;
import com.me.opmanager.extranet.remote.communication.fw.EESettingsHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileCollector extends HttpServlet {
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
		
		// A request is refused only when both checks fail, that is, when neither the server role
		// nor the working mode equals 1.
		if ((NmsUtil.getServerRole() != 1) && (NFInstallUtil.getWorkingMode() != 1)) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised product access.");
			OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized product access invoked from host Name :: "+securityRequest.getRemoteHost(), null);
			return;
		}
		
		String contentType = securityRequest.getContentType();
		String regionID = securityRequest.getHeader("regionID"); //NO I18N
		String authKey = securityRequest.getHeader("authKey"); //NO I18N
		String fileName = securityRequest.getHeader("FILENAME"); //NO I18N
		String method = securityRequest.getHeader("method"); //NO I18N

		// Both regionID and authKey are required; if either is missing, the final else answers
		// 401.
		if (regionID != null && authKey != null) {
			// The decoded value, not the raw header, is what gets validated, used in paths and
			// logged.
			regionID = URLDecoder.decode(regionID, "UTF-8"); //NO I18N
			if (!ProbeAuthenticationHandler.isValidRegionID(regionID)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "File path is not a valid one");
				OpManagerLogger.EE_ARCHIVELOG.fail("Rejected invalid regionID in archive request from host: " + securityRequest.getRemoteHost(), null);
				return;
			}
			// Boolean.TRUE.equals treats a null result from validateAuthKey the same as false.
			if (!Boolean.TRUE.equals(ProbeAuthenticationHandler.getInstance().validateAuthKey(regionID, authKey))) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
				OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized Request from host: " + securityRequest.getRemoteHost(), null);
				return;
			}
			// "Get" is matched case-sensitively, and a read request skips every upload check, so
			// it needs no content type or FILENAME header.
			if (method != null && method.equals("Get")) { //NO I18N
				handleReadOperation(regionID, response);
				return;
			}
			else if (fileName != null && contentType != null) {
				// Only the exact string "application/zip" is accepted; any other value, including
				// one with parameters appended, stops processing after the log entry.
				if(!contentType.equals("application/zip")){
					OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized Content : contentType="+contentType+" from "+securityRequest.getRemoteHost(), null);
					return;
				}
				// Any occurrence of ".." is rejected, which already covers the two
				// separator-specific forms tested first.
				if(fileName.contains("..\\") || fileName.contains("../") || fileName.contains("..")){
					OpManagerLogger.EE_ARCHIVELOG.fail("Archive File Name is Null", null);
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "File path is not a valid one");
					return;
				}
			} 
			else {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
				OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized Request from host: "+securityRequest.getRemoteHost(), null);
				return;
			}

			// By default each region gets its own subdirectory, e.g. region "R1" uploading "a.zip"
			// is stored at archivedata/zip/R1/a.zip under the FileHandler base path.
			String baseDirName = FileHandler.getFilePath("archivedata" + File.separator + "zip");
			String zipDirName = baseDirName + File.separator + regionID;
			
			// FilenameUtils.getName drops any directory part, so "x/y.zip" or "x\y.zip" becomes
			// "y.zip" before the NOC_ prefix test and the path join.
			fileName = FilenameUtils.getName(fileName);
			
			// Names starting with NOC_ go straight into filedata/zip with no region subdirectory,
			// and that directory becomes the base for the containment check below.
			if (fileName.startsWith("NOC_")) {
				baseDirName = FileHandler.getFilePath("filedata"+File.separator+"zip");
				zipDirName = baseDirName;
			}
			String zipFileName = zipDirName + File.separator + fileName;
			try {
				String canonicalBaseDirPath = new File(baseDirName).getCanonicalPath();
				String canonicalDestinationfilePath = new File(zipFileName).getCanonicalPath();
				// Appending the separator requires the target to lie strictly inside the base
				// directory; a sibling such as ".../zip2/a.zip" fails a prefix test against
				// ".../zip/".
				if (!canonicalDestinationfilePath.startsWith(canonicalBaseDirPath + File.separator)) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "File path is not a valid one");
					OpManagerLogger.EE_ARCHIVELOG.fail("Entry is outside of the target directory: "+zipFileName, null);
					return;
				}
			}catch (Exception e) {
				OpManagerLogger.EE_ARCHIVELOG.fail("Issue with canonical path"+regionID, e);
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "File path is not a valid one");
				return;
			}
			OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE RECEIVED : Archive file received  : "+zipFileName +" from probe : "+regionID,2);
			FileHandler zipDirHandler = new FileHandler(zipDirName);
			// These two 503 checks run before the directory is created or the request body is
			// read.
			if(FileHandler.isNetworkShareDisconnected()) {
				OpManagerLogger.EE_ARCHIVELOG.log("ARCHIVE RECEIVE Stopped : from probe : "+regionID+" due to Central shared folder disconnection",2);
				response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Central :: Shared Folder inaccessible");
				return;
			}
			if(NOCMonitorsDataHandler.getInstance().processingStartupArchive){
				OpManagerLogger.EE_ARCHIVELOG.fail("Startup Archiving is in progress. Once the startup archiving is completed, Central will receive the files from the probe."+ securityRequest.getRemoteHost(), null);
				response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Startup Archiving is in progress. Once the startup archiving is completed, Central will receive the files from the probe");
				return;
			}
			// setReadable and setWritable with ownerOnly set to true give only the owning user
			// read and write access to a newly created directory; errors here are only printed.
			if (!zipDirHandler.exists()) {
				try {
					zipDirHandler.mkdirs();
					File f3 = new File(zipDirName);
					f3.setReadable(true, true);
					f3.setWritable(true, true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The request body is read only after every check has passed, and the copy leaves the
			// uploaded temporary file in place.
			UploadedFileItem fileItem = securityRequest.getStreamContentAsFile();

			File file = fileItem.getUploadedFile();
			try {
				File zipFile = new File(zipFileName);
				FileUtils.copyFile(file, zipFile);
				// These keys describe the stored archive to NOCMonitorsDataHandler; optional
				// headers are added only when present, because Properties.setProperty rejects null
				// values.
				Properties archiveProp = new Properties();
				archiveProp.setProperty("regionID", regionID); //NO I18N
				archiveProp.setProperty("zipFileName", zipFileName); //NO I18N
				archiveProp.setProperty("fileName", fileName); //NO I18N
				if(securityRequest.getHeader("ONDEMANDFILESDATA")!=null){
					String onDemandProps = securityRequest.getHeader("ONDEMANDFILESDATA");
					if(onDemandProps != null){
						archiveProp.setProperty("ONDEMANDFILESDATA", onDemandProps); //NO I18N
					}
				}
				// LaMa start and end times are recorded only when the lookup table name header is
				// present; the DR headers below follow the same rule.
				String LaMaLookupTableName = securityRequest.getHeader("LaMaLookupTableName"); //NO I18N
				if(LaMaLookupTableName != null){
					archiveProp.setProperty("LaMaLookupTableName", LaMaLookupTableName); //NO I18N
					String LaMaStartTime = securityRequest.getHeader("LaMaStartTime"); //NO I18N
					if(LaMaStartTime != null){
						archiveProp.setProperty("LaMaStartTime", LaMaStartTime); //NO I18N
					}
					String LaMaEndTime = securityRequest.getHeader("LaMaEndTime"); //NO I18N
					if(LaMaEndTime != null){
						archiveProp.setProperty("LaMaEndTime", LaMaEndTime); //NO I18N
					}
				}
				String drLookupTableName = securityRequest.getHeader("DRLookupTableName"); //NO I18N
				if(drLookupTableName != null){
					archiveProp.setProperty("DRLookupTableName", drLookupTableName); //NO I18N
					String drStartTime = securityRequest.getHeader("DRStartTime"); //NO I18N
					if(drStartTime != null){
						archiveProp.setProperty("DRStartTime", drStartTime); //NO I18N
					}
					String drEndTime = securityRequest.getHeader("DREndTime"); //NO I18N
					if(drEndTime != null){
						archiveProp.setProperty("DREndTime", drEndTime); //NO I18N
					}
					String drArchiveType = securityRequest.getHeader("DRArchiveType"); //NO I18N
					if(drArchiveType != null){
						archiveProp.setProperty("DRArchiveType", drArchiveType); //NO I18N
					}
					String drFilePath = securityRequest.getHeader("DRFilePath"); //NO I18N
					if(drFilePath != null){
						archiveProp.setProperty("DRFilePath", drFilePath); //NO I18N
					}
				}
				NOCMonitorsDataHandler.getInstance().setRequest(archiveProp);
			} catch (Exception e) {
				OpManagerLogger.EE_ARCHIVELOG.fail("Problem while receiving archive data from probe : " + regionID, e);
				throw new ServletException(e.getMessage());
			}
		
		} else {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
			OpManagerLogger.EE_ARCHIVELOG.fail("Unauthorized Request from host: "+securityRequest.getRemoteHost(), null);
		}
	}

	/**
	 * Sends at most one queued file per call, with a 200 "No files found." reply whenever the
	 * region directory is outside filedata, is absent, or has nothing queued.
	 */
	public void handleReadOperation(String regionID, HttpServletResponse response) throws ServletException, IOException {
		try {
			File filedataFile = new File(FileHandler.getFilePath("filedata"));
			String zipDirName = FileHandler.getFilePath("filedata"+File.separator+ regionID);
			// The decoded region ID is part of the path, so the region directory must resolve
			// beneath the filedata directory before anything is read from it.
			if(!new File(zipDirName).getCanonicalPath().startsWith(filedataFile.getCanonicalPath())){
				response.setStatus(200);
				response.getWriter().write("No files found.");
				return;
			}
			FileHandler zipDirHandler = new FileHandler(zipDirName);
			if (!zipDirHandler.exists()) {
				response.setStatus(200);
				response.getWriter().write("No files found.");
				return;
			}
			File folder = (File) zipDirHandler.getFile();
			// Each call takes the next name from the region's session queue; a null or blank name
			// means nothing is pending.
			String fileName = SPPNOCHandler.getInstance().getSession(regionID).getNextFileFromQueue();
			if(fileName==null || "".equals(fileName.trim())){
				response.setStatus(200);
				response.getWriter().write("No files found.");
				return;
			}
			File file = new File(folder, fileName);
			// The queued name is joined to the region folder, so the result must still resolve
			// inside that folder.
			if(!file.getCanonicalPath().startsWith(new File(zipDirName).getCanonicalPath())){
				response.setStatus(200);
				response.getWriter().write("No files found.");
				return;
			}
			OutputStream out = response.getOutputStream();
			if (file.isFile()) {
				// TRANSFER_FILE_MAX_SIZE is read as megabytes: a setting of 50 gives 50 × 1024 ×
				// 1024 = 52,428,800 bytes.
				long maxSizeInBytes = Long.parseLong(EESettingsHandler.getInstance().getPropertyVal("TRANSFER_FILE_MAX_SIZE")) * 1024L * 1024L;
				// An oversized file is deleted without being sent, and the response body stays
				// empty.
				if (file.length()>maxSizeInBytes) {
					OpManagerLogger.DISTOUT.log(file.getName()+" File size is too big to transfer max size is "+maxSizeInBytes,3);
					file.delete();
					out.flush();
					return;
				}

				response.setHeader("Content-Disposition", "attachment; filename=\""+file.getName()+"\"");
				response.setContentLength((int) file.length());

				try(BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))){
					final int bufferSize = 4096;
					final byte[] buffer = new byte[bufferSize];
					int bytesRead;
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						out.write(buffer, 0, bytesRead);
					}
				}
				// The file is removed once it has been streamed; if deletion fails, it is
				// scheduled for removal when the JVM exits.
				boolean deleted = file.delete();
				if(!deleted){
					file.deleteOnExit();
				}
			}
			out.flush();
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
}
