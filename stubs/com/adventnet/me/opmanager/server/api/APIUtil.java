// Stand-in for the host's API utility: no build number or API user here (0, -1), the default locale; properties become a JSON object; proxy settings kept in memory.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import java.util.List;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIUtil {
    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    public int getBaseBuildNo() {
        return 0;
    }

    public long getUserId() {
        return -1;
    }

    public Long getLoginId() {
        return -1L;
    }

    /** The locale of the API user; the host default here. */
    public String getUserLocale() {
        return java.util.Locale.getDefault().toLanguageTag().toLowerCase();
    }

    public JSONObject propertiesToJSONObject(Properties props) {
        return new JSONObject(props);
    }

    /** The monitored device of that name from the topology, or null. */
    public OpManagerObject getMO(String name) {
        try {
            Object mo = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
            return mo instanceof OpManagerObject ? (OpManagerObject) mo : null;
        } catch (Exception e) {
            return null;
        }
    }

    public Long getUserID(String apiKey) {
        return -1L;
    }

    public JSONArray listToJSONArray(List list) {
        return new JSONArray(list);
    }

    private final Properties proxy = new Properties();

    public JSONObject mapToJSONObject(java.util.Map map) {
        return new JSONObject(map);
    }

    public java.util.Map JSONObjectToMap(JSONObject json) {
        return json.toMap();
    }

    /** The proxy settings last configured (empty when none), with "status" telling whether the proxy is on. */
    public synchronized Properties getProxyProps() {
        Properties copy = new Properties();
        copy.putAll(proxy);
        return copy;
    }

    public synchronized void configureProxySettings(Properties props, boolean disable) {
        proxy.clear();
        proxy.setProperty("host", props.getProperty("Host", ""));
        proxy.setProperty("username", props.getProperty("UserName", ""));
        proxy.setProperty("password", props.getProperty("Password", ""));
        proxy.setProperty("port", props.getProperty("Port", ""));
        proxy.setProperty("noproxyhostlist", props.getProperty("noproxyhostlist", ""));
        proxy.setProperty("status", String.valueOf(!disable && "true".equalsIgnoreCase(props.getProperty("proxyEnabled"))));
    }

    /** No data retention to change here. */
    public void setDBMaintenanceData(Properties props) {
    }

    /** Manages or unmanages the named device through the topology. */
    public void setManaged(Object request, String name, String type, boolean managed) throws Exception {
        ((TopoAPI) NmsUtil.getAPI("TopoAPI")).setManaged(name, managed);
    }

    /** The managed object of that name from the topology, or null. */
    public com.adventnet.nms.topodb.ManagedObject getRealMO(String name) {
        try {
            return ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(name);
        } catch (Exception e) {
            return null;
        }
    }
}
