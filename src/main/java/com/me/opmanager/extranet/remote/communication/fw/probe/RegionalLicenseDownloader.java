/*
 * Fetches and applies a license for a probe server from its central server.
 * downloadAndValidateLicense first tries a license already saved under temp_license. Otherwise
 * runStandAlone starts the database, and postPopulation reads the central addresses and the auth
 * key from it. getLicenseDO then checks the primary and the standby central and sends a getLicense
 * request, and storeLicense writes the returned XML under the root directory so it can be
 * validated. The instance fields carry state between these steps: the chosen central address, the
 * written path in dir, and isLicenseApplied, which decides whether the service restarts.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.fos.ITOMFosDbUtil;
import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.LicenseValidatorIfc;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RegisterLicenseCMD;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;
import com.me.opmanager.extranet.remote.communication.https.probe.SPPHttpsRequest;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

public class RegionalLicenseDownloader extends StandAlonePersistence implements LicenseValidatorIfc {
	/**
	 * Path of the license file written by storeLicense, which postPopulation later hands to the
	 * validator.
	 */
	String dir = null;
	/**
	 * Set by the temp_license check, by a successful validation in postPopulation, or by the
	 * failover handler in getLicenseDO; when true, downloadAndValidateLicense restarts the
	 * service.
	 */
	boolean isLicenseApplied = false;
	String authKey = null;
	String centralProtocol = "";
	int centralPort;
	String centralHostName = "";
	String secondaryCentralProtocol = "";
	int secondaryCentralPort;
	String secondaryCentralHostName = "";
	String regionID = "";
	private ITOMFosUtil itomFosUtil;
	/**
	 * Computed in runStandAlone before postPopulation runs; when true and no central answers,
	 * getLicenseDO lets the failover utility try the license update instead.
	 */
	private boolean isNewFailoverAndMasterisAlive;
	
	private static Logger logger = Logger.getLogger(RegionalLicenseDownloader.class.getName());

	/**
	 * Central details are loaded before the auth key; getLicenseDO needs all of them: the address,
	 * the key and the region ID.
	 */
	private void initialize() throws Exception {
		getCentralDetails();
		getAuthKey();
	}

	@Override
	public boolean isProbeServer() {
		// A missing serverRole property defaults to an empty string, so the check simply fails; on
		// a match the server role is also set to 2 as a side effect.
		Properties serverType = NmsUtil.loadInterfacesList();
		if (serverType != null && serverType.getProperty("serverRole", "").equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")) {
			NmsUtil.setServerRole(2);
			return true;
		}
		return false;
	}

	@Override
	public boolean downloadAndValidateLicense() {
		System.setProperty("skipOpmPreProcessor", "true");
		// storeLicense writes into temp_license when a download is flagged, so a file left there
		// by an earlier run is validated first and no new download is needed if it passes.
		File file = new File(PureUtils.rootDir + "temp_license" + File.separator + "AdventNetLicense.xml");
		if (file.exists()) {
			logger.log(Level.INFO, "License already exists under temp_license:: applying the same");
			isLicenseApplied = RegisterLicenseCMD.getInstance().parseAndValidate(
					file.getAbsolutePath());
		}
		// The database is started and a download attempted only when no stored license validated.
		if (!isLicenseApplied) {
			runStandAlone();
		}
		logger.log(Level.INFO, "isLicense applied in Probe ::"+isLicenseApplied);
		if (isLicenseApplied) {
			ShutDownServer.restartService();
		}
		return isLicenseApplied;
	}

	private DataObject getLicenseDO() throws Exception {
		try {
			// If the primary fails the check, the standby is tried, and if it answers its host,
			// port and protocol overwrite the primary fields so the request goes there. With no
			// standby name, or no answer from either, null is returned, after the failover utility
			// optionally updates the license and marks it applied on success.
			if (!checkWebServerConnection(centralHostName, centralPort, centralProtocol)){
				if(secondaryCentralHostName != null && !secondaryCentralHostName.equals("") ){
					if(checkWebServerConnection(secondaryCentralHostName, secondaryCentralPort, secondaryCentralProtocol)){
						centralHostName = secondaryCentralHostName;
						centralPort = secondaryCentralPort;
						centralProtocol = secondaryCentralProtocol;
					}
					else{
						if (isNewFailoverAndMasterisAlive) {
							if (itomFosUtil.handleLicenseUpdate()) {
								isLicenseApplied = true;
							}
						}
						return null;
					}
				}
				else {
					if (isNewFailoverAndMasterisAlive) {
						if (itomFosUtil.handleLicenseUpdate()) {
							isLicenseApplied = true;
						}
					}
					return null;
				}
			}
			SPPRegionalCommIfc connObject = null;
			// Any protocol other than exactly "http" uses the HTTPS request class; for example,
			// "HTTP" in upper case goes over HTTPS.
			if ("http".equals(this.centralProtocol)) {
				connObject = new SPPHttpRequest(this.centralHostName, this.centralPort);
			} else {
				connObject = new SPPHttpsRequest(this.centralHostName, this.centralPort);
			}
			connObject.initialize(null);
			Element ale = formLicenseDataObject();
			DataObject dataObj = DataObjectUtil.getDataObject(ale);
			dataObj.setAuthKey(authKey);
			return connObject.write(dataObj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting license from Central::" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Reads the first EEPIKDetails row into authKey and regionID; on an empty table both keep
	 * their defaults, null and "".
	 */
	private void getAuthKey() throws Exception {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("EEPIKDetails"));
			sq.addSelectColumn(new Column("EEPIKDetails", "*"));
			com.adventnet.persistence.DataObject dataObj = DataAccess.get(sq);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getRow("EEPIKDetails");
				this.authKey = ((String) row.getOriginalValue("AUTHKEY"));
				this.regionID = ((String) row.getOriginalValue("REGIONID"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting Data from DB::" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Reads the first CentralDetails row. Ports are stored as strings, so a null or non-numeric
	 * port makes parseInt throw, which is logged and rethrown to postPopulation. An empty table
	 * leaves empty host names and port 0.
	 */
	private void getCentralDetails() throws Exception {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("CentralDetails"));
			sq.addSelectColumn(new Column("CentralDetails", "*"));
			com.adventnet.persistence.DataObject dataObj = DataAccess.get(sq);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getRow("CentralDetails");
				this.centralHostName = ((String) row.getOriginalValue("NOCSERVERNAME"));
				this.centralProtocol = ((String) row.getOriginalValue("NOCSERVERPROTOCOL"));
				this.centralPort = Integer.parseInt((String) row.getOriginalValue("NOCSERVERPORT"));
				this.secondaryCentralHostName = ((String) row.getOriginalValue("STANDBYNOCSERVERNAME"));
				this.secondaryCentralProtocol = ((String) row.getOriginalValue("STANDBYNOCSERVERPROTOCOL"));
				this.secondaryCentralPort = Integer.parseInt((String) row.getOriginalValue("STANDBYNOCSERVERPORT"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting Data from DB::" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Builds a Root element with regionID and priority 0 wrapping a getLicense element with
	 * regionID and notificationType 13. Any exception is logged, and whatever root was built so
	 * far, possibly null, is returned.
	 */
	private Element formLicenseDataObject() {

		Element root = null;
		try {
			Document doc = XmlParseUtil.createNewDocument();
			root = doc.createElement("Root");
			root.setAttribute("regionID", this.regionID);
			root.setAttribute("priority", String.valueOf(0));
			Element rootlet = doc.createElement("getLicense");
			rootlet.setAttribute("regionID", this.regionID);
			doc.appendChild(root);
			rootlet.setAttribute("notificationType", String.valueOf(13));
			root.appendChild(rootlet);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in forming license DO::" + e.getMessage());
		}
		return root;
	}

	/**
	 * Calls the connection-check servlet through the configured proxy with 5-second connect and
	 * read timeouts. It returns true only when a response line contains "Successfully" together
	 * with the central marker text. A "Successfully" line without the marker is thrown as an error
	 * and caught, giving false; any other failure also gives false.
	 */
	private static boolean checkWebServerConnection(String host, int port, String strProtocol) {
		HttpURLConnection uc = null;
		HttpsURLConnection httpsuc = null;
		InputStream content = null;
		BufferedReader in = null;
		try {
			URL url = new URL(strProtocol + "://" + host + ":" + port + "/unauthenticatedservlets/" + "com.adventnet.nms.servlets.ConnectionCheckServlet");

			if (strProtocol.equalsIgnoreCase("https")) {
				// For HTTPS, a connection to the bare host URL is first used to trust the server
				// certificate; a second connection to the servlet URL is then opened and read.
				httpsuc = (HttpsURLConnection) new URL(strProtocol + "://" + host + ":" + port).openConnection(EEProxyServerUtil.getInstance().getProxy());
				EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(httpsuc);
				OPMCertificateManager.getInstance().trustCertificateFromURLConnection(httpsuc, true);
				httpsuc = (HttpsURLConnection) url.openConnection(EEProxyServerUtil.getInstance().getProxy());
				EEFrameworkUtil.setHNV(httpsuc);
				EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(httpsuc);
				httpsuc.setConnectTimeout(5000);
				httpsuc.setReadTimeout(5000);
				content = httpsuc.getInputStream();
			} else {
				uc = (HttpURLConnection) url.openConnection(EEProxyServerUtil.getInstance().getProxy());
				EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(uc);
				uc.setConnectTimeout(5000);
				uc.setReadTimeout(5000);
				content = uc.getInputStream();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in creating URL object with Central::" + e.getMessage());
		}
		try {
			in = new BufferedReader(new InputStreamReader(content));
			String line = null;
			while ((line = in.readLine()) != null) {
				if (line.indexOf("Successfully") != -1) {
					if (line.indexOf("OpManagerCentral") != -1) {
						return true;
					}
					throw new Exception("Server Contacting OpManager/OpManagerProbe server.");
				}
			}
			return false;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in establishing connection with Central::" + e.getMessage());
		} finally {
			// Closes the reader and disconnects whichever connection was used; errors while
			// closing are ignored.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (uc != null) {
				uc.disconnect();
			}
			if (httpsuc != null) {
				httpsuc.disconnect();
			}
		}
		return false;
	}

	/**
	 * Reads the file attributes from the first child of the response element. The target is
	 * rootDir + probePath + destFileName; for example, "/srv/" + "a/" + "b.xml" gives
	 * "/srv/a/b.xml". It returns true only when the XML was written and isLicenseDownload is
	 * "true" in any case; otherwise the file may still be written, but false is returned.
	 */
	private boolean storeLicense(DataObject dataObject) {
		try {
			Element elt = dataObject.getElementData();
			Element fileDoc = XmlParseUtil.getFirstChild(elt);
			String fileName = fileDoc.getAttribute("fileName");
			String probePath = fileDoc.getAttribute("probePath");
			String destFileName = fileDoc.getAttribute("destFileName");
			String dtdname = fileDoc.getAttribute("dtdName");
			String encoding = fileDoc.getAttribute("encoding");
			this.dir = (PureUtils.rootDir + probePath + destFileName);
			// The path is rejected before any file is created if it resolves outside the root
			// directory, for example through "../" segments in probePath.
			if (!isInsideRootDir(this.dir)) {
				logger.log(Level.INFO, "License file path is outside the server directory ::" + this.dir);
				return false;
			}
			String isLicenseDownload = fileDoc.getAttribute("isLicenseDownload");
			if ((isLicenseDownload != null) && (isLicenseDownload.equalsIgnoreCase("true"))) {
				// In the download case the temp_license folder and an empty target file are
				// created first; failures here are only logged, and writing still proceeds.
				try {
					File licenseDir = new File(PureUtils.rootDir + "temp_license");
					if (!licenseDir.isDirectory()) {
						licenseDir.mkdirs();
					}
					// on non-Windows systems replace \ with / before creating the file
					if (System.getProperty("os.name").toLowerCase().indexOf("win") == -1) {
						this.dir = this.dir.replace('\\', '/');
					}
					File licenseFile = new File(this.dir);
					if (!licenseFile.exists()) {
						licenseFile.createNewFile();
					}
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception in storing the License file ::" + ex.getMessage());
				}
			}
			// The license content is the first child of the file element; it is moved into a fresh
			// document and serialized, and if it is absent an empty document is written.
			Element fileDocs = XmlParseUtil.getFirstChild(fileDoc);
			Document doc = XmlParseUtil.createNewDocument();
			if (doc == null) {
				return false;
			}
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMImplementation domImpl = doc.getImplementation();
			// A DOCTYPE is written only for a non-blank DTD name, using that name as the system ID
			// and a null public ID.
			if ((dtdname != null) && (dtdname != "") && (!dtdname.equals("")) && (!dtdname.equals(" "))) {
				DocumentType doctype = domImpl.createDocumentType("doctype", null, dtdname);
				transformer.setOutputProperty("doctype-public", doctype.getPublicId());
				transformer.setOutputProperty("doctype-system", doctype.getSystemId());
			}
			if (fileDocs != null) {
				doc.adoptNode(fileDocs);
				doc.appendChild(fileDocs);
			}
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(this.dir);
			// Falls back to ISO-8859-1 when the encoding is missing or blank.
			if ((encoding != null) && (!encoding.trim().equals(""))) {
				transformer.setOutputProperty("encoding", encoding);
			} else {
				transformer.setOutputProperty("encoding", "ISO-8859-1");
			}
			transformer.transform(source, result);
			if ((isLicenseDownload != null) && (isLicenseDownload.equalsIgnoreCase("true"))) {
				return true;
			}

		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while storing license ::" + ex.getMessage());
		}
		return false;
	}

	/**
	 * Canonicalizes the root (or "." when unset) and the target, so ".." segments and symbolic
	 * links are resolved before the prefix check. On '/' systems, backslashes are converted to
	 * slashes first. Path.startsWith compares whole components, so "/srv2/x" is not inside "/srv".
	 * IOException from canonicalization reaches storeLicense's catch.
	 */
	private static boolean isInsideRootDir(String path) throws IOException {
		String root = PureUtils.rootDir;
		File base = new File(root == null || root.isEmpty() ? "." : root).getCanonicalFile();
		String target = path;
		if (File.separatorChar == '/') {
			target = target.replace('\\', '/');
		}
		File targetFile = new File(target).getCanonicalFile();
		return targetFile.toPath().startsWith(base.toPath());
	}

	@Override
	public void runStandAlone() {
		try {

			startServer();
			itomFosUtil = ITOMFosUtil.getInstance();
			// True only when the failover flag reports enabled and a serving node IP is known.
			isNewFailoverAndMasterisAlive = itomFosUtil.isMickeyFosEnabled() && ITOMFosDbUtil.getServingNodeIP()!= null;
			postPopulation();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while starting DB ::" + e.getMessage());
		} finally {
			try {
				logger.log(Level.INFO, "is new Failover configured and master is alive ::"+isNewFailoverAndMasterisAlive, 3);
				if (!isLicenseApplied) {
					System.setProperty("eelicense.download.dbstopped", "true");
				}
				stopDB();
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while stopping DB server::" + e.getMessage());
			}
		}
	}

	/**
	 * Returns quietly when getLicenseDO yields null, and validates the written file only when
	 * storeLicense reports a downloaded license. Exceptions are logged and leave isLicenseApplied
	 * unchanged.
	 */
	public void postPopulation() {

		try {
			initialize();
			DataObject dataObj = getLicenseDO();
			if (dataObj == null) {
				return;
			}
			if (storeLicense(dataObj)) {
				isLicenseApplied = RegisterLicenseCMD.getInstance().parseAndValidate(this.dir);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in post operation Downloading and Applying license::" + e.getMessage());
		}
	}
}
