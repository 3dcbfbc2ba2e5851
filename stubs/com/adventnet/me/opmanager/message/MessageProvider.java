// Stand-in for the host's UI message provider: no UI messages here; no-op.
package com.adventnet.me.opmanager.message;

public class MessageProvider {
    private static final MessageProvider INSTANCE = new MessageProvider();

    public static MessageProvider getInstance() {
        return INSTANCE;
    }

    public void hideMessageForAction(String action) {
    }
}
