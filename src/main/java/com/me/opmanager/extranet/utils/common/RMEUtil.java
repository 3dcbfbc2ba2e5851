package com.me.opmanager.extranet.utils.common;

/**
 * Small helpers shared by the central and the probe.
 */
public class RMEUtil {
    /**
     * Formats a duration in milliseconds as "d Days h Hrs m Mins s Secs", leaving out the leading zero units.
     */
    public static String getFormatedTimeString(long millis) {
        // Negative input counts as 0; the part below one second is dropped.
        long secs = Math.max(0, millis) / 1000;
        long[] parts = {secs / 86400, secs / 3600 % 24, secs / 60 % 60, secs % 60};
        String[] units = {" Days ", " Hrs ", " Mins ", " Secs"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // Once a unit is printed, the smaller ones follow even when zero. 90061000 ms gives "1
            // Days 1 Hrs 1 Mins 1 Secs", 86400000 gives "1 Days 0 Hrs 0 Mins 0 Secs", and 0 gives
            // "0 Secs".
            if (parts[i] > 0 || sb.length() > 0 || i == parts.length - 1) {
                sb.append(parts[i]).append(units[i]);
            }
        }
        return sb.toString().trim();
    }
}
