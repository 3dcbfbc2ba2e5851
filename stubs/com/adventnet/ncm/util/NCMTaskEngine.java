// Stand-in for the host's NCM task engine: NCM is not installed, so nothing is scheduled.
package com.adventnet.ncm.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;

public class NCMTaskEngine {
    private static final NCMTaskEngine INSTANCE = new NCMTaskEngine();

    public static NCMTaskEngine getInstance() {
        return INSTANCE;
    }

    public void createSchedule(DataObject schedule) {
    }

    public void scheduleWorkFlow(String scheduleName, String workFlowName, DataObject taskInput) {
    }

    public void setScheduledWorkFlowAuditStatus(String scheduleName, String workFlowName, boolean audit) {
    }

    public Scheduler getScheduler() {
        return null;
    }
}
