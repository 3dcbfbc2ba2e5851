package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends the probe's data to the central: each batch stored by NOCServerCommAPI.sendData is posted
 * with write (method Post), then the files queued in files/noc and the archive data files of
 * communication/archivedata/data (each zipped into archives/) are uploaded with postArchives.
 * It waits for new data when nothing is left; on a failure the session reports the loss and the
 * thread waits for the channel to be reopened. The probe's heartbeat starts with it.
 */
public class RegionalWriteThread extends Thread {
    private static final String NOC_DIR = "files" + File.separator + "noc" + File.separator;
    private static final String ARCHIVE_DIR = "communication" + File.separator + "archivedata" + File.separator;

    private final SPPRegionalSession session;
    // A batch taken off the buffer stays here until the central has it.
    private DataObject pending = null;

    public RegionalWriteThread(SPPRegionalSession session, boolean twoway) {
        super("RegionalWriteThread");
        this.session = session;
        setDaemon(true);
        // NOC files left from the last run are sent first.
        String[] left = new File(FileHandler.getFilePath(NOC_DIR)).list();
        for (int i = 0; left != null && i < left.length; i++) {
            session.addFileToQueue(left[i]);
        }
        ProbeStatusUpdater.getInstance();
        start();
    }

    @Override
    public void run() {
        while (!SPPRegionalSession.SHUTDOWN) {
            try {
                // The non-short-circuit | runs all three steps every round. A throw in one step
                // skips the later steps until the next round.
                boolean sent = writeData() | writeNocFiles() | writeArchives();
                if (sent && !session.communicationStatus) {
                    session.communicationMessage(false, "");
                }
                if (!sent) {
                    session.waitForData();
                }
            } catch (Exception e) {
                session.communicationMessage(true, e.getMessage());
                session.waitForComm(30000L);
            }
        }
    }

    private SPPRegionalCommIfc channel() throws CommunicationException {
        SPPRegionalCommIfc channel = session.commImpl;
        if (channel == null) {
            throw new CommunicationException("The communication with the Central Server is not open");
        }
        return channel;
    }

    private boolean writeData() throws Exception {
        if (pending == null) {
            pending = session.getStoredData();
        }
        if (pending == null) {
            return false;
        }
        DataObject reply = channel().write(pending);
        // Cleared only after write returns. A failed write keeps the batch for the next round, so
        // a batch whose reply was lost is posted again.
        pending = null;
        // The central's reply is treated like a read, so its unknown-probe notice stops the probe
        // here too.
        RegionalReadThread.handle(session, reply);
        return true;
    }

    private boolean writeNocFiles() throws Exception {
        boolean sent = false;
        for (String name = session.getNextFileFromQueue(); name != null; name = session.getNextFileFromQueue()) {
            // The name's lock is held from the existence check to the delete.
            synchronized (SPPRegionalSession.getNocFileLock(name)) {
                FileHandler file = new FileHandler(FileHandler.getFilePath(NOC_DIR + name));
                if (!file.exists()) {
                    // A queued name whose file is gone is dropped.
                    continue;
                }
                try {
                    channel().postArchives(new File(name), NOC_DIR);
                } catch (Exception e) {
                    // Requeued before rethrowing, so the failure does not lose the file. The rest
                    // of the queue waits for the next round.
                    session.addFileToQueue(name);
                    throw e;
                }
                // Deleted only after the post succeeded.
                file.delete();
                sent = true;
            }
        }
        return sent;
    }

    /** Archive data files whose delete failed before are left to ArchivesDataMonitor. */
    private boolean writeArchives() throws Exception {
        File[] files = new File(FileHandler.getFilePath(ARCHIVE_DIR + "data")).listFiles();
        boolean sent = false;
        ArchivesDataMonitor monitor = ArchivesDataMonitor.getInstance();
        for (int i = 0; files != null && i < files.length; i++) {
            File data = files[i];
            // Files already recorded after a failed delete are skipped, so they are not sent
            // again.
            if (!data.isFile() || monitor.checkDataMonitor(data.getName())) {
                continue;
            }
            File zip = new File(FileHandler.getFilePath(ARCHIVE_DIR + "archives"), data.getName() + ".zip");
            zip.getParentFile().mkdirs();
            // Try-with-resources closes the zip before posting, so a complete archive is sent.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip)); FileInputStream fis = new FileInputStream(data)) {
                zos.putNextEntry(new ZipEntry(data.getName()));
                fis.transferTo(zos);
                zos.closeEntry();
            }
            // If the post throws, both files stay, and the next round zips the data again over the
            // old zip.
            channel().postArchives(zip, ARCHIVE_DIR + "archives" + File.separator);
            if (!zip.delete()) {
                monitor.addToArchiveMonitor(zip.getName());
            }
            if (!data.delete()) {
                monitor.addToDataMonitor(data.getName());
            }
            sent = true;
        }
        return sent;
    }
}
