package com.me.opmanager.itomee.cc;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the table, column, action and status names shared by the centralized configuration sync
 * code, so senders, receivers and audit entries use the same strings.
 */
public class CCMConstants {
    public static final String TABLENAME = "CentralizedConfiguration";
    public static final String MODULE = "MODULE"; //No I18n
    public static final String CONFIGURATION = "CONFIGURATIONNAME"; //No I18n
    public static final String CONFIGID = "CONFIGID"; //No I18n
    public static final String HANDLER = "HANDLER"; //No I18n
    public static final String ISSYNCENABLED = "ISSYNCENABLED"; //No I18n
    public static final String ISPROBEMODIFIED = "ISPROBEMODIFIED"; //No I18n
    public static final String ISBANNERHIDE = "HIDEBANNER"; //No I18n

    /**
     * Names a table separate from TABLENAME; the two are not interchangeable.
     */
    public static final String CONFIGTABLENAME = "CENTRALIZEDCONFIGMAPPER"; //No I18n


    public static final String AUDITTABLENAME = "CCMAUDIT"; //No I18n
    /**
     * These lower-case action values are compared with equalsIgnoreCase on the receiving side, so
     * changing their case does not break that match.
     */
    public static final String ADD = "add"; //No I18n
    public static final String UPDATE = "update"; //No I18n
    public static final String DELETE = "delete"; //No I18n
    public static final String FAILED = "failed"; //No I18n

    public static final String ACTION = "ACTION"; //No I18n
    public static final String AUDITTIME = "AUDITTIME"; //No I18n
    public static final String CONFIGURATIONTYPE = "CONFIGURATIONTYPE"; //No I18n
    public static final String REGIONID = "REGIONID"; //No I18n
    public static final String CONFIGURATIONUID = "CONFIGURATIONUID"; //No I18n
    public static final String USERNAME = "USERNAME"; //No I18n
    public static final String STATUS = "STATUS"; //No I18n
    public static final String REMARKS = "REMARKS"; //No I18n
    public static final String SUCCESS = "Success";
    public static final String FAILURE = "Failure";
    public static final String SENTSUCCESSFULLY = "Sent Successfully"; //No I18n
    public static final String SENTFAILURE = "Sent Failure";
    public static final String GROUP_TYPE = "GROUPS"; //No I18n
    public static final String SETTINGS = "SETTINGS"; //No I18n

    /**
     * Modules in this list are passed over when building the mapper; an entry must match the
     * module name exactly.
     */
    public static final List<String> MAPPER_SKIP_MODULES = Arrays.asList("InterfaceGroupThresholdSettings", "DeviceDownSettingsGroup"); //No I18n


    public static final String RULEENGINE_TYPE                  =   "RULEENGINE"; //No I18n
}
