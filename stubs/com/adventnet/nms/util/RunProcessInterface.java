// Stand-in for the host's run-process module interface.
package com.adventnet.nms.util;

public interface RunProcessInterface {
    boolean isInitialized();
}
