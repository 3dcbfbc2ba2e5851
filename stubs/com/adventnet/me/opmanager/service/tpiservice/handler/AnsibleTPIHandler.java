// Stand-in for the host's Ansible integration: not configured here, so no credential is associated with it.
package com.adventnet.me.opmanager.service.tpiservice.handler;

public class AnsibleTPIHandler {
    private static final AnsibleTPIHandler INSTANCE = new AnsibleTPIHandler();

    public static AnsibleTPIHandler getInstance() {
        return INSTANCE;
    }

    public boolean isAnsibleAssociated(String credentialName) {
        return false;
    }
}
