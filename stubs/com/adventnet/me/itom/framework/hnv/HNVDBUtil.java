// Stand-in for the host's host-name verification store: rows (module, target) with host address, isMismatch and approved, kept in memory.
package com.adventnet.me.itom.framework.hnv;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class HNVDBUtil
{
    private static final HNVDBUtil INSTANCE = new HNVDBUtil();
    private final Map<String, Properties> rows = new ConcurrentHashMap<>();

    public static HNVDBUtil getInstance()
    {
        return INSTANCE;
    }

    private static String key(String module, String target)
    {
        return module + "\u0000" + target;
    }

    /** The row as Properties {hostAddress, isMismatch (Boolean), approved (Boolean)}, or null. */
    public Properties getHNVDetails(String module, String target)
    {
        return rows.get(key(module, target));
    }

    public void add(String module, String target, String host, boolean approved)
    {
        Properties p = new Properties();
        p.put("hostAddress", host == null ? "" : host);
        p.put("isMismatch", Boolean.FALSE);
        p.put("approved", approved);
        rows.put(key(module, target), p);
    }

    public void updateHostAddress(String module, String target, String host)
    {
        Properties p = rows.get(key(module, target));
        if (p != null)
        {
            p.put("hostAddress", host == null ? "" : host);
        }
    }

    public void updateHostAddressAndApproved(String module, String target, String host, boolean approved, String user)
    {
        updateHostAddress(module, target, host);
        Properties p = rows.get(key(module, target));
        if (p != null)
        {
            p.put("approved", approved);
        }
    }

    public void updateIsMismatch(String module, String target, boolean mismatch)
    {
        Properties p = rows.get(key(module, target));
        if (p != null)
        {
            p.put("isMismatch", mismatch);
        }
    }

    public void delete(String module, String target)
    {
        rows.remove(key(module, target));
    }

    public void delete(String module)
    {
        rows.keySet().removeIf(k -> k.startsWith(module + "\u0000"));
    }
}
