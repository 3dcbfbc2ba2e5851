/*
 * Integer codes for the kinds of data transfer, one constant per kind, all declared in a single
 * interface. Values fall into numeric bands: 0–35, 218–231, 318–423 plus 450, 530–631, 700–701,
 * 1501–1503, 2600–2612 and 3101–3104, with single codes at 4100, 5001 and 6001. Declaration order
 * does not follow value order. As compile-time constants, the values are copied into each class
 * that reads them, so a changed number takes effect only in classes recompiled against it.
 */
package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Every field of an interface is implicitly public, static and final, so the entries written with
 * and without those modifiers behave the same, and a class implementing this interface can use the
 * names unqualified.
 */
public interface DataTransferID {

    /**
     * The first band, 0 through 35, is contiguous with no gaps.
     */
    int ID_REQUEST = 0;
    int TOPOLOGY = 1;

    int EVENT = 2;
    int COLLECT_DATA = 3;
    int APPLN_DATA = 4;
    int CONFIG = 5;
    int COMMAND = 6;
    int DEVICE_MIGRATION_LISTNENER = 7;
    int CONF_UPDATE = 8;
    int REGIONAL_SHUTDOWN = 9;
    int SYSLOG = 10;
    int POLLED_DATA = 11;
    int INETSERVICE = 12;
    int DOWNLOAD_REQUEST = 13;
    int PATCH_VERSION = 14;
    int MIBBROWSER = 15;
    int PROBE_STATUS = 16;
    int DATA_ACK = 17;
    int DOWNLOAD_AT_STARTUP = 18;
    int DATADICTIONARY = 19;
    int DATA_ARCHIVES = 20;
    int LICENSE_CHECK = 21;
    int NETWORKSHARE_CHECK = 22;
    int MSP_REQUEST = 23;
    int MSP_RESPONSE = 24;
    int MSP_DEVICE_SCHEDULER = 25;
    int WEB_SOCKET_CONNECTION = 26;
    int SYNC_CENTRAL_USERENTITIES = 27;
    int REPORTS = 28;
    int LAMA = 29;
    int CENTRALIZED_CONFIG_MGM = 30;
    int ITOM_EE_API_REQUEST = 31;
    int ITOM_EE_API_RESPONSE = 32;
    int CONFIG_PUSH_REQUEST = 33;
    int CONFIG_PUSH_RESPONSE = 34;
    int CONFIG_PUSH_BASELINE_REQUEST = 35;

    /**
     * A second band starts at 218; values 36 to 217 are not assigned anywhere in this interface.
     */
    int EE_SETTINGS = 218;
    int DEVICETEMPLATE_CONFIG_EDITDELETE = 219;
    int SYSLOG_EDIT = 220;
    int EVENTLOGEDIT = 221;
    int TRAPEDIT = 222;
    int CATEGORYADDITION = 223;
    int CATEGORYDELETION = 224;
    int CENTRALSTANDBYDETAILS = 225;

    /**
     * 229 is declared before 228, so the listing is not in numeric order, and 226 and 227 stay
     * unassigned.
     */
    int SCRIPTMONITORUPDATE = 229;
    int SCRIPTMONITORDELETE = 228;
    int PPM_DOWNLOAD_REQUEST = 230;
    int DEVICETEMPLATE_BULK_CONFIG_ADDEDIT = 231;

    /**
     * The third band begins at 318 and runs up to 409, with gaps at 346–348, 351–352 and 398.
     */
    int MICKEY_DATAOBJECT = 318;
    /**
     * From here on the modifiers are spelled out; this changes nothing, because interface fields
     * already carry them.
     */
    public static final int DEVICETEMPLATE_CONFIG_ADD = 319;
    public static final int DEVICETEMPLATE_CONFIG_GRAPHADDITION = 320;
    public static final int CUSTOMFIELD_ADD = 321;
    public static final int SYSLOG_ADDDELETE = 322;

    /**
     * Deprecated, so uses compile with a warning, but 323 stays taken; EVENTLOG_ADDITION and
     * EVENTLOG_DELETION at 362 and 363 carry the same words with an underscore and are not
     * deprecated.
     */
    @Deprecated
    public static final int EVENTLOGADDITION = 323;
    @Deprecated
    public static final int EVENTLOGDELETION = 324;

    public static final int TRAPADDITION = 325;
    public static final int TRAPDELETION = 326;
    public static final int SERVICEDATA = 328;
    public static final int NTSERVICEDATA = 329;

    public static final int PROCESSTEMPLATEDATA = 330;
    public static final int FILEFOLDERTEMPLATEDATA = 331;
    public static final int IPSLA_MONITOR_DATA = 332;

