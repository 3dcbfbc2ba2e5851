// Stand-in for the host's OpUtils central sync: no switch-port data here; nothing is sent.
package com.adventnet.netutils.distribution;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

public class OputilsDistributionUtil {
    public void deleteSPMDataInCentralWithConfigId(Criteria criteria) {
    }

    public DataObject getSwitchDOForCentral(long configId) {
        return null;
    }

    public void updateSPMDataObjectToCentral(DataObject data) {
    }
}
