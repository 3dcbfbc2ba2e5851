// Stand-in for the host's user cache: nothing to load here.
package com.adventnet.me.opmanager.server.util;

public class UserCacheUtil {
    private static final UserCacheUtil INSTANCE = new UserCacheUtil();

    public static UserCacheUtil getInstance() {
        return INSTANCE;
    }
}
