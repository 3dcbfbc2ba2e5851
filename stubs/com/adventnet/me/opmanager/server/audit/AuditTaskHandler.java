// Stand-in for the host's task audit: a task gets a new token (time based) and its updates are only logged.
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class AuditTaskHandler {
    private static final AuditTaskHandler INSTANCE = new AuditTaskHandler();
    private final AtomicLong lastToken = new AtomicLong(System.currentTimeMillis());

    public static AuditTaskHandler getInstance() {
        return INSTANCE;
    }

    public Long addTaskAudit(String operation, int status, String description, List names, Object a, Object b, Object c, int taskType) {
        long token = lastToken.incrementAndGet();
        OpManagerLogger.printLog(1, "Task audit " + token + " " + operation + " " + description + " " + names);
        return token;
    }

    public void updateTaskAudit(Long token, int status, List succeeded, List failed) {
        OpManagerLogger.printLog(1, "Task audit " + token + " status " + status + " succeeded " + succeeded + " failed " + failed);
    }
}
