/*
 * Replays an API request received from a remote peer as a local servlet call and sends the result
 * back, and records audit outcomes for responses that come back from a probe. processRequest waits
 * until server startup ends, then rebuilds an HTTP request from the map carried in the DataObject.
 * It binds the caller's cached API identity to thread-local state, runs the request through
 * ITOMEEAPIServlet, and sends the response bytes, or a JSON error, through ITOMEEDataTransfer
 * tagged with the same regReqID. processResponseFromProbe parses such a returned payload and
 * writes a SUCCESS or FAILURE detail audit for that regReqID. Per-request thread-local user state
 * is cleared in a finally block so it does not carry over to the next task on the same thread.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.iam.security.ITOMEESecurityUtil;
import com.adventnet.me.itom.framework.usermgmnt.CurrentUserDetails;
import com.adventnet.me.opmanager.server.api.ITOMEEAPIRequestWrapper;
import com.adventnet.me.opmanager.server.api.ITOMEEAPIResponseWrapper;
import com.adventnet.me.opmanager.server.api.ITOMEEAPIServlet;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ITOMEEAPIRequestProcessor {

    /**
     * Created lazily; getInstance is synchronized so that concurrent first calls still create only
     * one instance.
     */
    private static ITOMEEAPIRequestProcessor instance;
    /**
     * Shared by all requests; it is read with the "userIdcache" region keyed by login ID and the
     * "apicache" region keyed by API key.
     */
    private ITOMCacheUtil cacheUtil = ITOMCacheUtil.getInstance();

    private ITOMEEAPIRequestProcessor() {

    }

    public static synchronized ITOMEEAPIRequestProcessor getInstance() {
        if (instance == null) {
            instance = new ITOMEEAPIRequestProcessor();
        }
        return instance;
    }

    public void processRequest(DataObject dataObject) {
        // Boolean.getBoolean reads a system property, so this polls once a second while
        // startupInProgress is "true". An interrupt is only printed and the wait goes on.
        while (Boolean.getBoolean("startupInProgress")) {
            try {
                Thread.sleep(1000);
                OpManagerLogger.EE_APILOG
                        .log("ITOMEEAPIRequestProcessor :: processRequest :: Waiting for server startup to complete & Data Processing is on Hold!!!!", 3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The object data must be a Map. Any other type throws a ClassCastException here, outside
        // the two-argument method's try block, so no error reply is sent.
        Map req = (Map) dataObject.getObjectData();
        processRequest(dataObject, req);
    }

    public void processRequest(DataObject dataObject, Map req) {
        HttpServletRequest request = null;
        ITOMEESecurityUtil secReq = new ITOMEESecurityUtil();
        ITOMEEAPIResponseWrapper res = null;
        // Stays -1 when the map has no regReqID. It is echoed in both the success reply and the
        // error reply.
        long regReqID = -1;
        try {
            String url = (String) req.get("url");
            String contextPath = (String) req.get("contextPath");
            String characterEncoding = (String) req.get("characterEncoding");
            Map parameterMap = (Map) req.get("parameterMap");
            Map headerMap = (Map) req.get("headerMap");
            Map sessionMap = (Map) req.get("sessionMap");
            String requestMethod = (String) req.get("requestMethod");
            if (req.get("regReqID") != null) {
                // The value must be a Long. An Integer, for example, throws a ClassCastException,
                // which leads to the error reply with regReqID still at -1.
                regReqID = (Long) req.get("regReqID");
            }
            String contentType = (String) req.get("contentType");
            String remoteHost = (String) req.get("remoteHost");
            List<Map> multiPart = (List<Map>) req.get("multiPart");
            // Collects every parameter name, including an injected apiKey, for setMultipartFiles.
            Set<String> secParamList = new HashSet<>();
            // resolve the API key from the login ID header
            if (headerMap.get("loginId") != null) {
                // A non-numeric loginId header throws a NumberFormatException, and a null
                // headerMap throws a NullPointerException; both end in the 500 error reply.
                Long loginId = Long.valueOf((String) headerMap.get("loginId"));
                OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("userIdcache", loginId);
                if (apicache != null) {
                    String[] apiKey = new String[]{apicache.getAPIKey()};
                    // Overwrites any caller-supplied apiKey. setAPIThreadLocal later reads this
                    // value back through request.getParameter("apiKey").
                    parameterMap.put("apiKey", apiKey);
                    secParamList.add("apiKey");
                }
            }
            Set<String> keys = parameterMap.keySet();
            secParamList.addAll(keys);
            // An empty context path falls back to the canonical server root directory. A null
            // context path throws a NullPointerException here.
            if (contextPath.equals("")) {
                contextPath = new File(PureUtils.rootDir).getCanonicalPath();
            }
            ITOMEEAPIRequestWrapper apiRequest = new ITOMEEAPIRequestWrapper(url, contextPath, parameterMap);
            apiRequest.setMethod(requestMethod);
            apiRequest.setCharacterEncoding(characterEncoding);
            apiRequest.setHeaderMap(headerMap);
            apiRequest.setSession(sessionMap);
            apiRequest.setContentType(contentType);
            apiRequest.setRemoteHost(remoteHost);
            apiRequest.setAttribute("isOpmeeCentralReq", "true");
            request = apiRequest;
            res = new ITOMEEAPIResponseWrapper();
            res.setRegionReqID(regReqID);
            HttpServletResponse response = res;

            // Multipart files are attached before the servlet runs. The temporary directory they
            // use is removed in the finally block.
            secReq.setMultipartFiles(multiPart, secParamList, request);
            // If the key is not in the API cache, this returns false and the result is ignored.
            // The servlet still runs, but without thread-local user properties.
            setAPIThreadLocal(request.getParameter("apiKey"), request, false);
            ITOMEEAPIServlet api = new ITOMEEAPIServlet();
            api.processRequest(request, response);
            // The wrapper buffers the servlet output, and these bytes are sent unchanged as the
            // reply payload.
            byte respStr[] = res.getResponseBytes();
            // send data
            Properties userProps = new Properties();
            userProps.setProperty("regReqID", String.valueOf(regReqID));
            userProps.setProperty("contentType", res.getContentType());
            userProps.setProperty("regionID", NOCServerCommAPI.getInstance().getRegionID());

            // Non-JSON responses, such as file downloads, forward their Content-Disposition header
            // as resHeader. Both header casings are checked, and if both are present the second
            // one wins.
            if (!res.getContentType().contains("json")) {
                if (res.getHeader("Content-Disposition") != null) {
                    userProps.setProperty("resHeader", res.getHeader("Content-Disposition"));
                }

                if (res.getHeader("Content-disposition") != null) {
                    userProps.setProperty("resHeader", res.getHeader("Content-disposition"));
                }
            }
            DataObject sendDo = new DataObject();
            sendDo.setObjectData(respStr);
            sendDo.setRegionID(dataObject.getRegionID());
            sendDo.setUserProperties(userProps);

            // The error path calls sendData with the same arguments, so both replies travel the
            // same channel.
            ITOMEEDataTransfer.getInstance().sendData(sendDo, 32, 1);
        } catch (Exception apiEx) {
            // The error reply has the shape {"error":{"code":500,"message":...}}, which
            // processResponseFromProbe records as FAILURE when it receives it.
            apiEx.printStackTrace();
            // Create the full structured error JSON directly
            JSONObject errorJson = new JSONObject();

            JSONObject errorObj = new JSONObject();
            errorObj.put("code", 500);
            errorObj.put("message", "Internal error while processing API: " + apiEx.getMessage());

            errorJson.put("error", errorObj);

            Properties userProps = new Properties();
            userProps.setProperty("regReqID", String.valueOf(regReqID));
            userProps.setProperty("contentType", "application/json");
            userProps.setProperty("regionID", NOCServerCommAPI.getInstance().getRegionID());
            DataObject sendDo = new DataObject();
            try {
                // The payload is sent as a String rather than bytes; processResponseFromProbe
                // accepts either form.
                sendDo.setObjectData(errorJson.toString());
                sendDo.setRegionID(dataObject.getRegionID());
                sendDo.setUserProperties(userProps);
                ITOMEEDataTransfer.getInstance().sendData(sendDo, 32, 1);
            } catch (Exception dataSetEx) {
                // A failure to send the error reply is only printed; no reply reaches the
                // requester.
                dataSetEx.printStackTrace();
            }
        } finally {
            // Runs on both the success and the error path. request is still null if the failure
            // happened before the wrapper was assigned, and that null is passed to the cleanup.
            APIThreadLocal.remove();
            CurrentUserDetails.removeCurrentUser();
            secReq.cleanupTempDirForMultipart(request);
        }
    }
    
    /**
     * Maps a reply payload to an audit status: JSON is checked for error, result and message keys,
     * and a message containing "unable" in any case counts as FAILURE.
     */
    public void processResponseFromProbe(DataObject dataObject) {
        String remarks = "Response From Probe : ";
        Properties userProps = dataObject.getUserProperties();
        long regReqID = -1;
        try {
            // A missing regReqID defaults to -1. A non-numeric one is printed and also leaves -1,
            // and the audit is still written under -1.
            regReqID = Long.parseLong(userProps.getProperty("regReqID", "-1"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String contentType = userProps.getProperty("contentType");
        Object objData = dataObject.getObjectData();

        String jsondata = null;
        // Byte payloads are decoded as UTF-8. A payload of any other non-null type returns with no
        // audit, while a null payload falls through to the FAILURE branch below.
        if (objData instanceof byte[]) {
            jsondata = new String((byte[]) objData, StandardCharsets.UTF_8);
        } else if (objData instanceof String) {
            jsondata = (String) objData;
        } else if (objData != null) {
            return;
        }

        try {
            // For example, a contentType of "text/csv" is audited as FAILURE without any attempt
            // to parse the data.
            if (contentType == null || !contentType.contains("json") || jsondata == null) {
                remarks += " Non-JSON or empty response received.";
                EEAPIAuditUtil.updateDetailAudit(regReqID, "FAILURE", remarks);
                return;
            }

            String trimmedData = jsondata.trim();

            // For an array only the first element is examined. A payload like [{"message":"Unable
            // to reach device"}] becomes FAILURE because the lowercased text contains "unable".
            if (trimmedData.startsWith("[")) {

                JSONArray jsonArray = new JSONArray(trimmedData);

                if (jsonArray.length() == 0) {
                    remarks += " Empty JSON array received.";
                    EEAPIAuditUtil.updateDetailAudit(regReqID, "FAILURE", remarks);
                    return;
                }

                JSONObject jsonObj = jsonArray.getJSONObject(0);
                String message = jsonObj.optString("message", "Operation completed.");

                if (message.toLowerCase().contains("unable")) {
                    remarks += message;
                    EEAPIAuditUtil.updateDetailAudit(regReqID, "FAILURE", remarks);
                } else {
                    remarks += message;
                    EEAPIAuditUtil.updateDetailAudit(regReqID, "SUCCESS", remarks);
                }
                return;
            }

            // Keys are checked in the order error, result, message, and the first match decides
            // the status. For {"error":{"code":500}} the remarks read "Code: 500, Message: Unknown
            // error".
            JSONObject jsonObj = new JSONObject(trimmedData);

            if (jsonObj.has("error")) {
                JSONObject err = jsonObj.getJSONObject("error");
                int errCode = err.optInt("code", -1);
                String errMsg = err.optString("message", "Unknown error");
                remarks += "Error response received. Code: " + errCode + ", Message: " + errMsg;
                EEAPIAuditUtil.updateDetailAudit(regReqID, "FAILURE", remarks);
                return;
            }

            if (jsonObj.has("result")) {
                // result must itself be a JSON object; any other value throws, and the catch block
                // audits FAILURE.
                JSONObject resultObj = jsonObj.getJSONObject("result");
                String msg = resultObj.optString("message", "Operation completed.");
                if (msg.toLowerCase().contains("unable")) {
                    remarks += msg;
                    EEAPIAuditUtil.updateDetailAudit(regReqID, "FAILURE", remarks);
                } else {
                    remarks += msg;
                    EEAPIAuditUtil.updateDetailAudit(regReqID, "SUCCESS", remarks);
                }
                return;
            }

            if (jsonObj.has("message")) {
                String msg = jsonObj.optString("message", "Operation completed.");
                if (msg.toLowerCase().contains("unable")) {
                    remarks += msg;

                    EEAPIAuditUtil.updateDetailAudit(regReqID, "FAILURE", remarks);
                } else {
                    remarks += msg;
                    EEAPIAuditUtil.updateDetailAudit(regReqID, "SUCCESS", remarks);
                }
                return;
            }

            // A JSON object with none of the checked keys is treated as SUCCESS.
            remarks += " Response received.";
            EEAPIAuditUtil.updateDetailAudit(regReqID, "SUCCESS", remarks);

        } catch (Exception e) {
            e.printStackTrace();
            // Parse errors, such as malformed JSON or a non-object first array element, are
            // audited as FAILURE. If that audit call fails too, the error is only printed.
            remarks += " Exception while parsing JSON: " + e.getMessage();
            try {
                EEAPIAuditUtil.updateDetailAudit(regReqID, "FAILURE", remarks);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the key is not cached or when any step throws; otherwise the thread holds
     * the user's properties and current user until the caller clears them.
     */
    private boolean setAPIThreadLocal(String apikey, HttpServletRequest request, boolean isClientRequest) {

        try {

            OpManagerAPICache apicache = (OpManagerAPICache) cacheUtil.get("apicache", apikey);

            if (apicache == null) {
                return false;
            }
            CurrentUserDetails.setCurrentUser(apicache);
            Properties props = apicache.getProperties();
            // A cache entry without properties gets generic REST API defaults, including USERID
            // "-1" and the server's default time zone.
            if (props == null || props.isEmpty()) {
                props = new Properties();
                props.put("USERNAME", "REST API");
                props.put("USERID", "-1");
                props.put("DOMAINNAME", "NULL");
                props.put("isCustomer", false);
                props.put("timeZone", TimeZone.getDefault().getID());
            }
            // The API key is dropped from the properties before they are stored as thread-local
            // state.
            props.remove("apiKey");
            String userName = props.getProperty("USERNAME");
            RESTApiQueryUtil.getInstance().setUserName(userName);

            setQuerySnifferProps(request, props);
            props.setProperty("clientAddress", request.getRemoteHost());
            // The session comes from the sessionMap set on the wrapper, so the locale is present
            // only if the sender included a sellang entry.
            String userLocale = (String) request.getSession().getAttribute("sellang");
            if (userLocale != null) {
                props.setProperty("userLocale", userLocale);
            }
            props.put("isClientRequest", isClientRequest);
            APIThreadLocal.set(props);
            CurrentUserDetails.setCurrentUser(apicache);
            OpManagerServerUtil.updateModuleActivation(request.getSession());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The URI is always copied; the two OPM headers and the session ID are added only when they
     * are non-empty.
     */
    private void setQuerySnifferProps(HttpServletRequest request, Properties tlMap) {
        tlMap.put("url", request.getRequestURI());
        String reqHeader = request.getHeader("OPMRequestURL");
        if (reqHeader != null && !reqHeader.equals("")) {
            tlMap.put("RequestURL", reqHeader);
        }
        String currentRoute = request.getHeader("OPMCurrentRoute");
        if (currentRoute != null && !currentRoute.equals("")) {
            tlMap.put("CurrentRoute", currentRoute);
        }
        String httpSessionId = request.getSession().getId();
        if (httpSessionId != null && !httpSessionId.equals("")) {
            tlMap.put("HTTPSessionId", httpSessionId);
        }
    }
}
