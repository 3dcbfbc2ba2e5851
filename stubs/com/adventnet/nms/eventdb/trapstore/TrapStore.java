// Stand-in for the host's trap store: only the discover-through-trap flag.
package com.adventnet.nms.eventdb.trapstore;

public class TrapStore {
    public static Boolean trapDiscoveryState = Boolean.FALSE;
}
