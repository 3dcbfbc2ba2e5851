/*
 * Drives the IPAM listener on the central with add and add-update requests for subnet 701, then
 * reads the stored SubNetwork and IPAMSummary columns back as strings. The first test checks that
 * an add stores the name and used count, and that a later merge replaces the name, status and used
 * count. The second test shows that a merge whose data object lacks the summary row still updates
 * the subnet, while the stored summary keeps its earlier used value. The request, row and value
 * helpers come from the SPM listener test in the same package.
 */
package com.me.opmanager.itomee.oputils.probe;

import static com.me.opmanager.itomee.oputils.probe.OpUtilsSPMListenerTest.request;
import static com.me.opmanager.itomee.oputils.probe.OpUtilsSPMListenerTest.row;
import static com.me.opmanager.itomee.oputils.probe.OpUtilsSPMListenerTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.TwoRoles;

class OpUtilsIPAMListenerTest {
    @Test
    void addAndMergeFromTheProbeChangeTheCentralSubnets() throws Exception {
        TwoRoles.central();
        OpUtilsIPAMListener.getInstance().shutDown();
        OpUtilsIPAMListener.getInstance();

        // A 200 from post does not by itself show what was stored, so each step is followed by
        // column reads.
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request(OpUtilsIPAMListener.OPERATION_ADD, "DataObject", subnet("lab", 1, 5)), 1502)));
        assertEquals("lab", value("select SUBNET_NAME from SubNetwork where NETID = ?", 701L));
        assertEquals("5", value("select USED from IPAMSummary where NETID = ?", 701L));

        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Update", request(OpUtilsIPAMListener.OPERATION_ADD_UPDATE, "DataObject", subnet("lab-2", 2, 40)), 1502)));
        assertEquals("lab-2", value("select SUBNET_NAME from SubNetwork where NETID = ?", 701L));
        assertEquals("2", value("select STATUS from SubNetwork where NETID = ?", 701L));
        assertEquals("40", value("select USED from IPAMSummary where NETID = ?", 701L));
    }

    @Test
    void aMergeWithoutASummaryStillUpdatesTheSubnet() throws Exception {
        TwoRoles.central();
        OpUtilsIPAMListener.getInstance().shutDown();
        OpUtilsIPAMListener.getInstance();
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Add", request(OpUtilsIPAMListener.OPERATION_ADD, "DataObject", subnet("lab", 1, 5)), 1502)));

        com.adventnet.persistence.DataObject changed = subnet("lab-3", 3, 5);
        // Removing IPAMSummary leaves only the SubNetwork row, covering the merge where the
        // summary is absent.
        changed.deleteRow(changed.getRow("IPAMSummary"));
        // Dispatched directly, so the handler's own SUCCESS result can be asserted instead of a
        // response code.
        assertEquals(SPPNOCHandler.DispatchResult.SUCCESS, SPPNOCHandler.getInstance().dispatchInbound(
            TwoRoles.sendToCentral("Update", request(OpUtilsIPAMListener.OPERATION_ADD_UPDATE, "DataObject", changed), 1502), TwoRoles.region()));
        assertEquals("lab-3", value("select SUBNET_NAME from SubNetwork where NETID = ?", 701L));
        // Still 5 from the first add, because the merge carried no summary row to replace it.
        assertEquals("5", value("select USED from IPAMSummary where NETID = ?", 701L));
    }

    /** Subnet 701 with its summary as the probe's IPAM module holds them. */
    private static com.adventnet.persistence.DataObject subnet(String name, int status, int used) throws Exception {
        com.adventnet.persistence.DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row("SubNetwork", "NETID", 701L, "NETWORKADDRESS", "10.2.0.0", "STATUS", status, "SUBNET_NAME", name,
            "LAST_SCAN_TIME", 1700000000000L));
        // AVAILABLE is 254 minus used, so used 5 gives 249 and used 40 gives 214, while TOTAL
        // stays 254.
        dobj.addRow(row("IPAMSummary", "NETID", 701L, "USED", used, "AVAILABLE", 254 - used, "TRANSIENT", 0, "TOTAL", 254));
        return dobj;
    }
}
