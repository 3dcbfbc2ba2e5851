// Stand-in for the host's SMS module: no SMS cache to reload; SMS server settings kept in memory by type.
package com.adventnet.me.opmanager.server.sms;

public class SMSUtility {
    private static final SMSUtility INSTANCE = new SMSUtility();

    public static SMSUtility getInstance() {
        return INSTANCE;
    }

    public void loadSMSCache() {
    }

    private final java.util.Map<String, org.json.JSONObject> settings = new java.util.concurrent.ConcurrentHashMap<>();

    private org.json.JSONObject of(String type) {
        return new org.json.JSONObject(settings.getOrDefault(type, new org.json.JSONObject()).toMap());
    }

    /** Settings kept in memory by smsType (SMPP, Custom or a supported gateway). */
    public void addOrUpdateSMSSettings(java.util.Properties props) {
        settings.put(props.getProperty("smsType", "Custom"), new org.json.JSONObject(props));
    }

    public void loadSMSSettingsConfigurations() {
    }

    public org.json.JSONObject getSMPPSettingsJSON() {
        return of("SMPP");
    }

    public org.json.JSONObject getGatewaySMSSettings() {
        return of("Custom");
    }

    public boolean isGatewaySupported(String type) {
        return java.util.Arrays.asList("Clickatell", "Twilio", "SMSEagle").contains(type);
    }

    public org.json.JSONObject getInBuiltSMSSettingsJSON(String type) {
        return of(type);
    }

    public void resetSMSSettings(String table, String name, boolean sync) {
        settings.remove("SMPPSettings".equals(table) ? "SMPP" : "Custom");
    }

    public void deleteInbuiltSMSSettings(String type, boolean sync, boolean audit) {
        settings.remove(type);
    }
}
