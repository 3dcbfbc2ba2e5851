// Stand-in for the host's start-up utility: this is a single primary server.
package com.adventnet.start.opm;

public class StartupHandlerUtil {
    private static final StartupHandlerUtil INSTANCE = new StartupHandlerUtil();

    public static StartupHandlerUtil getInstance() {
        return INSTANCE;
    }

    public boolean isPrimaryServer() {
        return true;
    }
}
