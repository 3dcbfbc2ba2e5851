// Stand-in for the host's NFA probe group receiver: NFA is not installed here; it records the group details it is handed.
package com.adventnet.opmeenfa.service.probe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.adventnet.persistence.DataObject;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class ProbeGroupReceiver {
    private static final ProbeGroupReceiver INSTANCE = new ProbeGroupReceiver();

    public static ProbeGroupReceiver getInstance() {
        return INSTANCE;
    }

    /** The calls received, each as the method name followed by its arguments. */
    public static final List<Object[]> CALLS = Collections.synchronizedList(new ArrayList<>());

    public void syncGroupDetailsFromCentral(LinkedHashMap<String, DataObject> groups) {
        CALLS.add(new Object[] { "syncGroupDetailsFromCentral", groups });
    }

    public void addOrUpdateDevGrpFrmCentral(int operationType, Hashtable group) {
        CALLS.add(new Object[] { "addOrUpdateDevGrpFrmCentral", operationType, group });
    }

    public void deleteDevGroupFrmCentral(Hashtable group) {
        CALLS.add(new Object[] { "deleteDevGroupFrmCentral", group });
    }

    public void addOrUpdateIntfGroupFrmCentral(int operationType, Hashtable group) {
        CALLS.add(new Object[] { "addOrUpdateIntfGroupFrmCentral", operationType, group });
    }

    public void deleteIntfGroupFrmCentral(Hashtable group) {
        CALLS.add(new Object[] { "deleteIntfGroupFrmCentral", group });
    }

    public void addIPGrpFrmCentral(Hashtable group) {
        CALLS.add(new Object[] { "addIPGrpFrmCentral", group });
    }

    public void updateIPGrpFrmCentral(Hashtable group) {
        CALLS.add(new Object[] { "updateIPGrpFrmCentral", group });
    }

    public void deleteIPGrpFrmCentral(Hashtable group) {
        CALLS.add(new Object[] { "deleteIPGrpFrmCentral", group });
    }

    public void enableOrDisableIpGrpFrmCentral(int operationType, Hashtable group) {
        CALLS.add(new Object[] { "enableOrDisableIpGrpFrmCentral", operationType, group });
    }

    public void addOrUpdateAPGrpFrmCentral(int operationType, Hashtable group) {
        CALLS.add(new Object[] { "addOrUpdateAPGrpFrmCentral", operationType, group });
    }

    public void deleteAPGrpFrmCentral(Hashtable group) {
        CALLS.add(new Object[] { "deleteAPGrpFrmCentral", group });
    }
}
