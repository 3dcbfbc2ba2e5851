// Stand-in for the host's topology API (remote interface): objects stored in table ManagedObject and their type's own tables.
package com.adventnet.nms.topodb;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

public interface TopoAPI extends Remote {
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

    void addTopoListener(TopoListener listener) throws RemoteException;

    void lock(ManagedObject mo, int type, int timeoutSeconds) throws RemoteException;

    boolean refreshObject(ManagedObject mo) throws RemoteException;

    void setManaged(String name, boolean managed) throws RemoteException;

    void setManagedAll(Network network, boolean managed) throws RemoteException;

    void updateStatus(String name, int status) throws RemoteException;

    Vector getNodesOfNetwork(String network) throws RemoteException;

    Vector getInterfacesOfNetwork(String network) throws RemoteException;

    boolean deleteObjectAndSubElements(String name) throws RemoteException;

    boolean deleteObjectAndSubElements(String name, int level) throws RemoteException;
}
