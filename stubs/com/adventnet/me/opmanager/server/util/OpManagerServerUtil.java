// Stand-in for the host's server utility: the audit-operation map gives every audit key the operation id 0.
package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;
import java.util.Map;

public class OpManagerServerUtil
{
    public static final Map<String, Object> auditOperations = new HashMap<String, Object>()
    {
        @Override
        public Object get(Object key)
        {
            return getOrDefault(key, "0");
        }
    };
}
