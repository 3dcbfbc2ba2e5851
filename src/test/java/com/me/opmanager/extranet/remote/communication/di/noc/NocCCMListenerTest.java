package com.me.opmanager.extranet.remote.communication.di.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalCCMListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.itomee.cc.CCHandler;

/**
 * Reply half, in halves: the central's CC push (a rule-engine delete, as
 * AbstractCCManager.sendDataToProbe marks it) is handed to the probe's RegionalCCMListener; the
 * manager's reply, captured from the probe's outbound queue, is dispatched on the central, where
 * NocCCMListener writes the audit row.
 */
class NocCCMListenerTest {
    @Test
    void pushReachesTheProbeManagerAndItsReplyWritesTheCentralAudit() throws Exception {
        // The probe's settings come first, so the region id read next is the probe's.
        TestDatabase.use("probe");
        String region = NOCServerCommAPI.getInstance().getRegionID();
        NocTopoListenerTest.centralWith(region);
        NocCCMListener.getInstance();
        // The shipped module row (the test database is emptied) read again by the CC handler.
        TestDatabase.exec("insert into CentralizedConfiguration values ('RULEENGINE', 'RULEENGINE', 'com.me.opmanager.itomee.cc.RuleEngineCCImpl', false, false, false)");
        CCHandler.getInstance().reInitializeCCHandler();

        // Switches to role 2 for the probe half. dispatchOnCentral switches back to 1. Draining
        // the queue first leaves only the manager's reply to capture.
        NmsUtil.setServerRole(2);
        NocTopoListenerTest.probeQueue();
        HashMap<String, Object> push = new HashMap<>();
        push.put("configurationUID", "42");
        push.put("operation", "delete");
        push.put("UserDetails", "admin");
        DataObject dataObject = DataObjectUtil.getDataObject(push);
        // These marks carry the RULEENGINE type, matching the module row inserted above.
        Properties marks = new Properties();
        marks.setProperty("CCData", "true");
        marks.setProperty("configurationType", "RULEENGINE");
        dataObject.setUserProperties(marks);
        dataObject.setOperationType(3);
        dataObject.setNotificationType(30);
        RegionalCCMListener.getInstance().setRequest(dataObject);

        NocTopoListenerTest.dispatchOnCentral(NocTopoListenerTest.probeQueue(), region);
        // Type, action and user come from the push. Success must come from the manager's reply,
        // since the push never carries it.
        assertEquals("RULEENGINE,delete,Success,admin", ProbeWire.value(
            "select CONFIGURATIONTYPE || ',' || ACTION || ',' || STATUS || ',' || USERNAME from CCMAUDIT where REGIONID = ? and CONFIGURATIONUID = '42'", region));
    }
}
