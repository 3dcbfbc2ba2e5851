// Stand-in for the host's neighbour-data loader: not present here; files are not loaded.
package com.me.opmanager.server.discovery.intf;

public class IntfAndNeighbourDiscoveryHandler {
    private static final IntfAndNeighbourDiscoveryHandler INSTANCE = new IntfAndNeighbourDiscoveryHandler();

    public static IntfAndNeighbourDiscoveryHandler getInstance() {
        return INSTANCE;
    }

    public void loadDataFromFileInCentral(String file, String probe) {
    }
}
