package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Raised when the link between probe and central cannot carry a request.
 */
public class CommunicationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Only a message is carried, with no cause.
     */
    public CommunicationException(String message) {
        super(message);
    }
}
