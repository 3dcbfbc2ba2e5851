// Stand-in for the host's IP address object (table IpAddress: its network and node).
package com.adventnet.nms.topodb;

import java.util.Properties;

public class IpAddress extends TopoObject {
    private String parentNet, parentNode;

    @Override
    protected boolean set(String k, String v) {
        switch (k) {
            case "parentnet": parentNet = v; return true;
            case "parentnode": parentNode = v; return true;
            default: return super.set(k, v);
        }
    }

    @Override
    public Properties getProperties() {
        Properties p = super.getProperties();
        put(p, "parentNet", parentNet);
        put(p, "parentNode", parentNode);
        return p;
    }

    public String getParentNet() {
        return parentNet;
    }

    public String getParentNode() {
        return parentNode;
    }
}
