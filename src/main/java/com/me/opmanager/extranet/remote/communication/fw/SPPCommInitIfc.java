package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

/**
 * Opens the probe's channel to the central; the class used is named by InitImpl in the
 * communication settings (SPPCommParser).
 */
public interface SPPCommInitIfc {
    void init(Properties args) throws CommunicationException;

    /**
     * The returned channel carries the read, write, readFiles and postArchives calls that the
     * probe's threads make.
     */
    SPPRegionalCommIfc open(Properties params) throws CommunicationException;

    void shutdown() throws CommunicationException;
}
