// Stand-in for the host's custom-field store: no custom fields are assigned here (empty).
package com.adventnet.me.opmanager.server.util;

import java.util.ArrayList;
import java.util.List;

public class CustomFieldsDBUtil {
    private static final CustomFieldsDBUtil INSTANCE = new CustomFieldsDBUtil();

    public static CustomFieldsDBUtil getInstance() {
        return INSTANCE;
    }

    public List<String> getAssociatedCFAliases(Integer objectType) {
        return new ArrayList<>();
    }
}
