// Stand-in for the host's Exchange/AD monitor switch: no such monitors exist here; no-ops.
package com.adventnet.me.opmanager.exchange;

public class ExchangeMonitoringUtil {
    public static void enableExchangeMonitors(boolean enable) {
    }

    public static void enableADMonitors(boolean enable) {
    }
}
