// Stand-in for the host's polling object (a polling policy): a name and its properties (criteria tables such as CommonCriteria).
package com.adventnet.nms.poll;

import java.io.Serializable;
import java.util.Properties;

public class PollingObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final Properties properties;

    public PollingObject(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public Properties getProperties() {
        return properties;
    }
}
