/*
 * Checks and dispatches multi-probe API requests that are queued to probes and tracked in audit
 * records. validate runs the same parameter, interface-group-user, context, access and scope
 * checks as the no-persist flow, but matches against MULTI_WITH_PERSIST. handle splits the values
 * by probe and may sync a selected credential to those probes. It then creates one master audit,
 * and for each remote probe it queues a request map through ITOMEEDataTransfer, tagged with a
 * detail audit id. Probe "-1" runs locally instead, and the response reports only that the
 * operations were started, not their results.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.me.itom.framework.restapi.APIContainer;
import com.adventnet.me.itom.framework.restapi.APIOperation;
import com.adventnet.me.itom.framework.restapi.RestAPIFWUtil;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.server.api.handler.AlarmApiHandler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.cc.CredentialCCMImpl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MultiProbeWithPersistHandler implements ITOMEEApiRequestFlowHandler {
    @Override
    public boolean validate(HttpServletRequest request, HttpServletResponse response, APIOperation operation) {
        String eeRequestFlowParam = request.getParameter("eeRequestFlow");
        String eeReqFlowConfiguredValue = (String) operation.getApiProperties().get("EE_REQUEST_FLOW");

        String moduleType = request.getParameter("moduleType");
        String moduleIdentifier = request.getParameter("moduleIdentifier");

        // All four parameters are required; handle later reads moduleType to decide whether
        // credentials are synced.
        if (eeRequestFlowParam == null || eeReqFlowConfiguredValue == null || moduleType == null || moduleIdentifier == null) {
            OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Missing required parameters in request. " +
                    "eeRequestFlow: " + eeRequestFlowParam + ", eeReqFlowConfiguredValue: " + eeReqFlowConfiguredValue +
                    ", moduleType: " + moduleType + ", moduleIdentifier: " + moduleIdentifier, 3);
            return false;
        }

        // A logged-in interface group user blocks this flow before any flow or scope check runs.
        if (GroupUserUtil.getInstance().getIntfGroupUserLoginID() != null) {
            OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Request URI : "+request.getRequestURI()+" is blocked. Interface Group User logged in.", 3);
            return false;
        }
        // The checks short-circuit, so scope validation runs only after the flow code,
        // configuration, context and user access all pass.
        return ITOMEEApiRequestFlow.MULTI_WITH_PERSIST.getCode().equals(eeRequestFlowParam) && isAllowed(eeReqFlowConfiguredValue)
                && APIContainer.isAPIAllowedInContext(operation) && RestAPIFWUtil.getInstance().isAPIAccessibleForUser(operation)
                && isScopeAllowed(request, response, operation, false);
    }

    /**
     * Any exception from scope validation is logged and turned into a denial instead of being
     * passed up.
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
        // a match, so the configured value must be at least that long.
        for (int i = 0; i < ITOMEEApiRequestFlow.MULTI_WITH_PERSIST.getCode().length(); i++) {
            if ((ITOMEEApiRequestFlow.MULTI_WITH_PERSIST.getCode().charAt(i)=='1') && (configuredFlow.charAt(i)=='1')) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response) throws Exception {
        List<String> probes = new ArrayList<>();
        MultiProbeRequestUtil.RequestContext ctx = MultiProbeRequestUtil.parseCommonParams(request);
        Map<String, String> probeIdWithParams = MultiProbeRequestUtil.getProbeIDWithParams(ctx.uniqueParameterValues, ctx.requestType);

        // No probe owns any value, so an error body is written and no audit is created.
        if (probeIdWithParams.size() == 0) {
            generateModuleSpecificErrorResponse(ctx.requestType, ctx.uniqueParameterValues, response);
            return;
        }

        // Runs before any per-probe request is queued; the whole key set, including "-1" if
        // present, is passed as the probe list, and selectedKey is taken directly from the
        // request.
        if(ctx.moduleType.equals("AssociateCredentials")) {
            String[] probelist = probeIdWithParams.keySet().toArray(new String[0]);
            CredentialCCMImpl credentialCCM = new CredentialCCMImpl();
            credentialCCM.syncCredentialsToProbes(request.getParameter("selectedKey"), probelist);
        }

        int probeCount = probeIdWithParams.size();
        long auditId = 0L;
        if (probeCount != 0) {
            // One master audit covers the whole operation; its count is the map size, including a
            // local "-1" entry, and the user name comes from the thread-local properties.
            auditId = EEAPIAuditUtil.createMasterAudit(ctx.moduleType, request.getRequestURI(), ((Properties) APIThreadLocal.get()).getProperty("USERNAME"), probeCount);
        }

        for (Map.Entry<String, String> set : probeIdWithParams.entrySet()) {
            String probeId = set.getKey();
            String allValues = set.getValue();
            APIServletRequestWrapper probeRequest = MultiProbeRequestUtil.setParam(request, allValues, ctx.requestType, ctx.moduleIdentifier);
            // Only eeProbeID is replaced here; the other routing parameters stay on the wrapper
            // and so reach processMultiProbeRequest.
            probeRequest.removeParameter("eeProbeID");
            probeRequest.setParameter("eeProbeID", probeId);

            // Probe id -1 is handled locally in the central server
            if ("-1".equals(probeId)) {
                // Passes true, so the local handler is told it is part of a multi-probe call even
                // when it is the only probe.
                processRequestInCentral(ctx.requestType, probeRequest, response, true);
            } else {
                // eeProbeID is dropped from the map because the target is instead chosen by the
                // probe name passed to sendData.
                Map reqMap = MultiProbeRequestUtil.processMultiProbeRequest(probeRequest);
                reqMap.remove("eeProbeID");
                String probeName = OpmeeHandler.getInstance().getProbeName(probeId);
                // Each remote probe gets a detail audit under the master, starting as IN_PROGRESS,
                // and its id is attached to the request as regReqID.
                long detailAuthID = EEAPIAuditUtil.createDetailAudit(auditId, probeName, "IN_PROGRESS");

                reqMap.put("regReqID", detailAuthID);

                DataObject dataObj = DataObjectUtil.getDataObject(reqMap);
                // Queued as an add operation with type 31 for the named probe; this method neither
                // waits for nor inspects a reply.
                ITOMEEDataTransfer.getInstance().sendData("add", dataObj, 31, OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId)));
                probes.add(OpmeeHandler.getInstance().getProbeName(String.valueOf(probeId)));
            }
        }

        // Every path reaching here writes the same initiated message, whether the probes were
        // remote or the request ran locally.
        response.setContentType("application/json");
        String message = "Bulk operations have been initiated to probes, please check after some time.";
        String jsonResponse = new JSONObject().put("result", new JSONObject().put("message", message)).toString();
        response.getOutputStream().write(jsonResponse.getBytes());
    }

    private void processRequestInCentral(String requestType, APIServletRequestWrapper request, HttpServletResponse response, boolean multiProbeResponse) throws Exception {
        // Only the alarm type has a local handler; any other request type is ignored and writes
        // nothing.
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

    private void generateModuleSpecificErrorResponse(String requestType, String paramValues, HttpServletResponse response) throws Exception {
        String msg = NmsUtil.GetString("webclient.multiprobe.operation.no.probes");

        // Every listed module type falls through to default, so any type other than alarm gets the
        // same fixed text.
        switch (requestType) {
            case "alarm": {
                msg = MessageFormat.format(NmsUtil.GetString("webclient.api.alarmdetails.notfound"), paramValues);
                break;
            }
            case "devicesuppression":
            case "categorysuppression":
            case "interfacesuppression":
            case "sendDevicesAPIRequestToAllProbes": case "sendInterfacesAPIRequestToAllProbes":
            case "sendPollIdAPIRequestToAllProbes": case "sendHardwareSensorAPIRequestToAllProbes":
            default: {
                msg = MessageFormat.format("Probe Request can not be initiated with the values", paramValues);
                break;
            }
        }

        // Uses an error key, unlike the result key of the initiated message, so callers can tell
        // the no-probe case apart.
        response.setContentType("application/json");
        response.getOutputStream().write(new JSONObject().put("error", new JSONObject().put("message", msg)).toString().getBytes());
    }
}
