/*
 * Exercises centralized configuration between a central and a probe inside one JVM, switching
 * TestDatabase between the "central" and "probe" databases. Each test first calls central() to set
 * up the central with a single registered probe. Requests go through CCHandler, and what it sends
 * is read back from SPPNOCHandler's stored data for that probe, filtered by notification type with
 * queued(). CENTRALIZEDCONFIGMAPPER and CCMAUDIT show which probes an item is mapped to and how
 * each send was audited. Tests with a probe half publish the queued object into the probe session
 * and poll with await until the probe's listener has acted.
 */
package com.me.opmanager.itomee.cc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupSyncUtil;
import com.adventnet.me.opmanager.server.util.RelationalMailServer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.di.noc.NocCCMListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalCCMListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ListenerRegistration;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.itomee.OpmeeHandler;

/**
 * SPPNOCHandler.getStoredData hands over what is queued for a probe and leaves the queue empty, as
 * the UPDATE-first read after a drain shows. The tests call it once without using the result to
 * start from an empty queue.
 */
class CCHandlerTest {
    /** The probe's name on the central: this JVM's probe region (NOCServerDetails.xml). */
    private static String PROBE;

    /** A central with the probe registered, the shipped module rows (sync on) and the audit table registered. */
    private static void central() throws Exception {
        TestDatabase.use("central");
        PROBE = NOCServerCommAPI.getInstance().getRegionID();
        // The probe rows go in before the cache reload at 338, so OpmeeHandler knows the probe by
        // the name PROBE.
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, STATUS, CLASSNAME, MOID, PROBEID, SITEID) values "
                + "('" + PROBE + "', 'Probe 1', 'Region', 5, 'RegionalServerInfo', 10000000001, 10000000001, 1)");
        TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME) values ('" + PROBE + "', 'Linux')");
        modules();
        OpmeeHandler.getInstance().reInitializeCache();
        CCDynamicTableHandler.getInstance();
        // CCHandler reloads its module state after the rows from modules() exist;
        // getDefaultSyncConfigMap is later read from this state.
        CCHandler.getInstance().reInitializeCCHandler();
        // NocCCMListener takes type 30, the notification type the probes' replies come back under
        // at 427.
        listen(SPPNOCHandler.getInstance(), NocCCMListener.getInstance(), 30);
        // The result is discarded: this only empties the probe's queue, so each test counts only
        // what it queues itself.
        SPPNOCHandler.getInstance().getStoredData(PROBE);
    }

    /** The CentralizedConfiguration rows the schema ships (emptied by TestDatabase), sync switched on. */
    private static void modules() throws Exception {
        // The first of the three booleans in each row is the column later read back as
        // ISSYNCENABLED; it is true for all five modules.
        TestDatabase.exec("insert into CentralizedConfiguration values "
                + "('SETTINGS', 'DBMaintenance', 'com.me.opmanager.itomee.cc.SettingsCCImpl', true, false, false),"
                + "('CONFIGURATIONS', 'MonitoringIntervals', 'com.me.opmanager.itomee.cc.ConfigurationCCImpl', true, false, false),"
                + "('CREDENTIALS', 'CREDENTIALS', 'com.me.opmanager.itomee.cc.CredentialCCMImpl', true, false, false),"
                + "('RULEENGINE', 'RULEENGINE', 'com.me.opmanager.itomee.cc.RuleEngineCCImpl', true, false, false),"
                + "('GROUPS', 'GROUPS', 'com.me.opmanager.itomee.cc.GroupsCCMImpl', true, false, false)");
    }

    /** The listener as its getInstance registers it in the current role (a singleton made earlier in the other role did not). */
    static void listen(ListenerRegistration registration, ModuleListener listener, int... types) throws Exception {
        // Types that already have a listener are left as they are, so calling listen in every test
        // registers each type at most once.
        for (int type : types) {
            if (!registration.isNotificationTypeExist(type)) {
                registration.registerForNotification(type, listener);
            }
        }
    }

    /**
     * The batch's object data is a Vector of DataObjects. Those with the given notification type
     * are kept in queue order, and a null batch gives an empty list.
     */
    static List<DataObject> queued(DataObject batch, int type) {
        List<DataObject> found = new ArrayList<>();
        if (batch != null) {
            for (Object o : (Vector<?>) batch.getObjectData()) {
                if (((DataObject) o).getNotificationType() == type) {
                    found.add((DataObject) o);
                }
            }
        }
        return found;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times with 100 ms pauses, about ten seconds in all. The condition runs
        // once more at 380, so one still false fails the test, and side effects in it run once
        // more.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static String value(String sql, String arg) throws Exception {
        // Results are strings, so counts compare as "2" or "3" and booleans as "t" or "f".
        return ProbeWire.value(sql, arg);
    }

    @Test
    void credentialIsPushedAppliedOnTheProbeAndItsReplyAudited() throws Exception {
        central();
        Map<String, Object> details = new HashMap<>();
        details.put("readCommunity", "public");
        details.put("writeCommunity", "private");
        details.put("port", "161");
        details.put("timeout", "5");
        details.put("retries", "1");
        // Saved on the central under the name lab-snmp; the id is what CONFIGURATIONUID identifies
        // it by.
        CredentialsUtil.getInstance().save("lab-snmp", "SNMP v1/v2", "lab", details);
        String id = String.valueOf(CredentialsUtil.getInstance().getCredentialID("lab-snmp"));
        Map<String, Object> identifiers = new HashMap<>();
        identifiers.put("CONFIGURATIONUID", id);

        // "allProbes" resolves to the one probe central() registered, so both the mapper row and
        // the audit row name PROBE.
        assertEquals("success", CCHandler.getInstance().processRequest("CREDENTIALS", "add", new String[] {"allProbes"}, identifiers));
        assertEquals(PROBE, value("select REGIONID from CENTRALIZEDCONFIGMAPPER where CONFIGURATIONUID = ?", id));
        assertEquals("Success", value("select STATUS from CCMAUDIT where CONFIGURATIONUID = ?", id));
        List<DataObject> sent = queued(SPPNOCHandler.getInstance().getStoredData(PROBE), 30);
        assertEquals(1, sent.size());
        Properties payload = (Properties) sent.get(0).getObjectData();
        // The pushed copy carries the name with "_noc" appended, which is the name the probe
        // stores it under at 417.
        assertEquals("lab-snmp_noc", payload.getProperty("credentialName"));
        assertEquals("CREDENTIALS", sent.get(0).getUserProperties().getProperty("configurationType"));

        // The probe half: its own (emptied) database; the listener applies the payload and queues the reply.
        TestDatabase.use("probe");
        // The probe database is emptied too, so it needs the module rows and a CCHandler reload
        // before the listener can apply anything.
        modules();
        CCHandler.getInstance().reInitializeCCHandler();
        listen(NOCServerCommAPI.getInstance(), RegionalCCMListener.getInstance(), 30, 628);
        // Empties the probe session's outgoing queue so the poll at 420 sees only the reply to
        // this push.
        SPPRegionalHandler.getInstance().getSession(null, 0).getStoredData();
        // A clone of the object the central queued is published as if it had just arrived from the
        // central.
        SPPRegionalHandler.getInstance().getSession(null, 0).publish(sent.get(0).clone());
        await(() -> CredentialsUtil.getInstance().getCredentialID("lab-snmp_noc") != -1);
        assertEquals("public", CredentialsUtil.getInstance().getDetails("lab-snmp_noc").getString("readCommunity"));
        List<DataObject> replies = new ArrayList<>();
        // addAll is true only on the poll that drains a type 30 reply. Later polls may drain
        // nothing, so !replies.isEmpty() keeps the final check in await true.
        await(() -> replies.addAll(queued(SPPRegionalHandler.getInstance().getSession(null, 0).getStoredData(), 30)) || !replies.isEmpty());
        Map<?, ?> reply = (Map<?, ?>) replies.get(0).getObjectData();
        assertEquals("Success", reply.get("status"));

        // Back on the central: the reply is dispatched to NocCCMListener, which audits it.
        TestDatabase.use("central");
        // The replies are wrapped into a Vector batch, the shape queued() reads, and dispatched
        // with PROBE as sender, which reaches NocCCMListener.
        DataObject batch = DataObjectUtil.getDataObject(new Vector<>(replies));
        SPPNOCHandler.getInstance().dispatchInbound(batch, PROBE);
        assertEquals("Success", value("select STATUS from CCMAUDIT where REGIONID = ?", PROBE));
        // The trailing space is part of the stored remark.
        assertEquals("Successfully Added. ", value("select REMARKS from CCMAUDIT where REGIONID = ?", PROBE));
    }

    @Test
    void everyManagerSendsAddUpdateAndDeleteToTheMappedProbe() throws Exception {
        central();
        Map<String, Object> details = new HashMap<>();
        details.put("readCommunity", "public");
        details.put("writeCommunity", "private");
        details.put("port", "161");
        details.put("timeout", "5");
        details.put("retries", "1");
        CredentialsUtil.getInstance().save("lab-snmp", "SNMP v1/v2", "lab", details);
        TestDatabase.exec("insert into DISCOVERYRULESTEMPLATE (DTID, NAME, DESCRIPTION, RULESCOPE, STATUS) values (7, 'tag-linux', 'tags', 'REMOTE', 'enabled')");
        // Rule template 7 is tied to rule set 70, and its REMOTE scope and enabled status make it
        // a rule the RULEENGINE module handles by its id "7".
        TestDatabase.exec("insert into DISCOVERYRULESMAPPING values (7, 70)");
        TestDatabase.exec("insert into RULESETREPRESENTATION values (70, '1')");
        Properties group = new Properties();
        group.put("groupType", "device");
        LogicalGroupSyncUtil.getInstance().syncLogicalGroupsFromCentral(Map.of("Core-12", group), false);
        // module, item, operation code of the update send, result of the delete ("" where the manager builds no delete payload)
        Object[][] cases = {
            {"SETTINGS", "DBMaintenance", "success"},
            {"CONFIGURATIONS", "MonitoringIntervals", ""},
            {"CREDENTIALS", String.valueOf(CredentialsUtil.getInstance().getCredentialID("lab-snmp")), "success"},
            {"RULEENGINE", "7", "success"},
            {"GROUPS", "Core-12", ""}};
        // Each iteration runs add, update and delete on one module. The queue is read only once at
        // 463, so it holds just this module's sends. SETTINGS expects "success", three sends, no
        // mapper row left and three Success audit rows. CONFIGURATIONS expects "", two sends, the
        // mapper row kept and two audit rows.
        for (Object[] c : cases) {
            String module = (String) c[0];
            Map<String, Object> identifiers = new HashMap<>();
            identifiers.put("CONFIGURATIONUID", c[1]);
            // The user name is set in APIThreadLocal before each request and cleared once after
            // the loop at 471.
            APIThreadLocal.set(props("USERNAME", "admin"));
            assertEquals("success", CCHandler.getInstance().processRequest(module, "add", new String[] {PROBE}, identifiers), module);
            assertEquals("success", CCHandler.getInstance().processRequest(module, "update", new String[] {PROBE}, identifiers), module);
            assertEquals(c[2], CCHandler.getInstance().processRequest(module, "delete", new String[] {PROBE}, identifiers), module);
            List<DataObject> sent = queued(SPPNOCHandler.getInstance().getStoredData(PROBE), 30);
            assertEquals("".equals(c[2]) ? 2 : 3, sent.size(), module);
            // Operation type 0 is the add send and 1 the update send; the delete's operation type
            // is not checked.
            assertEquals(0, sent.get(0).getOperationType(), module);
            assertEquals(1, sent.get(1).getOperationType(), module);
            assertEquals(module, sent.get(0).getUserProperties().getProperty("configurationType"));
            assertEquals("".equals(c[2]) ? PROBE : null, value("select REGIONID from CENTRALIZEDCONFIGMAPPER where CONFIGURATIONUID = ?", String.valueOf(c[1])), module);
            assertEquals("".equals(c[2]) ? "2" : "3", value("select count(*) from CCMAUDIT where STATUS = 'Success' and CONFIGURATIONUID = ?", String.valueOf(c[1])), module);
        }
        APIThreadLocal.remove();
    }

    private static Properties props(String key, String value) {
        Properties p = new Properties();
        p.setProperty(key, value);
        return p;
    }

    @Test
    void initialSyncPushesEveryEnabledItemToTheConnectingProbe() throws Exception {
        central();
        CredentialsUtil.getInstance().save("lab-win", "Windows", "lab", Map.of("userName", "ops", "password", "x"));
        TestDatabase.exec("insert into DISCOVERYRULESTEMPLATE (DTID, NAME, DESCRIPTION, RULESCOPE, STATUS) values (8, 'remote-rule', 'r', 'REMOTE', 'enabled')");
        TestDatabase.exec("insert into DISCOVERYRULESMAPPING values (8, 80)");
        TestDatabase.exec("insert into RULESETREPRESENTATION values (80, '1')");

        // Every enabled item is pushed to PROBE as an add (operation type 0) and mapped to it.
        CCHandler.getInstance().initiateCCSync(PROBE);

        Set<String> types = new TreeSet<>();
        for (DataObject sent : queued(SPPNOCHandler.getInstance().getStoredData(PROBE), 30)) {
            assertEquals(0, sent.getOperationType());
            types.add(sent.getUserProperties().getProperty("configurationType"));
        }
        // The TreeSet sorts the configuration types, so the string must list exactly these four in
        // order. GROUPS is not among them.
        assertEquals("[CONFIGURATIONS, CREDENTIALS, RULEENGINE, SETTINGS]", types.toString());
        for (String uid : new String[] {"DBMaintenance", "MonitoringIntervals", "8", String.valueOf(CredentialsUtil.getInstance().getCredentialID("lab-win"))}) {
            assertEquals(PROBE, value("select REGIONID from CENTRALIZEDCONFIGMAPPER where CONFIGURATIONUID = ?", uid), uid);
        }
    }

    @Test
    void switchingAModulesSyncStoresItAndTellsTheProbes() throws Exception {
        central();
        Map<String, Object> settings = new HashMap<>();
        settings.put("DBMaintenance", "false");
        Map<String, Map<String, Object>> params = new HashMap<>();
        params.put("SETTINGS", settings);

        // Only DBMaintenance under SETTINGS is switched, with the string "false".
        assertTrue(CCHandler.getInstance().updateCentralizedConfigSettings(params));

        // The stored flag changes only for DBMaintenance, while CREDENTIALS keeps its 't'.
        assertEquals("f", value("select ISSYNCENABLED from CentralizedConfiguration where CONFIGURATIONNAME = ?", "DBMaintenance"));
        assertEquals("t", value("select ISSYNCENABLED from CentralizedConfiguration where CONFIGURATIONNAME = ?", "CREDENTIALS"));
        // The cached map holds a Boolean, not the string that was passed in.
        assertEquals(Boolean.FALSE, CCHandler.getInstance().getDefaultSyncConfigMap().get("SETTINGS").get("DBMaintenance"));
        // The switch itself goes to the probe as a type 218 object whose data equals the params
        // map passed in.
        List<DataObject> sent = queued(SPPNOCHandler.getInstance().getStoredData(PROBE), 218);
        assertEquals(1, sent.size());
        assertEquals(params, sent.get(0).getObjectData());
    }

    @Test
    void theWholeTableIsReplicatedToTheProbe() throws Exception {
        central();
        // On the central, CREDENTIALS now has sync off and the banner hidden; the probe database
        // starts with every sync on.
        TestDatabase.exec("update CentralizedConfiguration set ISSYNCENABLED = false, HIDEBANNER = true where MODULE = 'CREDENTIALS'");

        CCMUtil.sendCentralizedConfigToProbes();
        // The whole table goes out as one type 628 object, not one per row.
        List<DataObject> sent = queued(SPPNOCHandler.getInstance().getStoredData(PROBE), 628);
        assertEquals(1, sent.size());

        // The probe half: its own (emptied) database holding the shipped rows with every sync on.
        TestDatabase.use("probe");
        modules();
        CCHandler.getInstance().reInitializeCCHandler();
        listen(NOCServerCommAPI.getInstance(), RegionalCCMListener.getInstance(), 30, 628);
        SPPRegionalHandler.getInstance().getSession(null, 0).publish(sent.get(0).clone());
        // The probe applies the table asynchronously. Its CREDENTIALS row takes the central's
        // values, while SETTINGS keeps 't' as the central has it.
        await(() -> "f".equals(value("select ISSYNCENABLED from CentralizedConfiguration where MODULE = ?", "CREDENTIALS")));
        assertEquals("t", value("select HIDEBANNER from CentralizedConfiguration where MODULE = ?", "CREDENTIALS"));
        assertEquals("t", value("select ISSYNCENABLED from CentralizedConfiguration where MODULE = ?", "SETTINGS"));
        // The probe's cached sync map is updated after its table, so it is polled separately.
        await(() -> Boolean.FALSE.equals(CCHandler.getInstance().getDefaultSyncConfigMap().get("CREDENTIALS").get("CREDENTIALS")));
    }

    @Test
    void anUnknownProbeGetsNothingAndTheFailureIsAudited() throws Exception {
        central();
        Map<String, Object> identifiers = new HashMap<>();
        identifiers.put("CONFIGURATIONUID", "DBMaintenance");

        // An unknown probe gets no send; processRequest returns an empty string instead of
        // "success" for both add and update.
        assertEquals("", CCHandler.getInstance().processRequest("SETTINGS", "add", new String[] {"no-such-probe"}, identifiers));
        assertEquals("", CCHandler.getInstance().processRequest("SETTINGS", "update", new String[] {"no-such-probe"}, identifiers));

        // Each attempt is still audited, once as Failure, with the remark "Sent Failure"; no
        // mapper row is made.
        assertEquals("Failure,Failure", value("select string_agg(STATUS, ',') from CCMAUDIT where REGIONID = ?", "no-such-probe"));
        assertEquals("Sent Failure", value("select max(REMARKS) from CCMAUDIT where REGIONID = ?", "no-such-probe"));
        assertEquals("0", value("select count(*) from CENTRALIZEDCONFIGMAPPER where CONFIGURATIONUID = ?", "DBMaintenance"));
        assertTrue(queued(SPPNOCHandler.getInstance().getStoredData(PROBE), 30).isEmpty());
    }

    @Test
    void anUpdateSendsAddToTheUnmappedProbeAndUpdateToTheMappedOneAuditingEachOnce() throws Exception {
        central();
        TestDatabase.exec("insert into ManagedObject (NAME, DISPLAYNAME, TYPE, STATUS, CLASSNAME, MOID, PROBEID, SITEID) values "
                + "('probe2', 'Probe 2', 'Region', 5, 'RegionalServerInfo', 10000000002, 10000000002, 1)");
        TestDatabase.exec("insert into RegionalServerInfo (NAME, OSNAME) values ('probe2', 'Linux')");
        OpmeeHandler.getInstance().reInitializeCache();
        // Empties probe2's queue so its only type 30 object below is the update's send.
        SPPNOCHandler.getInstance().getStoredData("probe2");
        Map<String, Object> identifiers = new HashMap<>();
        identifiers.put("CONFIGURATIONUID", "DBMaintenance");
        assertEquals("success", CCHandler.getInstance().processRequest("SETTINGS", "add", new String[] {PROBE}, identifiers));
        // Removes the add's send, so the first type 30 object for PROBE below belongs to the
        // update.
        SPPNOCHandler.getInstance().getStoredData(PROBE);

        // One update to both probes: PROBE is already mapped and gets UPDATE, while probe2 is not
        // and gets ADD.
        assertEquals("success", CCHandler.getInstance().processRequest("SETTINGS", "update", new String[] {PROBE, "probe2"}, identifiers));

        assertEquals("UPDATE", ((Map<?, ?>) queued(SPPNOCHandler.getInstance().getStoredData(PROBE), 30).get(0).getObjectData()).get("operation"));
        assertEquals("ADD", ((Map<?, ?>) queued(SPPNOCHandler.getInstance().getStoredData("probe2"), 30).get(0).getObjectData()).get("operation"));
        // probe2 becomes mapped by the update, so DBMaintenance has two mapper rows.
        assertEquals("2", value("select count(*) from CENTRALIZEDCONFIGMAPPER where CONFIGURATIONUID = ?", "DBMaintenance"));
        // Each probe has exactly one audit row for the update action, whether it was sent UPDATE
        // or ADD.
        assertEquals("1", value("select count(*) from CCMAUDIT where ACTION = 'update' and REGIONID = ?", PROBE));
        assertEquals("1", value("select count(*) from CCMAUDIT where ACTION = 'update' and REGIONID = ?", "probe2"));
    }

    /** Mail server settings pushed a second time still carry secure mode and authentication as on, and the central's own cached settings keep their boolean values. */
    @Test
    void mailServerSettingsPushedTwiceStillCarrySecureModeAndKeepTheLocalFlags() throws Exception {
        central();
        Properties mail = new Properties();
        mail.setProperty("host", "smtp.lab");
        mail.setProperty("securemode", "true");
        mail.setProperty("requiresauth", "true");
        mail.setProperty("tlsMode", "false");
        // Stored with the string "true" for securemode and requiresauth, the form the central's
        // own cache keeps at 600.
        RelationalMailServer.getInstance().updateMailServerSettings(mail, false);
        Map<String, Object> identifiers = new HashMap<>();
        identifiers.put("CONFIGURATIONUID", "MailServerSettings");

        assertEquals("success", CCHandler.getInstance().processRequest("SETTINGS", "add", new String[] {PROBE}, identifiers));
        assertEquals("success", CCHandler.getInstance().processRequest("SETTINGS", "update", new String[] {PROBE}, identifiers));

        List<DataObject> pushes = queued(SPPNOCHandler.getInstance().getStoredData(PROBE), 30);
        // One push from the add and one from the update; the second is the repeat the test name
        // refers to.
        assertEquals(2, pushes.size());
        for (DataObject sent : pushes) {
            Properties pushed = (Properties) ((Map<?, ?>) sent.getObjectData()).get("mailServerSettings");
            assertEquals("on", pushed.getProperty("securemode"));
            assertEquals("on", pushed.getProperty("requiresauth"));
        }
        assertEquals("true", ((Properties) NmsUtil.mailServerDetailsHash.get(1)).getProperty("securemode"));
        // The cached mail settings are removed from the shared static hash so they do not carry
        // into other tests.
        NmsUtil.mailServerDetailsHash.remove(1);
    }
}
