/*
 * Builds two polled-data batches for a registered probe region and writes them to disk through the
 * central's buffer. It then constructs the central's startup object and checks two things: no BUF
 * files are left, and both rows reach PolledData. Each batch differs only in its number and name,
 * so one LIKE pattern counts both rows.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.remote.operations.server.noc.CentralServerBE;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;

/** Buffer files left by the central are replayed at its start into SPPNOCHandler.publish (reaching the polled-data listener) and deleted. */
class DumpBufferDataTest {
    /** A probe's batch of one polled-data add. */
    private static DataObject batch(int n, String region, String name) throws Exception {
        Properties pd = new Properties();
        // Gives each batch its own id: n = 3 gives 103 and n = 4 gives 104.
        pd.setProperty("id", String.valueOf(100 + n));
        pd.setProperty("name", name);
        pd.setProperty("agent", "10.1.1.5");
        pd.setProperty("oid", ".1.3.6.1.2.1.1.3.0");
        pd.setProperty("policyName", "Uptime");
        pd.setProperty("type", "ADDED");
        pd.setProperty("regionID", region);
        DataObject one = DataObjectUtil.getDataObject(XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(pd, "PolledData")));
        one.setNotificationType(11);
        one.setRegionID(region);
        Vector<DataObject> data = new Vector<>();
        data.add(one);
        DataObject batch = DataObjectUtil.getDataObject(data);
        // The region is set on both the inner item and the wrapping batch that holds it in a
        // Vector.
        batch.setRegionID(region);
        batch.setDataPriority(-1);
        return batch;
    }

    @Test
    void bufferFilesArePublishedToTheListenersWhenTheCentralStartsAndDeleted() throws Exception {
        String region = "probe1";
        NocTopoListenerTest.centralWith(region);
        // Stored as the central stores batches it cannot process now (ListenerRegistration.pendingDataBuffer).
        Buffer buffer = Buffer.createBuffer(FileHandler.getFilePath("buffer"), 1, 0);
        buffer.add(batch(3, region, "Uptime3"));
        buffer.add(batch(4, region, "Uptime4"));
        File dir = new File(FileHandler.getFilePath("buffer"));
        // The filter counts only files named with the BUF prefix, so after the two adds the folder
        // is expected to hold exactly two such files.
        assertEquals(2, dir.list((d, n) -> n.startsWith("BUF")).length);

        // Constructing the central's startup object is what replays and removes the buffer files;
        // the instance itself is not kept.
        new CentralServerBE();

        assertEquals(0, dir.list((d, n) -> n.startsWith("BUF")).length);
        String sql = "select count(*) from PolledData where NAME like ?";
        String count = null;
        // Polls at most 100 times, 100 ms apart (about ten seconds), and stops early once the
        // count reads "2"; the assert then checks the last value read.
        for (int i = 0; i < 100 && !"2".equals(count); i++) {
            Thread.sleep(100);
            count = ProbeWire.value(sql, "Uptime%");
        }
        assertEquals("2", count);
    }
}
