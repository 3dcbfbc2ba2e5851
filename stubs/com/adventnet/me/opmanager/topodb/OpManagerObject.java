// Stand-in for the host's monitored device object (table OpManagerObject: category, debounce count, virtual type).
package com.adventnet.me.opmanager.topodb;

import com.adventnet.nms.topodb.SnmpNode;

import java.util.Properties;

public class OpManagerObject extends SnmpNode {
    private String category, virtualType;
    private int debounceCount;

    @Override
    protected boolean set(String k, String v) {
        switch (k) {
            case "category": category = v; return true;
            case "virtualtype": virtualType = v; return true;
            case "debouncecount": debounceCount = Integer.parseInt(v); return true;
            default: return super.set(k, v);
        }
    }

    @Override
    public Properties getProperties() {
        Properties p = super.getProperties();
        put(p, "category", category);
        put(p, "virtualType", virtualType);
        put(p, "debounceCount", debounceCount);
        return p;
    }

    public String getCategory() {
        return category;
    }

    public String getVirtualType() {
        return virtualType;
    }

    public int getDebounceCount() {
        return debounceCount;
    }

    /** No monitoring agents here, so no device has an agent type. */
    public String getAgentType() {
        return "";
    }
}
