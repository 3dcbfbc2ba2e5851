// Stand-in for the host's alert API (remote interface).
package com.adventnet.nms.alertdb;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface AlertAPI extends Remote {
    Alert getAlert(String entity) throws RemoteException;

    /** The entity's alert, locked for editing; null when it has none or it is locked already. */
    Alert checkOutIfAvailable(String entity) throws RemoteException;

    void unlock(Alert alert) throws RemoteException;
}
