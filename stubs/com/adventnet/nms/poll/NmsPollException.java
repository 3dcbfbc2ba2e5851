// Stand-in for the host's polling exception.
package com.adventnet.nms.poll;

import com.adventnet.nms.util.NmsException;

public class NmsPollException extends NmsException {
    public NmsPollException(String message) {
        super(message);
    }
}
