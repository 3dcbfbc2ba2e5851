// Stand-in for the host's dump-file loader: not present here; nothing is loaded (false).
package com.me.opmanager.server.util;

public class DBDumpUtil
{
    private static final DBDumpUtil INSTANCE = new DBDumpUtil();

    public static DBDumpUtil getInstance()
    {
        return INSTANCE;
    }

    public static final String COLUMN_SEPERATOR = "\t";

    public boolean loadDataFromFile(String file, String table, String separator, String columns, String criteria, String extra)
    {
        return false;
    }

    public void disableProbePDsInCentral(Long probeStartId)
    {
    }

    public boolean dumpArchiveDataToDB(String file, String table, String lookupTable, String probe)
    {
        return false;
    }
}
