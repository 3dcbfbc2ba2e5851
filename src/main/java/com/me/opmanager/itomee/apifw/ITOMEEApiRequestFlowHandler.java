package com.me.opmanager.itomee.apifw;

import com.adventnet.me.itom.framework.restapi.APIOperation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Defines the contract for handling specific API request flows in the system.
 * Implementations of this interface represent distinct flow strategies such as:
 * <ul>
 *   <li>Direct single-probe access</li>
 *   <li>Multi-probe execution with or without response persistence</li>
 *   <li>Central-level processing followed by probe-level execution</li>
 * </ul>
 *
 * Each handler is responsible for:
 * <ul>
 *   <li>{@link #validate(HttpServletRequest, HttpServletResponse, APIOperation)} – validating the incoming request based on the flow requirements</li>
 *   <li>{@link #handle(HttpServletRequest, HttpServletResponse)} – executing the actual request handling logic for that flow</li>
 * </ul>
 *
 * A single instance of each implementation is shared across requests.
 */
public interface ITOMEEApiRequestFlowHandler {

    /**
     * Validates the request according to the flow's requirements.
     *
     * @param request  the incoming HTTP request
     * @param response the HTTP response to which errors may be written
     * @param operation the API operation context
     * @return true if the request is valid for this flow; false otherwise
     */
    boolean validate(HttpServletRequest request, HttpServletResponse response, APIOperation operation);

    /**
     * Processes the request for this specific flow.
     *
     * @param request  the incoming HTTP request
     * @param response the HTTP response to write the output into
     * @throws Exception if an error occurs during handling
     */
    void handle(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
