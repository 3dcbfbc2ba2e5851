// Stand-in for the host's on-demand report file handler on central: not present here; keeps the probes' report messages and file properties it is handed.
package com.manageengine.opmanager.server.advancedreports.ondemandreports.central;

import java.util.Properties;

public class ProbeRequestFilesHandler {
    private static final ProbeRequestFilesHandler INSTANCE = new ProbeRequestFilesHandler();

    public static ProbeRequestFilesHandler getInstance() {
        return INSTANCE;
    }

    public void handleProbeRequestFiles(Properties fileProps) {
        RECEIVED.add(fileProps);
    }

    /** The probes' report messages and report files' properties handed over so far, in order. */
    public static final java.util.List<Object> RECEIVED = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void processMessageMapFromProbe(java.util.List messages) {
        RECEIVED.addAll(messages);
    }
}
