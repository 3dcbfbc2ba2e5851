// Stand-in for the host's mail-server settings: kept in NmsUtil.mailServerDetailsHash (1 primary, 2 secondary); nothing to reload.
package com.adventnet.me.opmanager.server.util;

public class RelationalMailServer {
    private static final RelationalMailServer INSTANCE = new RelationalMailServer();

    public static RelationalMailServer getInstance() {
        return INSTANCE;
    }

    public void postMailServerConfig(Object config) {
    }

    /** Kept in NmsUtil.mailServerDetailsHash: 1 the primary server, 2 the secondary. */
    public boolean updateMailServerSettings(java.util.Properties props, boolean validate) {
        com.adventnet.nms.util.NmsUtil.mailServerDetailsHash.put("true".equalsIgnoreCase(props.getProperty("isSecondary")) ? 2 : 1, props);
        return true;
    }

    public boolean deleteMailServerSettings(int index, boolean sync) {
        return com.adventnet.nms.util.NmsUtil.mailServerDetailsHash.remove(index) != null;
    }

    public void postDeleteSecondaryMailServerHandler() {
    }
}
