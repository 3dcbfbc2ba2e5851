/*
 * Serves as the central server's endpoint for serialized Java objects exchanged with regional
 * probes. doPost checks the server role and waits for the modules to start. It throws when the
 * server is on standby, not initialized, cut off from its shared folder or without a database
 * connection. It then authenticates with the regionID, authKey and method headers. A valid region
 * auth key allows every method, while an installation key or temporary key allows only "Post",
 * flagged as registration-only. "Get" returns the region's pending DataObject from
 * SPPRegionalCommBE, "wsData" forwards a HashMap to EEWSNotifier, and "Post" reads a DataObject,
 * ties it to the header's region, counts it and passes it to transferDataToNOC.
 */
package com.me.opmanager.extranet.remote.communication.fw.fe;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.itom.framework.fos.SharedFolderConnectionChecker;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.dbutils.NFInstallUtil;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.diagnostics.ee.EEProbeRequestCountHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.fw.EEWSNotifier;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegionalListener extends HttpServlet {

	@Override
	public void doPost(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException, IOException {
		if ((NmsUtil.getServerRole() != 1) && (NFInstallUtil.getWorkingMode() != 1)) {
			sendErrorResponse(servResp, HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised product access.");
			OpManagerLogger.DISTERR.fail(" RegionalListener Unauthorised product access for Incoming request from host Name :: "+servReq.getRemoteHost(), null);
			return;
		}
		servResp.setContentType("text/plain");
		// The checks below run only after the WebNMS modules have started; this call blocks until
		// then.
		NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
		// In standby mode the SERVER_ROLE header is set to STANDBY before the ServletException is
		// thrown.
		if (FailOverUtil.getServerMode().equals("STANDBY")) {
			servResp.setHeader("SERVER_ROLE", "STANDBY");
			throw new ServletException("Server in Standby mode");
		}
	
		// Unlike the authentication failures below, these server-state failures throw a
		// ServletException instead of writing a status through sendErrorResponse.
		if (!NmsWrapperUtil.isServerInitialized()) {
			throw new ServletException("This is not a NOC Server, please configure your NOC Server Properly");
		} else if (SharedFolderConnectionChecker.isNetworkShareDisconnected()) {
			throw new ServletException("Shared Folder access is not accessible in Central Server");
		}
		else if(!NmsUtil.isDBConnectionAlive){
			throw new ServletException("DB Connection Failure in Central Server");
		}
		String regionID = servReq.getHeader("regionID"); //No i18n
		String authKey = servReq.getHeader("authKey"); // No i18n
		String method = servReq.getHeader("method"); //NO I18N
		
		// All three headers are required; method values other than "Get", "wsData" and "Post" pass
		// authentication and then return with an empty body.
		if (regionID != null && method != null && authKey != null) {
			regionID = URLDecoder.decode(regionID, "UTF-8"); //NO I18N
			if (!ProbeAuthenticationHandler.isValidRegionID(regionID)) {
				sendErrorResponse(servResp,HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
				OpManagerLogger.DISTERR.fail("Rejected invalid regionID from host Name :: "+servReq.getRemoteHost(), null);
				return;
			}
			// All three key checks run for every request, whichever of them ends up deciding the
			// outcome.
			Boolean isValidRequest = ProbeAuthenticationHandler.getInstance().validateAuthKey(regionID, authKey);
			Boolean isValidInstallationKey = ProbeAuthenticationHandler.getInstance().validateInstallationKey(authKey);
			boolean isValidTemporaryAuthKey = ProbeAuthenticationHandler.getInstance().validateTemporaryAuthKey(regionID, authKey);
			boolean isRegistrationOnlyRequest = false;
			// A null from validateAuthKey is answered with 403 "Probe already exists" before the
			// installation or temporary keys are considered.
			if (isValidRequest == null) {
				OpManagerLogger.DISTERR.fail("The region ::" + regionID+" is accessing the central with wrong key", null );
				sendErrorResponse(servResp, HttpServletResponse.SC_FORBIDDEN, "Probe already exists");
				return;
			}
			// When the region key does not match, the installation key is tried first and then the
			// temporary auth key; either one marks the request registration-only.
			if (!isValidRequest) {
				if (isValidInstallationKey != null && isValidInstallationKey) {
					isRegistrationOnlyRequest = true;
					OpManagerLogger.DISTOUT.log("A new probe installation request received for region ::"+regionID+" host Name :: " + servReq.getRemoteHost() + " using installation key.", 1);
				} else if (isValidTemporaryAuthKey) {
					isRegistrationOnlyRequest = true;
					OpManagerLogger.DISTOUT.log("A new probe installation request received for region ::"+regionID+" host Name :: " + servReq.getRemoteHost() + " using temporary auth key.", 1);
				} else {
					sendErrorResponse(servResp,HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
					OpManagerLogger.DISTERR.fail("An unauthenticated access by region ::"+regionID+" host Name :: "+servReq.getRemoteHost(), null);
					return;
				}
			}

			// A request authenticated only by an installation or temporary key may use nothing but
			// "Post".
			if (isRegistrationOnlyRequest && !"Post".equals(method)) {
				sendErrorResponse(servResp,HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
				OpManagerLogger.DISTERR.fail("Rejected non-registration '" + method + "' request from region ::"+regionID+" host Name :: "+servReq.getRemoteHost()+" authenticated using installation/temporary auth key.", null);
				return;
			}

			ObjectOutputStream oos = null;
			ITOMObjectInputStream ois = null;
			if ("Get".equals(method)) { //NO I18N
				handleReadOperation(servReq, servResp);
			} else if ("wsData".equals(method)) {
				try {
					ois = new ITOMObjectInputStream(servReq.getInputStream());
					ois.setClassName("java.util.HashMap");
					HashMap wsDataMap = (HashMap) ois.readObject();
					EEWSNotifier.getInstance().sendClientData(wsDataMap);
					ois.close();
				} catch (Exception e) {
					OpManagerLogger.DISTERR.fail("Exception occurred in Central Server while receiving ws data from Probe ", e);
					throw new ServletException(e.getMessage());
				}
			} else if ("Post".equals(method)) { //NO I18N
				try {
					ois = new ITOMObjectInputStream(servReq.getInputStream());
					ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
					Object object = ois.readObject();
					DataObject dataObject = (DataObject) object;
					String payloadRegionID = dataObject.getRegionID();
					// A payload may omit its region ID, but a different one is rejected; the
					// header's value is then written into the object, so downstream code sees the
					// authenticated region.
					if (payloadRegionID != null && !regionID.equals(payloadRegionID)) {
						sendErrorResponse(servResp, HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
						OpManagerLogger.DISTERR.fail("Rejected request from region :: "+regionID+" host Name :: "+servReq.getRemoteHost()+" carrying a different regionID in its payload :: "+payloadRegionID, null);
						return;
					}
					dataObject.setRegionID(regionID);
					// The region's request count is increased by the payload size before the
					// object is forwarded.
					EEProbeRequestCountHandler.getInstance().incrementCount(regionID, dataObject.getSize());
					SPPRegionalCommAPI commApi = SPPRegionalCommBE.getInstance();
					// The registration-only flag is passed on; a null reply leaves the response
					// body empty.
					DataObject dataObj = commApi.transferDataToNOC(dataObject, regionID, isRegistrationOnlyRequest);
					if (dataObj != null) {
						dataObj.setRegionID(regionID);
						oos = new ObjectOutputStream(servResp.getOutputStream());
						oos.writeObject(dataObj);
						oos.flush();
						oos.close();
					}
				} catch (RemoteException ce) {
					OpManagerLogger.DISTERR.fail("RemoteException while sending data from the Central Server", null);
					throw new ServletException("RemoteException while sending data from the Central Server");
				} catch (Exception ex) {
					ex.printStackTrace();
					OpManagerLogger.DISTERR.fail("Exception in RegionalListener servlet while sending the data from the Central Server : " + ex.getMessage(), null);
					throw new ServletException("Exception while sending data from the Central Server");
				}finally {
					if(ois!=null){
						try {
							ois.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (oos != null) {
						try {
							oos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return;
		} else {
			sendErrorResponse(servResp, HttpServletResponse.SC_UNAUTHORIZED, "Parameters missing");
			OpManagerLogger.DISTERR.fail("An Incoming request from host Name :: "+servReq.getRemoteHost()+"has some parameters missing", null);
		}
	}

	/**
	 * resetBuffer discards any uncommitted body before the status and plain-text message are
	 * written; per the servlet API it throws IllegalStateException if the response is already
	 * committed.
	 */
	private void sendErrorResponse(HttpServletResponse res, int code,
			String msg) throws IOException {
		res.resetBuffer(); // Resetting response's body
		res.setStatus(code);
		res.setContentType("text/plain");
		res.getWriter().write(msg);
		res.getWriter().flush();
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		// GET is always rejected with 405, so the servlet handles work only through doPost.
		sendErrorResponse(res, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "GET method is not supported");
	}
	/**
	 * Decodes regionID from the header again and asks SPPRegionalCommBE for that region's pending
	 * DataObject; if there is none, the response body is left empty.
	 */
	private void handleReadOperation(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException {
		SPPRegionalCommAPI commApi = SPPRegionalCommBE.getInstance();
		DataObject dataObject = null;
		String regionID = null;
		try {
			regionID = URLDecoder.decode(servReq.getHeader("regionID"), "UTF-8"); //NO I18N
			dataObject = commApi.transferDataToReg(regionID);
		} catch (RemoteException ce) {
			OpManagerLogger.DISTERR.fail("RemoteException while receiving data to the Central Server", null);
			throw new ServletException("RemoteException while receiving data to the Central Server");
		} catch (Exception ce) {
			OpManagerLogger.DISTERR.fail("Exception while receiving data to the Central Server", null);
			throw new ServletException("Exception while receiving data to the Central Server");
		}
		if (dataObject != null) {
			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(servResp.getOutputStream());
				oos.writeObject(dataObject);
				oos.flush();
				oos.close();
				// deleteBuffer runs only after the object has been written and flushed; if writing
				// fails, the exception is logged and deleteBuffer is not called.
				commApi.deleteBuffer(regionID);
			} catch (Exception e) {
				OpManagerLogger.DISTERR.fail("Connection Closed before the data has been written", e);
			}finally {
				if(oos!=null){
					try {
						oos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
