// Stand-in for the host's alert API (remote interface).
package com.adventnet.nms.alertdb;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface AlertAPI extends Remote
{
    Alert getAlert(String entity) throws RemoteException;
}
