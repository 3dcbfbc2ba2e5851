// Stand-in for the host's polling API (remote interface): polled data stored in table PolledData.
package com.adventnet.nms.poll;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

public interface PollAPI extends Remote {
    boolean isInitialized() throws RemoteException;

    boolean addPoll(PolledData pd) throws RemoteException;

    boolean removePoll(String key) throws RemoteException;

    void deletePoll(String name, boolean isInterface) throws RemoteException;

    Vector getObjects(String classname, Properties criteria) throws RemoteException;

    void register(PollUnitObserver observer) throws RemoteException;

    void deRegister(PollUnitObserver observer) throws RemoteException;

    void removePoll(PolledData pd, boolean flag) throws RemoteException;
}
