// Stand-in for the host's topology API (remote interface): objects stored in table ManagedObject and their type's own tables.
package com.adventnet.nms.topodb;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

public interface TopoAPI extends Remote
{
    ManagedObject getByName(String name) throws RemoteException;

    ManagedObject checkOut(String name) throws RemoteException;

    ManagedObject checkOut(String name, int timeoutSeconds) throws RemoteException;

    void unlock(ManagedObject mo) throws RemoteException;

    boolean addObject(ManagedObject mo) throws RemoteException;

    boolean updateObject(ManagedObject mo, boolean notify) throws RemoteException;

    boolean updateObject(ManagedObject mo, boolean notify, boolean unlock) throws RemoteException;

    boolean deleteObject(ManagedObject mo, boolean notify, boolean recursive) throws RemoteException;

    void deleteObjects(String classname, Properties criteria) throws RemoteException;

    Vector getObjectNamesWithProps(Properties criteria, boolean notUsed) throws RemoteException;

    Vector getObjects(String classname, Properties criteria) throws RemoteException;

    void register(TopoObserver observer) throws RemoteException;

    void register(TopoActionListener listener) throws RemoteException;
}
