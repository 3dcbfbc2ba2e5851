// Stand-in for the host's interface-group users: no interface-group user is logged in here.
package com.adventnet.me.opmanager.server.util;

public class GroupUserUtil {
    private static final GroupUserUtil INSTANCE = new GroupUserUtil();

    public static GroupUserUtil getInstance() {
        return INSTANCE;
    }

    public Long getIntfGroupUserLoginID() {
        return null;
    }

    public boolean isIntfGroupUser() {
        return false;
    }
}
