// Stand-in for the host's NCM schedule utility: NCM is not installed, so no schedule is changed.
package com.adventnet.ncm.client.schedule;

import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;

public class ScheduleUtils {
    public static void updateScheduleStatus(long[] scheduleIds, String status) {
    }

    public static void deleteSchedules(long[] scheduleIds) {
    }

    public static void deleteSubSchedules(DataObject dObj, boolean deleteParent, Scheduler scheduler) {
    }
}
