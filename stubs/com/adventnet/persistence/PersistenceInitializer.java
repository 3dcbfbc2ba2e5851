// Stand-in for the host's persistence start-up: the database is never created by this start, so it is no cold start.
package com.adventnet.persistence;

public final class PersistenceInitializer {
    private PersistenceInitializer() {
    }

    public static boolean isColdStart() {
        return false;
    }
}
