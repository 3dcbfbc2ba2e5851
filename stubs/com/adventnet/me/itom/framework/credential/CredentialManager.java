// Stand-in for the host's credential manager (REST API credentials): kept in the CredentialsUtil store under type "REST API".
package com.adventnet.me.itom.framework.credential;

import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import java.util.Map;

public class CredentialManager {
    private static final CredentialManager INSTANCE = new CredentialManager();

    public static CredentialManager getInstance() {
        return INSTANCE;
    }

    public void updateRESTAPICredential(Map<String, String> cred, Boolean update) throws Exception {
        CredentialsUtil.getInstance().save(cred.get("credentialName"), cred.getOrDefault("type", "REST API"), cred.get("desc"), cred);
    }

    public long getRESTAPICredentialId(String name) {
        return CredentialsUtil.getInstance().getCredentialID(name);
    }

    public Map getRESTAPICredentialDetails(String name) throws Exception {
        return CredentialsUtil.getInstance().getDetails(name).toMap();
    }
}
