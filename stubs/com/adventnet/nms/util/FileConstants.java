// Stand-in for the host's file constants: paths under the instance home; folders end with a separator.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants
{
    private static final String H = InstanceSettings.home(), S = File.separator;
    public static final String CONF_DIR = H + "conf" + S + "OpManager" + S, STATE_DIR = H + "state" + S, LOGS_DIR = H + "logs" + S;
    public static final String PATCH_DIR = H + "Patch" + S, BIN_DIR = H + "bin" + S, OPM_TEMP_DIR = H + "temp" + S;
    public static final String CONF_FILES_PROBE_XML = CONF_DIR + "conf-files-probe.xml", EE_BUILDNO_PROPERTIES = H + "conf" + S + "EEBuildNo.properties";
    public static final String ABOUT_PROPERTIES = H + "conf" + S + "About.properties";
    public static final String ADVENTNETLICENSE_XML = H + "conf" + S + "AdventNetLicense.xml";
    public static final String APM_TEMPLIC_DIR = H + "temp_apm_license" + S, APM_TEMPDIR_TEMPLICENSE = APM_TEMPLIC_DIR + "AppManagerLicense.xml";
    public static final String APM_AMS_TEMPDIR_TEMPLICENSE = APM_TEMPLIC_DIR + "AppManagerAMSLicense.xml";
    public static final String APM_TEMP_LICENSE = H + "temp_license" + S + "AppManagerLicense.xml", APM_LICENSE = H + "conf" + S + "AppManagerLicense.xml";
}
