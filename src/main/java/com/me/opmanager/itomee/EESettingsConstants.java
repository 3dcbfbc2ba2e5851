/*
 * String keys that name the settings groups, such as the mail, SMS and proxy servers, rebranding,
 * database maintenance and monitoring intervals, as fixed identifiers.
 */
package com.me.opmanager.itomee;

public class EESettingsConstants {
	
	public static final String MAIL_SERVER =  "MailServerSettings";
    public static final String SMS_SERVER = "SMSServerSettings";
    public static final String PROXY_SERVER = "ProxyServerSettings";
    public static final String REBRANDING = "Rebranding";
    public static final String OAUTH_PROVIDER = "OAuthProvider";
    public static final String DBMAINTENANCE = "DBMaintenance";
    public static final String GRAPH_DISPLAY = "GraphDisplaySettings";
    public static final String DISCOVERY_SETTINGS = "DiscoverySettings";
    public static final String MONITORING_INTERVALS = "MonitoringIntervals";
    public static final String DEVICE_DOWN_SETTINGS = "DeviceDownSettings";
    public static final String INTERFACE_SEVERITY_SETTINGS = "InterfaceSeveritySettings";

}
