// Stand-in for the host's firewall-analyzer audit trail: no audit store here; no-op.
package com.adventnet.fa.server.api.handler;

public class FWAAudit {
    private static final FWAAudit INSTANCE = new FWAAudit();

    public static FWAAudit getInstance() {
        return INSTANCE;
    }

    public void putAudit(String operation, String resource, String message, int status, String arg) {
    }
}
