// Stand-in for the host's named log user: log and fail go to java.util.logging.
package com.adventnet.management.log;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class LogUser extends OpManagerLogger {
    public LogUser(String name) {
        super(name);
    }
}
