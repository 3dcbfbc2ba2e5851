/*
 * Validates and runs a request flow that executes an API on the central server first and forwards
 * per-probe copies of the request only when central succeeds. validate requires the flow, module
 * type and module identifier parameters plus a configured flow, and rejects interface group users.
 * It then chains flow-code, context, user-access and scope checks. handle builds every probe's
 * request map before the central call, runs central through an in-memory response wrapper, and
 * sends the probe maps only if central's JSON has no "error" key. The client always receives
 * central's response text, never probe results.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.me.itom.framework.restapi.APIContainer;
import com.adventnet.me.itom.framework.restapi.APIOperation;
import com.adventnet.me.itom.framework.restapi.RestAPIFWUtil;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.ITOMEEAPIResponseWrapper;
import com.adventnet.me.opmanager.server.api.ITOMEEAPIServlet;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CentralThenProbeWithPersistHandler implements ITOMEEApiRequestFlowHandler {

    @Override
    public boolean validate(HttpServletRequest request, HttpServletResponse response, APIOperation operation) {
        String eeRequestFlowParam = request.getParameter("eeRequestFlow");
        String eeReqFlowConfiguredValue = (String) operation.getApiProperties().get("EE_REQUEST_FLOW");
        String moduleType = request.getParameter("moduleType");
        String moduleIdentifier = request.getParameter("moduleIdentifier");
        // All four values must be non-null; if any one is missing, control falls through to the
        // log below and returns false.
        if(eeRequestFlowParam != null && eeReqFlowConfiguredValue != null && moduleType != null && moduleIdentifier != null) {
            // A logged-in interface group user is rejected before any flow or permission check
            // runs.
            if(GroupUserUtil.getInstance().getIntfGroupUserLoginID() != null) {
                OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Request URI : " + request.getRequestURI() + " is blocked. Interface Group User logged in.", 3);
                return false;
            }
            // The && chain short-circuits, so isAllowed, the two context checks and scope
            // validation run only when the request's flow code equals this handler's code. The
            // context is checked twice, once with the extra true flag.
            return ITOMEEApiRequestFlow.CENTRAL_THEN_PROBE_WITH_PERSIST.getCode().equals(eeRequestFlowParam) && isAllowed(eeReqFlowConfiguredValue) && APIContainer.isAPIAllowedInContext(operation) && APIContainer.isAPIAllowedInContext(operation, true) && RestAPIFWUtil.getInstance().isAPIAccessibleForUser(operation) && isScopeAllowed(request, response, operation, false);
        }
        OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Missing required parameters in request. eeRequestFlow: " + eeRequestFlowParam + ", eeReqFlowConfiguredValue: " + eeReqFlowConfiguredValue + ", moduleType: " + moduleType + ", moduleIdentifier: " + moduleIdentifier, 3);
        return false;
    }

    /**
     * Turns the exception-based scope validation into a boolean, logging the cause. validate
     * passes false, so the permission scope is not skipped.
     */
    private boolean isScopeAllowed(HttpServletRequest request, HttpServletResponse response, APIOperation operation, boolean skipPermissionScopeCheck) {
        try {
            RestAPIFWUtil.getInstance().performScopeParamValidation(request, response, operation, skipPermissionScopeCheck);
            return true;
        } catch (Exception e) {
            OpManagerLogger.EE_APIERR.fail("EEREQUESTHANDLER :: multiProbeRequestHandler :: Exception while scope validation : " + e.getMessage(), e);
            return false;
        }
    }

    // The flow codes are bit strings; allowed if any '1' position is set in both
    private boolean isAllowed(String configuredFlow) {
        // A match needs a '1' at the same index in both strings; for instance "010" against "110"
        // passes at index 1. The configured value must be at least as long as this handler's code,
        // or charAt throws.
        for(int i=0; i<ITOMEEApiRequestFlow.CENTRAL_THEN_PROBE_WITH_PERSIST.getCode().length(); i++) {
            if(ITOMEEApiRequestFlow.CENTRAL_THEN_PROBE_WITH_PERSIST.getCode().charAt(i) == '1' && configuredFlow.charAt(i) == '1') {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Parsed once; ctx supplies the unique parameter values, request type and module
        // identifier used for every probe below.
        MultiProbeRequestUtil.RequestContext ctx  = MultiProbeRequestUtil.parseCommonParams(request);
        // Groups the request's values by probe ID. The "-1" entry is built like the others but
        // skipped when sending.
        Map<String,String> probeIdWithParams = MultiProbeRequestUtil.getProbeIDWithParams(ctx.uniqueParameterValues,ctx.requestType);
        Map<String,HashMap> allProbeRequests = new HashMap<>();
        for(Map.Entry<String,String> set : probeIdWithParams.entrySet()) {
            String probeId = set.getKey();
            String allValues = set.getValue();
            // Each probe request carries only that probe's values. eeProbeID is replaced so the
            // built map targets this probe instead of whatever the client sent.
            APIServletRequestWrapper probeRequest = MultiProbeRequestUtil.setParam(request,allValues,ctx.requestType,ctx.moduleIdentifier);
            probeRequest.removeParameter("eeProbeID");
            probeRequest.setParameter("eeProbeID", probeId);
            Map reqMap = MultiProbeRequestUtil.processMultiProbeRequest(probeRequest);
            // Cast to HashMap because regReqID is put into it later; another Map type from
            // processMultiProbeRequest would throw ClassCastException here.
            allProbeRequests.put(probeId, (HashMap) reqMap);
        }
        // Central runs once with the full original request, after all probe maps are built.
        String centralResponse = processRequestInCentral(request, response);
        // Success means a non-null body that parses as a JSON object without a top-level "error"
        // key. A body that is not a JSON object makes the constructor throw out of handle.
        boolean isCentralProcessed = centralResponse != null && !new JSONObject(centralResponse).has("error");
        if(isCentralProcessed) {
            for (Map.Entry<String,HashMap> entry : allProbeRequests.entrySet()) {
                String probeId = entry.getKey();
                if ("-1".equals(probeId)) continue; // central's items ran above; a null probe name would reach every probe
                HashMap reqMap = entry.getValue();
                reqMap.put("regReqID", -1L); // no audit row in this flow: the probe's reply must not update another request's detail row
                DataObject dataObj =  DataObjectUtil.getDataObject(reqMap);
                // The probe is addressed by the name resolved from its ID; the message type 31 and
                // the true flag are passed through unchanged.
                ITOMEEDataTransfer.getInstance().sendData(OpmeeHandler.getInstance().getProbeName(probeId), dataObj, 31,true);
            }
        } else {
            OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: directProbeRequestHandler :: Central processing failed, hence not sending requests to probes for request URI : " + request.getRequestURI(), 3);
        }
        // The response is written whether or not central succeeded, so on failure the client sees
        // central's error body.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // A null central result is replaced by an error JSON, so the body is always a JSON object.
        if(centralResponse == null) {
            centralResponse = new JSONObject().put("error", new JSONObject().put("message", "Central processing returned no response")).toString();
        }
        response.getWriter().write(centralResponse);
        response.getWriter().flush();
    }

    /**
     * Runs the API locally by calling the servlet with a wrapped request and capturing output in
     * ITOMEEAPIResponseWrapper. Nothing is written to the caller's response here.
     */
    private String processRequestInCentral(HttpServletRequest request, HttpServletResponse response) {
        try {
            APIServletRequestWrapper requestwrapper = new APIServletRequestWrapper(request);
            requestwrapper.setParameter("multiProbe", String.valueOf(true));
            ITOMEEAPIResponseWrapper res = new ITOMEEAPIResponseWrapper();
            // Reassigns only the local parameter; the caller's response object is untouched.
            response = res;
            // Strips the flow and probe routing parameters, so the servlet sees a plain central
            // request.
            requestwrapper.removeParameter("eeRequestFlow");
            requestwrapper.removeParameter("eeProbeID");
            new ITOMEEAPIServlet().processRequest(requestwrapper, response);
            return res.getResponseString();
        } catch (Exception e) {
            OpManagerLogger.EE_APIERR.fail("EEREQUESTHANDLER :: directProbeRequestHandler :: Exception while processing request in Central : " + request.getRequestURI()+" Exception : "+e, e);
            // An exception becomes an error JSON, which makes handle treat central as failed and
            // skip sending to probes.
            return new JSONObject().put("error", new JSONObject().put("message", e.getMessage())).toString();
        }
    }
}
