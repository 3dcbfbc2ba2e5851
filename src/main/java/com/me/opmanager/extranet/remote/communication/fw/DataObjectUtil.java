/*
 * Static factories wrap either a DOM element or a Java object in a new DataObject, setting its
 * advanced-encryption flag before storing the payload; a null input yields null rather than an
 * object.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.NotSerializableException;

import org.w3c.dom.Element;

public class DataObjectUtil {

    public static DataObject getDataObject(Element ele) {
        return getDataObject(ele, false);
    }

    public static DataObject getDataObject(Element ele,
            boolean advancedEncryptionNeeded) {
        // A null element gives back null, so callers must check the result before using it.
        if (ele == null) {
            return null;
        }

        DataObject dataObject = new DataObject();
        dataObject.setAdvancedDataEncryptionUsingUEKey(advancedEncryptionNeeded);
        dataObject.setElementData(ele);
        return dataObject;
    }

    public static DataObject getDataObject(Object obj)
            throws NotSerializableException {
        return getDataObject(obj, false);
    }

    public static DataObject getDataObject(Object obj,
            boolean advancedEncryptionNeeded)
            throws NotSerializableException {
        if (obj == null) {
            return null;
        }

        DataObject dataObject = new DataObject();
        dataObject.setAdvancedDataEncryptionUsingUEKey(advancedEncryptionNeeded);
        try {
            // A NotSerializableException from setObjectData reaches the caller unchanged, and no
            // DataObject is returned in that case.
            dataObject.setObjectData(obj);
        } catch (NotSerializableException nse) {
            throw nse;
        }
        return dataObject;
    }

}
