// Stand-in for the host's reports logger: writes to java.util.logging under the given name.
package com.adventnet.me.opmanager.server.report;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportsLogger {
    private final Logger logger;

    public ReportsLogger(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warning(String msg) {
        logger.warning(msg);
    }

    public void fine(String msg) {
        logger.fine(msg);
    }

    public void throwing(Throwable t) {
        logger.log(Level.WARNING, t.getMessage(), t);
    }
}
