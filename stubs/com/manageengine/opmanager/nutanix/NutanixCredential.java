// Stand-in for the host's Nutanix credential record: the details held for it in the CredentialsUtil store.
package com.manageengine.opmanager.nutanix;

import org.json.JSONObject;

public class NutanixCredential {
    private final JSONObject d;

    NutanixCredential(JSONObject details) {
        d = details;
    }

    public String getUserName() {
        return d.optString("username");
    }

    public String getPassword() {
        return d.optString("password");
    }

    public String getProtocol() {
        return d.optString("protocol");
    }

    public int getPort() {
        return d.optInt("port");
    }

    public int getRetries() {
        return d.optInt("retries");
    }

    public int getTimeout() {
        return d.optInt("timeout");
    }
}
