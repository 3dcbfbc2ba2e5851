package com.me.opmanager.extranet.remote.services.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;

class RegionalServerHandlerTest
{
    private static final String[] ADDED = {"select NAME from ManagedObject where NAME = ?",
        "select NAME from RegionalServerInfo where NAME = ?", "select AUTHKEY from EEPIKDetails where REGIONID = ?"};

    @BeforeAll
    static void central() throws Exception
    {
        ProbeWire.central();
    }

    @Test
    void deleteRegionalServerRemovesWhatRegistrationAdded() throws Exception
    {
        String authKey = ProbeWire.register("probeDel").getAttribute("authKey");
        for (String sql : ADDED)
        {
            assertNotNull(ProbeWire.value(sql, "probeDel"), sql);
        }
        RegionalServerHandler.getInstance().deleteRegionalServer("probeDel");
        for (String sql : ADDED)
        {
            assertNull(ProbeWire.value(sql, "probeDel"), sql);
        }
        assertFalse(ProbeAuthenticationHandler.getInstance().isRegionExists("probeDel"));
        assertEquals(401, ProbeWire.post(ProbeWire.LISTENER, "probeDel", authKey, "Get", null).status);
    }
}
