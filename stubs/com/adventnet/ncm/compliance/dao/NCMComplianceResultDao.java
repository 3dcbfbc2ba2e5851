// Stand-in for the host's NCM compliance result store: NCM is not installed, so no status is written.
package com.adventnet.ncm.compliance.dao;

import java.util.ArrayList;
import java.util.HashMap;

public class NCMComplianceResultDao {
    private static final NCMComplianceResultDao INSTANCE = new NCMComplianceResultDao();

    public static NCMComplianceResultDao getInstance() {
        return INSTANCE;
    }

    public void updateResourceComplianceStatus(ArrayList<Long> resourceIds) {
    }

    public void updateResourcePolicyStatus(HashMap<Long, ArrayList<Long>> policyResourceMap) {
    }
}
