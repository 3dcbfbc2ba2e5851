// Stand-in for the host's per-thread current user.
package com.adventnet.me.itom.framework.usermgmnt;

public class CurrentUserDetails {
    private static final ThreadLocal<CurrentUserDetails> CURRENT = ThreadLocal.withInitial(CurrentUserDetails::new);
    private Long userId = 1L;

    public static CurrentUserDetails getCurrentUser() {
        return CURRENT.get();
    }

    public static void setCurrentUser(CurrentUserDetails user) {
        CURRENT.set(user);
    }

    public static void removeCurrentUser() {
        CURRENT.remove();
    }

    public Long getUserId() {
        return userId;
    }
}
