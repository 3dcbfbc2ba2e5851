// Stand-in for the host's poll manager: polled data as rows of table PolledData, ids from the table's highest id.
package com.adventnet.nms.poll;

import com.adventnet.nms.store.HostStore;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

public class PollMgr implements PollAPI
{
    private static long lastId = -1;

    /** The next free poll id (above every id stored). */
    public static synchronized long getNextPollId()
    {
        if (lastId < 0)
        {
            try (Connection c = HostStore.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select max(ID) from PolledData"))
            {
                lastId = rs.next() ? rs.getLong(1) : 0;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                lastId = 0;
            }
        }
        return ++lastId;
    }

    @Override
    public boolean isInitialized()
    {
        return true;
    }

    /** Stores the polled data unless one with its key exists. */
    @Override
    public boolean addPoll(PolledData pd) throws RemoteException
    {
        try
        {
            if (!HostStore.select("PolledData", keyCriteria(pd.getKey())).isEmpty())
            {
                return false;
            }
            HostStore.save("PolledData", "ID", pd.getProperties());
            return true;
        }
        catch (Exception e)
        {
            throw new RemoteException("Cannot add poll " + pd.getKey(), e);
        }
    }

    @Override
    public boolean removePoll(String key) throws RemoteException
    {
        try
        {
            Properties where = keyCriteria(key);
            return !where.isEmpty() && HostStore.delete("PolledData", where) > 0;
        }
        catch (Exception e)
        {
            throw new RemoteException("Cannot remove poll " + key, e);
        }
    }

    /** Removes the polled data of a deleted object (rows named after it). */
    @Override
    public void deletePoll(String name, boolean isInterface) throws RemoteException
    {
        try
        {
            Properties where = new Properties();
            where.setProperty("NAME", name);
            HostStore.delete("PolledData", where);
        }
        catch (Exception e)
        {
            throw new RemoteException("Cannot delete polls of " + name, e);
        }
    }

    private static Properties keyCriteria(String key) throws Exception
    {
        String[] k = key.split("\t", -1);
        Properties where = new Properties();
        if (k.length == 3)
        {
            where.setProperty("NAME", k[0]);
            where.setProperty("OID", k[2]);
            for (Properties row : HostStore.select("PolledData", where))
            {
                if (k[1].equalsIgnoreCase(row.getProperty("AGENT")))
                {
                    where.setProperty("ID", row.getProperty("ID"));
                    return where;
                }
            }
            where.setProperty("ID", "-1");
        }
        return where;
    }

    /** The polled data whose columns equal the criteria (keys are property names, case-insensitive). */
    @Override
    public Vector getObjects(String classname, Properties criteria) throws RemoteException
    {
        Vector found = new Vector();
        try
        {
            for (Properties row : HostStore.select("PolledData", criteria == null ? new Properties() : criteria))
            {
                PolledData pd = new PolledData();
                pd.setProperties(row);
                found.add(pd);
            }
        }
        catch (Exception e)
        {
            throw new RemoteException("Cannot query polled data", e);
        }
        return found;
    }
}
