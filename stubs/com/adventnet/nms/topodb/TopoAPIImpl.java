// Stand-in for the host's topology database: an object is a row of ManagedObject plus a row of each table named after a class of its type (TopoObject, IpAddress, RegionalServerInfo, ...), keyed by NAME (deleting an object frees its MANAGEDOBJECTID row); objects are locked by name; registered listeners are told of each change.
package com.adventnet.nms.topodb;

import com.adventnet.nms.store.HostStore;
import com.adventnet.nms.util.XMLNode;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class TopoAPIImpl implements TopoAPI {
    /** Types named in CLASSNAME that live outside this package. */
    private static final Map<String, String> CLASSES = Map.of(
        "RegionalServerInfo", "com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo",
        "OpManagerObject", "com.adventnet.me.opmanager.topodb.OpManagerObject");
    private final Map<String, Thread> locks = new HashMap<>();
    private final List<Object> observers = new CopyOnWriteArrayList<>();
    private final List<TopoListener> topoListeners = new CopyOnWriteArrayList<>();
    private long probeID, siteID;

    public void setProbeID(long id) {
        probeID = id;
    }

    public void setSiteID(long id) {
        siteID = id;
    }

    public int getLockTimeout() {
        return 60;
    }

    /** The tables of a type: ManagedObject, then one per subclass whose table exists. */
    private static List<String> tables(Class<?> c) throws Exception {
        List<String> t = new ArrayList<>();
        for (; c != ManagedObject.class; c = c.getSuperclass()) {
            if (!HostStore.columns(c.getSimpleName()).isEmpty()) {
                t.add(0, c.getSimpleName());
            }
        }
        t.add(0, "ManagedObject");
        return t;
    }

    private static Properties byName(String name) {
        Properties p = new Properties();
        p.setProperty("NAME", name);
        return p;
    }

    @Override
    public ManagedObject getByName(String name) throws RemoteException {
        if (name == null) {
            return null;
        }
        try {
            List<Properties> rows = HostStore.select("ManagedObject", byName(name));
            if (rows.isEmpty()) {
                return null;
            }
            Properties p = rows.get(0);
            String cn = p.getProperty("CLASSNAME", "ManagedObject");
            Class<?> c;
            try {
                c = Class.forName(CLASSES.getOrDefault(cn, "com.adventnet.nms.topodb." + cn));
            } catch (ClassNotFoundException e) {
                c = ManagedObject.class;
            }
            for (String t : tables(c).subList(1, tables(c).size())) {
                for (Properties r : HostStore.select(t, byName(name))) {
                    p.putAll(r);
                }
            }
            ManagedObject mo = (ManagedObject) c.getDeclaredConstructor().newInstance();
            mo.setProperties(p);
            return mo;
        } catch (Exception e) {
            throw new RemoteException("Cannot read " + name, e);
        }
    }

    @Override
    public ManagedObject checkOut(String name) throws RemoteException {
        return checkOut(name, getLockTimeout());
    }

    /** Locks the object's name for the calling thread (waiting at most the timeout) and answers the object, or null with no lock when it does not exist. */
    @Override
    public ManagedObject checkOut(String name, int timeoutSeconds) throws RemoteException {
        ManagedObject mo = getByName(name);
        if (mo == null) {
            return null;
        }
        long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
        synchronized (locks) {
            Thread owner;
            while ((owner = locks.get(name)) != null && owner != Thread.currentThread()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new RemoteException("Lock timeout for " + name);
                }
                try {
                    locks.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RemoteException("Interrupted", e);
                }
            }
            locks.put(name, Thread.currentThread());
        }
        return getByName(name);
    }

    @Override
    public void unlock(ManagedObject mo) throws RemoteException {
        if (mo != null) {
            synchronized (locks) {
                locks.remove(mo.getName());
                locks.notifyAll();
            }
        }
    }

    private void store(ManagedObject mo) throws RemoteException {
        try {
            Properties p = mo.getProperties();
            for (String t : tables(mo.getClass())) {
                HostStore.save(t, "NAME", p);
            }
        } catch (Exception e) {
            throw new RemoteException("Cannot store " + mo.getName(), e);
        }
    }

    @Override
    public boolean addObject(ManagedObject mo) throws RemoteException {
        if (getByName(mo.getName()) != null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (mo.getCreateTime() == 0) {
            mo.setCreateTime(now);
        }
        mo.setModTime(now);
        if (mo.getProbeID() == 0) {
            mo.setProbeID(probeID);
        }
        if (mo.getSiteID() == 0) {
            mo.setSiteID(siteID);
        }
        store(mo);
        notify("Added", mo, null);
        return true;
    }

    @Override
    public boolean updateObject(ManagedObject mo, boolean notify) throws RemoteException {
        return updateObject(mo, notify, false);
    }

    /** Writes the object's fields back; the last flag releases its lock. */
    @Override
    public boolean updateObject(ManagedObject mo, boolean notify, boolean unlock) throws RemoteException {
        mo.setModTime(System.currentTimeMillis());
        ManagedObject old = notify ? getByName(mo.getName()) : null;
        try {
            store(mo);
            if (old != null) {
                notify("Property Update", mo, old);
            }
        } finally {
            if (unlock) {
                unlock(mo);
            }
        }
        return true;
    }

    @Override
    public boolean deleteObject(ManagedObject mo, boolean notify, boolean recursive) throws RemoteException {
        if (mo == null) {
            return false;
        }
        ManagedObject old = notify ? getByName(mo.getName()) : null;
        try {
            List<String> t = tables(mo.getClass());
            for (int i = t.size() - 1; i >= 0; i--) {
                HostStore.delete(t.get(i), byName(mo.getName()));
            }
            Properties id = new Properties();
            id.setProperty("MOID", String.valueOf(mo.getMoID()));
            HostStore.delete("MANAGEDOBJECTID", id);
        } catch (Exception e) {
            throw new RemoteException("Cannot delete " + mo.getName(), e);
        }
        unlock(mo);
        if (old != null) {
            notify("Deleted", null, old);
        }
        return true;
    }

    @Override
    public void deleteObjects(String classname, Properties criteria) throws RemoteException {
        for (Object mo : getObjects(classname, criteria)) {
            deleteObject((ManagedObject) mo, false, false);
        }
    }

    @Override
    public Vector getObjectNamesWithProps(Properties criteria, boolean notUsed) throws RemoteException {
        Vector names = new Vector();
        for (Object mo : getObjects(null, criteria)) {
            names.add(((ManagedObject) mo).getName());
        }
        return names;
    }

    /** The objects of the class name (any when null) whose properties equal every criterion (keys case-insensitive). */
    @Override
    public Vector getObjects(String classname, Properties criteria) throws RemoteException {
        Properties where = new Properties();
        if (criteria != null) {
            where.putAll(criteria);
        }
        if (classname != null) {
            where.setProperty("classname", classname);
        }
        Vector found = new Vector();
        try {
            for (Properties row : HostStore.select("ManagedObject", where)) {
                ManagedObject mo = getByName(row.getProperty("NAME"));
                if (mo != null && matches(mo.getProperties(), where)) {
                    found.add(mo);
                }
            }
        } catch (java.sql.SQLException e) {
            throw new RemoteException("Cannot query topology", e);
        }
        return found;
    }

    private static boolean matches(Properties props, Properties where) {
        for (String k : where.stringPropertyNames()) {
            boolean hit = false;
            for (String pk : props.stringPropertyNames()) {
                hit |= pk.equalsIgnoreCase(k) && props.getProperty(pk).equals(where.getProperty(k));
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void register(TopoObserver observer) {
        observers.add(observer);
    }

    @Override
    public void register(TopoActionListener listener) {
        observers.add(listener);
    }

    @Override
    public void addTopoListener(TopoListener listener) {
        topoListeners.add(listener);
    }

    /** Tells the action listeners of a change with the property keys whose values differ; a failing listener does not stop the others. */
    private void notify(String type, ManagedObject now, ManagedObject old) {
        Vector keys = new Vector();
        if (now != null && old != null) {
            Properties a = now.getProperties(), b = old.getProperties();
            for (String k : a.stringPropertyNames()) {
                if (!k.equals("modTime") && !a.getProperty(k).equals(b.getProperty(k))) {
                    keys.add(k);
                }
            }
        }
        TopoNotificationEvent evt = new TopoNotificationEvent(type, now, old, keys);
        for (Object o : observers) {
            if (o instanceof TopoActionListener) {
                try {
                    ((TopoActionListener) o).update(evt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Locks the object's name like checkOut (no lock when it does not exist). */
    @Override
    public void lock(ManagedObject mo, int type, int timeoutSeconds) throws RemoteException {
        checkOut(mo.getName(), timeoutSeconds);
    }

    /** Nothing is polled here; answers whether the object exists. */
    @Override
    public boolean refreshObject(ManagedObject mo) throws RemoteException {
        return getByName(mo.getName()) != null;
    }

    private void change(String name, String type, String key, String value) throws RemoteException {
        ManagedObject mo = getByName(name), old = getByName(name);
        if (mo != null) {
            Properties p = new Properties();
            p.setProperty(key, value);
            mo.setProperties(p);
            mo.setModTime(System.currentTimeMillis());
            store(mo);
            notify(type, mo, old);
        }
    }

    @Override
    public void setManaged(String name, boolean managed) throws RemoteException {
        change(name, "Manage Update", "managed", String.valueOf(managed));
    }

    /** Sets the network, its nodes and its interfaces managed or unmanaged. */
    @Override
    public void setManagedAll(Network network, boolean managed) throws RemoteException {
        setManaged(network.getName(), managed);
        for (Object n : getNodesOfNetwork(network.getName())) {
            setManaged((String) n, managed);
        }
        for (Object n : getInterfacesOfNetwork(network.getName())) {
            setManaged((String) n, managed);
        }
    }

    @Override
    public void updateStatus(String name, int status) throws RemoteException {
        change(name, "Status Update", "status", String.valueOf(status));
    }

    /** Names of the column values of the IpAddress rows whose network is the given one. */
    private Vector ofNetwork(String network, String column) throws RemoteException {
        Properties where = new Properties();
        where.setProperty("PARENTNET", network);
        Vector names = new Vector();
        try {
            for (Properties row : HostStore.select("IpAddress", where)) {
                String n = row.getProperty(column);
                if (n != null && !names.contains(n)) {
                    names.add(n);
                }
            }
        } catch (java.sql.SQLException e) {
            throw new RemoteException("Cannot query topology", e);
        }
        return names;
    }

    @Override
    public Vector getNodesOfNetwork(String network) throws RemoteException {
        return ofNetwork(network, "PARENTNODE");
    }

    @Override
    public Vector getInterfacesOfNetwork(String network) throws RemoteException {
        return ofNetwork(network, "NAME");
    }

    @Override
    public boolean deleteObjectAndSubElements(String name) throws RemoteException {
        return deleteObjectAndSubElements(name, -1);
    }

    /**
     * Deletes the object and, down to the level (all when negative), the objects whose parent key,
     * parent node or parent network names it, without per-object notices; then tells the topology
     * listeners once with a PROPS node holding the parent key (and a LEVEL node).
     */
    @Override
    public boolean deleteObjectAndSubElements(String name, int level) throws RemoteException {
        ManagedObject mo = getByName(name);
        if (mo == null) {
            return false;
        }
        removeTree(mo, level);
        XMLNode node = new XMLNode("DELETE"), props = new XMLNode("PROPS");
        props.setAttribute("parentkey", name);
        node.addChildNode(props);
        if (level >= 0) {
            XMLNode lv = new XMLNode("LEVEL");
            lv.setAttribute("level", String.valueOf(level));
            node.addChildNode(lv);
        }
        for (TopoListener l : topoListeners) {
            try {
                l.deleteObject(node);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private void removeTree(ManagedObject mo, int level) throws RemoteException {
        if (level != 0) {
            Vector subs = new Vector();
            try {
                for (String[] w : new String[][] {{"ManagedObject", "PARENTKEY"}, {"IpAddress", "PARENTNODE"}, {"IpAddress", "PARENTNET"}}) {
                    Properties where = new Properties();
                    where.setProperty(w[1], mo.getName());
                    for (Properties row : HostStore.select(w[0], where)) {
                        if (!subs.contains(row.getProperty("NAME")) && !mo.getName().equals(row.getProperty("NAME"))) {
                            subs.add(row.getProperty("NAME"));
                        }
                    }
                }
            } catch (java.sql.SQLException e) {
                throw new RemoteException("Cannot query topology", e);
            }
            for (Object s : subs) {
                ManagedObject sub = getByName((String) s);
                if (sub != null) {
                    removeTree(sub, level - 1);
                }
            }
        }
        deleteObject(mo, false, true);
    }
}
