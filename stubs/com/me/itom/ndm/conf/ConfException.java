// Stand-in for the host's configuration-framework exception.
package com.me.itom.ndm.conf;

public class ConfException extends Exception {
    public ConfException(String message) {
        super(message);
    }
}
