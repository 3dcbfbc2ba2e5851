// Stand-in for the host's OpUtils group utility: every module's default group is 1.
package com.adventnet.netutils.fw.util;

public class GroupNameTaskUtil {
    public static Long getDefaultGroupID(String module) {
        return 1L;
    }
}
