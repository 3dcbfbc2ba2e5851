// Stand-in for the host's scope validation data of an API request (a type only here).
package com.adventnet.me.itom.framework.usermgmnt.scope;

public class ScopeValidationData {

    /** No user store here: the id of no user. */
    public Long getUserId() {
        return -1L;
    }
}
