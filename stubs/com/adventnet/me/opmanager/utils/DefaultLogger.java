// Stand-in for the host's debug loggers, written over java.util.logging.
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultLogger {
    public static final DefaultLogger DISCOVERY_EE_DEBUG = new DefaultLogger("discovery_ee"), EE_REQUEST = new DefaultLogger("ee_request"),
            REFINEAVAIL_DEBUG = new DefaultLogger("refineavail");

    private final Logger logger;

    private DefaultLogger(String name) {
        logger = Logger.getLogger("opm." + name);
    }

    public void printLog(Level level, String msg) {
        logger.log(level, msg);
    }

    public void printLog(Level level, Object msg) {
        logger.log(level, String.valueOf(msg));
    }
}
