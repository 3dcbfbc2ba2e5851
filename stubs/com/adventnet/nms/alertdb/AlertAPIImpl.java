// Stand-in for the host's alert store: reads the entity's row of table Alert, which the event manager keeps.
package com.adventnet.nms.alertdb;

import com.adventnet.nms.eventdb.EventMgr;
import com.me.opmanager.server.cache.AlarmCache;
import com.adventnet.nms.store.HostStore;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AlertAPIImpl implements AlertAPI {
    @Override
    public Alert getAlert(String entity) {
        AlarmCache a = EventMgr.emgr.getCurrentAlarm(entity);
        return a == null ? null : new Alert(a.getSeverity());
    }

    private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();

    @Override
    public Alert checkOutIfAvailable(String entity) throws java.rmi.RemoteException {
        try {
            Properties where = new Properties();
            where.setProperty("ENTITY", entity);
            List<Properties> rows = HostStore.select("Alert", where);
            if (rows.isEmpty() || !LOCKED.add(entity)) {
                return null;
            }
            return new Alert(rows.get(0), null);
        } catch (Exception e) {
            throw new java.rmi.RemoteException("Cannot check out alert " + entity, e);
        }
    }

    @Override
    public void unlock(Alert alert) {
        LOCKED.remove(alert.getEntity());
    }
}
