// Stand-in for the host's threshold object: nothing here reads its name or properties, so they are not kept.
package com.adventnet.nms.poll;

import java.util.Properties;

public class ThresholdObject {
    public ThresholdObject(String name) {
    }

    public void setProperties(Properties properties) {
    }
}
