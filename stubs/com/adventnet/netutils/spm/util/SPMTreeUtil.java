// Stand-in for the host's switch port mapper tree: no SPM module here; no-op.
package com.adventnet.netutils.spm.util;

public class SPMTreeUtil {
    public static void addNewSwitchInTreeGroup(Long configID, String switchName, String groupId) {
    }
}
