// Stand-in for the host's column alias lookup: columns keep their own names here.
package com.adventnet.nms.store.relational;

public class RelationalUtil {
    public static String getAlias(String column) {
        return column;
    }
}
