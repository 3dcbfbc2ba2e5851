// Stand-in for the host's query API: comparator codes. Criteria also takes 1 (not equal), 5 (>), 7 (<), 9 (not in), 11 (ends with) and 14 (between, a two-element array) as literals.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int GREATER_EQUAL = 4;
    int LESS_EQUAL = 6;
    int IN = 8;
}