    public static final int PROCESS_MONITOR_DATA = 333;
    /**
     * Deprecated, while WINDOWS_SERVICES_MONITOR_DATA at 361 is not; 334 itself remains assigned.
     */
    @Deprecated
    public static final int NTSERVICES_MONITOR_DATA = 334;
    public static final int FILEFOLDER_MONITOR_DATA = 335;
    public static final int ADMSSQLEXCHANGESERVICE_MONITOR_DATA = 336;
    public static final int CUSTOMFIELDDATA = 337;
    public static final int INTF_THRESHOLD_DATA = 338;
    public static final int VMWARE_MONITOR_DATA = 339;
    public static final int DEVICETEMPLATE_VI_VMWARE_EDIT = 340;
    public static final int SCRIPTMONITORADD = 341;
    public static final int HARDWARE_DATA = 342;
    public static final int HWINFO_MICKEY_DATAOBJECT = 343;
    public static final int ADMSSQLEXCHANGESERVICE_ADD = 344;
    public static final int PERF_GET_MAX_ID = 345;
    public static final int UCS_DATA = 350;
    public static final int DATACENTER_DELETE = 353;
    public static final int ADVANCE_MODE = 354;
    public static final int INSERT_QUERY = 355;
    public static final int DEFAULT_INTERFACE = 356;
    /**
     * 349 is declared after 356 and fills the slot just below UCS_DATA at 350.
     */
    public static final int RERUN_ARCHIVE = 349;
    public static final int CENTRAL_DETAILS_UPDATE = 357;
    public static final int ADD_UPDATE_MICKEY = 358;
    public static final int UPDATE_INTERFACETEMPLATE = 359;
    public static final int UPDATE_QUERY = 360;
    /**
     * The modifiers are dropped again from here on, with the same meaning as the lines above.
     */
    int WINDOWS_SERVICES_MONITOR_DATA = 361;
    int EVENTLOG_ADDITION = 362;
    int EVENTLOG_DELETION = 363;
    int XEN_MICKEY_DATAOBJECT = 364;
    int NUTANIX_MICKEY_DATAOBJECT = 365;
    int IPMI_MICKEY_DATAOBJECT = 366;
    int HYPERV_MICKEY_DATAOBJECT = 367;
    int DEVICES_FIREWALL_MICKEY_DATAOBJECT = 368;
    int INTERFACE_MICKEY_DATAOBJECT = 369;
    int DEVICE_MICKEY_DATAOBJECT = 370;
    int UCS_MICKEY_DATAOBJECT = 371;
    int SWITCH_STACK_MICKEY_DATAOBJECT = 372;
    int WIRELESS_MICKEY_DATAOBJECT = 373;
    int HARDWARE_MICKEY_DATAOBJECT = 374;
    int SDN_MICKEY_DATAOBJECT = 375;
    int STORAGE_MICKEY_DATAOBJECT = 376;
    int VIRTUALIZATION_MICKEY_DATAOBJECT = 377;
    int VMWARE_MICKEY_DATAOBJECT = 378;
    int NWPATH_MICKEY_DATAOBJECT = 379;
    int RCA_MICKEY_DATAOBJECT = 380;
    int PERFGROUP_MICKEY_DATAOBJECT = 381;
    int MERAKI_MICKEY_DATAOBJECT = 382;
    int WLC_MICKEY_DATAOBJECT = 383;
    int SUPPRESS_ALARM_MICKEY_DATAOBJECT = 384;

    int AGENT_MICKEY_DATAOBJECT = 385;
    int FILE_ARCHIVING_SYNC = 386;
    int AVAILABILITY_MICKEY_DATAOBJECT = 387;
    int REST_API_MICKEY_DATAOBJECT = 388;
    int SWITCH_STACK_MICKEY_DATAOBJECT_SYNC = 389;
    int CUSTOM_MONITOR = 390;
    int LAYER2_MICKEY_DATAOBJECT = 391;
    int WANLINKMON_MICKEY_DATAOBJECT = 392;
    int LITE_DEVICE_MICKEY_DATAOBJECT = 393;
    int POLLERTODEVICE_DATAOBJECT = 394;
    int RC_MICKEY_DATAOBJECT = 395;
    /**
     * 397 precedes 396 here, and 398 is never assigned.
     */
    int EVENT_TYPE_CONFIG = 397;
    int GPU_MICKEY_DATAOBJECT = 396;
    int CONF_FW_MICKEY_DATAOBJECT = 399;
    int USER_MGMT_USER = 400;
    int USER_MGMT_UPDATE_CONTACT = 401;
    int AD_DETAILS = 402;
    int RADIUS_DETAILS = 403;
    int USER_MGMT_CHANGE_PASSWORD = 404;
    int EXTERNAL_KEYS = 405;
    int TRUSTED_CERTS = 406;
    int ROLE_MGMNT = 407;
    int SYNC_DATA = 408;
    int PERFORMANCE_MONITOR_ASSOCIATION = 409;
    /**
     * 450 sits apart from the 400s; after 409 the next codes are 415, 416 and 420 to 423.
     */
    int MO_UPDATE = 450;
    int USER_STATUS = 415;
    int RC_CONFIG_DATA = 416;
    int EE_USER_SYNC_MIGRATION = 420;
    int EE_USER_ENTITIES_MIGRATION = 421;
    int USER_MGMT_ENTITIES = 422;
    int USER_MODULES_SYNC = 423;

