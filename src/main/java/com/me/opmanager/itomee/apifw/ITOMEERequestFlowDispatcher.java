package com.me.opmanager.itomee.apifw;

import com.adventnet.me.itom.framework.restapi.APIOperation;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIServletRequestWrapper;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatches the incoming API request to the appropriate {@link ITOMEEApiRequestFlowHandler}
 * based on the value of the {@code eeRequestFlow} parameter. The selected handler validates
 * the request and, if valid, processes it.
 *
 * Supported request flows:
 * <ul>
 *   <li><b>1000</b> – Direct single-probe access</li>
 *   <li><b>0100</b> – Multi-probe execution (no response persistence)</li>
 *   <li><b>0010</b> – Multi-probe execution with response persistence</li>
 *   <li><b>0001</b> – Central-level execution followed by per-probe execution with persistence</li>
 * </ul>
 *
 * <p>This class does **not** perform the actual request handling. Instead, it delegates to one of the following handlers:
 * {@link DirectProbeRequestHandler}, {@link MultiProbeNoPersistHandler}, {@link MultiProbeWithPersistHandler},
 * or {@link CentralThenProbeWithPersistHandler} based on the flow type.</p>
 *
 * <p>If {@code eeProbeID} is supplied, the request is treated as a direct probe request and routed to
 * {@link DirectProbeRequestHandler}, regardless of other flags. An {@code eeProbeID} of {@code -1}
 * instead routes the request to {@link MultiProbeNoPersistHandler}.</p>
 */
public class ITOMEERequestFlowDispatcher {

    /**
     * Filled once in the static block and only read afterwards. Each handler instance serves all
     * concurrent requests, so handlers must not hold per-request state.
     */
    private static final Map<ITOMEEApiRequestFlow, ITOMEEApiRequestFlowHandler> FLOW_HANDLER = new HashMap<>();

    static {
        FLOW_HANDLER.put(ITOMEEApiRequestFlow.DIRECT_SINGLE, new DirectProbeRequestHandler());
        FLOW_HANDLER.put(ITOMEEApiRequestFlow.MULTI_NO_PERSIST, new MultiProbeNoPersistHandler());
        FLOW_HANDLER.put(ITOMEEApiRequestFlow.MULTI_WITH_PERSIST, new MultiProbeWithPersistHandler());
        FLOW_HANDLER.put(ITOMEEApiRequestFlow.CENTRAL_THEN_PROBE_WITH_PERSIST, new CentralThenProbeWithPersistHandler());
    }

