// Stand-in for the host's smart-update parser: smart update is not configured here.
package com.adventnet.tools.sum.common.util;

public class SUMParser {
    private static final SUMParser INSTANCE = new SUMParser();

    public static SUMParser getInstance() {
        return INSTANCE;
    }

    public boolean isSmartUpdateForClient() {
        return false;
    }
}
