// Stand-in for the host's MSP device cache: keeps added devices in memory by name.
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCacheHandler
{
    private static final DeviceCacheHandler INSTANCE = new DeviceCacheHandler();
    private final Map<String, DeviceCache> devices = new ConcurrentHashMap<>();

    public static DeviceCacheHandler getInstance()
    {
        return INSTANCE;
    }

    public DeviceCache getDevice(String name)
    {
        return devices.get(name);
    }

    public void addDevice(OpManagerObject mo, String region)
    {
        devices.put(mo.getName(), new DeviceCache(mo.getCategory(), mo.getMoID()));
    }

    public void removeDevice(ManagedObject mo)
    {
        devices.remove(mo.getName());
    }
}
