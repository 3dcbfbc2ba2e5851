// Stand-in for the host's NFA central utility: NFA is not installed here; it records the probe properties and counts it is handed.
package com.adventnet.opmeenfa.service.central;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;

public class CentralUtil
{
    private static final CentralUtil INSTANCE = new CentralUtil();

    public static CentralUtil getInstance()
    {
        return INSTANCE;
    }

    /** The calls received, each as the method name followed by its arguments. */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());

    public void updateNFAProbeRegionalProperties(String regionId, String name, String value)
    {
        CALLS.add(new Object[] { "updateNFAProbeRegionalProperties", regionId, name, value });
    }

    public void updateRegionalCountDetails(String regionId, HashMap<Integer, Long[]> counts)
    {
        CALLS.add(new Object[] { "updateRegionalCountDetails", regionId, counts });
    }
}
