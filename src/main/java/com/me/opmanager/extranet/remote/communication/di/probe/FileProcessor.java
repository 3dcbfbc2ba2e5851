/*
 * Declares the single callback that hands a file handler and its properties to a processor.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.me.opmanager.extranet.utils.server.FileHandler;

import java.util.Properties;

public interface FileProcessor {

	public void processFiles(FileHandler fileHandler, Properties props) throws Exception;
	
}
