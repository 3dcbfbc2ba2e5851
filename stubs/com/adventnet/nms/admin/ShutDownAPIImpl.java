// Stand-in for the host's shutdown API: a shutdown request is logged; the host program is not stopped here.
package com.adventnet.nms.admin;

public class ShutDownAPIImpl {
    private static final ShutDownAPIImpl INSTANCE = new ShutDownAPIImpl();

    public static ShutDownAPIImpl getInstance() {
        return INSTANCE;
    }

    public void shutDownNMSServer(boolean exit) {
        java.util.logging.Logger.getLogger("opm.shutdown").warning("shutdown of the server requested");
    }
}
