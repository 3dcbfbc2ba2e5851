// Stand-in for the host's server utility: server role and edition flags from the instance settings, parameters, messages, the API registry, a probe's start id (its id sequences numbered above it).
package com.adventnet.nms.util;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class NmsUtil {
    public static final String AIM_ROOT = InstanceSettings.home();
    public static String localHostName = "localhost";
    public static volatile boolean webNMSModulesStarted = true;
    public static boolean isDBConnectionAlive = true;
    public static Hashtable mailServerDetailsHash = new Hashtable();
    public static Vector runProcessModules = new Vector();
    public static final com.adventnet.nms.db.NmsRelationalAPI relapi = new com.adventnet.nms.db.NmsRelationalAPI();

    public static boolean isCentral, isProbe, isOPM, isOPMPLUS, isOPMEE_OR_OPMPlusEE, isOPMPlusEE, isOPMStandardEdition;
    public static boolean isOPMCentral, isOPMPlusCentral, isOPMCentral_OR_OPMPlusCentral;
    public static boolean isOPMProbe, isOPMPlusProbe, isOPMProbe_OR_OPMPlusProbe;
    public static boolean isMSPEdition, isMSPCentral, isMSPProbe, isRMMEdition, isRMMCentral, isRMMProbe;
    public static boolean isNCM, isNCMEE, isNCMCentral, isNetFlow, isNetFlowDE, isOpUtils, isFWADistributed;

    private static int serverRole;
    private static long batchStartID;
    private static final Map<String, Object> APIS = new ConcurrentHashMap<>();

    static {
        try {
            localHostName = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // keep localhost
        }
        String role = InstanceSettings.get("role", "");
        setServerRole("central".equalsIgnoreCase(role) ? 1 : "probe".equalsIgnoreCase(role) ? 2 : 0);
        APIS.put("TopoAPI", com.adventnet.nms.topodb.DBServer.topodb);
        APIS.put("PollAPI", new com.adventnet.nms.poll.PollMgr());
        APIS.put("AlertAPI", new com.adventnet.nms.alertdb.AlertAPIImpl());
        APIS.put("MapAPI", new com.adventnet.nms.mapdb.MapAPI());
        APIS.put("UserStorageAPI", new com.adventnet.nms.store.UserStorageAPI());
    }

    /** 1 central, 2 probe; the edition flags follow the role and the instance settings. */
    public static void setServerRole(int role) {
        serverRole = role;
        isCentral = role == 1;
        isProbe = role == 2;
        isNCM = "NCM".equalsIgnoreCase(InstanceSettings.get("product", "OPM"));
        isOPM = !isNCM;
        isNCMEE = isNCM;
        isNCMCentral = isNCMEE && isCentral;
        isOPMPLUS = isOPM && InstanceSettings.flag("opmplus");
        isOPMEE_OR_OPMPlusEE = isOPM;
        isOPMPlusEE = isOPMPLUS;
        isOPMCentral = isOPM && !isOPMPLUS && isCentral;
        isOPMPlusCentral = isOPMPLUS && isCentral;
        isOPMCentral_OR_OPMPlusCentral = isOPM && isCentral;
        isOPMProbe = isOPM && !isOPMPLUS && isProbe;
        isOPMPlusProbe = isOPMPLUS && isProbe;
        isOPMProbe_OR_OPMPlusProbe = isOPM && isProbe;
        isMSPEdition = InstanceSettings.flag("msp");
        isMSPCentral = isMSPEdition && isCentral;
        isMSPProbe = isMSPEdition && isProbe;
        isRMMEdition = InstanceSettings.flag("rmm");
        isRMMCentral = isRMMEdition && isCentral;
        isRMMProbe = isRMMEdition && isProbe;
        isNetFlow = InstanceSettings.flag("netflow");
        isNetFlowDE = isNetFlow;
        isOpUtils = InstanceSettings.flag("oputils");
        isFWADistributed = InstanceSettings.flag("fwa.distributed");
    }

    public static int getServerRole() {
        return serverRole;
    }

    /** The message text for a key: the key itself (no message bundles here). */
    public static String GetString(String key) {
        return key;
    }

    public static String getParameter(String name) {
        return InstanceSettings.get(name, null);
    }

    public static boolean isFreshStart() {
        return InstanceSettings.flag("freshstart");
    }

    public static Object getAPI(String name) {
        return APIS.get(name);
    }

    public static void setAPI(String name, Object api) {
        APIS.put(name, api);
    }

    public static long getBatch_StartID() {
        return batchStartID;
    }

    /** The probe's start id from the central: the host numbers the probe's new ids above it (each id sequence of its database; poll ids in PollMgr). */
    public static void setBatch_StartID(long id) {
        batchStartID = id;
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(
                "select setval(format('%I.%I', schemaname, sequencename)::regclass, greatest(?, coalesce(last_value, 0))) from pg_sequences where schemaname = current_schema()")) {
            ps.setLong(1, id);
            ps.executeQuery().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The probe's key: its moID on the central; nothing here reads it, so it is not kept. */
    public static void setProbeKey(String key) {
    }

    /** Netflow ids follow the batch start id; nothing else to derive here. */
    public static void setNetflowID() {
    }

    public static String getProtocolName() {
        return InstanceSettings.get("web.protocol", "http");
    }

    public static Properties getLogMOProps(Properties props) {
        return props == null ? new Properties() : (Properties) props.clone();
    }

    public static Properties loadInterfacesList() {
        Properties p = new Properties();
        p.setProperty("serverRole", serverRole == 2 ? "com.me.opmanager.extranet.remote.operations.probe.InitializeProbe"
                : "com.me.opmanager.extranet.remote.operations.server.noc.CentralServerBE");
        return p;
    }

    /** Dump files are supported here, so received archives are loaded. */
    public static boolean checkFileDumpSupported() {
        return true;
    }

    public static void setProbeWaitingResponse(String probe, boolean waiting) {
    }

    /** The edition flags follow the settings again. */
    public static void setProductType() {
        setServerRole(serverRole);
    }

    /** No licence is installed here, so there is no applications-manager licence to update. */
    public static void checkAndUpdateAPMLicense(boolean updated, boolean amsAddOn) {
    }
}
