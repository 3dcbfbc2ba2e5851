// Stand-in for the host's startup checks: no check is defined here, each passes.
package com.adventnet.start.checks;

public class StartupCheckHandler {
    private static final StartupCheckHandler INSTANCE = new StartupCheckHandler();

    public static StartupCheckHandler getInstance() {
        return INSTANCE;
    }

    public void doProbeStartupCheck(String checkName, Object args) throws Exception {
    }
}
