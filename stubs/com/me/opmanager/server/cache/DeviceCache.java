// Stand-in for the host's cached device entry: name, category and MO id of an OpManagerObject.
package com.me.opmanager.server.cache;

public class DeviceCache
{
    private final String category;
    private final long moID;

    public DeviceCache(String category, long moID)
    {
        this.category = category;
        this.moID = moID;
    }

    public String getCategory()
    {
        return category;
    }

    public long getMoID()
    {
        return moID;
    }
}
