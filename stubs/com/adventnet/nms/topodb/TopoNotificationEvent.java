// Stand-in for the host's topology change notice: the update type ("Added", "Property Update", "Manage Update", "Status Update", "Deleted"), the object before and after, and the changed property keys.
package com.adventnet.nms.topodb;

import java.util.Vector;

public class TopoNotificationEvent {
    private final String updateType;
    private final ManagedObject newObject, oldObject;
    private final Vector modifiedKeys;

    public TopoNotificationEvent(String updateType, ManagedObject newObject, ManagedObject oldObject, Vector modifiedKeys) {
        this.updateType = updateType;
        this.newObject = newObject;
        this.oldObject = oldObject;
        this.modifiedKeys = modifiedKeys;
    }

    public String getUpdateType() {
        return updateType;
    }

    public ManagedObject getNewManagedObject() {
        return newObject;
    }

    public ManagedObject getOldManagedObject() {
        return oldObject;
    }

    public Vector getModifiedPropertyKeys() {
        return modifiedKeys;
    }
}
