// Stand-in for the host's status poller of probe objects: every 30 seconds it hands the names of the managed ManagedObject rows tested by a user class (TESTER usertest) to that class's collectData.
package com.adventnet.nms.poll;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProbeStatusPoller {
    private static final ProbeStatusPoller INSTANCE = new ProbeStatusPoller();
    private static final Logger LOGGER = Logger.getLogger(ProbeStatusPoller.class.getName());
    private final Map<String, ProtocolProvider> testers = new HashMap<>();
    private volatile Thread thread;

    public static ProbeStatusPoller getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(() -> {
            while (thread == Thread.currentThread()) {
                try {
                    Thread.sleep(30000L);
                    poll();
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Status poll failed", e);
                }
            }
        }, "ProbeStatusPoller");
        thread.setDaemon(true);
        thread.start();
    }

    private void poll() throws Exception {
        Map<String, Vector> batches = new HashMap<>();
        try (Connection c = ConnectionPool.open(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select NAME, UCLASS from ManagedObject where TESTER = 'usertest' and MANAGED = 'true' and UCLASS is not null")) {
            while (rs.next()) {
                batches.computeIfAbsent(rs.getString(2), k -> new Vector()).add(rs.getString(1));
            }
        }
        for (Map.Entry<String, Vector> e : batches.entrySet()) {
            ProtocolProvider tester = testers.get(e.getKey());
            if (tester == null) {
                tester = (ProtocolProvider) Class.forName(e.getKey()).getDeclaredConstructor().newInstance();
                testers.put(e.getKey(), tester);
            }
            tester.collectData(e.getValue());
        }
    }

    public synchronized void shutDown() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }
}
