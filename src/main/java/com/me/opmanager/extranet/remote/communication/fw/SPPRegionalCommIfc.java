package com.me.opmanager.extranet.remote.communication.fw;

import java.io.File;
import java.util.Properties;

/**
 * Link between the primary SPP and a regional SPP; a halted channel reports
 * HALT_COMMUNICATION_MESSAGE.
 */
public interface SPPRegionalCommIfc {

	static final String HALT_COMMUNICATION_MESSAGE = "Communication halted";

	/**
	 * This method is used to initialize the Regional SPP by comparing version of
	 * scripts,vaultDb and SPP.Version should be matched with the primary SPP
	 * 
	 * @param inputProps
	 *            null(if input is not needed)
	 * @return true(if same version as primary) / else false
	 */
	public boolean initialize(Properties inputProps) throws CommunicationException;

	/**
	 * This method is used to write the data from Primary SPP to the Regional SPP
	 * in the form of Data Object.
	 * 
	 * @param dataObject
	 *            Element containing config data.
	 * @return response
	 * @throws CommunicationException
	 */
	public DataObject write(DataObject dataObject) throws CommunicationException;

	/**
	 * This method is used to read the data from the Regional SPP. Note: You need
	 * to call write() method first while calling read method
	 * 
	 * @return response with data
	 * @throws CommunicationException
	 */
	public DataObject read() throws CommunicationException;

	/**
	 * This method is used to shutdown the Regional SPP Communication Note: You need
	 * to call initialize() method first while calling shutdown method.
	 * 
	 * @throws CommunicationException
	 */
	public void shutdown() throws CommunicationException;

	/**
	 * Posts an archive file to the URL; returns true when the post succeeds.
	 */
	public boolean postArchives(File fileName, String URL)
			throws CommunicationException;

	/**
	 * This method was used to archive the change tracking data to the Primary SPP
	 * @param file File archive file
	 * @param URL String Destination URL 
	 * @param inputProps Properties Probe client id (if distributed to regional probes) 
	 * @return true(if writing data is success)
	 * @throws CommunicationException
	 */
	public boolean postArchives(File file, String URL,
			Properties inputProps) throws CommunicationException;

	/**
	 * This method is used to read the Archive Files From remote directory and route to Primary SPP
	 * @throws CommunicationException
	 */
	public void readFiles() throws CommunicationException;

	/**
	 * Method to check the web server connectivity to the central with all the system details 
	 * @param dataObject DataObject online request we sent to central
	 * @param url String URL of the central
	 * @return Properties key val 
	 */
	public Properties checkWebServerConnection(DataObject dataObject, String url);
}
