// Stand-in for the host's REST API operation: the properties the host's API definition gives it (e.g. EE_REQUEST_FLOW).
package com.adventnet.me.itom.framework.restapi;

import java.util.Properties;

public class APIOperation {
    private final Properties apiProperties;

    public APIOperation(Properties apiProperties) {
        this.apiProperties = apiProperties == null ? new Properties() : apiProperties;
    }

    public Properties getApiProperties() {
        return apiProperties;
    }
}
