// Stand-in for the host's generic back-end API type: tells whether the server accepts connections.
package com.adventnet.nms.commonbe;

public interface GenericBEAPI {
    boolean isReadyForConnection() throws Exception;
}
