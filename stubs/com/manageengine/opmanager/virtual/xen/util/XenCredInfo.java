// Stand-in for the host's Xen credential record: the details held for it in the CredentialsUtil store.
package com.manageengine.opmanager.virtual.xen.util;

import org.json.JSONObject;

public class XenCredInfo {
    private final JSONObject d;

    XenCredInfo(JSONObject details) {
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

    public boolean getAutoVMDiscovery() {
        return d.optBoolean("autovmdiscovery");
    }

    public int getTimeOut() {
        return d.optInt("timeout");
    }
}
