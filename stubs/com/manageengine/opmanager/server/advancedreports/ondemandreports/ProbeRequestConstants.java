// Stand-in for the host's on-demand report request codes: negative codes that no request id takes.
package com.manageengine.opmanager.server.advancedreports.ondemandreports;

public class ProbeRequestConstants {
    public static final Long INTERNAL_ERROR = -1L;
    public static final Long ALL_PROBES_DOWN = -2L;
}
