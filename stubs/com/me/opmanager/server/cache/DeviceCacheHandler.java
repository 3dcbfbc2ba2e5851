// Stand-in for the host's device cache: keeps added devices in memory by name; a device not held is read from ManagedObject (by name, MO id, or IP address through TopoObject).
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;

import com.adventnet.nms.store.HostStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCacheHandler {
    private static final DeviceCacheHandler INSTANCE = new DeviceCacheHandler();
    private final Map<String, DeviceCache> devices = new ConcurrentHashMap<>();

    public static DeviceCacheHandler getInstance() {
        return INSTANCE;
    }

    public DeviceCache getDevice(String name) {
        DeviceCache d = name == null ? null : devices.get(name);
        return d != null ? d : find("NAME", name);
    }

    public DeviceCache getDevice(Long moID) {
        return moID == null ? null : find("MOID", moID.toString());
    }

    /** The device named by the source, else the one whose TopoObject has the source as IP address. */
    public DeviceCache getDeviceBySource(String source) {
        DeviceCache d = getDevice(source);
        if (d == null && source != null) {
            Properties where = new Properties();
            where.setProperty("IPADDRESS", source);
            try {
                List<Properties> rows = HostStore.select("TopoObject", where);
                d = rows.isEmpty() ? null : getDevice(rows.get(0).getProperty("NAME"));
            } catch (Exception e) {
                return null;
            }
        }
        return d;
    }

    private static DeviceCache find(String column, String value) {
        if (value == null) {
            return null;
        }
        Properties where = new Properties();
        where.setProperty(column, value);
        try {
            List<Properties> rows = HostStore.select("ManagedObject", where);
            if (rows.isEmpty()) {
                return null;
            }
            Properties r = rows.get(0);
            return new DeviceCache(r.getProperty("NAME"), r.getProperty("TYPE"), Long.parseLong(r.getProperty("MOID", "-1")), Long.parseLong(r.getProperty("PROBEID", "-1")));
        } catch (Exception e) {
            return null;
        }
    }

    public void addDevice(OpManagerObject mo, String region) {
        devices.put(mo.getName(), new DeviceCache(mo.getName(), mo.getCategory(), mo.getMoID(), mo.getProbeID()));
    }

    public void removeDevice(ManagedObject mo) {
        devices.remove(mo.getName());
    }

    public DeviceCache addDevice(OpManagerObject mo) {
        addDevice(mo, null);
        return devices.get(mo.getName());
    }
}
