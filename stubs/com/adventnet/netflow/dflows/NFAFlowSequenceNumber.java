// Stand-in for the host's NetFlow packet tables: no NetFlow here; no-op.
package com.adventnet.netflow.dflows;

public class NFAFlowSequenceNumber {
    private static final NFAFlowSequenceNumber INSTANCE = new NFAFlowSequenceNumber();

    public static NFAFlowSequenceNumber getInstance() {
        return INSTANCE;
    }

    public void createPacketTable(Long routerID) {
    }

    public void checkAndCreateMissingTables() {
    }
}
