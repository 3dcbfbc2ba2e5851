package com.me.opmanager.itomee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.me.opmanager.TestDatabase;

class OpmeeHandlerTest {
    @Test
    void loadsProbesFromTheDatabase() throws Exception {
        TestDatabase.use("central");
        // router-1 carries probe-a's PROBEID but has type Node, and it must not be counted as a
        // probe.
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, STATUS, MOID, PROBEID, SITEID) values "
                + "('probe-a', 'Probe A', 'Region', 5, 10000000001, 10000000001, 1), ('probe-b', 'Probe B', 'Region', 1, 20000000001, 20000000001, 2), "
                + "('router-1', 'Router', 'Node', 5, 10000000002, 10000000001, 1)");
        TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME, IPADDRESS, TIMEZONE) values "
                + "('probe-a', 'Linux', '10.0.0.1', 'UTC'), ('probe-b', 'Windows 10', '10.0.0.2', 'Asia/Kolkata')");

        OpmeeHandler handler = OpmeeHandler.getInstance();
        // The cache is reloaded because the rows were inserted straight into the database.
        handler.reInitializeCache();

        assertEquals(2, handler.getAllProbeNames().size());
        assertEquals(10000000001L, handler.getProbeIDForProbeName("probe-a"));
        assertEquals("Probe B", handler.getProbeDisplayName("probe-b"));
        assertEquals("Asia/Kolkata", handler.getProbeTimeZone("probe-b"));
        // OSNAME "Windows 10" makes probe-b a Windows probe, while "Linux" on probe-a does not.
        assertTrue(handler.isWindowsProbe("probe-b"));
        assertFalse(handler.isWindowsProbe("probe-a"));
        // Only probe-b has STATUS 1, so it is the single down probe, listed by display name.
        List<String> down = handler.getDownProbeDisplayNames();
        assertEquals(List.of("Probe B"), down);
    }
}
