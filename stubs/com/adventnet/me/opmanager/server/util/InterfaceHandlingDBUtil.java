// Stand-in for the host's interface store lookups: no interface names are known here.
package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;
import java.util.Map;

public class InterfaceHandlingDBUtil {
    private static final InterfaceHandlingDBUtil INSTANCE = new InterfaceHandlingDBUtil();

    public static InterfaceHandlingDBUtil getInstance() {
        return INSTANCE;
    }

    public Map getInterfaceMoNames(String device) {
        return new HashMap();
    }

    public void updateInterfaceSpeedFromCustomFields() {
    }
}
