// Stand-in for the host's web-socket message utility: JSON text to a map.
package com.manageengine.server.websocket;

import java.util.Map;
import org.json.JSONObject;

public class NSUtil {
    private static final NSUtil INSTANCE = new NSUtil();

    public static NSUtil getInstance() {
        return INSTANCE;
    }

    public Map JSONStringToMap(String json) {
        return new JSONObject(json).toMap();
    }
}
