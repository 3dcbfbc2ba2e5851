// Stand-in for the host's log manager: hands out named log users over java.util.logging.
package com.adventnet.management.log;

public class LogMgr {
    public static LogUser getLogUser(String name) {
        return new LogUser(name);
    }
}
