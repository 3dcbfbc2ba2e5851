// Stand-in for the host's map API: no maps are kept here, so none exists.
package com.adventnet.nms.mapdb;

import java.rmi.RemoteException;

public class MapAPI {
    public boolean doesTheMapExist(String mapName) throws RemoteException {
        return false;
    }

    public boolean deleteMap(String mapName) throws RemoteException {
        return false;
    }

    public boolean deleteSymbol(String mapName, String symbol) throws RemoteException {
        return false;
    }
}
