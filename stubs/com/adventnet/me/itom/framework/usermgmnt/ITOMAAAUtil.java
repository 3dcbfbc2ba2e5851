// Stand-in for the host's authorization utility: no user store here, so no user holds a permission.
package com.adventnet.me.itom.framework.usermgmnt;

public class ITOMAAAUtil {
    public static boolean checkUserPermission(long userId, String permission) {
        return false;
    }

    public static java.util.Set<String> getPermissionsForUser(Long userId) {
        return new java.util.HashSet<>();
    }
}
