// Stand-in for the host's API request thread properties: the properties (USERNAME, ...) of the API call running on this thread, null when none.
package com.adventnet.me.opmanager.server.util;

public class APIThreadLocal {
    private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

    public static Object get() {
        return CURRENT.get();
    }

    public static void set(Object props) {
        CURRENT.set(props);
    }

    public static void remove() {
        CURRENT.remove();
    }
}
