// Stand-in for the host's general server exception.
package com.adventnet.nms.util;

public class NmsException extends Exception {
    public NmsException(String message) {
        super(message);
    }
}
