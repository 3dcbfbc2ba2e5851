// Stand-in for the host's server utility: no mail server is configured (mail is dropped); isValidQuery accepts a single SELECT.
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class OpManagerUtil
{
    private static final OpManagerUtil INSTANCE = new OpManagerUtil();

    public static OpManagerUtil getInstance()
    {
        return INSTANCE;
    }

    public Properties getActiveMailProps()
    {
        return new Properties();
    }

    public void sendMail(String message, String htmlMessage, String type, String attachment, String subject, String[] to, String from, String cc)
    {
    }

    /** A single read statement: starts with SELECT, no statement separator, no comment. */
    public boolean isValidQuery(String query)
    {
        String q = query == null ? "" : query.trim().toLowerCase();
        return q.matches("(?s)select\\s.*") && !q.contains(";") && !q.contains("--") && !q.contains("/*");
    }
}