    /**
     * The band from 530 to 537 is contiguous.
     */
    int MSP_EDITION = 530;
    int REBRAND_CUSTOMER = 531;
    int IMMEDIATE_REQUEST = 532;
    int DELETE_DOMAIN = 533;
    int UPDATE_DOMAIN = 534;
    int USER_MGMT_UPDATE_PASSWORD_POLICY = 535;
    int USER_MGMT_UPDATE_LANGUAGE = 536;
    public static final int CUSTOMER_LICENSE_COUNT_UPDATE = 537;

    /**
     * The largest band runs from 550 to 631, skipping only 558 and 587 to 589.
     */
    int BUSINESSVIEW_ADD = 550;
    int BUSINESSVIEW_UPDATE = 551;
    int BUSINESSVIEW_DELETE = 552;
    int BUSINESSVIEW_SAVE = 553;
    int GROUP_ADD = 554;
    int GROUP_UPDATE = 555;
    int GROUP_DELETE = 556;
    int NAT_UPDATE = 557;
    int HYPERV_CENTRAL_SYNC = 559;
    int PERFGROUP_MONITOR_ASSOCIATION = 560;
    int URL_MONITOR_DATA = 561;
    int LAMA_GROUPNAMES = 562;

    int ALARMPROFILE = 563;
    int DBANALYZER_ADD = 564;
    int PERFORMANCEMONITOR_GRAPH_TO_DEVICETEMPLATE_ASSOCIATION = 565;
    int KEMPCHILD_MO_ADDITION = 566;
    int KEMPCHILD_MAPPING_ID = 567;
    int INSTANCEDATA_UPDATE = 568;
    int CUSTOMFIELD_MONITOR_ASSOCIATION = 569;

    int ADAPTIVETHRESHOLDS_DISABLE = 570;
    int UPDATE_POLLED_DATA = 571;
    int UPGRADE_HEALTH_CHECK_REQUEST = 572;
    int RESTART_SERVICE_REQUEST = 573;
    int PPM_DOWNLOAD_STOP_REQUEST = 574;
    int PPM_DOWNLOAD_REFRESH_REQUEST = 575;

    public static final int UPGRADE_MANAGER_ADDITIONAL_DETAILS = 576;
    public static final int RETRY_PPM_DOWNLOAD = 577;
    int SKIP_FAILOVER_SWITCH_ACTION = 578;
    int MSP_LIN_HOST_UPDATE = 579;
    public static final int FORECASTALERT_RULE_UPDATE = 580;
    public static final int FORECASTALERT_RULE_GLOBALSETTINGS_UPDATE = 581;
    int FORECASTALERT_RULE_POPULATION = 582;
    int FAULT_SETTINGS = 583;
    int REDISCOVERY_RULEENGINE = 584;
    int ITOM_EE_DATA = 585;
    int SDWAN_MICKEY_DATAOBJECT = 586;
    int BGPPEER_MO_ADDITION = 590;
    public static final int RECOMMENDATION_POPULATION = 591;

