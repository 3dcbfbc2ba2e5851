// Stand-in for the host's event manager: events go to table Event and raise, update or clear the entity's one row in table Alert, passing through the fault filters named in conf/FaultFilters.conf.
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.store.HostStore;
import com.adventnet.nms.util.InstanceSettings;
import com.me.opmanager.server.cache.AlarmCache;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class EventMgr {
    public static final EventMgr emgr = new EventMgr();

    /** Records the event and sets the entity's alert to its severity (5 clears it). */
    public void addEvent(Event e) {
        if (e.time <= 0) {
            e.time = System.currentTimeMillis();
        }
        try {
            for (FilterClient f : startFilters()) {
                if ((e = f.filter(e)) == null) {
                    return;
                }
            }
            Properties p = new Properties();
            String[][] s = { { "SOURCE", e.source }, { "DISPLAYNAME", e.displayName }, { "CATEGORY", e.category }, { "ENTITY", e.entity },
                { "TEXT", e.text }, { "EVENTTYPE", e.eventType }, { "ALARMCODE", e.alarmCode } };
            for (String[] kv : s) {
                if (kv[1] != null) {
                    p.setProperty(kv[0], kv[1]);
                }
            }
            p.setProperty("SEVERITY", String.valueOf(e.severity));
            p.setProperty("TTIME", String.valueOf(e.time));
            HostStore.save("Event", "ID", p);
            if (e.entity == null) {
                return;
            }
            AlarmCache old = getCurrentAlarm(e.entity);
            if (old == null && e.severity == Event.CLEAR) {
                return;
            }
            p.remove("TEXT");
            p.remove("TTIME");
            p.setProperty("MESSAGE", e.text == null ? "" : e.text);
            p.setProperty("PREVIOUSSEVERITY", String.valueOf(old == null ? Event.CLEAR : old.getSeverity()));
            p.setProperty("MODTIME", String.valueOf(e.time));
            if (old == null) {
                p.setProperty("CREATETIME", String.valueOf(e.time));
            }
            HostStore.save("Alert", "ENTITY", p);
            Properties where = new Properties();
            where.setProperty("ENTITY", e.entity);
            Alert alert = new Alert(HostStore.select("Alert", where).get(0), e);
            for (FilterClient f : filters) {
                if ((alert = f.filter(alert)) == null) {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The severity of the entity's alert; 5 (clear) when it has none. */
    public int getPreviousAlarmSeverity(String entity) {
        AlarmCache a = getCurrentAlarm(entity);
        return a == null ? Event.CLEAR : a.getSeverity();
    }

    /** The entity's alert, or null when it has none. */
    public AlarmCache getCurrentAlarm(String entity) {
        try {
            Properties where = new Properties();
            where.setProperty("ENTITY", entity);
            List<Properties> rows = HostStore.select("Alert", where);
            return rows.isEmpty() ? null : new AlarmCache(rows.get(0));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private List<FilterClient> filters;

    /** Creates the fault filters named in the home's conf/FaultFilters.conf (one class name a line, # comments) once; answers them. */
    public synchronized List<FilterClient> startFilters() {
        if (filters == null) {
            filters = new ArrayList<>();
            File conf = new File(InstanceSettings.home() + "conf" + File.separator + "FaultFilters.conf");
            try {
                for (String line : conf.isFile() ? Files.readAllLines(conf.toPath()) : new ArrayList<String>()) {
                    if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                        FilterClient f = (FilterClient) Class.forName(line.trim()).getDeclaredConstructor().newInstance();
                        f.init();
                        filters.add(f);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return filters;
    }

    /** Stores the alert's changed columns (WHO, ACKBY, ACKAT) with a new modification time. */
    public void updateAlert(Alert alert, String user, boolean notify, boolean updateModTime) {
        try {
            Properties p = alert.getProperties();
            if (updateModTime) {
                p.setProperty("MODTIME", String.valueOf(System.currentTimeMillis()));
            }
            HostStore.save("Alert", "ENTITY", p);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The fault manager is this event manager. */
    public static EventMgr getFaultMgr() {
        return emgr;
    }

    /** Clears the entity's alert by a clear event that names who cleared it. */
    public void clearAlert(String entity, String user) {
        AlarmCache a = getCurrentAlarm(entity);
        if (a == null) {
            return;
        }
        Event e = new Event();
        e.setEntity(entity);
        e.setText("Alarm cleared by " + user);
        e.setClearSeverity();
        addEvent(e);
    }

    /** Event ids and alarm cycle ids handed out in memory. */
    public final java.util.concurrent.atomic.AtomicInteger seqNum = new java.util.concurrent.atomic.AtomicInteger();
    public final java.util.concurrent.atomic.AtomicLong cycleIdGen = new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis());

    /** The default alarm rule of an alarm type for a device: every rule is managed here. */
    public AlarmRule getDefAlarmRule(String alarmType, String deviceName) {
        return new AlarmRule();
    }

    public static class AlarmRule {
        public boolean getManage() {
            return true;
        }
    }
}
