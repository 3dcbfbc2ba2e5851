package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.utils.server.FileHandler;

class NotifyMonitorEventsTest {
    /** On a probe (central in the probe's time zone): the rows of the time window are written tab-separated to the archive data file named after the lookup table and the window. */
    @Test
    void tableRowsOfTheWindowAreExportedToTheArchiveFile() throws Exception {
        NOCServerCommAPI api = probeNotInLiteMode();
        TestDatabase.exec("create table if not exists ArchiveSample (ID INTEGER, NAME VARCHAR(50), TTIME BIGINT)");
        TestDatabase.exec("insert into ArchiveSample values (1, 'a', 100), (2, null, 150), (3, 'c', 200)");
        // Same zone on both sides, so no timestamp shift applies to this export.
        api.setCentralTimeZone(api.getProbeTimeZone());

        // The arguments are the table, the where clause, the lookup table name, and the window
        // start and end. The file name joins the last three with commas, as in
        // "ArchiveSample,100,200".
        NotifyMonitorEvents.getInstance().notifyArchiveEvent("ArchiveSample", "TTIME >= 100 and TTIME < 200", "ArchiveSample", "100", "200");

        File file = new File(FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator + "data"), "ArchiveSample,100,200");
        List<String> lines = Files.readAllLines(Paths.get(file.getPath()));
        // The window is half-open, so row 3 at TTIME 200 is left out, and a null column is written
        // as the text "null". The rows are compared as sets because their order is not fixed.
        assertEquals(new HashSet<>(List.of("1\ta\t100", "2\tnull\t150")), new HashSet<>(lines));
    }

    /** On a probe whose central is in another time zone: a table whose last column is a timestamp is still exported (the shifted column ends the select list). */
    @Test
    void lastTimestampColumnIsExportedWhenTheCentralIsInAnotherTimeZone() throws Exception {
        NOCServerCommAPI api = probeNotInLiteMode();
        TestDatabase.exec("create table if not exists ArchiveStamp (ID INTEGER, TTIME BIGINT, STAMP TIMESTAMP)");
        TestDatabase.exec("insert into ArchiveStamp values (1, 100, '2024-01-05 12:00:00')");
        // This picks a zone that differs from the probe's, whichever zone the probe has.
        api.setCentralTimeZone("UTC".equals(api.getProbeTimeZone()) ? "Asia/Kolkata" : "UTC");
        File file = new File(FileHandler.getFilePath("communication" + File.separator + "archivedata" + File.separator + "data"), "ArchiveStamp,100,200");
        // A file left by an earlier run is removed, so the isFile check proves this call wrote it.
        file.delete();
        try {
            NotifyMonitorEvents.getInstance().notifyArchiveEvent("ArchiveStamp", "TTIME >= 100 and TTIME < 200", "ArchiveStamp", "100", "200");
        } finally {
            // The zone is restored even on failure, so later tests see central and probe in the
            // same zone.
            api.setCentralTimeZone(api.getProbeTimeZone());
        }

        assertTrue(file.isFile(), "the archive file is written");
        List<String> lines = Files.readAllLines(Paths.get(file.getPath()));
        assertEquals(1, lines.size());
        // How the shifted stamp prints depends on the two zones, so only the id, TTIME and the
        // start of the date are fixed.
        assertTrue(lines.get(0).startsWith("1\t100\t2024-01-0"), lines.get(0));
    }

    /** The probe role, not in lite mode (an earlier test may have switched it on). */
    private static NOCServerCommAPI probeNotInLiteMode() throws Exception {
        // The static liteMode setting is forced off because an earlier test may have left it on.
        TestDatabase.use("probe");
        Properties mode = new Properties();
        mode.setProperty("liteMode", "false");
        EESettingsHandler.getInstance().setStaticProps(mode);
        return NOCServerCommAPI.getInstance();
    }
}
