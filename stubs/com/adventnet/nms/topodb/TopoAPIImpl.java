// Stand-in for the host's topology database: an object is a row of ManagedObject plus a row of each table named after a class of its type (TopoObject, IpAddress, RegionalServerInfo, ...), keyed by NAME; objects are locked by name.
package com.adventnet.nms.topodb;

import com.adventnet.nms.store.HostStore;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class TopoAPIImpl implements TopoAPI
{
    /** Types named in CLASSNAME that live outside this package. */
    private static final Map<String, String> CLASSES = Map.of(
        "RegionalServerInfo", "com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo");
    private final Map<String, Thread> locks = new HashMap<>();
    private final List<Object> observers = new CopyOnWriteArrayList<>();
    private long probeID, siteID;

    public void setProbeID(long id)
    {
        probeID = id;
    }

    public void setSiteID(long id)
    {
        siteID = id;
    }

    public int getLockTimeout()
    {
        return 60;
    }

    /** The tables of a type: ManagedObject, then one per subclass whose table exists. */
    private static List<String> tables(Class<?> c) throws Exception
    {
        List<String> t = new ArrayList<>();
        for (; c != ManagedObject.class; c = c.getSuperclass())
        {
            if (!HostStore.columns(c.getSimpleName()).isEmpty())
            {
                t.add(0, c.getSimpleName());
            }
        }
        t.add(0, "ManagedObject");
        return t;
    }

    private static Properties byName(String name)
    {
        Properties p = new Properties();
        p.setProperty("NAME", name);
        return p;
    }

    @Override
    public ManagedObject getByName(String name) throws RemoteException
    {
        if (name == null)
        {
            return null;
        }
        try
        {
            List<Properties> rows = HostStore.select("ManagedObject", byName(name));
            if (rows.isEmpty())
            {
                return null;
            }
            Properties p = rows.get(0);
            String cn = p.getProperty("CLASSNAME", "ManagedObject");
            Class<?> c;
            try
            {
                c = Class.forName(CLASSES.getOrDefault(cn, "com.adventnet.nms.topodb." + cn));
            }
            catch (ClassNotFoundException e)
            {
                c = ManagedObject.class;
            }
            for (String t : tables(c).subList(1, tables(c).size()))
            {
                for (Properties r : HostStore.select(t, byName(name)))
                {
                    p.putAll(r);
                }
            }
            ManagedObject mo = (ManagedObject) c.getDeclaredConstructor().newInstance();
            mo.setProperties(p);
            return mo;
        }
        catch (Exception e)
        {
            throw new RemoteException("Cannot read " + name, e);
        }
    }

    @Override
    public ManagedObject checkOut(String name) throws RemoteException
    {
        return checkOut(name, getLockTimeout());
    }

    /** Locks the object's name for the calling thread (waiting at most the timeout) and answers the object, or null with no lock when it does not exist. */
    @Override
    public ManagedObject checkOut(String name, int timeoutSeconds) throws RemoteException
    {
        ManagedObject mo = getByName(name);
        if (mo == null)
        {
            return null;
        }
        long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
        synchronized (locks)
        {
            Thread owner;
            while ((owner = locks.get(name)) != null && owner != Thread.currentThread())
            {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                {
                    throw new RemoteException("Lock timeout for " + name);
                }
                try
                {
                    locks.wait(left);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new RemoteException("Interrupted", e);
                }
            }
            locks.put(name, Thread.currentThread());
        }
        return getByName(name);
    }

    @Override
    public void unlock(ManagedObject mo) throws RemoteException
    {
        if (mo != null)
        {
            synchronized (locks)
            {
                locks.remove(mo.getName());
                locks.notifyAll();
            }
        }
    }

    private void store(ManagedObject mo) throws RemoteException
    {
        try
        {
            Properties p = mo.getProperties();
            for (String t : tables(mo.getClass()))
            {
                HostStore.save(t, "NAME", p);
            }
        }
        catch (Exception e)
        {
            throw new RemoteException("Cannot store " + mo.getName(), e);
        }
    }

    @Override
    public boolean addObject(ManagedObject mo) throws RemoteException
    {
        if (getByName(mo.getName()) != null)
        {
            return false;
        }
        long now = System.currentTimeMillis();
        if (mo.getCreateTime() == 0)
        {
            mo.setCreateTime(now);
        }
        mo.setModTime(now);
        if (mo.getProbeID() == 0)
        {
            mo.setProbeID(probeID);
        }
        if (mo.getSiteID() == 0)
        {
            mo.setSiteID(siteID);
        }
        store(mo);
        return true;
    }

    @Override
    public boolean updateObject(ManagedObject mo, boolean notify) throws RemoteException
    {
        return updateObject(mo, notify, false);
    }

    /** Writes the object's fields back; the last flag releases its lock. */
    @Override
    public boolean updateObject(ManagedObject mo, boolean notify, boolean unlock) throws RemoteException
    {
        mo.setModTime(System.currentTimeMillis());
        try
        {
            store(mo);
        }
        finally
        {
            if (unlock)
            {
                unlock(mo);
            }
        }
        return true;
    }

    @Override
    public boolean deleteObject(ManagedObject mo, boolean notify, boolean recursive) throws RemoteException
    {
        if (mo == null)
        {
            return false;
        }
        try
        {
            List<String> t = tables(mo.getClass());
            for (int i = t.size() - 1; i >= 0; i--)
            {
                HostStore.delete(t.get(i), byName(mo.getName()));
            }
        }
        catch (Exception e)
        {
            throw new RemoteException("Cannot delete " + mo.getName(), e);
        }
        unlock(mo);
        return true;
    }

    @Override
    public void deleteObjects(String classname, Properties criteria) throws RemoteException
    {
        for (Object mo : getObjects(classname, criteria))
        {
            deleteObject((ManagedObject) mo, false, false);
        }
    }

    @Override
    public Vector getObjectNamesWithProps(Properties criteria, boolean notUsed) throws RemoteException
    {
        Vector names = new Vector();
        for (Object mo : getObjects(null, criteria))
        {
            names.add(((ManagedObject) mo).getName());
        }
        return names;
    }

    /** The objects of the class name (any when null) whose properties equal every criterion (keys case-insensitive). */
    @Override
    public Vector getObjects(String classname, Properties criteria) throws RemoteException
    {
        Properties where = new Properties();
        if (criteria != null)
        {
            where.putAll(criteria);
        }
        if (classname != null)
        {
            where.setProperty("classname", classname);
        }
        Vector found = new Vector();
        try
        {
            for (Properties row : HostStore.select("ManagedObject", where))
            {
                ManagedObject mo = getByName(row.getProperty("NAME"));
                if (mo != null && matches(mo.getProperties(), where))
                {
                    found.add(mo);
                }
            }
        }
        catch (java.sql.SQLException e)
        {
            throw new RemoteException("Cannot query topology", e);
        }
        return found;
    }

    private static boolean matches(Properties props, Properties where)
    {
        for (String k : where.stringPropertyNames())
        {
            boolean hit = false;
            for (String pk : props.stringPropertyNames())
            {
                hit |= pk.equalsIgnoreCase(k) && props.getProperty(pk).equals(where.getProperty(k));
            }
            if (!hit)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void register(TopoObserver observer)
    {
        observers.add(observer);
    }

    @Override
    public void register(TopoActionListener listener)
    {
        observers.add(listener);
    }
}
