// Stand-in for the host's device categories: no category tree here, so no category has a parent.
package com.adventnet.me.opmanager.server.category;

public class CategoryHandler
{
    private static final CategoryHandler INSTANCE = new CategoryHandler();

    public static CategoryHandler getInstance()
    {
        return INSTANCE;
    }

    public String getParentCategory(String category)
    {
        return null;
    }
}
