/*
 * Checks and dispatches API requests that fan out to several probes without keeping an audit
 * trail. validate requires the flow, module type and identifier parameters and rejects interface
 * group user sessions. It then chains flow-code, configuration, context, user-access and scope
 * checks. handle groups the request values by probe and builds a separate request for each probe.
 * It runs that request in the central server, skips a probe that is down, or forwards it through
 * EERequestHandler. When more than one probe is involved, one summary JSON body is written after
 * the loop; with a single probe, the per-probe path writes the response.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.me.itom.framework.restapi.APIContainer;
import com.adventnet.me.itom.framework.restapi.APIOperation;
import com.adventnet.me.itom.framework.restapi.RestAPIFWUtil;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.handler.AlarmApiHandler;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Holds no fields, so all per-request state lives in locals of validate and handle.
 */
public class MultiProbeNoPersistHandler implements ITOMEEApiRequestFlowHandler {

    @Override
    public boolean validate(HttpServletRequest request, HttpServletResponse response, APIOperation operation) {
        String eeRequestFlowParam = request.getParameter("eeRequestFlow");
        // The configured flow comes from the operation's API properties, not the request, so the
        // request parameter alone cannot select a flow the operation is not set up for.
        String eeReqFlowConfiguredValue = (String) operation.getApiProperties().get("EE_REQUEST_FLOW");

        String moduleType = request.getParameter("moduleType");
        String moduleIdentifier = request.getParameter("moduleIdentifier");

        // All four values are required; a missing one fails validation before any user or scope
        // check runs, and the log prints each value so the null one can be seen.
        if (eeRequestFlowParam == null || eeReqFlowConfiguredValue == null || moduleType == null || moduleIdentifier == null) {
            OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Missing required parameters in request. " +
                    "eeRequestFlow: " + eeRequestFlowParam + ", eeReqFlowConfiguredValue: " + eeReqFlowConfiguredValue +
                    ", moduleType: " + moduleType + ", moduleIdentifier: " + moduleIdentifier, 3);
            return false;
        }

