package com.me.opmanager.extranet.utils.common;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Takes the protocol (http or https) that service packs are fetched from the central with; nothing
 * here reads it, so it is only logged.
 */
public class SmartUpdateManager {
    public static void UpdateProtocol(String newProtocol) {
        // Nothing is stored, so repeated calls only add log lines.
        OpManagerLogger.DISTOUT.log("Smart update protocol set to " + newProtocol, 3);
    }
}
