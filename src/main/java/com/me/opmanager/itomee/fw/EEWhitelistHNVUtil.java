/*
 * Keeps the HNV records of the "Enterprise_Communication" module in step with the probe and
 * central servers this server reaches over HTTPS, and tests those connections to flag certificate
 * hostname mismatches. Host lists come from the database as a map from a name to Properties, which
 * maps a target identifier to Properties holding NATNAME and NATPORT. On the central side they
 * come from FailOverDetails; on the probe side they come from CentralDetails or the NOC settings.
 * That map goes either to the HNV upsert routine or to testConnection, which trusts each
 * endpoint's certificate, reconnects with strict hostname checking and stores a mismatch flag per
 * target. Background checks run on a shared pool of five threads through WhiteListTask, which
 * retries after connect failures or timeouts, and other methods read the stored flags to decide on
 * a warning banner.
 */
package com.me.opmanager.itomee.fw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.hnv.HNVDBUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

/**
 * To approve the hostnames in HNV
 */
public class EEWhitelistHNVUtil {

	/**
	 * Shared by every background whitelist check; with five threads at most five WhiteListTask
	 * runs, including their sleeps, go on at once and the rest wait in the pool's queue.
	 */
	private ExecutorService executor;

	private static EEWhitelistHNVUtil singletonInstance = null;