        // A logged-in interface group user blocks every request of this flow, whatever the other
        // checks would say.
        if (GroupUserUtil.getInstance().getIntfGroupUserLoginID() != null) {
            OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Request URI : "+request.getRequestURI()+" is blocked. Interface Group User logged in.", 3);
            return false;
        }
        // The checks short-circuit left to right, so scope validation, which can throw and is
        // logged, runs only after the exact flow code matches and the operation is allowed in this
        // context and for this user.
        return ITOMEEApiRequestFlow.MULTI_NO_PERSIST.getCode().equals(eeRequestFlowParam) && isAllowed(eeReqFlowConfiguredValue)
                && APIContainer.isAPIAllowedInContext(operation) && RestAPIFWUtil.getInstance().isAPIAccessibleForUser(operation)
                && isScopeAllowed(request, response, operation, false);
    }

    /**
     * Turns the framework's exception-based scope validation into a boolean: any exception counts
     * as denied and is logged with its stack trace.
     */
    private boolean isScopeAllowed(HttpServletRequest request, HttpServletResponse response, APIOperation operation, boolean skipPermissionScopeCheck) {
        try {
            RestAPIFWUtil.getInstance().performScopeParamValidation(request, response, operation, skipPermissionScopeCheck);
            return true;
        } catch (Exception e) {
            OpManagerLogger.EE_APIERR.fail("EEREQUESTHANDLER :: multiProbeRequestHandler :: Exception while scope validation : "+e.getMessage(), e);
            return false;
        }
    }

    // Allowed when the flow code and the configured flow share a '1' at any position
    private boolean isAllowed(String configuredFlow) {
        // charAt is called on configuredFlow at every position up to the flow code's length until
        // a match, so the configured value must be at least that long; the first shared position
        // returns at once.
        for (int i = 0; i < ITOMEEApiRequestFlow.MULTI_NO_PERSIST.getCode().length(); i++) {
            if ((ITOMEEApiRequestFlow.MULTI_NO_PERSIST.getCode().charAt(i)=='1') && (configuredFlow.charAt(i)=='1')) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // ctx carries the request type, module type, module identifier and the unique parameter
        // values that are split across probes.
        MultiProbeRequestUtil.RequestContext ctx = MultiProbeRequestUtil.parseCommonParams(request);
        // Keys are probe ids, with "-1" meaning the central server, and each value holds the
        // parameter values routed to that probe.
        Map<String, String> probeIdWithParams = MultiProbeRequestUtil.getProbeIDWithParams(ctx.uniqueParameterValues, ctx.requestType);

        // No probe owns any of the values, so a module-specific error body is written and nothing
        // is forwarded.
        if (probeIdWithParams.size() == 0) {
            generateModuleSpecificErrorResponse(ctx.requestType, ctx.uniqueParameterValues, response);
            return;
        }

        // With more than one probe, this flag is passed down to each per-probe call, and this
        // method writes the only final body after the loop.
        boolean multiProbeResponse = probeIdWithParams.size() > 1 ;
        List<String> failedProbes = new ArrayList<>();

        for (Map.Entry<String, String> set : probeIdWithParams.entrySet()) {
            String probeId = set.getKey();
            String allValues = set.getValue();

            // Each probe gets its own wrapper holding only its values; the routing parameters are
            // then stripped so the probe receives a plain API call, and eeProbeID is set again to
            // name the target.
            APIServletRequestWrapper probeRequest = MultiProbeRequestUtil.setParam(request, allValues, ctx.requestType, ctx.moduleIdentifier);
            probeRequest.removeParameter("eeProbeID");
            probeRequest.removeParameter("eeRequestFlow");
            probeRequest.removeParameter("moduleType");
            probeRequest.removeParameter("moduleIdentifier");

            probeRequest.setParameter("eeProbeID", probeId);

            // Probe id -1 is handled locally in the central server
            if ("-1".equals(probeId)) {
                processRequestInCentral(ctx.requestType, probeRequest, response, multiProbeResponse);
            } else {
                // Only an explicit Boolean FALSE status marks the probe as down; a missing or
                // other STATUS value still sends the request on.
                Map probeDetails = OpmeeHandler.getInstance().getProbeMapByProbeID(probeId);
                // A probe whose STATUS is false (down) is counted as failed and never contacted.
                // When it is the only probe, an error body is written here since no summary follows.
                if (Boolean.FALSE.equals(probeDetails.get("STATUS"))) {
                    failedProbes.add(probeId);
                    if (!multiProbeResponse) {
                        response.setContentType("application/json");
                        // The selective-probes message is formatted with 1 probe in total and 0
                        // succeeded, since this down probe is the only one.
                        response.getOutputStream().write(new JSONObject().put("error", new JSONObject().put("message", MessageFormat.format(NmsUtil.GetString("webclient.multiprobe.operation.selective.probes"), 1, 0))).toString().getBytes());
                    }
                } else if(!EERequestHandler.getInstance().eeProbeRequestHandler(probeRequest, response, multiProbeResponse)) {
                    // A false return from the forwarding call also counts the probe as failed for
                    // the summary.
                    failedProbes.add(probeId);
                }
            }
            OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Request forwarded to the probe  "+ probeId +" with param values "+ allValues, 3);
        }

        if (multiProbeResponse) {
            String msg = NmsUtil.GetString("webclient.multiprobe.operation");
            if (!failedProbes.isEmpty()) {
                // For example, 3 probes with 1 failed format the message with 3 and 2; when
                // nothing failed, the plain multi-probe text set above is kept.
                msg = MessageFormat.format(NmsUtil.GetString("webclient.multiprobe.operation.selective.probes"), probeIdWithParams.size(), (probeIdWithParams.size() - failedProbes.size()));
                String failedProbeList = "";
                for (Object probe : failedProbes) {
                    // Builds a comma-prefixed list of display names for the log only; each failed
                    // id is parsed as a long, and "-1" never reaches this list.
                    failedProbeList = failedProbeList + ", " + OpmeeHandler.getInstance().getProbeDisplayName(Long.valueOf(probe.toString()));
                }
                OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: MultiprobeResponse :: Failed probes list :: "+ failedProbeList, 3);
            }
            response.setContentType("application/json");
            response.getOutputStream().write(new JSONObject().put("result", new JSONObject().put("message", msg)).toString().getBytes());
        }
    }

    /**
     * Sets multiProbe so the local handler gets the same flag as the forwarded probes; only the
     * alarm type has a local handler, and any other type writes nothing.
     */
    private void processRequestInCentral(String requestType, APIServletRequestWrapper request, HttpServletResponse response, boolean multiProbeResponse) throws Exception {
        request.setParameter("multiProbe", String.valueOf(multiProbeResponse));
        switch (requestType) {
            case "alarm": {
                AlarmApiHandler handler = new AlarmApiHandler();
                handler.processRequest(request, response);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Starts from the no-probes text and replaces it by request type: alarm gets the not-found
     * text with the values, and every other type gets its own fixed text.
     */
    private void generateModuleSpecificErrorResponse(String requestType, String paramValues, HttpServletResponse response) throws Exception {
        String msg = NmsUtil.GetString("webclient.multiprobe.operation.no.probes");

        switch (requestType) {
            case "alarm": {
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.alarmdetails.notfound"), paramValues);
                break;
            }
            case "devicesuppression":
            case "categorysuppression":
            case "interfacesuppression":
            case "sendDevicesAPIRequestToAllProbes": case "sendInterfacesAPIRequestToAllProbes":
            case "sendPollIdAPIRequestToAllProbes": case "sendHardwareSensorAPIRequestToAllProbes": {
                msg = MessageFormat.format("Probe Request can not be initiated with the values", paramValues);
                break;
            }
            case "externalEvent": {
                msg = MessageFormat.format(NmsUtil.GetString("No device available for {0}. Hence unable to generate alarm."), paramValues);
                break;
            }
            default: {
                msg = MessageFormat.format("Probe Request can not be initiated with the values", paramValues);
                break;
            }
        }

        // The body uses an error key instead of result, so callers can tell this empty case apart
        // from a summary.
        response.setContentType("application/json");
        response.getOutputStream().write(new JSONObject().put("error", new JSONObject().put("message", msg)).toString().getBytes());
    }

}
