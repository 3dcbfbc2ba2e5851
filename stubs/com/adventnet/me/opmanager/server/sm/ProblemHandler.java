// Stand-in for the host's problem handler: an interface's parent node is the PARENTKEY of its ManagedObject row.
package com.adventnet.me.opmanager.server.sm;

import com.adventnet.nms.store.HostStore;
import java.util.List;
import java.util.Properties;

public class ProblemHandler {
    private static final ProblemHandler INSTANCE = new ProblemHandler();

    public static ProblemHandler getInstance() {
        return INSTANCE;
    }

    public String getParentNodeForInterface(String interfaceName) {
        Properties where = new Properties();
        where.setProperty("NAME", interfaceName);
        try {
            List<Properties> rows = HostStore.select("ManagedObject", where);
            return rows.isEmpty() ? null : rows.get(0).getProperty("PARENTKEY");
        } catch (Exception e) {
            return null;
        }
    }
}
