/*
 * Raises an event with no EVENTTYPE property on the probe and checks that the alert filter
 * forwards it. The helper drains the outbound queue and reads the entity of each queued item with
 * notification type 2 and data type 1 from that item's XML properties. The first drain discards
 * earlier batches, so the second returns only this event's entity.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

/** The probe's alert filter on alerts whose event carries no event type. */
class RegionalAlertFilterTest {
    /** The entities of the events the probe queued for the central. */
    private static List<String> queuedEventEntities() {
        NOCServerCommAPI api = NOCServerCommAPI.getInstance();
        List<String> entities = new ArrayList<>();
        DataObject batch;
        while ((batch = SPPRegionalHandler.getInstance().getSession(api.getNOCServerName(), api.getNOCServerPort()).getStoredData()) != null) {
            // Each batch's object data is a Vector of DataObjects; items of any other notification
            // or data type are skipped.
            for (Object o : (Vector<?>) batch.getObjectData()) {
                DataObject d = (DataObject) o;
                if (d.getNotificationType() == 2 && d.getDataType() == 1) {
                    entities.add(XmlParseUtil.getProperties(d.getElementData()).getProperty("entity"));
                }
            }
        }
        return entities;
    }

    @Test
    void alertWithoutEventTypeIsForwarded() throws Exception {
        TestDatabase.use("probe");
        queuedEventEntities();
        Properties p = new Properties();
        p.setProperty("source", "10.1.1.6");
        p.setProperty("entity", "10.1.1.6_Status");
        p.setProperty("category", "Server");
        p.setProperty("text", "Device not responding");
        p.setProperty("severity", "1");
        Event e = new Event();
        e.setProperties(p);
        EventMgr.emgr.addEvent(e);
        // Exactly one entity is expected, so a missing or duplicated forward fails the assert.
        assertEquals(List.of("10.1.1.6_Status"), queuedEventEntities());
    }
}
