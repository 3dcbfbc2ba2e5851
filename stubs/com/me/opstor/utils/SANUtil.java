// Stand-in for the host's storage module constants: the storage module is not present here, so there are no storage types.
package com.me.opstor.utils;

import java.util.Collections;
import java.util.List;

public class SANUtil {
    public static final List<String> storageTypes = Collections.emptyList();
    /** An SQL IN-list item that matches no type. */
    public static final String STORAGE_CHILD_TYPES_SQL = "''";
}
