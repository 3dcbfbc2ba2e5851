// Stand-in for the host's server utility: the audit-operation map gives every audit key the operation id 0.
package com.adventnet.me.opmanager.server.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpManagerServerUtil {
    public static final Map<String, Object> auditOperations = new HashMap<String, Object>() {
        @Override
        public Object get(Object key) {
            return getOrDefault(key, 0L);
        }
    };

    /** The host's system settings; none are set here. */
    public static final java.util.Properties systemSettingsProps = new java.util.Properties();

    /** No per-session module activation here. */
    public static void updateModuleActivation(javax.servlet.http.HttpSession session) {
    }

    /** No modules are enabled for any user here. */
    public static List<Integer> getEnabledModuleIds(Long userID) {
        return new ArrayList<>();
    }

    /** The host's system settings are not changed here. */
    public void updateSystemSettings(java.util.Properties props) {
    }
}
