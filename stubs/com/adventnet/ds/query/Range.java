// Stand-in for the host's query API: a page of results, from a start index (1 is the first row; 0 is read as 1) and a row count.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Range implements Serializable {
    final int start;
    final int count;

    public Range(int start, int count) {
        this.start = start;
        this.count = count;
    }
}
