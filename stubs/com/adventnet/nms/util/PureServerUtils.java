// Stand-in for the host's server settings: url is the instance's JDBC URL (setting db.url).
package com.adventnet.nms.util;

public class PureServerUtils {
    public static final String url = InstanceSettings.get("db.url", "jdbc:postgresql://127.0.0.1:5432/postgres");
}
