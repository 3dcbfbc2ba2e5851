// Stand-in for the host's rule action types: action type id 1, 2, 3 in this order; any other id has no type (null).
package com.manageengine.opmanager.server.re.actions;

public enum ActionTypes {
    ASSOCIATE_MONITOR, ASSOCIATE_CREDENTIAL, RUN_SCRIPT;

    public static ActionTypes getHandler(int id) {
        return id >= 1 && id <= values().length ? values()[id - 1] : null;
    }
}
