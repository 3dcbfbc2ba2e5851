// Stand-in for the host's NFA central group handler: NFA is not installed here; it records the probes that asked for all groups.
package com.adventnet.opmeenfa.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CentralGroupHandler {
    private static final CentralGroupHandler INSTANCE = new CentralGroupHandler();

    public static CentralGroupHandler getInstance() {
        return INSTANCE;
    }

    /** The calls received, each as the method name followed by its arguments. */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());

    public void sendAllGroupDetailsForProbe(String regionId) {
        CALLS.add(new Object[] { "sendAllGroupDetailsForProbe", regionId });
    }
}
