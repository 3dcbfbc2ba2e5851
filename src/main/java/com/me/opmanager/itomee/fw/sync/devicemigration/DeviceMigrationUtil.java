/*
 * Merges several maps of string keys to string lists into one map, reached through one lazily
 * created shared instance.
 */
package com.me.opmanager.itomee.fw.sync.devicemigration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceMigrationUtil {
	
	private static DeviceMigrationUtil handle = null;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized DeviceMigrationUtil getInstance()
    {
        if(handle == null)
        {
            handle = new DeviceMigrationUtil();
        }
        return handle;
    }


	/**
	 * Lists for the same key are concatenated in the collection's iteration order, and duplicates
	 * are kept; for example, {a=[x]} then {a=[y, x]} gives {a=[x, y, x]}.
	 */
	public HashMap mergePassThruMaps(final Collection<Map<String, List<String>>> maps)
	{
		final HashMap<String, List<String>> mergedMap = new HashMap<>();

		final Iterator<Map<String, List<String>>> mapsIter = maps.iterator();
		while (mapsIter.hasNext())
		{
			final Map<String, List<String>> currMap = mapsIter.next();
			final Iterator<Map.Entry<String, List<String>>> currMapIter = currMap.entrySet().iterator();
			while (currMapIter.hasNext())
			{
				final Map.Entry<String, List<String>> currEntry = currMapIter.next();
				final String currKey = currEntry.getKey();
				final List<String> currValue = currEntry.getValue();
				if (mergedMap.containsKey(currKey))
				{
					final List<String> mergedListForKey = mergedMap.get(currKey);
					mergedListForKey.addAll(currValue);
				}
				else
				{
					// The first list for a key is copied, so later addAll calls grow the copy
					// rather than the caller's list.
					mergedMap.put(currKey, new ArrayList(currValue));
				}
			}
		}
		return mergedMap;
	}
	
	
}
