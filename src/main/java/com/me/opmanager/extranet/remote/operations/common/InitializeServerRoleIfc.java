package com.me.opmanager.extranet.remote.operations.common;

/**
 * Start-up of one server role; the host loads the implementation named as the "serverRole" interface.
 */
public interface InitializeServerRoleIfc {
    /**
     * RemoteProbe runs this on its own start thread and checks SHUTDOWN once it returns.
     */
    void initialize();
}
