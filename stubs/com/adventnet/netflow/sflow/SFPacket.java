// Stand-in for the host's sFlow router cache: no NetFlow here; no-op.
package com.adventnet.netflow.sflow;

public class SFPacket {
    public static void populateSflowRouter() {
    }
}
