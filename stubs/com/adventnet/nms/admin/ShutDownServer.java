// Stand-in for the host's shutdown module: a restart request is logged, the host program is not restarted here.
package com.adventnet.nms.admin;

public class ShutDownServer {
    public static void restartService() {
        java.util.logging.Logger.getLogger("opm.shutdown").warning("restart of the server requested");
    }
}
