// Stand-in for the host's NCM compliance utility: NCM is not installed, so no CIS policy is stored or sent.
package com.adventnet.ncm.devicemgmt.compliance;

import java.util.HashMap;
import java.util.List;

public class ComplianceUtil {
    private static final ComplianceUtil INSTANCE = new ComplianceUtil();

    public static ComplianceUtil getInstance() {
        return INSTANCE;
    }

    public void updateCISIosPolicyData(HashMap<String, Object> map) {
    }

    public void sendCisIOSPolicyToProbeWithDelay(String regionId, List queryIds) {
    }
}
