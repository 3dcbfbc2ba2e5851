// Stand-in for the host's event manager: events go to table Event and raise, update or clear the entity's one row in table Alert.
package com.adventnet.nms.eventdb;

import com.adventnet.nms.store.HostStore;
import com.me.opmanager.server.cache.AlarmCache;

import java.util.List;
import java.util.Properties;

public class EventMgr
{
    public static final EventMgr emgr = new EventMgr();

    /** Records the event and sets the entity's alert to its severity (5 clears it). */
    public void addEvent(Event e)
    {
        e.time = System.currentTimeMillis();
        try
        {
            Properties p = new Properties();
            String[][] s = { { "SOURCE", e.source }, { "DISPLAYNAME", e.displayName }, { "CATEGORY", e.category }, { "ENTITY", e.entity },
                { "TEXT", e.text }, { "EVENTTYPE", e.eventType }, { "ALARMCODE", e.alarmCode } };
            for (String[] kv : s)
            {
                if (kv[1] != null)
                {
                    p.setProperty(kv[0], kv[1]);
                }
            }
            p.setProperty("SEVERITY", String.valueOf(e.severity));
            p.setProperty("TTIME", String.valueOf(e.time));
            HostStore.save("Event", "ID", p);
            if (e.entity == null)
            {
                return;
            }
            AlarmCache old = getCurrentAlarm(e.entity);
            if (old == null && e.severity == Event.CLEAR)
            {
                return;
            }
            p.remove("TEXT");
            p.remove("TTIME");
            p.setProperty("MESSAGE", e.text == null ? "" : e.text);
            p.setProperty("PREVIOUSSEVERITY", String.valueOf(old == null ? Event.CLEAR : old.getSeverity()));
            p.setProperty("MODTIME", String.valueOf(e.time));
            if (old == null)
            {
                p.setProperty("CREATETIME", String.valueOf(e.time));
            }
            HostStore.save("Alert", "ENTITY", p);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** The severity of the entity's alert; 5 (clear) when it has none. */
    public int getPreviousAlarmSeverity(String entity)
    {
        AlarmCache a = getCurrentAlarm(entity);
        return a == null ? Event.CLEAR : a.getSeverity();
    }

    /** The entity's alert, or null when it has none. */
    public AlarmCache getCurrentAlarm(String entity)
    {
        try
        {
            Properties where = new Properties();
            where.setProperty("ENTITY", entity);
            List<Properties> rows = HostStore.select("Alert", where);
            return rows.isEmpty() ? null : new AlarmCache(rows.get(0));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
