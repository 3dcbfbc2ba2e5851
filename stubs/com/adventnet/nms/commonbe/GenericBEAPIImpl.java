// Stand-in for the host's generic back-end API: the server here accepts connections once started.
package com.adventnet.nms.commonbe;

public class GenericBEAPIImpl implements GenericBEAPI {
    private static final GenericBEAPIImpl INSTANCE = new GenericBEAPIImpl();

    public static GenericBEAPI getInstance() {
        return INSTANCE;
    }

    public boolean isReadyForConnection() {
        return true;
    }
}
