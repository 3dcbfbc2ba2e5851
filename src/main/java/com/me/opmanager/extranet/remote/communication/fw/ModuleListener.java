package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

/**
 * A module that receives the data objects of one notification type. setRequest answers null or
 * an acknowledgement; a "FailureReason" property marks a failure.
 */
public interface ModuleListener {
    /**
     * Called on the link's receive path with one object of this listener's notification type.
     */
    Properties setRequest(DataObject dataObject);

    /**
     * The notification type this listener is registered for.
     */
    int getModuleID();

    /**
     * Called when the module stops. It should deregister the listener.
     */
    void shutDown();
}
