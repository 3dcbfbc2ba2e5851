// Stand-in for the host's flow-analyzer interface licence counter: no flow interfaces or DPI engines are kept here, so every count is 0.
package com.adventnet.netflow.utils;

public class IfInfo {
    private static final IfInfo INSTANCE = new IfInfo();

    public static IfInfo getIfInfoInstance() {
        return INSTANCE;
    }

    public long getManagedIfAndAPCountFromDB() {
        return 0;
    }

    public long getManagedDPIEngineCountFromDB() {
        return 0;
    }

    public long getCumulativeManagedIfCountFromCache() {
        return 0;
    }

    public long getCumulativeManagedDPICountFromCache() {
        return 0;
    }

    public void setLicVal() {
    }
}
