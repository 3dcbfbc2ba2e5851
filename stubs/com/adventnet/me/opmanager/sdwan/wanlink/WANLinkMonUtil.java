// Stand-in for the host's WAN-link monitor utility: no dependent details are kept here; no-op.
package com.adventnet.me.opmanager.sdwan.wanlink;

public class WANLinkMonUtil {
    private static final WANLinkMonUtil INSTANCE = new WANLinkMonUtil();

    public static WANLinkMonUtil getInstance() {
        return INSTANCE;
    }

    public void removeDependentDetails(String name) {
    }
}
