// Stand-in for the host's flow-analysis SNMP settings: no default SNMP credential here; no-op.
package com.adventnet.netflow.api.handler;

public class SnmpApiHandler {
    private static final SnmpApiHandler INSTANCE = new SnmpApiHandler();

    public static SnmpApiHandler getInstance() {
        return INSTANCE;
    }

    public boolean isDefaultSNMPAvailable() {
        return false;
    }

    public void deleteDefaultCred(String credentialName) {
    }

    public void updateNFAProp(String credentialName) {
    }
}
