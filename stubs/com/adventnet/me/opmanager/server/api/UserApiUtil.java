// Stand-in for the host's user API cache: nothing to reload here; no-op.
package com.adventnet.me.opmanager.server.api;

public class UserApiUtil {
    private static final UserApiUtil INSTANCE = new UserApiUtil();

    public static UserApiUtil getInstance() {
        return INSTANCE;
    }

    public void reloadInstanceData() {
    }
}
