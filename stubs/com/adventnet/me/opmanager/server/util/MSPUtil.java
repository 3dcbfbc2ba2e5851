// Stand-in for the host's MSP utility: no MSP failover records here (no-op); the probe zip holds the probe name and central address.
package com.adventnet.me.opmanager.server.util;

import org.w3c.dom.Element;

public class MSPUtil {
    private static final MSPUtil INSTANCE = new MSPUtil();

    public static MSPUtil getInstance() {
        return INSTANCE;
    }

    /** Writes a zip at zipPath with probe.properties (PROBE_NAME, CENTRAL_SERVER, CENTRAL_PORT); false if it cannot be written. */
    public boolean generateProbeZip(String probeName, String zipPath, String server, String port) {
        java.io.File f = new java.io.File(zipPath);
        f.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(f))) {
            java.util.Properties p = new java.util.Properties();
            p.setProperty("PROBE_NAME", probeName);
            p.setProperty("CENTRAL_SERVER", server);
            p.setProperty("CENTRAL_PORT", port);
            out.putNextEntry(new java.util.zip.ZipEntry("probe.properties"));
            p.store(out, null);
            out.closeEntry();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void updateFailOverDetails(Element element) {
    }
}
