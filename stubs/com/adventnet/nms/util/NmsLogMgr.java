// Stand-in for the host's log manager loggers, written over java.util.logging.
package com.adventnet.nms.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class NmsLogMgr {
    public static final OpManagerLogger ALERT_AUDITUSER = new OpManagerLogger("alert_audituser"), MISCERR = new OpManagerLogger("miscerr"),
            eventAudit = new OpManagerLogger("event_audit"), faultErr = new OpManagerLogger("fault_err");
}
