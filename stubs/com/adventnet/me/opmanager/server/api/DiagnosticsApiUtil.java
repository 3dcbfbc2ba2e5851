// Stand-in for the host's diagnostics API: no per-module request counts here (empty map).
package com.adventnet.me.opmanager.server.api;

import java.util.HashMap;

public class DiagnosticsApiUtil {
    private static final DiagnosticsApiUtil INSTANCE = new DiagnosticsApiUtil();

    public static DiagnosticsApiUtil getInstance() {
        return INSTANCE;
    }

    public HashMap getProbeVSModuleCount(String time, String probeName) {
        return new HashMap();
    }
}
