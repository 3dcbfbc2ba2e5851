// Stand-in for the host's NCM settings API: NCM is not installed, so no schedule or device is changed.
package com.adventnet.ncm.api.impl;

import java.util.HashMap;

public class SettingsRESTApiModule {
    public void disableSchedulesUsingCT(String templateId, HashMap details) {
    }

    public static void setCustomColumnValuesToNADevices(String value1, String value2, String value3) {
    }
}
