// Stand-in for the host's common module API marker interface.
package com.adventnet.nms.util;

public interface CommonModuleAPI {
}
