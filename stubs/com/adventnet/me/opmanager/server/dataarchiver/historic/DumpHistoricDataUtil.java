// Stand-in for the host's historic-data metadata: none is kept here; no-op.
package com.adventnet.me.opmanager.server.dataarchiver.historic;

import java.util.List;

public class DumpHistoricDataUtil {
    public static void deleteFileArchiveMetaDataForProbe(List<String> probeNames) {
    }
}
