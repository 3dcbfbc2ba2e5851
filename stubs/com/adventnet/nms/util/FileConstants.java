// Stand-in for the host's file constants: paths under the instance home; folders end with a separator.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {
    private static final String H = InstanceSettings.home(), S = File.separator;
    public static final String CONF_ACTUALDIR = H + "conf";
    public static final String CONF_DIR = H + "conf" + S + "OpManager" + S, STATE_DIR = H + "state" + S, LOGS_DIR = H + "logs" + S;
    public static final String PATCH_DIR = H + "Patch" + S, BIN_DIR = H + "bin" + S, OPM_TEMP_DIR = H + "temp" + S;
    public static final String CONF_FILES_PROBE_XML = CONF_DIR + "conf-files-probe.xml", EE_BUILDNO_PROPERTIES = H + "conf" + S + "EEBuildNo.properties";
    public static final String ABOUT_PROPERTIES = H + "conf" + S + "About.properties";
    public static final String ADVENTNETLICENSE_XML = H + "conf" + S + "AdventNetLicense.xml";
    public static final String APM_TEMPLIC_DIR = H + "temp_apm_license" + S, APM_TEMPDIR_TEMPLICENSE = APM_TEMPLIC_DIR + "AppManagerLicense.xml";
    public static final String APM_AMS_TEMPDIR_TEMPLICENSE = APM_TEMPLIC_DIR + "AppManagerAMSLicense.xml";
    public static final String PROBE_INSTALLER = "RemoteProbeInstaller" + S, REMOTE_PROBE_INSTALL_DIR = H + PROBE_INSTALLER, BLOG_DIR = H + "blog" + S;
    public static final String PROBE_INSTALLER_ITOM_ENTERPRISE_SERVICE_DIR = "conf" + S + "ITOMEnterpriseService" + S + PROBE_INSTALLER;
    public static final String REMOTE_PROBE_INSTALL_CONF_DIR = H + PROBE_INSTALLER_ITOM_ENTERPRISE_SERVICE_DIR;
    public static final String APM_TEMP_LICENSE = H + "temp_license" + S + "AppManagerLicense.xml", APM_LICENSE = H + "conf" + S + "AppManagerLicense.xml";

    /** Relative to the product home. */
    public static final String FLUIDICV2_IMG_DIR = "webclient" + S + "images" + S;
    public static final String PRIMARYSERVER_PROPERTIES = H + "conf" + S + "PrimaryServer.properties";

    static {
        // The host's temp folder exists in every installation (sendFilesFromRegion zips folders into it).
        new File(OPM_TEMP_DIR).mkdirs();
    }

    public static final String NCM_DT_MSG_PARSER_DIR = H + "conf" + S + "ncm" + S + "parsers", NCM_DYNAMIC_DT_FILE = H + "conf" + S + "ncm" + S + "DynamicDeviceTemplates.xml";
}
