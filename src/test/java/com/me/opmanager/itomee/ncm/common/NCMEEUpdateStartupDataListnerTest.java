/*
 * Runs both sides of the NCM startup-data exchange on notification type 2608. The central is
 * started through CentralServerBE and answers a probe's Update with its NCMExecutionGroup and
 * CLICommand rows and its parser files. The probe, holding stale and extra rows and no parser
 * file, applies that answer. The answer object and the parser file path carry over from the first
 * half to the second.
 */
package com.me.opmanager.itomee.ncm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.InstanceSettings;
import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.operations.server.noc.CentralServerBE;
import com.me.opmanager.itomee.TwoRoles;

/** Both sides share the test database and home, so each half starts from its own server's rows and files. */
class NCMEEUpdateStartupDataListnerTest {
    @Test
    void theCentralAnswersAProbesRequestWithItsTablesAndParserFilesAndTheProbeTakesThem() throws Exception {
        String region = TwoRoles.central();
        InstanceSettings.get().setProperty("ncm", "true");
        // The central's start creates its listeners.
        new CentralServerBE();
        // Execution groups 1 and 2 and command 5 are the central's data that the probe should end
        // up with.
        TestDatabase.exec("insert into NCMExecutionGroup values (1, 'backup'), (2, 'show running')");
        TestDatabase.exec("insert into CLICommand values (5, 'show running-config')");
        File parser = new File(FileConstants.NCM_DT_MSG_PARSER_DIR, "cisco-ios.xml");
        // Creates the parser directory in case it does not yet exist.
        parser.getParentFile().mkdirs();
        Files.write(parser.toPath(), "<parser vendor=\"cisco\"/>".getBytes(StandardCharsets.UTF_8));
        // The queue is cleared first, so the one answer counted below comes from this request.
        SPPNOCHandler.getInstance().getStoredData(region);

        // The request payload is just Boolean.FALSE, sent as an Update.
        assertEquals(200, TwoRoles.post(TwoRoles.sendToCentral("Update", Boolean.FALSE, 2608)));
        List<DataObject> answer = TwoRoles.of(SPPNOCHandler.getInstance().getStoredData(region), 2608);
        assertEquals(1, answer.size());

        // The probe holds an older row, a row the central no longer has and no parser file.
        TestDatabase.use("probe");
        InstanceSettings.get().setProperty("ncm", "true");
        TwoRoles.listen(NOCServerCommAPI.getInstance(), 2608, NCMEEUpdateStartupDataListner.getInstance());
        // Group 1 has a name differing from the central's, and group 3 exists only here.
        TestDatabase.exec("insert into NCMExecutionGroup values (1, 'backup-old'), (3, 'retired')");
        // Home is shared, so the central's parser file is deleted. Its return after the answer
        // then shows it came with the data.
        assertTrue(parser.delete());
        try {
            assertTrue(TwoRoles.publishOnProbe(answer.get(0)));
            // Expected result: group 1 takes the central's name, group 3 is removed and group 2 is
            // added.
            assertTrue(TwoRoles.await(() -> "[1:backup, 2:show running]".equals(TestDatabase.column("select EXECUTIONGROUP_ID || ':' || NAME from NCMExecutionGroup order by 1"))),
                TestDatabase.column("select EXECUTIONGROUP_ID || ':' || NAME from NCMExecutionGroup order by 1"));
        } finally {
            // Deregistering in finally means type 2608 is not left attached if the wait fails.
            NOCServerCommAPI.getInstance().deRegister(2608);
        }
        // The probe started with no CLICommand rows, so command 5 came with the answer.
        assertEquals("[5]", TestDatabase.column("select COMMAND_ID from CLICommand"));
        assertTrue(new String(Files.readAllBytes(parser.toPath()), StandardCharsets.UTF_8).contains("cisco"));
    }
}
