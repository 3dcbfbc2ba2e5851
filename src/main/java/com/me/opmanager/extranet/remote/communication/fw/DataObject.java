package com.me.opmanager.extranet.remote.communication.fw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

/**
 * The unit exchanged between central and probe: header fields plus one payload, held as bytes so
 * that only this class name has to be allowed when the envelope is read. Data type 0 is a Java
 * object (serialized when set, read back on first get from the allowed classes only), 1 is an XML
 * Element (kept as its text, parsed back on first get).
 */
public class DataObject implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    // A Java payload is read back only from the JDK's, the host's and this add-on's classes, and
    // the database drivers' column values that moved table rows carry.
    private static final ObjectInputFilter PAYLOAD_CLASSES = ObjectInputFilter.Config.createFilter(
            "java.**;javax.**;org.w3c.**;com.sun.org.apache.xerces.internal.dom.*;com.adventnet.**;com.me.**;com.manageengine.**;com.zoho.**;itom.**;"
            + "org.postgresql.util.PGobject;com.kingbase8.util.KBobject;!*");

    private int notificationType;
    private int operationType;
    private int dataPriority = 2;
    private int dataType;
    private String regionID;
    private String authKey;
    private String entityId;
    private Properties userProperties;
    private long createdTime = System.currentTimeMillis();
    // Set before the payload: the payload is then stored encrypted with the UE key (plain where no
    // key is configured) and decrypted when read.
    private boolean advancedEncryption;
    private byte[] data;
    private transient Object objectData;
    private transient Element elementData;

    public void setObjectData(Object obj) throws NotSerializableException {
        if (obj != null && !(obj instanceof Serializable)) {
            throw new NotSerializableException(obj.getClass().getName());
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(obj);
        } catch (NotSerializableException e) {
            throw e;
        } catch (IOException e) {
            throw new NotSerializableException(e.toString());
        }
        setPayload(0, bos.toByteArray());
        objectData = obj;
    }

    /** Null when the payload is not a Java object or cannot be read. */
    public Object getObjectData() {
        if (objectData == null && dataType == 0 && data != null) {
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(plain()))) {
                ois.setObjectInputFilter(PAYLOAD_CLASSES);
                objectData = ois.readObject();
            } catch (InvalidClassException e) {
                objectData = readOld();
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("DataObject :: cannot read the object data", e);
            }
        }
        return objectData;
    }

    // Objects written by older builds carry old serialVersionUIDs of the query classes.
    private Object readOld() {
        try {
            return new ItomUQDeserialization().readoldObject(new ByteArrayInputStream(plain()));
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("DataObject :: cannot read the object data", e);
            return null;
        }
    }

    public void setElementData(Element elt) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(elt), new StreamResult(out));
            setPayload(1, out.toString().getBytes(StandardCharsets.UTF_8));
            elementData = elt;
        } catch (Exception e) {
            throw new IllegalArgumentException("DataObject :: cannot store the element", e);
        }
    }

    /** Null when the payload is not an Element or cannot be parsed. */
    public Element getElementData() {
        if (elementData == null && dataType == 1 && data != null) {
            try {
                elementData = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(plain())).getDocumentElement();
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("DataObject :: cannot parse the element data", e);
            }
        }
        return elementData;
    }

    private void setPayload(int type, byte[] bytes) {
        dataType = type;
        data = advancedEncryption ? EEFrameworkUtil.doAdvancedEncryptionUsingUEKey(bytes) : bytes;
        objectData = null;
        elementData = null;
    }

    /** The payload as it was set: decrypted with the UE key when it was stored encrypted. */
    private byte[] plain() {
        return advancedEncryption ? EEFrameworkUtil.doAdvancedDecryptionUsingUEKey(data) : data;
    }

    public boolean isDataAvailable() {
        return data != null;
    }

    /** Size of the payload in bytes. */
    public int getSize() {
        return data == null ? 0 : data.length;
    }

    /** A copy sharing the payload bytes; the payload is read afresh from them in the copy. */
    @Override
    public DataObject clone() {
        try {
            DataObject copy = (DataObject) super.clone();
            copy.objectData = null;
            copy.elementData = null;
            if (userProperties != null) {
                copy.userProperties = (Properties) userProperties.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setAdvancedDataEncryptionUsingUEKey(boolean advancedEncryption) {
        this.advancedEncryption = advancedEncryption;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getDataPriority() {
        return dataPriority;
    }

    public void setDataPriority(int dataPriority) {
        this.dataPriority = dataPriority;
    }

    public String getRegionID() {
        return regionID;
    }

    public void setRegionID(String regionID) {
        this.regionID = regionID;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEntityType(String entityType) {
    }

    public void setRequestType(String requestType) {
    }

    public Properties getUserProperties() {
        return userProperties;
    }

    public void setUserProperties(Properties userProperties) {
        this.userProperties = userProperties;
    }

    public long getCreatedTime() {
        return createdTime;
    }
}