    /**
     * Dispatches the request to the appropriate flow handler after validation.
     *
     * @param request   the incoming {@link HttpServletRequest}
     * @param response  the outgoing {@link HttpServletResponse}
     * @param operation the {@link APIOperation} to be performed
     * @throws Exception if the flow code is invalid or the handler throws an exception
     */
    public static void dispatch(HttpServletRequest request, HttpServletResponse response, APIOperation operation) throws Exception {
		String eeRequestFlowParam = request.getParameter("eeRequestFlow");
		String eeProbeID = request.getParameter("eeProbeID");
		String apiPath = request.getRequestURI();
		long startTime = System.currentTimeMillis();
		
		OpManagerLogger.EE_APILOG.log("ITOMEERequestFlowDispatcher :: Starting dispatch for API: " + apiPath + 
				" with eeRequestFlow: " + eeRequestFlowParam + " and eeProbeID: " + eeProbeID,3);
		
		try {
			// Any non-null eeProbeID, including "-1", selects DIRECT_SINGLE and ignores
			// eeRequestFlow. Without eeProbeID, a missing or unknown code throws, and the
			// exception is logged and rethrown below.
			ITOMEEApiRequestFlow flow = (eeProbeID != null) ? ITOMEEApiRequestFlow.DIRECT_SINGLE :
				ITOMEEApiRequestFlow.fromCode(eeRequestFlowParam);
			

            ITOMEEApiRequestFlowHandler handler = FLOW_HANDLER.get(flow);
            
			// The request must be an APIServletRequestWrapper, or ClassCastException is rethrown.
			APIServletRequestWrapper wrappedRequest = (APIServletRequestWrapper) request;
			
			// "-1" overrides the direct flow, and eeRequestFlow is rewritten to "0100" so later
			// reads of the parameter agree with the chosen handler.
			if(Objects.equals(eeProbeID, "-1")) {
				flow = ITOMEEApiRequestFlow.MULTI_NO_PERSIST;
				handler = FLOW_HANDLER.get(flow);
				wrappedRequest.setParameter("eeRequestFlow", flow.getCode()); 
				String requestURI = request.getRequestURI();
				OpManagerLogger.EE_APILOG.log("ITOMEERequestFlowDispatcher :: eeProbeID is -1, switching flow to MULTI_NO_PERSIST for API: " + requestURI, 3);
				// tag the request with the module type and the parameter identifying the affected items
				if(requestURI.contains("api/json/device/updateThresholdForPerfMonitors")) {
		                // URIs are matched by substring, in this order, and the first match wins.
		                // Any other URI gets no moduleType or moduleIdentifier.
		                if(wrappedRequest.getParameter("selectedSensors") != null && wrappedRequest.getParameter("selectedSensors").length()>0) {
		                	wrappedRequest.setParameter("moduleType", "HardwareThreshold"); 
		                		wrappedRequest.setParameter("moduleIdentifier", "selectedSensors"); 
		                }
		                else
		                {
							wrappedRequest.setParameter("moduleType", "Threshold Settings"); 
		            		wrappedRequest.setParameter("moduleIdentifier", "selectedGraphs"); 
		                }
		        	} else if(requestURI.contains("/api/json/alarm/deleteAlarm") || requestURI.contains("/api/json/alarm/clearAlarm")) { 
		        		wrappedRequest.setParameter("moduleType", "Alarm Operations"); 
		        		wrappedRequest.setParameter("moduleIdentifier", "alarmId"); 
		        	} else if(requestURI.contains("/api/json/device/ConfigureSuppressAlarm") || requestURI.contains("/api/json/device/RemoveAlarmSuppression")) { 
		        		wrappedRequest.setParameter("moduleType", "Alarm Suppression"); 
		        		wrappedRequest.setParameter("moduleIdentifier", "name"); 
		        	} else if(requestURI.contains("/api/json/events/addEvent")) { 
		        		wrappedRequest.setParameter("moduleType", "External Event"); 
		        		wrappedRequest.setParameter("moduleIdentifier", "source"); 
		        	} 
			   }
			

			// validate receives the wrapper and handle receives request. Both refer to the same
			// object.
			if (handler != null && handler.validate(wrappedRequest, response, operation)) {
				OpManagerLogger.EE_APILOG.log("ITOMEERequestFlowDispatcher :: Validation successful, executing handler: " 
								+ handler.getClass().getSimpleName() + " for API: " + apiPath, 3);

				handler.handle(request, response);
				long endTime = System.currentTimeMillis();
				long processingTime = endTime - startTime;

				OpManagerLogger.EE_APILOG.log("ITOMEERequestFlowDispatcher :: Successfully completed dispatch for API: " 
								+ apiPath + " using handler: " + handler.getClass().getSimpleName() + " in " + processingTime + "ms", 3);
			} else if (handler != null) {
				long endTime = System.currentTimeMillis();
				long processingTime = endTime - startTime;

				OpManagerLogger.EE_APIERR.fail("ITOMEERequestFlowDispatcher :: Validation failed for handler: " 
								+ handler.getClass().getSimpleName() + " API: " + apiPath + " after " + processingTime + "ms", null);
				// Writes the unauthorized error only when the handler has not already set a
				// content type, so an error response the handler already wrote is not overwritten.
				if (response.getContentType() == null) {
					APIError.unAuthorizedAccess(request, response);
				}
			} else {
				// Only reached if a flow has no entry in FLOW_HANDLER. Nothing is written to the
				// response.
				OpManagerLogger.EE_APILOG
						.log("Invalid request flow or handler not found for API : " + apiPath + " eeRequestFlow " + eeRequestFlowParam, 3);
			}
		} catch (Exception e) {
			long endTime = System.currentTimeMillis();
			long processingTime = endTime - startTime;

			OpManagerLogger.EE_APIERR.fail("ITOMEERequestFlowDispatcher :: Exception occurred during dispatch for API: " 
							+ apiPath + " with eeRequestFlow: " + eeRequestFlowParam + " after " + processingTime + "ms", e);
			// Rethrown after logging so the caller still sees the failure.
			throw e;
		}
	 }
}
