// Stand-in for the host's server utility: the audit-operation map is empty here.
package com.adventnet.me.opmanager.server.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpManagerServerUtil
{
    public static final Map<String, Object> auditOperations = new ConcurrentHashMap<>();
}
