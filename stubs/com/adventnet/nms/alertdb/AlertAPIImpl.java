// Stand-in for the host's alert store: reads the entity's row of table Alert, which the event manager keeps.
package com.adventnet.nms.alertdb;

import com.adventnet.nms.eventdb.EventMgr;
import com.me.opmanager.server.cache.AlarmCache;

public class AlertAPIImpl implements AlertAPI
{
    @Override
    public Alert getAlert(String entity)
    {
        AlarmCache a = EventMgr.emgr.getCurrentAlarm(entity);
        return a == null ? null : new Alert(a.getSeverity());
    }
}
