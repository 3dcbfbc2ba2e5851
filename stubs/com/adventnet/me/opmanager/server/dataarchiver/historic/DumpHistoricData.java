// Stand-in for the host's historic-data dump check: historic dumps are not kept here (false).
package com.adventnet.me.opmanager.server.dataarchiver.historic;

public class DumpHistoricData {
    public static boolean validateHistoricDataDump(String lookupTable, String probe) {
        return false;
    }
}
