// Stand-in for the host's startup log: messages go to java.util.logging.
package com.adventnet.start.checks;

import java.util.logging.Logger;

public class StartupLogUtil {
    private static final StartupLogUtil INSTANCE = new StartupLogUtil();
    private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");

    public static StartupLogUtil getInstance() {
        return INSTANCE;
    }

    public void logMessage(String module, String message) {
        LOGGER.info(module + " " + message);
    }

    public void logMessage(String module, String message, long millis) {
        LOGGER.info(module + " " + message + " " + millis + " ms");
    }
}
