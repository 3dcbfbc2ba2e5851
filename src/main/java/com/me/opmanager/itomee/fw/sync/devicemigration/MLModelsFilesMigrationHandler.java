/*
 * Handles a received zip file. It looks inside for an entry whose name equals the received file's
 * own name, unpacks that inner zip into MLModels/output/<name without .zip> under the root
 * directory, then deletes the received file. Errors are printed and not thrown.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.di.probe.FileProcessor;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MLModelsFilesMigrationHandler implements FileProcessor{

	@Override
	public void processFiles(FileHandler zipFileHandler,Properties fileProps) {
		try {
				String outputDir = PureUtils.rootDir+File.separator+"MLModels"+File.separator+"output";
				String zipFileName = zipFileHandler.getName();
				InputStream innerZipStream = extractInnerZipStream(zipFileHandler, zipFileName);
				// The folder name is the text before the first ".zip", so "model1.zip" unpacks
				// into output/model1. A name without ".zip" gives indexOf -1, the substring
				// throws, and the catch skips the delete.
				String outputFinalDir =outputDir+File.separator+zipFileName.substring(0,zipFileName.indexOf(".zip"));	
				// If the target folder resolves outside the output directory, the method returns
				// without extracting and without deleting the received file.
				if(!(new File(outputFinalDir).getCanonicalPath().startsWith(new File(outputDir).getCanonicalPath()))){
					return;
				}
				// If no matching inner entry was found, nothing is extracted, but the received
				// file is still deleted.
				if(innerZipStream != null) {
					extractZipFromStream(innerZipStream,outputFinalDir);
				}
				zipFileHandler.delete();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private InputStream extractInnerZipStream(FileHandler zipFileHandler,String innerZipName) throws IOException {
		InputStream toRet = null;
		 // Only the first matching entry is used, and it is read fully into memory. The outer
		 // stream closes with the try block, so the returned stream has to hold its own copy of
		 // the bytes.
		 try (ZipInputStream zipIn = new ZipInputStream(zipFileHandler.getInputStream())) {
			    ZipEntry entry;
			    while ((entry = zipIn.getNextEntry()) != null) {
			        if (entry.getName().equals(innerZipName)) {
			            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			            byte[] buffer = new byte[4096];
			            int bytesRead;
			            while ((bytesRead = zipIn.read(buffer)) != -1) {
			                byteArrayOutputStream.write(buffer, 0, bytesRead);
			            }
			            toRet = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
			            break;
			        }
			        zipIn.closeEntry();
			    }
			    if(zipIn!= null) {
			    	zipIn.closeEntry();
			    }
			    return toRet;
			}
	} 
	
	private void extractZipFromStream(InputStream zipStream, String extractToFolder) throws IOException {
	    try (ZipInputStream zipIn = new ZipInputStream(zipStream)) {
	        ZipEntry zipEntry;
	       File outputFolder = new File(extractToFolder);
	        
	        if (!outputFolder.exists()) {
	            outputFolder.mkdirs();
	        }

	        while ((zipEntry = zipIn.getNextEntry()) != null) {
	            File outputFile = new File(extractToFolder, zipEntry.getName());
	            // An entry whose path resolves outside the target folder is skipped, and the rest
	            // of the archive is still unpacked.
	            if(!(outputFile.getCanonicalPath().startsWith(outputFolder.getCanonicalPath()))){
					continue;
				}
	            // A directory entry is created when it does not exist yet; an existing one is kept.
	            if (zipEntry.isDirectory()) {
	            	outputFile.mkdirs();
	            } 
	            else {
	                if (!outputFile.getParentFile().exists()) {
	                	outputFile.getParentFile().mkdirs();
	                }

	                // An existing file at the same path is overwritten.
	                try (FileOutputStream out = new FileOutputStream(outputFile)) {
	                    byte[] buffer = new byte[4096];
	                    int bytesRead;
	                    while ((bytesRead = zipIn.read(buffer)) != -1) {
	                        out.write(buffer, 0, bytesRead);
	                    }
	                }
	            }
	            zipIn.closeEntry();
	        }

	    }
	}
}
