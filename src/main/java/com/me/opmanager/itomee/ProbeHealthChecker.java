package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;

import java.util.List;

/**
 * Background check of the probes' health on the central: every few minutes the probe status
 * cache is reloaded from the database (which also pushes the connection status to the clients and
 * reloads the probe directory), and the probes found down are logged.
 */
public class ProbeHealthChecker {
    /**
     * 5 × 60 × 1000 = 300000 ms, i.e. five minutes.
     */
    private static final long CHECK_INTERVAL = 5 * 60 * 1000L;
    /**
     * Static, so every instance shares one thread; it is guarded by the class lock.
     */
    private static Thread checker = null;

    /**
     * Starts the checker thread once; a second call while it runs does nothing.
     */
    public void startProbeHealthCheckerThread() {
        synchronized (ProbeHealthChecker.class) {
            // A thread that has ended, for example after an interrupt, is replaced by a new one.
            if (checker != null && checker.isAlive()) {
                return;
            }
            checker = new Thread(this::runChecks, "ProbeHealthChecker"); // No I18N
            // Daemon, so that it never keeps the JVM from exiting.
            checker.setDaemon(true);
            checker.start();
        }
    }

    private void runChecks() {
        while (true) {
            try {
                // Sleeps first, so the first check comes five minutes after start.
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt ends the loop. A later start call makes a new thread.
                return;
            }
            checkProbeHealth();
        }
    }

    void checkProbeHealth() {
        // Catching Exception keeps the loop alive after a failed check; an Error still ends the
        // thread.
        try {
            DistributedNocUtil.getInstance().updateProbeCache();
            List<String> downProbes = OpmeeHandler.getInstance().getDownProbeDisplayNames();
            if (!downProbes.isEmpty()) {
                OpManagerLogger.DISTOUT.log("ProbeHealthChecker :: Probes down :: " + downProbes, 1); // No I18N
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("ProbeHealthChecker :: Probe health check failed", e); // No I18N
        }
    }
}
