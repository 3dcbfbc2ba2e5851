// Stand-in for the host's server utility: no mail server is configured (mail is dropped); isValidQuery accepts a single SELECT; build number and version come from the about file.
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class OpManagerUtil {
    private static final OpManagerUtil INSTANCE = new OpManagerUtil();

    public static OpManagerUtil getInstance() {
        return INSTANCE;
    }

    /** BUILD_NUMBER of the about file ("key value" lines), "0" when absent. */
    public String getBuildNumber() {
        return about().getProperty("BUILD_NUMBER", "0");
    }

    /** VERSION of the about file, else the build number. */
    public String getBuildVersion() {
        return about().getProperty("VERSION", getBuildNumber());
    }

    private static Properties about() {
        Properties p = new Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(com.adventnet.nms.util.FileConstants.ABOUT_PROPERTIES)) {
            p.load(in);
        } catch (java.io.IOException e) {
            // no about file
        }
        return p;
    }

    public Properties getActiveMailProps() {
        return new Properties();
    }

    public void sendMail(String message, String htmlMessage, String type, String attachment, String subject, String[] to, String from, String cc) {
    }

    /** A single read statement: starts with SELECT, no statement separator, no comment. */
    public boolean isValidQuery(String query) {
        String q = query == null ? "" : query.trim().toLowerCase();
        return q.matches("(?s)select\\s.*") && !q.contains(";") && !q.contains("--") && !q.contains("/*");
    }

    public boolean isWinServer() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    public void setInterfaceStatus(java.util.Map<Object, Object> severity) {
    }
}
