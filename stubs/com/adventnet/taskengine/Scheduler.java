// Stand-in for the host's task engine scheduler type: only named here.
package com.adventnet.taskengine;

public interface Scheduler {
}
