// Stand-in for the host's user-object storage: nothing is stored here, so every lookup finds nothing.
package com.adventnet.nms.store;

import java.rmi.RemoteException;

public class UserStorageAPI {
    public Object getObject(String key, String table) throws RemoteException {
        return null;
    }

    public boolean deleteObject(Object obj, String key) throws RemoteException {
        return false;
    }
}
