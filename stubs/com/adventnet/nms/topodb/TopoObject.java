// Stand-in for the host's topology object with an IP address (table TopoObject).
package com.adventnet.nms.topodb;

import java.util.Properties;

public class TopoObject extends ManagedObject {
    private String ipAddress;

    @Override
    protected boolean set(String k, String v) {
        if (k.equals("ipaddress")) {
            ipAddress = v;
            return true;
        }
        return super.set(k, v);
    }

    @Override
    public Properties getProperties() {
        Properties p = super.getProperties();
        put(p, "ipAddress", ipAddress);
        return p;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
