// Stand-in for the host's update manager: no service pack is installed here (patch version null).
package com.adventnet.tools.sum.common.api;

import java.util.Properties;

public class UpdateManagerAPIImpl {
    public void init(Properties props) {
    }

    public String getCurrentPatchVersion() {
        return null;
    }
}
