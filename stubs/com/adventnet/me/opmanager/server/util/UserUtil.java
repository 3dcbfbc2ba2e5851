// Stand-in for the host's user utility: no user-specific probe scoping is configured here.
package com.adventnet.me.opmanager.server.util;

import java.util.ArrayList;
import java.util.List;

public class UserUtil {
    private static final UserUtil INSTANCE = new UserUtil();

    public static UserUtil getInstance() {
        return INSTANCE;
    }

    public boolean isOPMCompleteAccessAdminUser(long userId) {
        return true;
    }

    public boolean userSpecificProbeAccessEnabled() {
        return false;
    }

    public boolean isUserRequest() {
        return false;
    }

    public boolean isProbeScopedUser(Long userId) {
        return false;
    }

    public List<Long> getAllowedProbeIdsForUser(Long userId) {
        return new ArrayList<>();
    }

    public void sendExternalKeysDO() {
    }

    public boolean checkIfUserHasAccessToProbe(Long userId, long probeId) {
        return true;
    }

    public boolean isOPMScopedUser(Long userId) {
        return false;
    }

    public boolean isIntfGroupUser(Long userId) {
        return false;
    }
}
