// Stand-in for the host's failed-poll settings: a 30 minute delay, suspension is not extended.
package com.adventnet.me.opmanager.watchdog.dc;

public class FailedPDConstants {
    public static long delayedPollIntervalInMS = 30 * 60 * 1000L;
    public static boolean extendSuspensionInsteadOfDisable = false;
}
