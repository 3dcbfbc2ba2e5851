// Stand-in for the host's NetFlow collector sender: no NetFlow central here, so a send fails.
package com.adventnet.nfaee.util;

public class CriticalDataSender {
    private static final CriticalDataSender INSTANCE = new CriticalDataSender();

    public static CriticalDataSender getInstance() {
        return INSTANCE;
    }

    public boolean sendInfo(Object data, String url) {
        return false;
    }
}
