// Stand-in for the host's API utility: no build number or API user here (0, -1); properties become a JSON object.
package com.adventnet.me.opmanager.server.api;

import java.util.Properties;
import org.json.JSONObject;

public class APIUtil
{
    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance()
    {
        return INSTANCE;
    }

    public int getBaseBuildNo()
    {
        return 0;
    }

    public long getUserId()
    {
        return -1;
    }

    public JSONObject propertiesToJSONObject(Properties props)
    {
        return new JSONObject(props);
    }
}
