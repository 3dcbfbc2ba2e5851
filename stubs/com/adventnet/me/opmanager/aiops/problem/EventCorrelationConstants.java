// Stand-in for the host's event-correlation constants: no correlated problem events exist here, so the clause excludes nothing.
package com.adventnet.me.opmanager.aiops.problem;

public class EventCorrelationConstants {
    public static String getExcludeProblemEventTypeSQLClause(String column) {
        return "1=1";
    }
}
