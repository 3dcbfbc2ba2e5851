// Stand-in for the host's discovery utility: no NCM devices to sync here; discovery flags, properties and interface filter kept in memory.
package com.adventnet.me.opmanager.server.discovery;

public class DiscoveryUtil {
    private static final DiscoveryUtil INSTANCE = new DiscoveryUtil();
    /** MO id of a device added through a remote poller to the poller's id; none here. */
    public final java.util.Map remotePollerDevMap = new java.util.concurrent.ConcurrentHashMap();

    public static DiscoveryUtil getInstance() {
        return INSTANCE;
    }

    public void doAuditEntryForMultipleDevices(java.util.Properties auditProps, String devices, String messageKey) {
    }

    public void syncOpmAndNcmDevices() {
    }

    public static boolean discoverExternalNode = false;
    public static boolean addToNCM = false;
    public static boolean addToIPAM = false;
    public static boolean merakiRestAPIAvailabilityMonitoring = false;
    private String discoveryProps = "";
    private final java.util.Map<String, Object> intfFilter = new java.util.HashMap<>();

    public static void loadDiscoverySettings() {
    }

    /** The selected discovery properties as [{name, selected}]. */
    public synchronized java.util.List<java.util.Map<String, Object>> getDiscoveryProps() {
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        for (String name : discoveryProps.split(",")) {
            if (!name.isEmpty()) {
                list.add(new java.util.HashMap<>(java.util.Map.of("name", name, "selected", Boolean.TRUE)));
            }
        }
        return list;
    }

    public synchronized void updateDiscoveryProps(String names) {
        discoveryProps = names;
    }

    public synchronized java.util.Map<String, Object> getDefIntfFilterMap() {
        return new java.util.HashMap<>(intfFilter);
    }

    public synchronized void updateDefaultIntfDiscFilter(java.util.Map<String, String> filter) {
        intfFilter.putAll(filter);
    }
}
