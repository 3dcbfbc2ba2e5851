// Stand-in for the host's MSP utility: no MSP failover records here; no-op.
package com.adventnet.me.opmanager.server.util;

import org.w3c.dom.Element;

public class MSPUtil
{
    private static final MSPUtil INSTANCE = new MSPUtil();

    public static MSPUtil getInstance()
    {
        return INSTANCE;
    }

    public void updateFailOverDetails(Element element)
    {
    }
}
