// Stand-in for the host's OAuth provider profiles: kept in memory by id; no profile is in use by any module.
package com.adventnet.me.itom.framework.oauth;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class OAuthUtil {
    private static final OAuthUtil INSTANCE = new OAuthUtil();
    public final Map<Long, Properties> oauthDetailsHash = new LinkedHashMap<>();

    public static OAuthUtil getInstance() {
        return INSTANCE;
    }

    public boolean isOAuthProfileExist(long id) {
        return oauthDetailsHash.containsKey(id);
    }

    public void addOAuthProvider(Properties props) {
        oauthDetailsHash.put(Long.valueOf(props.getProperty("oauthID")), props);
    }

    public void updateOAuthProvider(Properties props) {
        addOAuthProvider(props);
    }

    public void updateSyncedWithCentral(long id, boolean synced) {
        if (oauthDetailsHash.containsKey(id)) {
            oauthDetailsHash.get(id).setProperty("syncedWithCentral", String.valueOf(synced));
        }
    }

    public String isOAuthProfileUsed(long id) {
        return "";
    }

    public void deleteOAuthProvider(long id) {
        oauthDetailsHash.remove(id);
    }

    public Map listOAuthProviders() {
        return new LinkedHashMap<>(oauthDetailsHash);
    }
}
