// Stand-in for the host's collector: holds the one poll manager (polled data in table PolledData).
package com.adventnet.nms.poll;

public class Collector {
    public static final PollMgr pollmgr = new PollMgr();
}
