// Stand-in for the host's report constants: the report file types and their temporary tables.
package com.adventnet.me.opmanager.server.report;

import java.util.HashMap;

public class ReportConstants {
    public static final HashMap TYPE_VS_TEMP_TABLE = new HashMap();
}
