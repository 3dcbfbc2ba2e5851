/*
 * Handles a zip received for remote collector deployment. A certificate file replaces the contents
 * of the certificate folder as cert.zip and is added to the file integrity whitelist. Any other
 * file replaces the deployer binary, which the deployment manager then pushes to remote
 * collectors. The constructor creates the binary and certificate folders so later moves have a
 * target.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.itom.remotecollector.server.deploy.RCDeployerConstants;
import com.me.itom.remotecollector.server.deploy.RCDeploymentManager;
import com.me.opmanager.extranet.remote.communication.di.probe.FileProcessor;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegionalRCDeployerFileManager implements FileProcessor {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("rcout");

	public RegionalRCDeployerFileManager() {
		if(!new File(RCDeployerConstants.DEPLOYER_BINARY_FOLDER).exists()) {
			new File(RCDeployerConstants.DEPLOYER_BINARY_FOLDER).mkdirs();
		}
		if(!new File(RCDeployerConstants.RC_CERT_FOLDER).exists()) {
			new File(RCDeployerConstants.RC_CERT_FOLDER).mkdirs();
		}
	}

	@Override
	public void processFiles(FileHandler zipFileHandler, Properties fileProps) throws Exception {
		java.util.logging.Logger.getLogger("rcout").log(Level.INFO,"Processing Poller Upgrade File: "+zipFileHandler.getName());

		// filetype is compared case-insensitively; a missing or different value falls through to
		// the deployer binary path.
		String fileType = fileProps.getProperty("filetype");
		if(fileType != null && fileType.equalsIgnoreCase("certificate")) {
			// Old certificate files are cleared first so only the new cert.zip remains;
			// REPLACE_EXISTING still covers a leftover file.
			deleteAllFilesInFolder(RCDeployerConstants.RC_CERT_FOLDER);
			File certZip = new File(RCDeployerConstants.RC_CERT_FOLDER + File.separator + "cert.zip");
			Files.move(Paths.get(zipFileHandler.getCanonicalPath()), certZip.toPath(), StandardCopyOption.REPLACE_EXISTING);
			RCDeploymentManager.getInstance();
			RCDeploymentManager.addToFileIntegrityWhiteList(certZip.getName());
			java.util.logging.Logger.getLogger("rcout").log(Level.INFO,"Certificate file moved to  "+RCDeployerConstants.RC_CERT_FOLDER);
			return;
		}

		// Clears the regular files in RC_FOLDER and removes any existing binary before moving the
		// new zip into place, then triggers distribution.
		deleteAllFilesInFolder(RCDeployerConstants.RC_FOLDER);
		if(new File(RCDeployerConstants.DEPLOYER_BINARY_FILE).exists()) {
			new File(RCDeployerConstants.DEPLOYER_BINARY_FILE).delete();
		}
		Files.move(Paths.get(zipFileHandler.getCanonicalPath()), new File(RCDeployerConstants.DEPLOYER_BINARY_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
		RCDeploymentManager.getInstance().checkAndSendDeployerPackToRemoteCollectors();
	}

	/**
	 * Deletes regular files at any depth but leaves subfolders; a file that fails to delete prints
	 * a stack trace and the rest continue. A path that is missing or not a directory is ignored.
	 */
	public static void deleteAllFilesInFolder(String folderPath) throws IOException {
		Path rootPath = Paths.get(folderPath);
		if (Files.exists(rootPath) && Files.isDirectory(rootPath)) {
			Files.walk(rootPath).filter(file -> Files.isRegularFile(file)).forEach(path -> {
				try {
					Files.delete(path);
				} catch (IOException e) {
					e.printStackTrace();
				}
			});
		}
	}
}
