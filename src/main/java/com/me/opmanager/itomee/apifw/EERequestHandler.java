/*
 * Forwards an API request received by the central server to one regional probe server and relays
 * the probe's reply back to the caller. A lazily created singleton holds one shared HTTP client
 * with a 60-second default timeout. eeProbeRequestHandler resolves the probe URL and auth key from
 * the eeProbeID parameter and encrypts the caller's user ID into a header. It then collects
 * parameters through getRequestParams, which merges getAdditionalParamsFromQueryString, and sends
 * them as a GET query, as a multipart POST through PostMultiPartData, or as a form-encoded POST.
 * Failures and non-200 replies become API error responses, while in multi-probe mode most of them
 * are only logged; the boolean result reports whether a 200 reply was handled.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.itomee.EERequestUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import itom.framework.http.ITOMHttpClient;
import itom.framework.http.ITOMHttpClientBuilder;
import itom.framework.http.ITOMHttpRequest;
import itom.framework.http.ITOMHttpResponse;
import itom.framework.http.attr.NVPair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Stateless per request apart from the shared client and the timeout list, both set up once in the
 * private constructor, so one instance serves every forwarded call.
 */
public class EERequestHandler {
    
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EERequestHandler handle = null;
    /**
     * Last path segments of API methods that get a 120-second timeout instead of the client's
     * 60-second default. They are compared against group 5 of the URI pattern in
     * eeProbeRequestHandler.
     */
    List<String> exceededTimeOutAPI = new ArrayList<String>();
    EERequestUtil eeUtil = new EERequestUtil();
    /**
     * Built once in the constructor and shared by every request, including multipart posts, which
     * receive it as an argument.
     */
    private final ITOMHttpClient client;
    /**
     * Parameter names whose values are read as parsed XML elements through SecurityRequestWrapper
     * and re-serialized, instead of being copied as raw strings.
     */
    private static List<String> keysWhichUsedSecurityRequestWrapper = Arrays.asList("matchCriteriaXML", "rearmCriteriaXML");
        
    /**
     * Synchronized so that concurrent first calls cannot build two instances, each with its own
     * registered HTTP client.
     */
    public static synchronized EERequestHandler getInstance() {
        if (handle == null ) {
            handle = new EERequestHandler();
        }
        return handle;
    }
    
    /**
     * The timeout list is filled before the client is built. The builder sets a 60000 ms timeout,
     * disables any proxy and registers the client as "ee-client".
     */
    private EERequestHandler() {
        addExceededTimeOutAPI();
        ITOMHttpClientBuilder builder = ITOMHttpClientBuilder.create().setTimeout(60000).disableProxy().registerClient("ee-client");
        // Host name verification is skipped only when the system property http.ee.ignore.hnv
        // parses as true; it is false when unset.
        if(Boolean.parseBoolean(System.getProperty("http.ee.ignore.hnv", "false"))) { 
            builder.ignoreHostNameVerification();
        }
        client = builder.build();
		}

    private void addExceededTimeOutAPI() {
		 exceededTimeOutAPI.add("getAvailabilityDashboardDetails");
		 exceededTimeOutAPI.add("getExportDataForJson");
	}

	/**
	 * The returned base URL is later prefixed to the incoming request URI.
	 */
	private String  getProbeURLByProbeID(long probeID) {
        return RegionalServerHandler.getInstance().getProbeURL(probeID);
    }

    /**
     * The probe record is looked up by its ID as a string, and its NAME entry selects the region
     * auth key. Any exception here is raised before the try block in eeProbeRequestHandler, so it
     * reaches that method's caller.
     */
    private String  getProbeAuthKeyByProbeID(long probeID) {
        HashMap probeDetails = OpmeeHandler.getInstance().getProbeMapByProbeID(""+probeID);
        String probeName = probeDetails.get("NAME").toString();
        return ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion(probeName);
    }

