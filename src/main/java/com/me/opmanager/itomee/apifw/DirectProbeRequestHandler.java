/*
 * Validates and dispatches requests aimed at a single probe. validate accepts a request that has
 * eeProbeID, or one whose flow code equals DIRECT_SINGLE and overlaps the configured flow. It
 * blocks interface group users only in scalability mode. When user-specific probe access is on, it
 * requires eeProbeID and access to that probe, or the ID -1. In every accepted case the context
 * and OTP checks must also pass. handle hands the request to EERequestHandler.
 */
package com.me.opmanager.itomee.apifw;

import com.adventnet.me.itom.framework.restapi.APIContainer;
import com.adventnet.me.itom.framework.restapi.APIOperation;
import com.adventnet.me.itom.framework.restapi.RestAPIFWUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectProbeRequestHandler implements ITOMEEApiRequestFlowHandler {

    @Override
    public boolean validate(HttpServletRequest request, HttpServletResponse response, APIOperation operation) {
        String eeRequestFlowParam = request.getParameter("eeRequestFlow");
        String eeReqFlowConfiguredValue = (String) operation.getApiProperties().get("EE_REQUEST_FLOW");
        // Rejects only when eeProbeID is absent and either the flow parameter or the configured
        // flow is missing. A request with eeProbeID passes even without flow values.
        if( request.getParameter("eeProbeID") == null && (eeRequestFlowParam == null || eeReqFlowConfiguredValue == null)) {
            OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: directProbeRequestHandler :: Missing required parameters in request. eeRequestFlow: " + eeRequestFlowParam + ", eeReqFlowConfiguredValue: " + eeReqFlowConfiguredValue, 3);
            return false;
        }
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        // Unlike the central-then-probe flow, interface group users are blocked only when the
        // scalability mode flag is set.
        if(intfGrpLoginID != null && EEFrameworkUtil.isOPMEEScalabilityMode) {
            OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: directProbeRequestHandler :: Request URI : " + request.getRequestURI() + " is blocked. Interface Group User logged in.", 3);
            return false;
        }
        if(UserUtil.getInstance().userSpecificProbeAccessEnabled()){
            long userId = APIUtil.getInstance().getUserId();
            // An absent eeProbeID is rejected and Long.parseLong throws when it is not a number,
            // so per-user probe access needs an explicit probe ID.
            if(request.getParameter("eeProbeID") == null) {
                OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: directProbeRequestHandler :: Request URI : " + request.getRequestURI() + " is blocked. eeProbeID is required when user specific probe access is enabled.", 3);
                return false;
            }
            // A non-numeric eeProbeID makes parseLong throw NumberFormatException out of validate
            // rather than return false.
            long probeId = Long.parseLong(request.getParameter("eeProbeID"));
            // The access lookup runs first, since it sits left of ||. ID -1 is accepted even if
            // that lookup returns false.
            if(UserUtil.getInstance().checkIfUserHasAccessToProbe(userId,probeId) || probeId==-1) {
                // eeProbeID is non-null here, so the first group is always true and only the
                // context and OTP checks decide.
                return (request.getParameter("eeProbeID") != null || (ITOMEEApiRequestFlow.DIRECT_SINGLE.getCode().equals(eeRequestFlowParam) && isAllowed(eeReqFlowConfiguredValue))) && APIContainer.isAPIAllowedInContext(operation) && RestAPIFWUtil.getInstance().checkAndValidateOTP(operation, request, response);
            } else {
                OpManagerLogger.EE_APILOG.log("EEREQUESTHANDLER :: multiProbeRequestHandler :: Request URI : " + request.getRequestURI() + " is blocked. User : " + userId + " doesn't have access to Probe : "+probeId, 3);
                return false;
            }
        }
        // With eeProbeID present, isAllowed is skipped, so a null configured flow is allowed.
        // Without it, the check above has ensured both flow values are non-null before isAllowed
        // reads them.
        return (request.getParameter("eeProbeID") != null || (ITOMEEApiRequestFlow.DIRECT_SINGLE.getCode().equals(eeRequestFlowParam) && isAllowed(eeReqFlowConfiguredValue))) && APIContainer.isAPIAllowedInContext(operation) && RestAPIFWUtil.getInstance().checkAndValidateOTP(operation, request, response);
    }
    
    // The flow codes are bit strings; allowed if any '1' position is set in both
    private boolean isAllowed(String configuredFlow) {
        // Same position-wise '1' match as the other flow handlers; the configured string must be
        // at least as long as DIRECT_SINGLE's code.
        for(int i=0; i<ITOMEEApiRequestFlow.DIRECT_SINGLE.getCode().length(); i++) {
            if(ITOMEEApiRequestFlow.DIRECT_SINGLE.getCode().charAt(i) == '1' && configuredFlow.charAt(i) == '1') {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Validation has already run; the false flag is passed through unchanged.
        EERequestHandler.getInstance().eeProbeRequestHandler(request, response, false);
    }    
}
