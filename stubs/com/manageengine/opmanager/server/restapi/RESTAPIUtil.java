// Stand-in for the host's REST API credential utility: kept in the CredentialsUtil store under type "RESTAPI".
package com.manageengine.opmanager.server.restapi;

import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import java.util.Map;

public class RESTAPIUtil {
    private static final RESTAPIUtil INSTANCE = new RESTAPIUtil();

    public static RESTAPIUtil getInstance() {
        return INSTANCE;
    }

    public void updateRESTAPICredential(Map<String, String> cred, Boolean update) throws Exception {
        CredentialsUtil.getInstance().save(cred.get("credentialName"), cred.getOrDefault("type", "RESTAPI"), cred.get("desc"), cred);
    }

    public Map getRESTAPICredentialDetails(String name) throws Exception {
        return CredentialsUtil.getInstance().getDetails(name).toMap();
    }

    /** No REST API MOID cache here; no-op. */
    public void initializeRestAPIMOIDCache() {
    }
}
