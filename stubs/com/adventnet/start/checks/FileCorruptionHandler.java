// Stand-in for the host's startup file-corruption handler: the error code is logged.
package com.adventnet.start.checks;

public class FileCorruptionHandler {
    private static final FileCorruptionHandler INSTANCE = new FileCorruptionHandler();

    public static FileCorruptionHandler getInstance() {
        return INSTANCE;
    }

    public void handleError(int code) {
        java.util.logging.Logger.getLogger("opm.startup").warning("file corruption error " + code);
    }
}
