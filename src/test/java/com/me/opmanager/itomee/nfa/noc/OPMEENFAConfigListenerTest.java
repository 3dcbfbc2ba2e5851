/*
 * Posts a MAC migration status update from the probe to the central listener. Exactly one
 * addOrUpdateInNFACentralPropertiesTable call must be recorded, keyed by the probe ID found in the
 * ManagedObject row named after the region, with the status key and value passed through
 * unchanged.
 */
package com.me.opmanager.itomee.nfa.noc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.adventnet.netflow.tablemigration.MACDataMigrationUtil;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.itomee.TwoRoles;

class OPMEENFAConfigListenerTest {
    @Test
    void aMigrationStatusFromTheProbeIsStoredForItsProbeID() throws Exception {
        String region = TwoRoles.central();
        // Recreated after TwoRoles.central(), so the listener is registered for the central role
        // this test uses.
        OPMEENFAConfigListener.getInstance().shutDown();
        OPMEENFAConfigListener.getInstance();
        HashMap<String, String> status = new HashMap<>();
        status.put("COL_CONV_DATATABLE_MIGRATION_STATUS", "2");
        HashMap<String, Object> request = new HashMap<>();
        request.put("OperationType", OPMEENFAConfigListener.OPERATION_MAC_MIGRATION_STATUS_UPDATE);
        request.put("ResourceObject", status);
        MACDataMigrationUtil.CALLS.clear();

        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Update", request, 3103)));

        // The expected ID is read from the same database the central uses, so the test does not
        // rely on a fixed probe ID.
        long probeID = Long.parseLong(ProbeWire.value("select PROBEID from ManagedObject where NAME = ?", region));
        assertEquals(1, MACDataMigrationUtil.CALLS.size());
        assertArrayEquals(new Object[] {"addOrUpdateInNFACentralPropertiesTable", probeID, "COL_CONV_DATATABLE_MIGRATION_STATUS", "2"},
            MACDataMigrationUtil.CALLS.get(0));
    }
}
