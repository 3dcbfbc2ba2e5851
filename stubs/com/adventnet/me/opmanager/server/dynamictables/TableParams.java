// Stand-in for the host's dynamic (time-partitioned) table parameters.
package com.adventnet.me.opmanager.server.dynamictables;

public class TableParams {
    public final String lookUpTableName;
    public int tableType;
    public long period;
    public String currentTable;

    public TableParams(String lookUpTableName) {
        this.lookUpTableName = lookUpTableName;
    }
    public long upperBound;
    public int swapTime;
}
