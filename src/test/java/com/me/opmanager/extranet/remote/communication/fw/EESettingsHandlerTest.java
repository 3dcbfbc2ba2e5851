package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;

class EESettingsHandlerTest
{
    @Test
    void storesTheSettingsAndQueuesThemForTheProbes() throws Exception
    {
        TestDatabase.use("central");
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, STATUS, CLASSNAME, MOID, PROBEID, SITEID) values "
                + "('probe-a', 'Probe A', 'Region', 5, 'RegionalServerInfo', 10000000001, 10000000001, 1)");
        TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME) values ('probe-a', 'Linux')");
        OpmeeHandler.getInstance().reInitializeCache();

        Properties props = new Properties();
        props.setProperty("scalabilityMode", "true");
        props.setProperty("suppressInterval", "3600000");
        EESettingsHandler.getInstance().updateSettingsProps(props);
        Properties reverted = new Properties();
        reverted.setProperty("scalabilityMode", "false");
        EESettingsHandler.getInstance().updateSettingsProps(reverted);

        Map<String, String> stored = new HashMap<>();
        try (Connection c = TestDatabase.connect(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select PROPNAME, PROPVAL from EESettings"))
        {
            while (rs.next())
            {
                stored.put(rs.getString(1), rs.getString(2));
            }
        }
        assertEquals("true", stored.get("scalabilityMode"), "turning scalability mode off is forced back on");
        assertEquals("true", stored.get("liteMode"));
        assertNotNull(stored.get("EE_COMM_AS_END_TIME"));

        DataObject batch = SPPNOCHandler.getInstance().getStoredData("probe-a");
        Vector<?> queued = (Vector<?>) batch.getObjectData();
        DataObject first = (DataObject) queued.stream().filter(o -> ((DataObject) o).getNotificationType() == 218).findFirst().get();
        Properties sent = (Properties) first.getObjectData();
        assertEquals("true", sent.getProperty("scalabilityMode"));
        assertFalse(sent.containsKey("EE_COMM_AS_START_TIME"), "suppression times stay on the central");
        assertEquals(2, queued.stream().filter(o -> ((DataObject) o).getNotificationType() == 218).count());
    }
}
