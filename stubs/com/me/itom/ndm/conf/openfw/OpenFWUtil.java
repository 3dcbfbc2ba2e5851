// Stand-in for the host's configuration-framework settings cache: nothing to reload.
package com.me.itom.ndm.conf.openfw;

public class OpenFWUtil {
    private static final OpenFWUtil INSTANCE = new OpenFWUtil();

    public static OpenFWUtil getInstance() {
        return INSTANCE;
    }

    public void reloadConfSettings(com.adventnet.persistence.DataObject settings) {
    }

    /** No OpenFW devices here. */
    public boolean isOpenFWDevice(Long moid) {
        return false;
    }
}
