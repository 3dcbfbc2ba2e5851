// Stand-in for the host's REST API registry: every API is allowed in every context here.
package com.adventnet.me.itom.framework.restapi;

public class APIContainer {
    public static boolean isAPIAllowedInContext(APIOperation operation) {
        return true;
    }

    public static boolean isAPIAllowedInContext(APIOperation operation, boolean central) {
        return true;
    }
}
