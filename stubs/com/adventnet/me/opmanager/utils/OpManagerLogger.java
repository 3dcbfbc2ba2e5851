// Stand-in for the host's named loggers, written over java.util.logging.
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger {
    public static final OpManagerLogger DISTOUT = new OpManagerLogger("distout"), DISTERR = new OpManagerLogger("disterr"),
            DAIO_ERR = new OpManagerLogger("daio_err"), EE_ARCHIVELOG = new OpManagerLogger("ee_archive"),
            LICENSE_OUT = new OpManagerLogger("license_out"), LICENSE_ERR = new OpManagerLogger("license_err"),
            EE_APILOG = new OpManagerLogger("ee_api"), EE_APIERR = new OpManagerLogger("ee_apierr"),
            EE_ERR_TRACKER = new OpManagerLogger("ee_err_tracker"), MSERR = new OpManagerLogger("mserr");
    private static final OpManagerLogger GENERAL = new OpManagerLogger("opmanager");

    private final Logger logger;

    public OpManagerLogger(String name) {
        logger = Logger.getLogger("opm." + name);
    }

    public void log(String msg, int level) {
        logger.log(level <= 1 ? Level.INFO : Level.FINE, msg);
    }

    public void fail(String msg, Throwable t) {
        logger.log(Level.WARNING, msg, t);
    }

    public void logException(Exception e, int level) {
        logger.log(Level.WARNING, String.valueOf(e), e);
    }

    public static void printLog(int level, String msg) {
        GENERAL.log(msg, level);
    }

    public static void printErr(int level, String msg, Throwable t) {
        GENERAL.fail(msg, t);
    }
}