    /**
     * When multiProbeResponse is true, a successful reply is only logged and most failures are
     * logged instead of being written to the client response. Returns true only when the probe
     * answered 200 without flagging its login page.
     */
    public boolean eeProbeRequestHandler(HttpServletRequest request, HttpServletResponse response, boolean multiProbeResponse) throws Exception {
        // eeProbeID must hold a number: Long.valueOf throws NumberFormatException otherwise,
        // outside the try block below.
        String probeId = request.getParameter("eeProbeID");
        long userID = 0;
        UserCacheUtil.getInstance();
        String probeAuthKey = getProbeAuthKeyByProbeID(Long.valueOf(probeId));
        HttpServletRequest req = request;
        String uri = req.getRequestURI();
        // The probe base URL followed by the unchanged path; for a base B and a URI
        // /api/json/v2/x/y the target becomes B/api/json/v2/x/y.
        uri = getProbeURLByProbeID(Long.valueOf(probeId)) + uri;
        String probeURL = getProbeURLByProbeID(Long.valueOf(probeId));
        String queryString = req.getQueryString();
        // The cleaned query string is used later only to recover pairs that the parameter map
        // lacks.
        queryString = removeUnwantedParamsFromRequest(queryString);
        String localeSetInHeader = req.getHeader("Accept-Language");
        localeSetInHeader = localeSetInHeader == null ? "en-us" : localeSetInHeader;
        // A logged-in session supplies the user through its principal. Otherwise the user comes
        // from the apicache entry stored under the apiKey parameter, which this branch expects to
        // exist.
        if (req.getSession().getAttribute("principal") != null) {
            userID = MickeyLiteUtil.getUserId(((Principal) req.getSession().getAttribute("principal")).getName());
        } else { //for fetching the userID from APIkey
            OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("apicache",req.getParameter("apiKey"));
            userID = apicache.getUserId();
        }
        ITOMSecurityUtil itomUtil = ITOMSecurityUtil.getInstance();
        // The external auth key registered under "ITOMEE"/"UEKey" is Base64-encoded and used as
        // the key, so the probe receives the user ID only in encrypted form in the userId header.
        String key = new String(Base64.getEncoder().encode(itomUtil.getExternalAuthKey("ITOMEE", "UEKey").getBytes()));
        String encryptedUserID = itomUtil.encryptWithKey(key,String.valueOf(userID));
        ITOMHttpRequest itomHttpRequest = ITOMHttpRequest.create();
        itomHttpRequest.setHeader("reqFrm", "CServ");
        itomHttpRequest.setHeader("Accept-Language", localeSetInHeader);
        itomHttpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        itomHttpRequest.setHeader("userId", encryptedUserID);
        itomHttpRequest.setHeader("sellang",APIUtil.getInstance().getUserLocale());
        itomHttpRequest.setHeader("isIntfGroupUser", GroupUserUtil.getInstance().isIntfGroupUser() + "");
        itomHttpRequest.setHeader("eeAuthKey",probeAuthKey);
        String sessionID = String.valueOf(req.getSession().getId());
        itomHttpRequest.setContext(sessionID);
        ITOMHttpResponse itomHttpResponse = null;
        String contentType = req.getContentType();
        // Removing apiKey and eeProbeID from the wrapper keeps them out of the parameters that
        // getRequestParams forwards.
        APIServletRequestWrapper reqWrapper = new APIServletRequestWrapper(req);
        reqWrapper.removeParameter("apiKey");
        reqWrapper.removeParameter("eeProbeID");
        itomHttpRequest.setUrl(uri);
        // Matched against the original URI, not the probe-prefixed one. Group 4 is greedy, so
        // group 5 is the last segment; for /api/json/v2/reports/getAvailabilityDashboardDetails it
        // is getAvailabilityDashboardDetails, which is listed, so the timeout becomes 120000 ms.
        Matcher m =  Pattern.compile("(/client|/apmplugin|/tpi)?/api/(json|xml)(/v1|/v2)?(/.*)/([^/]*)").matcher(request.getRequestURI());
		if (m.matches() && exceededTimeOutAPI.contains(m.group(5))) {
			itomHttpRequest.setTimeout(120000);
		}
        List<NVPair> paramsList = getRequestParams(queryString, reqWrapper);
        try {
            //for doGet request
            if ("GET".equals(reqWrapper.getMethod())) {
                itomHttpRequest.addQueryParams(paramsList);
                itomHttpResponse = client.executeOpen(itomHttpRequest.Get());
            } else if(contentType!=null && contentType.contains("multipart/form-data")) {
                itomHttpRequest.addQueryParams(paramsList);
                String boundary=null;
                if (contentType.contains("boundary=")) {
                    // Takes everything after the 9 characters of "boundary="; for
                    // "multipart/form-data; boundary=XyZ" the boundary is "XyZ".
                    boundary = contentType.substring((contentType.indexOf("boundary=") + 9));
                }
                // Replaces the form-urlencoded header set earlier so that the probe sees the
                // original boundary.
                itomHttpRequest.setHeader("Content-Type", contentType);
                // Returns null when the request lacks the multipart attribute or the boundary,
                // which leads to the null-response branch below.
                itomHttpResponse = PostMultiPartData(reqWrapper, boundary, itomHttpRequest, client);
            } else {
                //for doPost,doPut,doDelete request
                itomHttpRequest.addFormData(paramsList);
                itomHttpResponse = client.executeOpen(itomHttpRequest.Post());
            }
        } catch (SSLHandshakeException ex) {
            if(multiProbeResponse){
                OpManagerLogger.DISTERR.fail("SSL Certificate Mismatch found.  Please update the proper details :: "+OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId)),ex);
            } else {
                // Host name mismatches are told apart from other SSL failures only by the
                // exception text.
                if(ex.getMessage().contains("No subject alternative") || ex.getMessage().contains("No name matching"))
                    APIError.probeNotReachable(req,response,MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.hostmismatch"), OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId))));
                else
                    APIError.probeNotReachable(req,response,MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.sslmismatch"), probeURL, probeURL));
            }
            return false;
        } catch (NoRouteToHostException ex) {
            if(multiProbeResponse){
                OpManagerLogger.DISTERR.fail("Unable to complete the request.The probe host cannot be reached because of an intervening firewall, or if an intermediate router is down :: "+OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId)),ex);
            } else {
                APIError.probeNotReachable(req,response,NmsUtil.GetString("webclient.opmee.centralcall.noroutetohost"));
            }
            return false;
        } catch (UnknownHostException e) {
            if(multiProbeResponse){
                OpManagerLogger.DISTERR.fail("Unable to resolve the hostname. Please check your DNS settings and ensure probe server is reachable :: "+OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probeId)),e);
            } else {
                APIError.probeNotReachable(req,response,MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.unknownhost"), probeURL));
            }
            return false;
        } catch (SocketTimeoutException ex) {
            // Logged in both modes. In single-probe mode a read timeout gets the timeout message,
            // and any other timeout gets the probe-not-running message.
            OpManagerLogger.DISTERR.fail("Request to probe timed out. ProbeName : " + OpmeeHandler.getInstance().getProbeDisplayName(OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId))) + " probDisplayName " + OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId)) +" API URL "+ req.getRequestURI(),ex);
            if(multiProbeResponse){
                return false;
            } else if (ex.getMessage() != null && ex.getMessage().contains("Read timed out")) {
                APIError.probeNotReachable(req, response, NmsUtil.GetString("webclient.opmee.centralcall.timeout"));
            } else {
                APIError.probeNotReachable(req, response, MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.probenotrunning"), probeURL, probeURL));
            }
            return false;
        } catch (Exception ex) {
            OpManagerLogger.DISTERR.fail("EERequestHandler :: Unable to reach probeName : " + OpmeeHandler.getInstance().getProbeDisplayName(OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId))) + " probDisplayName " + OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId)),ex);
            if(multiProbeResponse){
                return false;
            } else {
                APIError.probeNotReachable(req,response,MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.probenotrunning"), probeURL, probeURL));
            }
            return false;
        }
        
        // A null response comes only from the multipart path, when nothing was sent.
        if (itomHttpResponse == null) { 
            if(multiProbeResponse){
                return false;
            } else {
                APIError.genError(req,response); return false;
            }
        }else{
            int responseCode = itomHttpResponse.getStatusCode();
            HttpServletResponse res = response;
            if (responseCode == 200) {
                // A 200 reply carrying isLoginPage=true is the probe's login page. It is answered
                // as unauthorized even in multi-probe mode.
                String isLoginPage = (String) itomHttpResponse.getHeader("isLoginPage");
                if ("true".equals(isLoginPage)) { // It seems probe session it not been passed to probe.
                    APIError.unAuthorizedAccess(req, res);
                    itomHttpResponse.close();
                    return false;
                }
                if(multiProbeResponse){
                    // In multi-probe mode the body is read only to be logged at level 3, and
                    // nothing is written to the client response.
                    String responseData = itomHttpResponse.getResponseAsString();
                    OpManagerLogger.DISTOUT.log("EEREQUESTHANDLER :: eeProbeRequestHandler :: Multiprobe operation has been initiated. Response for the probe "+OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId))+" :: "+responseData, 3);
                }
                else{
                    String head1 = itomHttpResponse.getHeader("Content-Type");
                    // A reply without a JSON content type, or with none at all, is streamed
                    // through in 8 KB chunks, keeping its content type and any
                    // Content-Disposition. A JSON reply is read whole and written in one call.
                    if (head1 == null || head1.indexOf("json") == -1) { // Writing a file(like tar.gz)
                        BufferedInputStream bis = null;
                        BufferedOutputStream bos = null;
                        res.setContentType(itomHttpResponse.getHeader("Content-Type"));
                        String contentDispos = itomHttpResponse.getHeader("Content-Disposition");
                        if(contentDispos != null){
                            res.setHeader("Content-Disposition", contentDispos);
                        }
                        // setDateHeader takes milliseconds since the epoch, so 5000 is a date in
                        // the past.
                        res.setDateHeader("Expires", 5000);
                        try {
                            int cnt1 = 0, lgth1;
                            bis = new BufferedInputStream(itomHttpResponse.getInputStream(), 8192);
                            bos = new BufferedOutputStream(res.getOutputStream());
                            byte[] ex = new byte[8192];
                            while ((lgth1 = bis.read(ex)) > 0) {
                                bos.write(ex, 0, lgth1);
                                cnt1 += lgth1;
                            }
                            bos.flush();// Flush it
                            // Setting bos to null after the flush means the finally block closes
                            // only the input stream and leaves the servlet output stream open.
                            bos = null; // gc it
                        } catch (Exception e) {
                            // On a copy failure the headers may already have been sent; the probe
                            // response is closed and false is returned without writing any error.
                            e.printStackTrace();
                            itomHttpResponse.close();
                            return false;
                        }finally {
                            if (bis != null) {
                                bis.close();
                            }
                            if (bos != null) {
                                bos.close();
                            }
                        }
                    }else{
                        res.setContentType("application/json");
                        // Expires 0 marks the JSON reply as already expired.
                        res.setDateHeader("Expires", 0); //Date Header with 0 (no cache) or some time from now ( cache this request)
                        byte[] data = itomHttpResponse.getData();
                        res.getOutputStream().write(data);
                    }
                }
                // The probe response is closed here once the 200 reply has been written.
                if(itomHttpResponse != null){
                    // Closes the probe connection on the success path; every other branch closes
                    // it before returning.
                    itomHttpResponse.close();
                }
                return true;
            }
            else if (responseCode == 400) { //probe sent bad request
                // The probe's 400 is reported with the probe URL filled into both placeholders of
                // the message.
                APIError.probeNotReachable(req,response,MessageFormat.format(NmsUtil.GetString("webclient.opmee.centralcall.badrequest"), probeURL, probeURL));
                itomHttpResponse.close();
                return false;
            } else {
                // Any other status is logged with its code and answered with a generic
                // request-failed error.
                OpManagerLogger.DISTERR.fail("EERequestHandler :: Unable to reach probeName : "+ OpmeeHandler.getInstance().getProbeDisplayName(probeId) +" probDisplayName "+ OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId)) + " response code : " + responseCode, null);
                APIError.probeRequestFailed(req, res);
                itomHttpResponse.close();
                return false;
            }
        }
    }

    /**
     * Parses the pairs into a HashMap, drops eeProbeID and apiKey, and rejoins the rest. Duplicate
     * keys keep only their last value and the order is not kept: "a=1&a=2&eeProbeID=5" becomes
     * "a=2". A pair without '=' comes back as "key=".
     */
    private String removeUnwantedParamsFromRequest(String queryString) {
        if (queryString == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        String[] pairs = queryString.split("&");
        for (String pair : pairs) {
            String[] keyValue = pair.split("=", 2);
            String key = keyValue[0];
            String value = keyValue.length > 1 ? keyValue[1] : "";
            params.put(key, value);
        }
        params.remove("eeProbeID");
        params.remove("apiKey");
        StringBuilder queryStringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (queryStringBuilder.length() > 0) {
                queryStringBuilder.append("&");
            }
            queryStringBuilder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return queryStringBuilder.toString();
    }

    /**
     * Emits every parameter map entry, with multi-valued keys as repeated pairs, then the query
     * pairs the map lacks, and finally csTimeFormat.
     */
    private List<NVPair> getRequestParams(String queryString, APIServletRequestWrapper reqWrapper) throws Exception {
        Map paramMap = reqWrapper.getParameterMap();
        List<NVPair> paramsList = new ArrayList<NVPair>();
        if (paramMap != null && !paramMap.isEmpty()) { 
            Iterator iter = paramMap.entrySet().iterator();
            
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                if (keysWhichUsedSecurityRequestWrapper.contains(key)) {
                    String value = "";
                    // The XML parameter is read through SecurityRequestWrapper. An absent element
                    // gives an empty value, but the key is still sent.
                    SecurityRequestWrapper secureRequest = SecurityRequestWrapper.getInstance(reqWrapper);
                    Element element = secureRequest.getXMLParameter(key);
                    if (element != null) {
                        value = XmlUtil.xmlToString(element);
                    }
                    paramsList.add(new NVPair(key, value));
                } else {
                    // Servlet parameter maps hold String arrays, so a key with values ["1","2"]
                    // yields two pairs with the same name.
                    String values[] = (String[]) entry.getValue();
                    if (values == null) {
                        paramsList.add(new NVPair(key, ""));
                    } else {
                        for (String value : values) {
                            paramsList.add(new NVPair(key, value));
                        }
                    }
                }    
            }
        }
        List<NVPair> additionalParams = getAdditionalParamsFromQueryString(queryString,paramMap);
        if(additionalParams!=null){
            paramsList.addAll(additionalParams);
        }
        // Appended to every forwarded request from the COMMON_TIMEFORMAT system setting; the cast
        // yields null when that setting is absent.
        paramsList.add(new NVPair("csTimeFormat",(String)OpManagerServerUtil.systemSettingsProps.get("COMMON_TIMEFORMAT")));
        return paramsList;
    }

    /**
     * Sends only when the request carries the MULTIPART_FORM_REQUEST attribute and a boundary is
     * known. Each uploaded file is added under its field name with its file name and content type,
     * all in one POST. Otherwise it returns null without sending anything.
     */
    public ITOMHttpResponse PostMultiPartData(HttpServletRequest req, String boundary, ITOMHttpRequest itomHttpRequest, ITOMHttpClient client) throws IOException, URISyntaxException {
        ITOMHttpResponse response = null;
        if ((req.getAttribute("MULTIPART_FORM_REQUEST") != null) && boundary != null) {
            SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(req);
            List<UploadedFileItem> uploadedFileItems = securityRequest.getMultipartFiles();
            for (UploadedFileItem uploadedFileItem : uploadedFileItems) {
                File uploadedFile = uploadedFileItem.getUploadedFile();
                itomHttpRequest.addMultipartFileData(uploadedFileItem.getFieldName(),uploadedFile, uploadedFileItem.getFileName(), uploadedFileItem.getRequestContentType(),boundary);
            }
            response = client.executeOpen(itomHttpRequest.Post());
        }
        return response;
    }

    /**
     * Keeps a pair only when splitting on '=' gives exactly two non-empty parts and the key is
     * absent from the parameter map. For "a=1&b=&c=x=y", "b=" splits to one part and "c=x=y" to
     * three, so at most a=1 survives. A null query string returns null, which getRequestParams
     * skips.
     */
    private List<NVPair> getAdditionalParamsFromQueryString(String queryString,Map paramMap) throws Exception{
        if(queryString !=null ){
            List<NVPair> queryList = new ArrayList<NVPair>();
            String[] qStringArray = queryString.split("&");
            for(int i=0; i< qStringArray.length; i++){
                String tempKV = qStringArray[i];
                if(!"".equals(tempKV)){
                    String[] tempKVArray = tempKV.split("=");
                    String tempKey = tempKVArray.length==2 ? tempKVArray[0]:null;
                    String tempValue = tempKVArray.length==2 ? tempKVArray[1]:null;
                    if(tempKey !=null && !tempKey.isEmpty() && (tempValue != null && !tempValue.isEmpty()) && !paramMap.containsKey(tempKey)){
                        queryList.add(new NVPair(tempKey, tempValue));
                    }
                }	
            }
            return queryList;
        }
        return null;
    }
}
