// Stand-in for the host's licence validator interface (implemented by the project's LicenseQueryUtil).
package com.adventnet.nms.util;

public interface LicenseValidatorIfc {
    boolean isProbeServer();
    boolean downloadAndValidateLicense();
}
