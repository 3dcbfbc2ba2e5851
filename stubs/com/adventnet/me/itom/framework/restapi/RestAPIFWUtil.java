// Stand-in for the host's REST API checks: no OTP, user permission or scope restriction is configured here (all pass).
package com.adventnet.me.itom.framework.restapi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestAPIFWUtil {
    private static final RestAPIFWUtil INSTANCE = new RestAPIFWUtil();

    public static RestAPIFWUtil getInstance() {
        return INSTANCE;
    }

    public boolean checkAndValidateOTP(APIOperation operation, HttpServletRequest request, HttpServletResponse response) {
        return true;
    }

    public boolean isAPIAccessibleForUser(APIOperation operation) {
        return true;
    }

    public void performScopeParamValidation(HttpServletRequest request, HttpServletResponse response, APIOperation operation, boolean skipPermissionScopeCheck) {
    }
}
