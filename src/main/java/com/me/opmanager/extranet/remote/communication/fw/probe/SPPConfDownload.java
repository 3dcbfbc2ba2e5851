package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.DownloadDOAtStartUp;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Takes what the central holds for the probe when it starts: on a fresh start the startup data
 * (DownloadDOAtStartUp, module 18), then the files queued for the probe. Complete once that is
 * over, successful or not.
 */
public class SPPConfDownload {
    /**
     * Made on the first getInstance call; the lock keeps two threads from each making one.
     */
    private static SPPConfDownload handle = null;

    /**
     * Volatile, as other threads poll it while the download runs.
     */
    private volatile boolean downloadComplete = false;

    public static synchronized SPPConfDownload getInstance() {
        if (handle == null) {
            handle = new SPPConfDownload();
        }
        return handle;
    }

    public boolean isDownloadComplete() {
        return downloadComplete;
    }

    /** The names of the files fetched into files/region. */
    public ArrayList<String> downLoadFromNOC(boolean freshStart) {
        ArrayList<String> files = new ArrayList<>();
        try {
            if (freshStart) {
                DownloadDOAtStartUp.getInstance().populateDOFromCS();
            }
            File dir = new File(FileHandler.getFilePath("files" + File.separator + "region"));
            // Names are listed before the read so only names that are new afterwards get reported.
            // A file rewritten under a name that was already there is not reported. The listing is
            // null when the directory does not exist.
            String[] before = dir.list();
            NOCServerCommAPI api = NOCServerCommAPI.getInstance();
            SPPRegionalSession session = SPPRegionalHandler.getInstance().getSession(api.getNOCServerName(), api.getNOCServerPort());
            if (session.commImpl != null) {
                session.commImpl.readFiles();
            }
            String[] after = dir.list();
            for (int i = 0; after != null && i < after.length; i++) {
                // A null listing before the read means every name present afterwards counts as
                // new.
                if (before == null || !Arrays.asList(before).contains(after[i])) {
                    files.add(after[i]);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Error while downloading from the Central Server", e);
        } finally {
            // Set in finally, so a failed download still counts as complete.
            downloadComplete = true;
        }
        return files;
    }
}