	/**
	 * Private so the pool is created only through getInstance.
	 */
	private EEWhitelistHNVUtil() {
		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * Synchronized lazy creation makes concurrent first callers share one instance and therefore
	 * one thread pool.
	 */
	public static synchronized EEWhitelistHNVUtil getInstance() {
		if (singletonInstance == null) {
			singletonInstance = new EEWhitelistHNVUtil();
		}
		return singletonInstance;
	}

	/**
	 * triggers whitelisting the probes
	 * 
	 * @param hostName
	 */
	public boolean checkAndWhiteListHostNameForProbe(String hostName) {
		Map<String, String> hostURL = null;
		// Only central or reporting servers that are not MSP central look up probes; on any other
		// server hostURL stays null, nothing is queued and the method still returns true.
		try {
			// role 1: central server
			if ((NmsUtil.getServerRole() == 1 || NFAEEUtil
					.getInstance().isReportingServer())
					&& !NmsUtil.isMSPCentral) {
				// hostName is used as the probe name for the lookup, so only that probe's
				// FailOverDetails rows are tested.
				hostURL = getProbeURL(hostName);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return checkAndWhiteListHostName(hostURL);
	}

	/**
	 * triggers whitelisting the central
	 */
	public boolean checkAndWhiteListHostNameForCentral() {
		Map<String, String> hostURL = null;
		try {
			// role 2: probe server
			if ((NmsUtil.getServerRole() == 2 || NFAEEUtil
					.getInstance().isCollectorServer())) {
				// On a probe or collector server, the central's primary endpoint and any standby
				// endpoint are tested.
				hostURL = getCentralURL();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Outside those roles hostURL stays null and true comes back without any check.
		return checkAndWhiteListHostName(hostURL);
	}

	/**
	 * Whitelist the probes and central
	 * 
	 * @param hostURL
	 */
	@SuppressWarnings("rawtypes")
	public boolean checkAndWhiteListHostName(Map<String, String> hostURL) {
		// The check runs asynchronously, so true means only that a task was queued or that there
		// was nothing to queue; false comes only from execute throwing.
		try {
			if (hostURL != null) {
				Runnable task = new WhiteListTask(hostURL);
				executor.execute(task);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Whitelist the probes and central for a particular host name and port
	 */
	public Properties testConnection(String name, String targetIdentifier,
			String hostName, String port) {

		// Wraps one endpoint in the same nested shape the database lookups build, so a single
		// target can reuse the shared test loop.
		Map urlList = new LinkedHashMap();
		Properties props = new Properties();
		Properties temp = new Properties();

		temp.put("NATNAME", hostName);
		temp.put("NATPORT", port);

		props.put(targetIdentifier, temp);
		urlList.put(name, props);

		// Runs synchronously on the caller's thread, unlike checkAndWhiteListHostName.
		return testConnection(urlList);

	}

	/**
	 * Whitelist the probes and central
	 * 
	 * @param url
	 */
	@SuppressWarnings("rawtypes")
	private Properties testConnection(Map url) {
		// Stays null when url is null or holds no targets, and WhiteListTask treats null as a
		// signal to stop.
		Properties resultProps = null;
		try {
			if (url != null) {
				String targetIdentifier = "";
				for (Object name : url.keySet()) {
					Properties hostDetails = (Properties) url.get((String) name);
					for (Object k : hostDetails.keySet()) {
						try {
							// Replaced for every target, so the returned Properties describe only
							// the last target handled; earlier targets leave their result only in
							// the mismatch flags written to HNV.
							resultProps = new Properties();
							targetIdentifier = (String) k;
							Properties props = (Properties) hostDetails
									.get(targetIdentifier);

							URL testURl = new URL(
									getURL(
											(String) props.get("NATNAME"),
											(String) props.get("NATPORT")));

							HttpsURLConnection uc = (HttpsURLConnection)testURl.openConnection(EEProxyServerUtil.getInstance().getProxy());

							EEProxyServerUtil.getInstance()
							.setProxyAuthorizationHeader(uc);

							OPMCertificateManager.getInstance()
									.trustCertificateFromURLConnection(uc, true);

							// Trusting the same host name
							uc = (HttpsURLConnection) testURl.openConnection(EEProxyServerUtil.getInstance().getProxy());
							// HttpsURLConnection consults this verifier when its built-in name
							// check fails, and it always refuses, so a name mismatch ends in an
							// exception that the catches below record.
							uc.setHostnameVerifier(new HostVerifier());

							// Without these timeouts an unreachable host could hold a pool thread;
							// with them the failure surfaces as SocketTimeoutException and
							// triggers a retry.
							uc.setConnectTimeout(OpmCommonUtil
									.getConnectTimeout());
							uc.setReadTimeout(OpmCommonUtil.getReadTimeout());

							EEProxyServerUtil.getInstance()
							.setProxyAuthorizationHeader(uc);

							// A 200 response clears the mismatch flag for this target and moves
							// on to the rest of this entry's targets. A non-200 response falls
							// through past the catches and still reports certError as false.
							if (uc.getResponseCode() == 200) {
								HNVDBUtil.getInstance().updateIsMismatch(
										"Enterprise_Communication",
										targetIdentifier, false);
								resultProps.setProperty("certError", "false");
								continue;
							}
						}
						catch (ConnectException ex) {
							// ConnectException, SocketTimeoutException and SSLHandshakeException
							// all extend IOException, so these catches must stay ahead of the
							// IOException catch or they would never run.
							resultProps.setProperty("connectException", "true");
							ex.printStackTrace();
							continue;
						}
						catch (SocketTimeoutException ex) {
							// This flag and connectException are the only results WhiteListTask
							// retries on.
							resultProps.setProperty("socketTimeoutException",
									"true");
							ex.printStackTrace();
							continue;
						}
						catch (SSLHandshakeException ex) {
							ex.printStackTrace();
							// Only these two message texts count as a hostname mismatch; any other
							// handshake failure leaves both the HNV flag and certError untouched.
							if (ex.getMessage().contains(
									"No subject alternative") == true
									|| ex.getMessage().contains(
											"No name matching") == true) {
								HNVDBUtil.getInstance().updateIsMismatch(
										"Enterprise_Communication",
										targetIdentifier, true);
								resultProps.setProperty("certError", "true");
							}
							continue;
						}
						catch (IOException ex) {
							ex.printStackTrace();
							// "HTTPS hostname wrong" is the JDK message for a host the verifier
							// rejected; other I/O errors are only logged.
							if (ex.getMessage().contains(
									"HTTPS hostname wrong") == true) {
								HNVDBUtil.getInstance().updateIsMismatch(
										"Enterprise_Communication",
										targetIdentifier, true);
								resultProps.setProperty("certError", "true");
							}
							continue;
						}
						catch (Exception ex) {
							ex.printStackTrace();
							// Any other failure abandons the remaining targets of this entry only,
							// and the outer loop goes on with the next entry.
							break;
						}
						
						// Reached when the response code is not 200: certError is reported as
						// false, but the stored mismatch flag is not changed.
						resultProps.setProperty("certError", "false");
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return resultProps;
	}

	/**
	 * Takes the certificate name from the map returned by trustCertificateFromURLConnection; a
	 * failure, a null map or a missing name all yield "".
	 */
	public String getCertName(String serverName, String serverPort) {
		String certficateName = "";
		try {
			HttpsURLConnection uc = (HttpsURLConnection) new URL(getURL(
					serverName, serverPort)).openConnection(EEProxyServerUtil.getInstance().getProxy());

			EEProxyServerUtil.getInstance().setProxyAuthorizationHeader(uc);

			Map certInfo = OPMCertificateManager.getInstance()
					.trustCertificateFromURLConnection(uc, true);
			if (certInfo != null) {
				if (certInfo.containsKey("CertificateName")
						&& certInfo.get("CertificateName") != null) {
					certficateName = (String) certInfo.get("CertificateName");
				}
			}

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return certficateName;

	}

	/**
	 * With no name, every probe registered under a Region object is listed.
	 */
	private Map getProbeURL() {
		return getProbeURL(null);
	}

	@SuppressWarnings({
			"unused",
			"rawtypes"
	})
	private Map getProbeURL(String regionName) {
		// Keyed by probe name in row order; each value holds one target per server of that probe,
		// named probeName_mode.
		Map urlList = new LinkedHashMap();
		ResultSet rs = null;
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			// ${PROBEID} is replaced below, either by a single-ID filter with a bound parameter or
			// by a subquery over Region objects; ordering by SERVERMODE sets the order in which
			// targets are tested.
			String query = "select  * from FailOverDetails where PROTOCOL='https' ${PROBEID} order by SERVERMODE";
			con = RelationalAPI.getInstance().getConnection();
			if (regionName != null) {
				long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(regionName);
				query = query.replace("${PROBEID}", "AND ID=?");
				pstmt = con.prepareStatement(query);
				pstmt.setLong(1, probeID);
			}
			else {
				query = query.replace("${PROBEID}", "AND ID in (Select PROBEID from ManagedObject where TYPE='Region')");
				pstmt = con.prepareStatement(query);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String probeName = OpmeeHandler.getInstance().getProbeName(
						String.valueOf(rs.getLong("ID")));
				Properties serverProps = new Properties();
				// Rows of the same probe merge into one Properties, so a probe with a primary row
				// and a standby row gives two targets.
				if (urlList.get(probeName) != null) {
					serverProps = (Properties) urlList.get(probeName);
				}
				// Example: probe "P1" with SERVERMODE STANDBY becomes target "P1_SECONDARY", and
				// DR_STANDBY becomes "P1_DR_SECONDARY"; any other mode is kept unchanged.
				String serverMode = (rs.getString("SERVERMODE")).equals("DR_STANDBY") ? "DR_SECONDARY"
						: ((rs.getString("SERVERMODE")).equals("STANDBY") ? "SECONDARY"
								: rs.getString("SERVERMODE"));
				Properties props = new Properties();
				props.put("NATNAME", rs.getString("HOSTNAME"));
				props.put("NATPORT", rs.getString("PORTNUMBER"));

				serverProps.put(probeName + "_" + serverMode, props);
				urlList.put(probeName, serverProps);
			}
		}
		catch (Exception ex) {
			// Errors are logged, and whatever rows were read before the error are still returned.
			ex.printStackTrace();
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (con != null) {
					con.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return urlList;
	}

	@SuppressWarnings({
			"unused",
			"rawtypes"
	})
	private Map getCentralURL() throws Exception {
		// Holds at most one entry, "central", containing CENTRAL_PRIMARY and, when a standby name
		// is set, CENTRAL_SECONDARY.
		Map urlList = new LinkedHashMap();
		ResultSet rs = null;
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			String query = "select  * from CentralDetails";
			con = RelationalAPI.getInstance().getConnection();
			pstmt = con.prepareStatement(query);
			rs = pstmt.executeQuery();
			// Only the first CentralDetails row is read; when its protocol is not https the map
			// stays empty and nothing is tested.
			if (rs.next()) {
				if (rs.getString("NOCSERVERPROTOCOL").equals("https")) {
					Properties props = new Properties();
					Properties primaryProps = new Properties();

					primaryProps.put("NATNAME", rs.getString("NOCSERVERNAME"));
					primaryProps.put("NATPORT", rs.getString("NOCSERVERPORT"));

					props.put("CENTRAL_PRIMARY", primaryProps);

					// An empty standby name means there is no standby target to register or test.
					if (!(rs.getString("STANDBYNOCSERVERNAME")).equals("")) {
						Properties secondaryProps = new Properties();

						secondaryProps.put("NATNAME",
								rs.getString("STANDBYNOCSERVERNAME"));
						secondaryProps.put("NATPORT",
								rs.getString("STANDBYNOCSERVERPORT"));

						props.put("CENTRAL_SECONDARY", secondaryProps);
					}
					urlList.put("central", props);
				}
			}
			else {
				// If the central config is not done from probe
				if (NOCServerCommAPI.getInstance().getNOCProtocol().equals("https")) {
					// When the table has no row, the same shape is built from the settings in
					// NOCServerCommAPI, with ports turned into strings to match the database form.
					Properties props = new Properties();
					Properties primaryProps = new Properties();

					primaryProps.put("NATNAME",
							NOCServerCommAPI.getInstance().getNOCServerName());
					primaryProps.put("NATPORT", String
							.valueOf(NOCServerCommAPI.getInstance().getNOCServerPort()));

					props.put("CENTRAL_PRIMARY", primaryProps);

					if (!NOCServerCommAPI.getInstance().getStandByNOCServerName().equals(""))  {
						Properties secondaryProps = new Properties();

						secondaryProps.put("NATNAME", NOCServerCommAPI
								.getInstance().getStandByNOCServerName());
						secondaryProps.put("NATPORT", String
								.valueOf(NOCServerCommAPI.getInstance()
										.getStandByNOCServerPort()));

						props.put("CENTRAL_SECONDARY", secondaryProps);
					}
					urlList.put("central", props);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (con != null) {
					con.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return urlList;
	}

	private String getURL(String hostName, String port) {
		return new StringBuilder().append("https://").append(hostName).append(
				":").append(port).toString();
	}

	/**
	 * Adds all the host names to the Hostname verifier
	 */
	public void addHostListTOHNV() {
		try {
			// The collector test comes first, so a server matching both role tests registers only
			// the central.
			if (NmsUtil.getServerRole() == 2
					|| NFAEEUtil.getInstance().isCollectorServer()) {
				Map hDetails = getCentralURL();
				addHostListTOHNV(hDetails);
			}
			else if (((NmsUtil.getServerRole() == 1) || NFAEEUtil
					.getInstance().isReportingServer())
					&& !NmsUtil.isMSPCentral) {
				Map hDetails = getProbeURL();
				addHostListTOHNV(hDetails);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Add all the host details to the hostname verifier
	 */
	@SuppressWarnings("rawtypes")
	private void addHostListTOHNV(Map urlList) throws Exception {
		// Upserts each target: an existing record gets the new host address, otherwise a record is
		// added, so repeated calls create no duplicates.
		if (urlList != null && urlList.size() > 0) {
			for (Object name : urlList.keySet()) {
				Properties props = (Properties) urlList.get((String) name);
				for (Object key : props.keySet()) {
					String targetIdentifier = (String) key;
					Properties natDetails = (Properties) props
							.get(targetIdentifier);
					String hostName = (String) natDetails.get("NATNAME");
					if (HNVDBUtil.getInstance().getHNVDetails(
							"Enterprise_Communication", targetIdentifier) != null) {
						HNVDBUtil.getInstance().updateHostAddress(
								"Enterprise_Communication", targetIdentifier,
								hostName);
					}
					else {
						HNVDBUtil.getInstance().add("Enterprise_Communication",
								targetIdentifier, hostName, false);
					}
				}
			}
		}
	}

	/**
	 * Update HNV for whitelisting
	 * 
	 * @param centralOrRegionName
	 * @param targetIdentifier
	 * @param protocol
	 * @param hostName
	 * @param port
	 */
	public void updateHVNForWhitelisting(String centralOrRegionName,
			String targetIdentifier, String protocol, String hostName,
			String port) {
		try {
			// Only https endpoints keep a record; for any other protocol the target's record is
			// removed.
			if (protocol.equals("https")) {
				if (HNVDBUtil.getInstance().getHNVDetails(
						"Enterprise_Communication", targetIdentifier) != null) {
					HNVDBUtil.getInstance()
							.updateHostAddressAndApproved(
									"Enterprise_Communication",
									targetIdentifier, hostName, false, "");
					// The mismatch flag is cleared here so that the synchronous test below can set
					// it again from a fresh handshake.
					HNVDBUtil.getInstance().updateIsMismatch(
							"Enterprise_Communication", targetIdentifier, false);
				}
				else {
					HNVDBUtil.getInstance().add("Enterprise_Communication",
							targetIdentifier, hostName, false);
				}
				// The returned Properties are ignored; the lasting effect is the flag written to
				// HNV.
				testConnection(centralOrRegionName, targetIdentifier, hostName,
						port);
			}
			else {
				if (HNVDBUtil.getInstance().getHNVDetails(
						"Enterprise_Communication", targetIdentifier) != null) {
					HNVDBUtil.getInstance().delete("Enterprise_Communication",
							targetIdentifier);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Add the new standby host to HNV
	 * 
	 * @param targetIdentifier
	 * @param hostName
	 */
	public void addStanbyHostForWhitelisting(String targetIdentifier,
			String hostName) {
		// Unlike the other add paths, this one does not check for an existing record first.
		HNVDBUtil.getInstance().add("Enterprise_Communication",
				targetIdentifier, hostName, false);
	}

	/**
	 * Delete the standby host entry from HNV
	 * 
	 * @param targetIdentifier
	 */
	public void removeStandyHostFromWhitelisting(String targetIdentifier) {
		// Deleting only when a record exists makes repeated removal harmless.
		if (HNVDBUtil.getInstance().getHNVDetails("Enterprise_Communication",
				targetIdentifier) != null) {
			HNVDBUtil.getInstance().delete("Enterprise_Communication",
					targetIdentifier);
		}
	}

	public boolean showBannerForHNV() {
		try {
			// Evaluation users and MSP central never get the banner.
			if (LicenseUtil.isEvaluationUserNew() || NmsUtil.isMSPCentral) {
				return false;
			}

			if (NmsUtil.getServerRole() == 1) {
				ResultSet rs = null;
				// Matches only active failover servers of Region objects with STATUS 5 whose host
				// has an unapproved mismatch record; a single row is enough to show the banner.
				String query = "select * from HNVWLModules HNVM inner join HNVWLDetails HNVD  on  HNVM.MODULE_ID = HNVD.MODULE_ID inner join FailOverDetails FO on FO.HOSTNAME = HNVD.HOST_ADDRESS inner join ManagedObject MO on MO.PROBEID = FO.ID where MO.type = 'Region' and  MO.STATUS = 5 and FO.STATUS= 'ACTIVE' and HNVM.MODULE_NAME = 'Enterprise_Communication' and HNVD.is_mismatch='true' and HNVD.approved='false'";
				try {
					rs = NmsUtil.relapi.query(query);
					if (rs.next()) {
						return true;
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					try {
						// Close failures are ignored, since the banner decision is already made.
						if (rs != null) {
							rs.close();
						}
					}
					catch (Exception e) {

					}
				}
			}
			else if (NmsUtil.getServerRole() == 2
					&& SPPRegionalSession.centralStatus == true) {
				// On a probe the banner can appear only while the central status is true, and any
				// unapproved mismatch record of the module counts, whatever its host.
				SelectQuery sql = new SelectQueryImpl(new Table(
						"HNVWLModules"));
				sql.addSelectColumn(new Column("HNVWLModules", "*"));
				sql.addSelectColumn(new Column("HNVWLDetails", "*"));
				sql.addJoin(new Join("HNVWLModules", "HNVWLDetails",
						new String[] {
							"MODULE_ID"
						}, new String[] {
							"MODULE_ID"
						}, 2));
				Criteria crit = new Criteria(new Column("HNVWLModules",
						"MODULE_NAME"), "Enterprise_Communication",
						0);
				crit = crit.and(new Criteria(new Column("HNVWLDetails",
						"IS_MISMATCH"), true, 0));
				crit = crit.and(new Criteria(new Column("HNVWLDetails",
						"APPROVED"), false, 0));
				sql.setCriteria(crit);
				DataObject dObj = DataAccess.get(sql);
				if (dObj != null && !dObj.isEmpty()) {
					return true;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Any failure, or no matching record, yields false.
		return false;
	}

	public boolean isCertMismatch(String targetIdentifier) {
		try {
			Properties prop = HNVDBUtil.getInstance().getHNVDetails(
					"Enterprise_Communication", targetIdentifier);
			if (prop == null) {
				return false;
			}
			// A missing flag unboxes from null and throws, and the catch turns that into false.
			boolean ismismatch = (Boolean) prop.get("isMismatch");
			boolean isApproved = (Boolean) prop.get("approved");
			if (ismismatch && isApproved == false) {
				return true;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Inner class so it can call the outer instance's testConnection; each task owns one host map
	 * and retries on its pool thread.
	 */
	class WhiteListTask implements Runnable {

		@SuppressWarnings("rawtypes")
		private Map urlList;
		/**
		 * Counts failed attempts; after the fifth connect failure or timeout count reaches 5 and
		 * the loop ends, so a task makes at most five tests.
		 */
		private int count = 0;

		@SuppressWarnings("rawtypes")
		private WhiteListTask(Map urlList) {
			this.urlList = urlList;

		}

		@Override
		public void run() {
			// Example: three timeouts then a 200 give count 3, two waits of three minutes each
			// between the failures and a sleep after the third, then a stop; any result without a
			// connect or timeout flag ends the loop at once.
			while (count < 5) {
				Properties certProps = testConnection(urlList);
				if (certProps == null) {
					break;
				}
				boolean connectTimeOut = certProps
						.get("connectException") != null
						&& ((String) certProps.get("connectException"))
								.equals("true");
				boolean socketTimeOut = certProps
						.get("socketTimeoutException") != null
						&& ((String) certProps.get("socketTimeoutException"))
								.equals("true");
				if (connectTimeOut || socketTimeOut) {
					count++;
					try {
						// 180000 ms is three minutes; an interrupt is only logged and the loop
						// continues.
						Thread.sleep(180000);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				else {
					break;
				}

			}

		}
	}

	/**
	 * Set only on the second connection of each test.
	 */
	class HostVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return false;
		}
	}

}
