// Stand-in for the host's audit trail: audit entries are dropped here.
package com.adventnet.me.opmanager.server.audit;

public class AuditUtil {
    private static final AuditUtil INSTANCE = new AuditUtil();

    public static AuditUtil getInstance() {
        return INSTANCE;
    }

    public void auditEntry(java.util.Properties auditProps) {
    }

    public void doAudit(Long operationId, String message, int level, String probe) {
    }

    public void doAudit(Long operationId, String message, int level, String probe, String user) {
    }

    public void doAudit(Long operationId, String message, int level, String probe, String user, java.util.Properties threadProps) {
    }

    public void doAudit(String operation, String message, int level, String probe) {
    }

    public void addBulkAuditEntry(java.util.List<java.util.Properties> entries) {
        for (java.util.Properties p : entries) {
            auditEntry(p);
        }
    }
}
