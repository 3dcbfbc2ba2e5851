// Stand-in for the host's API request thread properties: no API request is in progress here (null).
package com.adventnet.me.opmanager.server.util;

public class APIThreadLocal
{
    public static Object get()
    {
        return null;
    }
}
