package com.me.opmanager.extranet.utils.common;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Keeps the protocol (http or https) that service packs are fetched from the central with.
 */
public class SmartUpdateManager
{
    private static volatile String protocol = "http";

    public static void UpdateProtocol(String newProtocol)
    {
        protocol = newProtocol;
        OpManagerLogger.DISTOUT.log("Smart update protocol set to " + newProtocol, 3);
    }
}
