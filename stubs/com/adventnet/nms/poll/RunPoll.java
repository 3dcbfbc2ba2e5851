// Stand-in for the host's poll runner: the scheduler is not woken here; no-op.
package com.adventnet.nms.poll;

public class RunPoll {
    public static void notifySchedulerAboutNewPoll(Long time) {
    }
}
