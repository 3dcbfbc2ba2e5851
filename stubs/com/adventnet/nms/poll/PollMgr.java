// Stand-in for the host's poll manager: polled data as rows of table PolledData, ids above the table's highest id and a probe's start id; registered observers are told of saved changes.
package com.adventnet.nms.poll;

import com.adventnet.nms.store.HostStore;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class PollMgr implements PollAPI {
    private static long lastId = -1;
    private static final List<PollUnitObserver> OBSERVERS = new CopyOnWriteArrayList<>();

    /** The next free poll id (above every id stored and, on a probe, above its start id). */
    public static synchronized long getNextPollId() {
        if (lastId < 0) {
            try (Connection c = HostStore.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select max(ID) from PolledData")) {
                lastId = rs.next() ? rs.getLong(1) : 0;
            } catch (Exception e) {
                e.printStackTrace();
                lastId = 0;
            }
        }
        lastId = Math.max(lastId, com.adventnet.nms.util.NmsUtil.getBatch_StartID());
        return ++lastId;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    /** Stores the polled data unless one with its key exists. */
    @Override
    public boolean addPoll(PolledData pd) throws RemoteException {
        try {
            if (!HostStore.select("PolledData", keyCriteria(pd.getKey())).isEmpty()) {
                return false;
            }
            if (pd.getId() <= 0) {
                pd.setId(getNextPollId());
            }
            if (pd.getWebNMS() == null) {
                pd.setWebNMS(com.adventnet.nms.util.NmsUtil.localHostName);
            }
            HostStore.save("PolledData", "ID", pd.getProperties());
            tell(22, pd);
            return true;
        } catch (Exception e) {
            throw new RemoteException("Cannot add poll " + pd.getKey(), e);
        }
    }

    @Override
    public boolean removePoll(String key) throws RemoteException {
        try {
            Properties where = keyCriteria(key);
            return !where.isEmpty() && HostStore.delete("PolledData", where) > 0;
        } catch (Exception e) {
            throw new RemoteException("Cannot remove poll " + key, e);
        }
    }

    /** Removes the polled data of a deleted object (rows named after it). */
    @Override
    public void deletePoll(String name, boolean isInterface) throws RemoteException {
        try {
            Properties where = new Properties();
            where.setProperty("NAME", name);
            HostStore.delete("PolledData", where);
        } catch (Exception e) {
            throw new RemoteException("Cannot delete polls of " + name, e);
        }
    }

    private static Properties keyCriteria(String key) throws Exception {
        String[] k = key.split("\t", -1);
        Properties where = new Properties();
        if (k.length == 3) {
            where.setProperty("NAME", k[0]);
            where.setProperty("OID", k[2]);
            for (Properties row : HostStore.select("PolledData", where)) {
                if (k[1].equalsIgnoreCase(row.getProperty("AGENT"))) {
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
    public Vector getObjects(String classname, Properties criteria) throws RemoteException {
        Vector found = new Vector();
        try {
            for (Properties row : HostStore.select("PolledData", criteria == null ? new Properties() : criteria)) {
                PolledData pd = new PolledData();
                pd.setProperties(row);
                found.add(pd);
            }
        } catch (Exception e) {
            throw new RemoteException("Cannot query polled data", e);
        }
        return found;
    }

    @Override
    public void register(PollUnitObserver observer) {
        if (!OBSERVERS.contains(observer)) {
            OBSERVERS.add(observer);
        }
    }

    @Override
    public void deRegister(PollUnitObserver observer) {
        OBSERVERS.remove(observer);
    }

    /** Tells the observers of a saved change (22 added, 21 modified, 26 removed). */
    private static void tell(int type, PolledData pd) {
        if (pd.getSave()) {
            for (PollUnitObserver o : OBSERVERS) {
                try {
                    o.update(type, pd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The polled data of the key (name, agent, OID separated by tabs), or null. */
    public PolledData getPolledData(String key) throws NmsPollException {
        try {
            Properties where = keyCriteria(key);
            List<Properties> rows = where.isEmpty() ? java.util.Collections.emptyList() : HostStore.select("PolledData", where);
            if (rows.isEmpty()) {
                return null;
            }
            PolledData pd = new PolledData();
            pd.setProperties(rows.get(0));
            return pd;
        } catch (Exception e) {
            throw new NmsPollException("Cannot read poll " + key + ": " + e.getMessage());
        }
    }

    /** The polled data found for the keys, by key. */
    public Map<String, PolledData> getPolledDataBulk(List<String> keys) throws NmsPollException {
        Map<String, PolledData> found = new HashMap<>();
        for (String key : keys) {
            PolledData pd = getPolledData(key);
            if (pd != null) {
                found.put(key, pd);
            }
        }
        return found;
    }

    /** Stores the polled data under its own id, over any row with that id, without telling observers. */
    public void addPDBlindly(PolledData pd) throws NmsPollException {
        try {
            HostStore.save("PolledData", "ID", pd.getProperties());
        } catch (Exception e) {
            throw new NmsPollException(e.getMessage());
        }
    }

    public void addPDBlindlyBulk(List<PolledData> pds) throws NmsPollException {
        for (PolledData pd : pds) {
            addPDBlindly(pd);
        }
    }

    /** Replaces the stored polled data of the same key (keeping the stored id), without telling observers. */
    public void modifyPDBlindly(PolledData pd) throws NmsPollException {
        store(pd);
    }

    public void modifyPDBlindlyBulk(List<PolledData> pds) throws NmsPollException {
        for (PolledData pd : pds) {
            modifyPDBlindly(pd);
        }
    }

    /** Replaces the stored polled data of the same key; tells the observers when asked to. */
    public void modifyPoll(PolledData pd, boolean notify) throws NmsPollException {
        if (store(pd) && notify) {
            tell(21, pd);
        }
    }

    private boolean store(PolledData pd) throws NmsPollException {
        PolledData old = getPolledData(pd.getKey());
        if (old == null) {
            return false;
        }
        Properties p = pd.getProperties();
        p.setProperty("id", String.valueOf(old.getId()));
        try {
            HostStore.save("PolledData", "ID", p);
            return true;
        } catch (Exception e) {
            throw new NmsPollException(e.getMessage());
        }
    }

    /** Removes the polled data of the same key; tells the observers when asked to. */
    public void removePoll(PolledData pd, boolean notify) throws RemoteException {
        if (removePoll(pd.getKey()) && notify) {
            tell(26, pd);
        }
    }

    /** Removes the polled data of the keys (no observers told); answers how many were removed. */
    public int removePollBulk(List<PolledData> pds) throws RemoteException {
        int n = 0;
        for (PolledData pd : pds) {
            n += removePoll(pd.getKey()) ? 1 : 0;
        }
        return n;
    }

    /** Runs a statement on the polling tables. */
    public void execute(String sql) throws NmsPollException {
        try (Connection c = HostStore.connect(); Statement st = c.createStatement()) {
            st.execute(sql);
        } catch (Exception e) {
            throw new NmsPollException(e.getMessage());
        }
    }

    /** Bulk topology delete: removes the polled data named after, or parented by, the deleted object (PROPS parentkey). */
    public boolean deleteObject(com.adventnet.nms.util.XMLNode node) throws NmsPollException {
        try {
            for (Object o : node.getChildNodes()) {
                com.adventnet.nms.util.XMLNode child = (com.adventnet.nms.util.XMLNode) o;
                Object parent = child.getAttribute("parentkey");
                if ("PROPS".equalsIgnoreCase(child.getNodeName()) && parent != null) {
                    for (String col : new String[] {"NAME", "PARENTOBJ"}) {
                        Properties where = new Properties();
                        where.setProperty(col, parent.toString());
                        HostStore.delete("PolledData", where);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            throw new NmsPollException(e.getMessage());
        }
    }

    /** No threshold evaluation here; no-op. */
    public void notifyThresholdObject(ThresholdObject thresh, String operation) {
    }
}
