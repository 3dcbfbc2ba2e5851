// Stand-in for the host's file-integrity whitelist: nothing is whitelisted here; no-ops.
package com.adventnet.me.opmanager.server.whitelist.handler;

public class WhitelistHandler {
    private static final WhitelistHandler INSTANCE = new WhitelistHandler();

    public static WhitelistHandler getInstance() {
        return INSTANCE;
    }

    public void updateWhitelistedFileChecksum(String dir, String file) {
    }

    public void addNewWhitelistedFile(String dir, String file, String status) {
    }
}
