/*
 * Exercises OpmeeHandler's probe cache against a central test database: rows inserted into
 * ManagedObject and RegionalServerInfo are loaded by reInitializeCache and then read through the
 * handler's lookups. The second case reloads repeatedly while another thread reads the probe list,
 * collecting every size other than the full count and every runtime exception, so an empty
 * collection means no read ever saw a partial or failing list.
 */
package com.me.opmanager.itomee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import com.me.opmanager.TestDatabase;

class OpmeeHandlerTest {
    @Test
    void loadsProbesFromTheDatabase() throws Exception {
        TestDatabase.use("central");
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, STATUS, MOID, PROBEID, SITEID) values "
                + "('probe-a', 'Probe A', 'Region', 5, 10000000001, 10000000001, 1), ('probe-b', 'Probe B', 'Region', 1, 20000000001, 20000000001, 2), "
                + "('router-1', 'Router', 'Node', 5, 10000000002, 10000000001, 1)");
        TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME, IPADDRESS, TIMEZONE) values "
                + "('probe-a', 'Linux', '10.0.0.1', 'UTC'), ('probe-b', 'Windows 10', '10.0.0.2', 'Asia/Kolkata')");

        // The cache is reloaded explicitly so that it reflects the rows just inserted.
        OpmeeHandler handler = OpmeeHandler.getInstance();
        handler.reInitializeCache();

        // Two, not three: router-1 has TYPE Node, and only the two Region rows are expected as
        // probes.
        assertEquals(2, handler.getAllProbeNames().size());
        assertEquals(10000000001L, handler.getProbeIDForProbeName("probe-a"));
        assertEquals("Probe B", handler.getProbeDisplayName("probe-b"));
        assertEquals("Asia/Kolkata", handler.getProbeTimeZone("probe-b"));
        // Decided from OSNAME: probe-b has Windows 10, probe-a has Linux.
        assertTrue(handler.isWindowsProbe("probe-b"));
        assertFalse(handler.isWindowsProbe("probe-a"));
        List<String> down = handler.getDownProbeDisplayNames();
        // Only probe-b, the one row with STATUS 1, is expected among the down display names.
        assertEquals(List.of("Probe B"), down);
    }

    /** While the cache is reloaded, another thread reading the probe list sees every probe each time. */
    @Test
    void readersSeeTheWholeProbeListWhileItIsReloaded() throws Exception {
        TestDatabase.use("central");
        // generate_series builds 2000 probes in one statement, with MOID, PROBEID and SITEID all
        // equal to i.
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, STATUS, MOID, PROBEID, SITEID) "
                + "select 'probe-' || i, 'Probe ' || i, 'Region', 5, i, i, i from generate_series(1, 2000) i");
        TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME, IPADDRESS, TIMEZONE) "
                + "select 'probe-' || i, 'Linux', '10.0.0.1', 'UTC' from generate_series(1, 2000) i");
        OpmeeHandler handler = OpmeeHandler.getInstance();
        // Loaded once before the reader starts, so its very first read should already see all
        // 2000.
        handler.reInitializeCache();

        AtomicBoolean reloading = new AtomicBoolean(true);
        ConcurrentLinkedQueue<Object> seen = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            while (reloading.get()) {
                try {
                    // A size other than 2000 or a thrown exception would show a reader catching
                    // the list mid-rebuild.
                    int size = handler.getProbeList().size();
                    if (size != 2000) {
                        seen.add(size);
                    }
                } catch (RuntimeException e) {
                    seen.add(e);
                }
            }
        });
        reader.start();
        // Twenty reloads widen the window in which the reader can overlap a rebuild.
        for (int i = 0; i < 20; i++) {
            handler.reInitializeCache();
        }
        reloading.set(false);
        reader.join();
        // Copying the queue into a list lets it compare equal to an empty list and shows any sizes
        // or exceptions in the failure message.
        assertEquals(List.of(), List.copyOf(seen));
    }
}
