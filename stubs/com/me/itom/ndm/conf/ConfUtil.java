// Stand-in for the host's device-configuration module: no credential cache is kept here; no-op.
package com.me.itom.ndm.conf;

public class ConfUtil {
    public static void cleanupCredentialCachedData(long credentialId) {
    }
}
