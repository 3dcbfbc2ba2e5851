// Stand-in for the host's rule key types: key type id 1, 2, 3 in this order; any other id has no type (null).
package com.manageengine.opmanager.server.re.rules;

public enum RuleTypes {
    DEVICE, INTERFACE, MONITOR;

    public static RuleTypes valueOf(int id) {
        return id >= 1 && id <= values().length ? values()[id - 1] : null;
    }
}
