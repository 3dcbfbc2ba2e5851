// Stand-in for the host's web server port lookup: HTTP_PORT is the instance's web port when it is set.
package com.adventnet.netflow.dbutils;

import com.adventnet.nms.util.InstanceSettings;
import java.util.HashMap;

public class PortCheckerUtil {
    private static final PortCheckerUtil INSTANCE = new PortCheckerUtil();

    public static PortCheckerUtil getInstance() {
        return INSTANCE;
    }

    public HashMap<String, String> getWebServerPort() {
        HashMap<String, String> ports = new HashMap<>();
        String port = InstanceSettings.get("web.port", null);
        if (port != null) {
            ports.put("HTTP_PORT", port);
        }
        return ports;
    }
}
