/*
 * Checks that a DataObject keeps its header fields and its payload through Java serialization of
 * the whole envelope, for both a Java object and an XML Element, and that a Java payload is read
 * back only when the class filter allows it. Each case passes the object through roundTrip, which
 * drops the transient objectData and elementData, so the getters on the copy must rebuild the
 * payload from the stored bytes. Advanced encryption is never switched on, so the bytes are stored
 * and read plain.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang3.tuple.MutablePair;
import org.junit.jupiter.api.Test;
import org.postgresql.util.PGobject;
import org.w3c.dom.Element;

import com.me.opmanager.extranet.utils.common.XmlParseUtil;

class DataObjectTest {
    /**
     * Default serialization of the envelope; the copy holds only the bytes and header, so every
     * payload getter on it takes the lazy decode path.
     */
    private static DataObject roundTrip(DataObject dobj) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(dobj);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (DataObject) in.readObject();
        }
    }

    @Test
    void objectAndElementPayloadsSurviveSerializationWithTheirHeader() throws Exception {
        DataObject batch = new DataObject();
        Vector<String> payload = new Vector<>();
        payload.add("first");
        batch.setObjectData(payload);
        batch.setRegionID("probe-1");
        batch.setNotificationType(DataTransferID.TOPOLOGY);
        batch.setDataPriority(0);
        batch.setAuthKey("key-1");
        DataObject back = roundTrip(batch);
        assertEquals(0, back.getDataType());
        // Vector and String match the filter's java.** pattern, so the payload is read back whole.
        assertEquals(payload, back.getObjectData());
        assertEquals("probe-1", back.getRegionID());
        assertEquals(DataTransferID.TOPOLOGY, back.getNotificationType());
        assertEquals(0, back.getDataPriority());
        assertEquals("key-1", back.getAuthKey());
        // createdTime is set at construction and is not transient, so the copy carries the
        // original's value rather than a new clock reading.
        assertEquals(batch.getCreatedTime(), back.getCreatedTime());

        Properties props = new Properties();
        props.setProperty("name", "router-1");
        Element elem = XmlParseUtil.createNodeFromProperties(props, "Device");
        elem.setAttribute("region", "probe-1");
        DataObject xml = new DataObject();
        xml.setElementData(elem);
        xml.setOperationType(2);
        DataObject xmlBack = roundTrip(xml);
        assertEquals(1, xmlBack.getDataType());
        assertEquals(2, xmlBack.getOperationType());
        // The copy parses a new Element from the stored text; tag, attribute and properties are
        // compared because the original node is not carried over.
        Element got = xmlBack.getElementData();
        assertEquals("Device", got.getTagName());
        assertEquals("probe-1", got.getAttribute("region"));
        assertEquals(props, XmlParseUtil.getProperties(got));
    }

    /** A payload of a class that is neither the JDK's nor the product's is not read back; a driver's column value is. */
    @Test
    void onlyTheProductsAndTheDriversPayloadClassesAreRead() throws Exception {
        DataObject dobj = new DataObject();
        // MutablePair's package matches no allowed pattern before !*, so the filter's
        // InvalidClassException sends getObjectData to readOld; the test expects null back.
        dobj.setObjectData(MutablePair.of("name", "router-1"));
        assertNull(roundTrip(dobj).getObjectData());

        PGobject json = new PGobject();
        json.setType("json");
        json.setValue("{\"name\": \"router-1\"}");
        // setPayload replaces the bytes on the same object; the Vector passes java.** and PGobject
        // is allowed by name.
        dobj.setObjectData(new Vector<>(List.of(json)));
        assertEquals(List.of(json), roundTrip(dobj).getObjectData());
    }
}
