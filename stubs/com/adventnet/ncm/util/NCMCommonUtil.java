// Stand-in for the host's NCM common utility: null-or-empty tests of data objects and collections.
package com.adventnet.ncm.util;

import com.adventnet.persistence.DataObject;
import java.util.Collection;

public class NCMCommonUtil {
    public static boolean isNullOrEmpty(Object value) {
        return value == null || (value instanceof DataObject && ((DataObject) value).isEmpty()) || (value instanceof Collection && ((Collection) value).isEmpty());
    }

    public static boolean isNotNullOrEmpty(Object value) {
        return !isNullOrEmpty(value);
    }
}
