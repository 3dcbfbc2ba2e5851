// Stand-in for the host's NetFlow collector URL catalogue: no NetFlow central is configured here (empty URL).
package com.adventnet.nfaee.meta;

public class URLCatalog {
    private static final URLCatalog INSTANCE = new URLCatalog();

    public static URLCatalog getInstance() {
        return INSTANCE;
    }

    public String getCriticalDataURL() {
        return "";
    }
}
