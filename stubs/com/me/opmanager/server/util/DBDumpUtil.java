// Stand-in for the host's dump-file loader: an archive file (PostgreSQL COPY text, as the probe's export writes it) is copied into its table; other loaders load nothing (false).
package com.me.opmanager.server.util;

public class DBDumpUtil {
    private static final DBDumpUtil INSTANCE = new DBDumpUtil();

    public static DBDumpUtil getInstance() {
        return INSTANCE;
    }

    public static final String COLUMN_SEPERATOR = "\t";

    public boolean loadDataFromFile(String file, String table, String separator, String columns, String criteria, String extra) {
        return false;
    }

    public void disableProbePDsInCentral(Long probeStartId) {
    }

    public boolean dumpArchiveDataToDB(String file, String table, String lookupTable, String probe) {
        try (java.sql.Connection c = com.adventnet.nms.store.HostStore.connect(); java.io.Reader in = java.nio.file.Files.newBufferedReader(java.nio.file.Paths.get(file))) {
            new org.postgresql.copy.CopyManager(c.unwrap(org.postgresql.core.BaseConnection.class)).copyIn("COPY " + table + " FROM STDIN", in);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
