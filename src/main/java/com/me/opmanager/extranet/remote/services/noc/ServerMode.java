package com.me.opmanager.extranet.remote.services.noc;

/**
 * One server (primary, standby or DR) of a probe in DistributedNocUtil's status cache: its
 * FailOverDetails STATUS (e.g. ACTIVE, SHUTDOWN) and URL.
 */
class ServerMode {
    String message;
    String state;
    String url;

    /**
     * Fields are package-visible and set only here.
     */
    ServerMode(String message, String state, String url) {
        this.message = message;
        this.state = state;
        this.url = url;
    }
}
