// Stand-in for the host's firewall-analyzer inventory: deleting a resource removes its Resources row.
package com.adventnet.fa.server.api.util;

import com.adventnet.nms.store.HostStore;
import java.util.Properties;

public class FWAInventoryUtil {
    private static final FWAInventoryUtil INSTANCE = new FWAInventoryUtil();

    public static FWAInventoryUtil getInstance() {
        return INSTANCE;
    }

    public void deleteResourceFromDB(String resourceID, String resourceName, Object user) throws Exception {
        Properties where = new Properties();
        where.setProperty("RESOURCEID", resourceID);
        HostStore.delete("Resources", where);
    }
}
