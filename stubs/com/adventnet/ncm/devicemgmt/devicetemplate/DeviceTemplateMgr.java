// Stand-in for the host's NCM device template manager: there is no dynamic template schema to reload here.
package com.adventnet.ncm.devicemgmt.devicetemplate;

public class DeviceTemplateMgr {
    public static void populateDynamicDTSchema() {
    }
}
