// Stand-in for the host's NetFlow admin utility: no NetFlow module here, so no router to unmanage; no-op.
package com.adventnet.netflow.admin;

import java.util.List;

public class DefaultUtils {
    public void unmanageRouters(List routerIds, String apReason, String intfReason) {
    }
}
