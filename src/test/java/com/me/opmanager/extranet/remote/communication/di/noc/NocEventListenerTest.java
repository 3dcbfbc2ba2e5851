/*
 * Raises two events on the probe, a Router threshold alert and a SelfMonitoring alarm, and keeps
 * what the probe queued. It then gives a pickup operation to the probe's RegionalAlertFilter and
 * checks that the probe's Alert row took its acknowledgement fields. Finally it switches to the
 * central and dispatches the kept batches. It polls until the central's Alert row appears, and the
 * last assert expects exactly one Event row in total.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.eventdb.FilterClient;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalAlertFilter;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

/** In halves: alerts raised on the probe pass its fault filter into its outbound queue; the captured batch is dispatched on the central. */
class NocEventListenerTest {
    private static Event event(String entity, String category, String eventType) {
        Properties p = new Properties();
        p.setProperty("source", "10.1.1.5");
        p.setProperty("entity", entity);
        p.setProperty("category", category);
        p.setProperty("EVENTTYPE", eventType);
        p.setProperty("text", "CPU utilisation is 97%");
        p.setProperty("severity", "1");
        Event e = new Event();
        e.setProperties(p);
        return e;
    }

    @Test
    void probeAlertBecomesCentralEventAndAlarmAndCentralPickupUpdatesTheProbeAlert() throws Exception {
        TestDatabase.use("probe");
        String region = NOCServerCommAPI.getInstance().getRegionID();
        // Drains anything queued earlier so the next drain returns only the batches from the two
        // events below.
        NocTopoListenerTest.probeQueue();
        EventMgr.emgr.addEvent(event("10.1.1.5_CPU", "Router", "Threshold"));
        EventMgr.emgr.addEvent(event("probe_DISK", "SelfMonitoring", "SelfMonitoring Alarm"));
        List<DataObject> sent = NocTopoListenerTest.probeQueue();

        // The central's pickup of the alarm, as the probe's filter receives it (module 2).
        Properties op = new Properties();
        op.setProperty("entity", "10.1.1.5_CPU");
        op.setProperty("operation", "39");
        op.setProperty("who", "admin");
        op.setProperty("ACKBY", "2");
        op.setProperty("ACKAT", "1700000000000");
        op.setProperty("userName", "admin");
        // The pickup is built as an AlarmOperation element from these properties, keyed by the
        // same entity as the first event.
        DataObject pickup = DataObjectUtil.getDataObject(XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(op, "AlarmOperation")));
        pickup.setNotificationType(2);
        // startFilters yields the running filters; only the RegionalAlertFilter among them is
        // handed the pickup.
        for (FilterClient f : EventMgr.emgr.startFilters()) {
            if (f instanceof RegionalAlertFilter) {
                ((RegionalAlertFilter) f).setRequest(pickup);
            }
        }
        // The expected value joins the who, ACKBY and ACKAT values set on the pickup, showing they
        // were written to the probe's Alert row.
        assertEquals("admin,2,1700000000000", ProbeWire.value("select WHO || ',' || ACKBY || ',' || ACKAT from Alert where ENTITY = ?", "10.1.1.5_CPU"));

        NocTopoListenerTest.centralWith(region);
        NocEventListener.getInstance().initBuffer();
        NocTopoListenerTest.dispatchOnCentral(sent, region);
        String alarm = null;
        // The alarm row is polled for up to about ten seconds at 100 ms steps, stopping as soon as
        // a row is found.
        for (int i = 0; i < 100 && alarm == null; i++) {
            Thread.sleep(100);
            alarm = ProbeWire.value("select SEVERITY || ',' || SOURCE || ',' || CATEGORY from Alert where ENTITY = ?", "10.1.1.5_CPU");
        }
        assertEquals("1,10.1.1.5,Router", alarm);
        assertNotNull(ProbeWire.value("select TEXT from Event where ENTITY = ?", "10.1.1.5_CPU"));
        // The LIKE '%' pattern matches every entity, so this checks that only one of the two
        // raised events became an Event row.
        assertEquals("1", ProbeWire.value("select count(*) from Event where ENTITY like ?", "%"));
    }
}