    public static final int FORECASTRULE_TO_RCMNTEMPLATE_POPULATION = 592;
    public static final int ZIA_RECOMMENDATIONS = 593;
    public static final int GROUP_BULK_ADD = 594;
    public static final int SYNC_LOGICAL_GROUPS = 595;
    public static final int FILE_ARCHIVING_RE_SYNC_REQUEST = 596;
    /**
     * 327 belongs numerically between TRAPDELETION (326) and SERVICEDATA (328) in the 300s band,
     * so finding a free number means scanning the whole interface, not just the nearby lines.
     */
    int FILE_ARCHIVING_REQUEST = 327;
    public static final int GROUP_SYNC_MISMATCH = 597;
    public static final int PA_DATA = 598;
    int SM_ALERT_SYNC_SKIP = 599;
    int BV_IMAGE_SYNC = 600;
    int THRESHOLD_OBJECTS = 601;
    int THRESHOLD_OBJECTS_SYNC_PROCESS = 602;
    int AVAILABILITY_REFINER = 603;
    int EE_AVAILABILITY_REFINER = 604;
    int PROTOCOL_PRIORITY_ORDER_OBJECT = 605;
    int CLI_MONITOR_SYNC = 606;
    int DOWNTIME_SCHEDULE = 607;
    int DCM_REPORT_REQUEST = 608;
    int DCM_REPORT_OBJECT = 609;
    int ANOMALY_SYNC = 610;
    int DEFAULT_ALARM_RULES = 611;
    int DATA_ARCHIVE_REQUEST = 612;
    int SUPPORTANALYSIS_SIF = 613;

    public static final int UPGRADE_MANAGER_REQUEST = 614;
    public static final int OPENFW_CONF_SETTINGS = 615;
    public static final int OPENFW_SCRIPT_ADD = 616;
    public static final int OPENFW_SCRIPT_UPDATE = 617;
    public static final int OPENFW_SCRIPT_DELETE = 618;
    public static final int OPENFW_DEVICE_TEMPLATE_ADD_UPDATE = 619;
    public static final int OPENFW_DEVICE_ADD_UPDATE = 620;

    int FUNCTIONAL_EXPRESSION_SYNC = 621;
    int TABULARDATA_SYNC = 622;
    public static final int IP_ADDRESS_TABLE_SYNC = 623;
    public static final int DEFAULT_ALARM_RULES_ASSOCIATION = 624;
    public static final int HW_THRESHOLD_CONFIG = 625;
    int NTP_SERVER_CONFIG = 626;
    int EC_AT_ENABLE_FOR_GROUP = 627;

    /**
     * These four are declared in the order 628, 630, 631, then 629; all four values are distinct.
     */
    public static final int CENTRALIZED_CONFIG_SYNC = 628;
    public static final int GLOBAL_SEARCH_SYNC = 630;
    public static final int FILE_ARCHIVING_DATA_PUSH = 631;
    public static final int UPGRADE_TABLE_FETCH = 629;

    /**
     * Both 700 and 701 are deprecated, while the OPUTILS_ codes at 1501 to 1503 are not.
     */
    @Deprecated
    public static final int OPUTILS_SPM = 700;
    @Deprecated
    public static final int OPUTILS_IPAM = 701;

    public static final int OPUTILS_SPM_SYNC = 1501;
    public static final int OPUTILS_IPAM_SYNC = 1502;
    public static final int OPUTILS_DATA = 1503;

    /**
     * The NCM_ codes run contiguously from 2600 to 2612.
     */
    public static final int NCM_DEVICE_DETAILS = 2600;
    public static final int NCM_START_UP_DOWNLOAD = 2601;
    public static final int NCM_SETTINGS_DATA_TOPROBES = 2602;
    public static final int NCM_DEVICE_TEMPLATE_TRANSFER = 2603;
    public static final int NCM_PROBE_STATUS_UPDATE = 2604;
    public static final int NCM_INVENTORY_DATA_DISTRIBUTION = 2605;
    public static final int NCM_REPORTS_DATA_DISTRIBUTION = 2606;
    public static final int NCM_FIRMWARE_VULNERABILITY_DATA_DISTRIBUTION = 2607;
    public static final int NCM_START_UP_UPDATE = 2608;
    public static final int NCM_INTEGRATION_DATA_DISTRIBUTION = 2609;
    public static final int NCM_DEVICE_SYNC = 2610;
    public static final int NCM_CONFIGLET_DISTRIBUTION = 2611;
    public static final int NCM_COMPLIANCE_DATA_DISTRIBUTION = 2612;

    /**
     * 3101 to 3104 form one band, and 3100 itself is unassigned.
     */
    public static final int NFA_DEVICE_DETAILS = 3101;
    public static final int NFA_GROUP_DETAILS = 3102;
    public static final int NFA_CONFIG_DETAILS = 3103;
    public static final int NDR_STATUS_DETAILS = 3104;

    /**
     * Single codes stand alone at 4100, 5001 and 6001, far from the other bands.
     */
    public static final int FWA_INVENTORY = 4100;

    int APM_PLUGIN = 5001;

    int UNIFIED_DEVICE_PROPS_SYNC = 6001;
}
