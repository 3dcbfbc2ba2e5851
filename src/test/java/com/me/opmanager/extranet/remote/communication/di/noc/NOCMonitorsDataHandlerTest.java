package com.me.opmanager.extranet.remote.communication.di.noc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.me.opmanager.TestDatabase;
import com.me.opmanager.extranet.remote.communication.fw.ProbeWire;
import com.me.opmanager.extranet.utils.server.FileHandler;

/**
 * Archive zips that a probe uploaded (stored where FileCollector stores them and handed
 * over as FileCollector hands them) are unzipped and loaded into the archive table that MetaTable
 * names; a bad zip is moved to the unprocessed folder.
 */
class NOCMonitorsDataHandlerTest {
    /** A zip of the given entries (name, content pairs) in archivedata/zip/<region>, handed to the handler. */
    private static File upload(String region, String fileName, String... entries) throws Exception {
        // The zip goes under archivedata/zip/<region>. zipFileName always carries forward slashes,
        // whatever the platform separator is.
        File dir = new File(FileHandler.getFilePath("archivedata" + File.separator + "zip" + File.separator + region));
        dir.mkdirs();
        File zip = new File(dir, fileName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries come as name and content pairs. An odd count throws
            // ArrayIndexOutOfBoundsException at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        Properties meta = new Properties();
        meta.setProperty("fileName", fileName);
        meta.setProperty("zipFileName", zip.getAbsolutePath().replace("\\", "/"));
        meta.setProperty("regionID", region);
        NOCMonitorsDataHandler.getInstance().setRequest(meta);
        return zip;
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s. It returns without failing when time runs out,
     * so callers assert afterwards.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void archiveZipIsLoadedIntoItsTableAndABadZipGoesToUnprocessed() throws Exception {
        String region = "probe1";
        NocTopoListenerTest.centralWith(region);
        // The upload's table must be named in MetaTable, or the handler has no archive table to
        // load into.
        TestDatabase.exec("insert into MetaTable values ('InstanceData', 'InstanceData', 0, -1)");
        // FileCollector takes uploads only once the startup scan of the zip folders is over.
        NOCMonitorsDataHandler handler = NOCMonitorsDataHandler.getInstance();
        waitFor(() -> !handler.processingStartupArchive);

        // The probe's export: lookup table, start and end time; rows as COPY text.
        File zip = upload(region, "InstanceData,1000,2000.zip", "InstanceData10002000", "7\tifInOctets\t42\t1500\n8\tifOutOctets\t17\t1500\n");
        // The zip disappearing marks the load as finished. The count is checked only after that.
        waitFor(() -> !zip.exists());
        assertFalse(zip.exists());
        assertEquals("2", ProbeWire.value("select count(*) from InstanceData where TTIME = 1500 and INSTANCE like ?", "if%"));

        // Unlike the good zip, this one has two entries and neither is named InstanceData20003000.
        // It must end up in unprocessed/<region> under its own file name.
        File bad = upload(region, "InstanceData,2000,3000.zip", "a", "1\n", "b", "2\n");
        File unprocessed = new File(FileHandler.getFilePath("archivedata" + File.separator + "unprocessed" + File.separator + region), bad.getName());
        waitFor(unprocessed::exists);
        assertTrue(unprocessed.exists());
        assertFalse(bad.exists());
    }
}
