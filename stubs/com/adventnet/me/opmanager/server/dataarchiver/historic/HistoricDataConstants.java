// Stand-in for the host's historic-data archiver settings: central data retention is off.
package com.adventnet.me.opmanager.server.dataarchiver.historic;

public class HistoricDataConstants {
    public static boolean enableCentralDataRetention = false;
}
