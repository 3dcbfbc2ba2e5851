// Stand-in for the host's remote poller utility: no remote pollers here, so no device is polled by one.
package com.me.itom.remotecollector.utils;

public class RemotePollerUtil {
    private static final RemotePollerUtil INSTANCE = new RemotePollerUtil();

    public static RemotePollerUtil getInstance() {
        return INSTANCE;
    }

    public boolean isRemotePollerDevice(long moid) {
        return false;
    }
}
