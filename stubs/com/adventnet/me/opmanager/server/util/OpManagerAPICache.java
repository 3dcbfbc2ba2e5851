// Stand-in for the host's cached API-key entry: REST API access is not enabled.
package com.adventnet.me.opmanager.server.util;

public class OpManagerAPICache extends com.adventnet.me.itom.framework.usermgmnt.CurrentUserDetails {
    public String getAPIKey() {
        return null;
    }

    public java.util.Properties getProperties() {
        return new java.util.Properties();
    }

    public boolean isRestAPIAccessEnabled() {
        return false;
    }
}
