// Stand-in for the host's monitoring logger, written over java.util.logging.
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class MonitoringLogger {
    private static final OpManagerLogger LOG = new OpManagerLogger("monitoring");

    public static void printLog(int level, String msg) {
        LOG.log(msg, level);
    }

    public static void printErr(int level, String msg, Throwable t) {
        LOG.fail(msg, t);
    }
}
